/*
 * Database connection screen that binds to the com.fs.jtds IScript service and restores the saved
 * server, database, user, encrypted password and company ID. Once the service connects it logs in
 * automatically if a company ID was saved. Login runs on a Login thread whose result code goes to
 * ResultHandler on the main thread. Codes 1 and 6 save the fields and start a CheckPad thread that
 * looks up t_comp.f_pad for the company; code 8 opens QueryActivity, and 9 shows a toast. Each
 * worker tags its message with itself, so the handler drops messages from threads no longer held
 * in loginThread or pad; the progress dialog's back key uses this to cancel them.
 */
package com.fs.fsforandroid;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Parcelable;
import android.os.RemoteException;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.fs.jtds.IScript;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.lang.ref.WeakReference;

import org.json.JSONArray;
import org.json.JSONException;

public class MainActivity extends Activity implements View.OnClickListener, TextView.OnEditorActionListener {
	
	Button btnLogin;
	EditText txtServer;
	EditText txtDatabase;
	EditText txtUser;
	EditText txtPassword;
	EditText txtCompID;
	private IScript service = null;
	/**
	 * Five lines in this order: server, database, user, encrypted password, company ID;
	 * LoadServerData reads them back in the same order.
	 */
	String fileName = "ServerData.dat";
	String passwordFileName = "PasswordData.dat";
	String shortcutExistFileName = "shortcut"; 
	/**
	 * Key string handed to both Util.AESEncode and Util.AESDecode for the stored password, so
	 * saving and loading must use the same value.
	 */
	String rawKey = "REPLACE_WITH_AES_KEY";
	private Login loginThread = null;
	private CheckPad pad = null;
	/**
	 * Created with the activity, and delivers worker results on the main thread.
	 */
	private ResultHandler handler = new ResultHandler(this);
	private ProgressDialog pd;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		setTitle("資料庫連線設定作業");
		btnLogin = (Button) findViewById(R.id.buttonLogin);		
		txtServer = (EditText) findViewById(R.id.txtServerIP);
		txtDatabase = (EditText) findViewById(R.id.txtDatabase);
		txtUser = (EditText) findViewById(R.id.txtUser);
		txtPassword = (EditText) findViewById(R.id.txtPW);
		txtCompID = (EditText) findViewById(R.id.txtCompID);
		btnLogin.setOnClickListener(this);
		txtCompID.setOnEditorActionListener(this);

		createShortCut();
		// Bind to the JTDS script service
		boolean b = bindService(new Intent("com.fs.jtds.IScript").setPackage("com.fs.jtds"), svcConn, Context.BIND_AUTO_CREATE);
		if(!b)
		{
			Toast.makeText(this, "JDTS無法啟動，請聯絡技術人員", Toast.LENGTH_SHORT).show();
			// finish only schedules closing, so setPD and CalculateTextSize below still run.
			finish();
	    }
		setPD();
		Util.CalculateTextSize(this);
	}
	
	@Override
	public void onDestroy() {
		unbindService(svcConn);
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_main, menu);
		return true;
	}

	private void login() {
		loginThread = new Login(txtServer.getText().toString(),
				txtDatabase.getText().toString(),
				txtUser.getText().toString(),
				txtPassword.getText().toString());
		// The dialog is shown before the thread starts and is dismissed only by ResultHandler or
		// by the back key.
		pd.show();
		loginThread.start();
	}

	@Override
	public void onClick(View v) {
		if (v == btnLogin) {
			login();
		}
	}

	boolean LoadServerData()
	{
		boolean ans = false;
		try 
		{
			// Returns true only when the file exists and all five reads succeed.
			if (!Environment.getExternalStorageState().equals(Environment.MEDIA_REMOVED)) {
				File sdCardDir = Environment.getExternalStorageDirectory();
				File sdFile = null;
				sdFile = new File(Util.PathCombine(sdCardDir.getPath(),
						"Android/data/com.fs.fsforandroid/files"));
				if (!sdFile.exists()) {
					sdFile.mkdirs();
				}
				sdFile = new File(Util.PathCombine(sdFile.getPath(), fileName));
				if(sdFile.exists())
				{
					BufferedReader br = new BufferedReader
							(new FileReader(sdFile.getAbsolutePath()));
					txtServer.setText(br.readLine());
					txtDatabase.setText(br.readLine());
					txtUser.setText(br.readLine());
					txtPassword.setText(Util.AESDecode(rawKey, br.readLine()));
					txtCompID.setText(br.readLine());
					br.close();
					ans = true;
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return ans;
	}

	void SaveServerData()
	{		
		try 
		{
			if (!Environment.getExternalStorageState().equals(Environment.MEDIA_REMOVED)) {
				File sdCardDir = Environment.getExternalStorageDirectory();
				File sdFile = null;
				sdFile = new File(Util.PathCombine(sdCardDir.getPath(),
						"Android/data/com.fs.fsforandroid/files"));
				if (!sdFile.exists()) {
					sdFile.mkdirs();
				}
				sdFile = new File(Util.PathCombine(sdFile.getPath(), fileName));
				BufferedWriter bw = new BufferedWriter(new FileWriter(sdFile.getAbsolutePath()));			
				bw.write(txtServer.getText().toString()+"\n");
				bw.write(txtDatabase.getText().toString()+"\n");
				bw.write(txtUser.getText().toString()+"\n");
				bw.write(Util.AESEncode(rawKey, txtPassword.getText().toString())+"\n");
				bw.write(txtCompID.getText().toString()+"\n");	
				bw.close();
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
}
	
	/**
	 * Unlike the other file helpers, this one does not create the directory.
	 */
	private boolean isShortCutCreated()
	{
		boolean ans = false;
		try 
		{
			if (!Environment.getExternalStorageState().equals(Environment.MEDIA_REMOVED)) {
				File sdCardDir = Environment.getExternalStorageDirectory();
				File sdFile = null;
				sdFile = new File(Util.PathCombine(sdCardDir.getPath(),
						"Android/data/com.fs.fsforandroid/files"));
				if (sdFile.exists()) {
					sdFile = new File(Util.PathCombine(sdFile.getPath(), shortcutExistFileName));
					if(sdFile.exists())
					{
					   ans = true;
					}
			    }
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return ans;
	}
	/**
	 * 为程序创建桌面快捷方式
	 */
	public void createShortCut() {
		// The marker file is created after the broadcast whatever the launcher does with it; if
		// storage is removed it is not written, so the broadcast repeats on the next start.
		if(!isShortCutCreated())
		{
			Intent shortcut = new Intent(
					"com.android.launcher.action.INSTALL_SHORTCUT");
			Intent shortcutIntent = new Intent(this.getApplicationContext(),MainActivity.class);
			shortcutIntent.setAction(Intent.ACTION_MAIN);
			shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
			// 快捷方式的名称
			shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, getResources().getString(R.string.app_name));
			Parcelable iconResource = Intent.ShortcutIconResource.fromContext(
					this.getApplicationContext(),R.drawable.framesoft);
			shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);
			// 不允许重复创建
			shortcut.putExtra("duplicate", false);
			shortcut.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
			// 发送广播
			this.getApplicationContext().sendBroadcast(shortcut);
			try 
			{
				if (!Environment.getExternalStorageState().equals(Environment.MEDIA_REMOVED)) {
					File sdCardDir = Environment.getExternalStorageDirectory();
					File sdFile = null;
					sdFile = new File(Util.PathCombine(sdCardDir.getPath(),
							"Android/data/com.fs.fsforandroid/files"));
					if (!sdFile.exists()) {
						sdFile.mkdirs();
					}
					sdFile = new File(Util.PathCombine(sdFile.getPath(), shortcutExistFileName));
					if(!sdFile.exists())
					{
						sdFile.createNewFile();
					}
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		// Back finishes this screen and still passes the key to the default handling.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override   
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data); 
		// Any return from QueryActivity, whatever its result code, closes this screen as well.
		finish();
	}
	
	void setPD() {
		pd = new ProgressDialog(this);
        pd.setTitle("登入中");
        pd.setMessage("正在嘗試登入資料庫");
        pd.setCanceledOnTouchOutside(false);
        // Back while the dialog shows interrupts both workers and clears their references, so any
        // message they still send fails ResultHandler's identity check. Returning true consumes
        // every key, so the dialog cannot be cancelled some other way.
        pd.setOnKeyListener(new DialogInterface.OnKeyListener() {
						
						@Override
						public boolean onKey(DialogInterface arg0, int keyCode,
								KeyEvent arg2) {
							if (keyCode == KeyEvent.KEYCODE_BACK) {
								if (pd != null && pd.isShowing()) {
									if (loginThread != null) {
										loginThread.interrupt();
										loginThread = null;
									}
									if (pad != null) {
										pad.interrupt();
										pad = null;
									}
									pd.dismiss();
								}
							}
							return true;
						}
					});
	}
	
	void GotoNextActivity() {
		Intent i = new Intent();
		i.setClass(this, QueryActivity.class);
		startActivityForResult(i, 0);
	}
	
	void CheckIsValidUser() {
		// The company ID is trimmed here and again when building the query.
		pad = new CheckPad(txtCompID.getText().toString().trim());
		pad.start();
	}
	
	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// The Go action on the company ID field hides the keyboard and acts like the login button;
		// every action is reported as handled.
		if (actionId == EditorInfo.IME_ACTION_GO) {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getCurrentFocus()
                            .getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            onClick(btnLogin);
		}
		return true;
	}
	
	/**
	 * Static and holding the activity through a WeakReference, so queued messages do not keep the
	 * activity reachable.
	 */
	static class ResultHandler extends Handler {
		WeakReference<MainActivity> mActivity;
		public ResultHandler(MainActivity activity) {
			mActivity = new WeakReference<MainActivity>(activity);
		}
		
		@Override
		public void handleMessage(Message m)
		{
			MainActivity activity = mActivity.get();
			// try threads
			switch (m.what) {
				// Codes 1 to 6 come from Login and count only if m.obj is the current loginThread;
				// others are dropped as cancelled or stale.
				case 1:
					// success
					if (activity.loginThread == m.obj) {
						break;
					}
					else {
						return;
					}
				case 2:
					if (activity.loginThread == m.obj) {
						Toast.makeText(activity, "無法開啟JTDS，請聯絡技術人員", Toast.LENGTH_SHORT).show();
						break;
					}
					else {
						return;
					}
				case 3:
					if (activity.loginThread == m.obj) {
						Toast.makeText(activity, "無法連線至資料庫", Toast.LENGTH_SHORT).show();
						break;
					}
					else {
						return;
					}
				case 4:
					if (activity.loginThread == m.obj) {
						Toast.makeText(activity, "，請聯絡技術人員", Toast.LENGTH_SHORT).show();
						break;
					}
					else {
						return;
					}
				case 5:
					if (activity.loginThread == m.obj) {
						Toast.makeText(activity, "連線逾時", Toast.LENGTH_SHORT).show();
						break;
					}
					else {
						return;
					}
				case 6:
					if (activity.loginThread == m.obj) {
						break;
					}
					return;
				// CheckPad codes 8 and 9, and any other code Login returns, pass here without the
				// login identity check.
				default:
					break;
			}
			// Clearing it makes any later message from the same Login thread stale.
			activity.loginThread = null;
			
			// check thread
			if (m.what != 1 && m.what != 6) {
				if (activity.pd != null) {
					try {
						activity.pd.dismiss();
					} catch (Exception e) {
					}
				}
				// Code 8 is accepted only from the current CheckPad; it marks the user valid and
				// opens QueryActivity.
				if (m.what == 8) {
					// success
					if (activity.pad != m.obj) {
						return;
					}
					activity.pad = null;
					Util.IsValidUser = true;
					activity.GotoNextActivity();
				}
				// Code 9 covers a false f_pad, a failed query and an unreadable answer.
				if (m.what == 9) {
					if (activity.pad != m.obj) {
						return;
					}
					activity.pad = null;
					Util.IsValidUser = false;
					Toast.makeText(activity, "您沒有購買Android版本", Toast.LENGTH_SHORT).show();
				}
				super.handleMessage(m);
				return;
			}
			else {
				// success
				activity.SaveServerData();
				activity.CheckIsValidUser();
			}
		}
	}
	
	class Login extends Thread {
		
		/**
		 * Stays -1 only until run stores the service's answer.
		 */
		int result = -1;
		String server;
		String database;
		String user;
		String password;
		public Login(String server, String database, String user,
				String password) {
			super();
			this.server = server;
			this.database = database;
			this.user = user;
			this.password = password;
		}
		@Override
		public void run() {
			try {
				result = service.Login(server, database, user, password);
			} catch (RemoteException | NullPointerException e) {
				result = 2;
				e.printStackTrace();
			}
			Message m = new Message();
			m.what = result;
			m.obj = this;
			// An interrupted worker was cancelled by the back key, so its result is not sent.
			if (!this.isInterrupted())
				handler.sendMessage(m);
		}
	}
	
	class CheckPad extends Thread
	{
		String CompID;
		String ans;
		
		public CheckPad(String CompID) {
			super();
			this.CompID = CompID;
		}
		
		private String GenerateQueryString() {				
			// escape single quotes so the company id stays a literal
			String ans = "select t_comp.f_pad from t_comp where t_comp.f_comp = '" + CompID.trim().replace("'", "''") + "'";	
			return ans;
		}

		@Override
		public void run() {	
			try {
				ans = service.Query(GenerateQueryString());
			} catch (RemoteException | NullPointerException e) {
				ans = null;
				e.printStackTrace();
			}
			// A failed or empty service answer counts as a company without the Android version.
			if (ans == null) {
				returnMessage(9);
				return;
			}
			JSONArray ja;
			try {
				ja = new JSONArray(ans);
				// An answer like [{"f_pad":true}] gives 8. An empty array or a missing or
				// non-boolean f_pad throws JSONException and ends as 9.
				boolean b = ja.getJSONObject(0).getBoolean("f_pad");
				if (b) {
					returnMessage(8);
					return;
				}
				else {
					returnMessage(9);
					return;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			returnMessage(9);
			return;
		}
		
		private void returnMessage(int i) {
			Message m = new Message();
			m.what = i;
			m.obj = this;
			if (!this.isInterrupted())
				handler.sendMessage(m);
		}
	}
	
	
	
	private ServiceConnection svcConn = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// service is set before login runs, because the Login thread reads it.
			service = IScript.Stub.asInterface(binder);
			if (LoadServerData()) {
				// Auto-login needs both a loaded file and a non-blank company ID.
				if (!txtCompID.getText().toString().trim().equals(""))
					login();
			}
		}
	
		public void onServiceDisconnected(ComponentName className) {
			// Later Login or CheckPad calls then fail and report codes 2 or 9.
			service = null;
		}
	};

}
