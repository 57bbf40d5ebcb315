/*
 * The start: plays the host's part under Robolectric (what the phone and the other app do: storage
 * mounted, the SQL Server stand-in serving database fs to user sa, the script service stand-in
 * bound), starts MainActivity and prints its screen. Run: mvn -q test -Dtest=Start (see README).
 */
import android.app.Activity;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fs.fsforandroid.MainActivity;
import com.fs.jtds.ScriptService;
import com.fs.jtds.SqlServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		SqlServer server = new SqlServer(9092, "fs", "sa", "fs-stand-in");
		try {
			ScriptService.registerForBinds(RuntimeEnvironment.getApplication());
			Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
			System.out.println(activity.getTitle());
			print(activity.findViewById(android.R.id.content));
		} finally {
			server.stop();
		}
	}

	private static void print(View view) {
		if (view instanceof TextView && view.getId() != View.NO_ID) {
			TextView text = (TextView) view;
			System.out.println(view.getResources().getResourceEntryName(view.getId()) + ": "
					+ (text.getText().length() > 0 ? text.getText() : "(" + text.getHint() + ")"));
		}
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i));
	}
}
