/*
 * Base for the database tests: before each test it mounts external storage, creates a new
 * SqlServer for database fs and user sa, and registers ScriptService for the application's binds,
 * keeping its IScript for direct calls; after each test the server stops. The helpers seed rows,
 * type into fields and poll, since the app works on worker threads.
 */
package com.fs.fsforandroid;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;

import com.fs.jtds.IScript;
import com.fs.jtds.ScriptService;
import com.fs.jtds.SqlServer;

import java.sql.PreparedStatement;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/** Each test: storage mounted, a new SQL Server stand-in, the script service stand-in bound. */
@RunWith(RobolectricTestRunner.class)
public abstract class StandInTest {
	/**
	 * The password the server is created with and the tests sign in with.
	 */
	static final String PASSWORD = "secret-pw";
	SqlServer server;
	IScript script;

	@Before
	public void startStandIns() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		server = new SqlServer(0, "fs", "sa", PASSWORD);
		script = ScriptService.registerForBinds(RuntimeEnvironment.getApplication());
	}

	@After
	public void stopStandIns() throws Exception {
		server.stop();
	}

	String serverAddress() {
		// Loopback and the server's port, the form typed into the address field.
		return "127.0.0.1:" + server.getPort();
	}

	/** What MainActivity's sign-in leaves in the service, for screens started behind it. */
	void signIn() throws Exception {
		script.Login(serverAddress(), "fs", "sa", PASSWORD);
	}

	/** Binds reach no service, so the app's service field stays null, as before its connection. */
	static void serviceNotConnected() {
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(null, null);
	}

	void sql(String sql, Object... values) throws Exception {
		try (PreparedStatement statement = server.getConnection().prepareStatement(sql)) {
			// Values bind in order to the ? marks, which count from 1.
			for (int i = 0; i < values.length; i++)
				statement.setObject(i + 1, values[i]);
			statement.execute();
		}
	}

	void customer(String peno, String name, String sex, String birthday, String tel, String mobile) throws Exception {
		// C and V are prefixed to the last four digits: 000000004521 gives C4521 and V4521.
		sql("insert into t_cust (f_peno, f_cust, f_card, f_name, f_sex, f_birt, f_tel, f_mobi) values (?, ?, ?, ?, ?, ?, ?, ?)",
				peno, "C" + peno.substring(8), "V" + peno.substring(8), name, sex, birthday, tel, mobile);
	}

	static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/** Lets the app's worker threads finish and the main looper handle what they post. */
	static void waitUntil(BooleanSupplier done) throws InterruptedException {
		// Gives up after 20 seconds; each pass runs queued main-looper work, then sleeps 5 ms for
		// worker threads.
		long end = System.currentTimeMillis() + 20000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				fail("timed out");
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(5);
		}
	}

	static Intent waitForStartedActivity(Activity activity) throws InterruptedException {
		// Peeks while waiting, so the intent stays queued for the get below to take.
		waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
		return shadowOf(activity).getNextStartedActivity();
	}
}
