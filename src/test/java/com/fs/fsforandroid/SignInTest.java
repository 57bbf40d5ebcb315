/*
 * Drives the sign-in screen: each test fills address, database, user, password and company,
 * presses login and waits for the toast or started activity from the background work. Only a
 * t_comp row with f_pad true opens the search screen; the settings file a success writes is read
 * back by a later MainActivity, which fills the fields and signs in unprompted.
 */
package com.fs.fsforandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class SignInTest extends StandInTest {
	private MainActivity signIn(String password, String company) throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		type(main, R.id.txtServerIP, serverAddress());
		type(main, R.id.txtDatabase, "fs");
		type(main, R.id.txtUser, "sa");
		type(main, R.id.txtPW, password);
		type(main, R.id.txtCompID, company);
		main.findViewById(R.id.buttonLogin).performClick();
		return main;
	}

	/**
	 * Clears the toast once read, so the next call waits for a new one instead of returning this
	 * one.
	 */
	private static String toastAfterWork() throws InterruptedException {
		waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
		String text = ShadowToast.getTextOfLatestToast();
		ShadowToast.reset();
		return text;
	}

	@Test
	public void paidCompanySignsInSavesSettingsAndOpensSearch() throws Exception {
		sql("insert into t_comp (f_comp, f_pad) values (?, ?)", "A01", true);
		MainActivity main = signIn(PASSWORD, "A01");
		assertEquals(QueryActivity.class.getName(), waitForStartedActivity(main).getComponent().getClassName());
		List<String> saved = Files.readAllLines(new File(Environment.getExternalStorageDirectory(),
				"Android/data/com.fs.fsforandroid/files/ServerData.dat").toPath());
		// Lines hold address, database, user, password and company; the password line, index 3, is
		// neither empty nor the plain password.
		assertEquals(List.of(serverAddress(), "fs", "sa"), saved.subList(0, 3));
		assertFalse(saved.get(3).isEmpty() || saved.get(3).contains(PASSWORD));
		assertEquals("A01", saved.get(4));
	}

	@Test
	public void unpaidOrUnknownCompanyIsRefused() throws Exception {
		sql("insert into t_comp (f_comp, f_pad) values (?, ?)", "B02", false);
		MainActivity unpaid = signIn(PASSWORD, "B02");
		assertEquals("您沒有購買Android版本", toastAfterWork());
		assertNull(shadowOf(unpaid).getNextStartedActivity());
		MainActivity unknown = signIn(PASSWORD, "Z99");
		// A company with no t_comp row gets the same refusal as an unpaid one.
		assertEquals("您沒有購買Android版本", toastAfterWork());
		assertNull(shadowOf(unknown).getNextStartedActivity());
	}

	@Test
	public void wrongPasswordOrNoServiceCannotConnect() throws Exception {
		// A01 has no t_comp row here, but the connection fails first, giving a different toast
		// than a refused company.
		MainActivity main = signIn("wrong", "A01");
		assertEquals("無法連線至資料庫", toastAfterWork());
		assertNull(shadowOf(main).getNextStartedActivity());
		serviceNotConnected();
		// With no bound service the screen starts nothing and shows its own toast.
		assertNull(shadowOf(signIn(PASSWORD, "A01")).getNextStartedActivity());
		assertEquals("無法開啟JTDS，請聯絡技術人員", toastAfterWork());
	}

	@Test
	public void rememberedSettingsComeBackAndSignInByThemselves() throws Exception {
		sql("insert into t_comp (f_comp, f_pad) values (?, ?)", "A01", true);
		waitForStartedActivity(signIn(PASSWORD, "A01"));
		MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals(serverAddress(), ((TextView) again.findViewById(R.id.txtServerIP)).getText().toString());
		// The password comes back as typed, though the file holds it in another form.
		assertEquals(PASSWORD, ((TextView) again.findViewById(R.id.txtPW)).getText().toString());
		assertEquals("A01", ((TextView) again.findViewById(R.id.txtCompID)).getText().toString());
		// No press: the restored screen signs in by itself.
		assertEquals(QueryActivity.class.getName(), waitForStartedActivity(again).getComponent().getClassName());
	}

	@Test
	public void shortcutIsBroadcastOnlyOnFirstStart() {
		Robolectric.buildActivity(MainActivity.class).setup();
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		// The first start broadcasts the launcher's install-shortcut intent; the second adds none,
		// and the marker file checked last exists.
		assertEquals(1, sent.size());
		assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", sent.get(0).getAction());
		assertEquals("客戶查詢", sent.get(0).getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		Robolectric.buildActivity(MainActivity.class).setup();
		assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().size());
		assertTrue(new File(Environment.getExternalStorageDirectory(), "Android/data/com.fs.fsforandroid/files/shortcut").exists());
	}
}
