/*
 * Collects a new customer's details from a form, checks them on the UI thread, and inserts them
 * through a bound IScript service on a background thread. onCreate binds the service, and the
 * connection callback fills the shared service field. The New button runs the field checks in
 * order; when all pass, it shows the progress dialog and starts one InsertSql thread. That thread
 * gets a new peno, inserts the row, reads it back and posts a coded Message to ResultHandler, which
 * dismisses dialogs, shows a result dialog or ends the activity. The insertThread field allows
 * only one insert at a time and is cleared when its result is handled or the dialog is backed out.
 */
package com.fs.fsforandroid;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.fs.jtds.IScript;

import java.lang.ref.WeakReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewCustomerActivity extends Activity implements View.OnClickListener, TextView.OnEditorActionListener {

	Button btnNew;
	
	EditText etComputerID, etName, etBirthday, etTEL, etCell, etPost, etAddress, etEmail;
	RadioButton rbMale, rbFemale;
	
	ProgressDialog pd;
	
	/**
	 * ResultHandler holds the activity only through a WeakReference, and it is created on the UI
	 * thread, so messages posted from InsertSql are handled there.
	 */
	ResultHandler handler = new ResultHandler(this);
	/**
	 * Null until onServiceConnected runs, and null again after a disconnect; InsertSql reads it
	 * from its own thread.
	 */
	IScript service = null;
	
	/**
	 * Non-null while an insert is in flight; OnNewButtonClicked refuses to start a second one, and
	 * the handler ignores results from any thread that is no longer this one.
	 */
	InsertSql insertThread = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_new_customer);
		
		// Views can only be looked up after setContentView has inflated the layout.
		InitialObjects();
		
		// Bind the JTDS Service
		boolean flag = this.bindService(new Intent("com.fs.jtds.IScript").setPackage("com.fs.jtds"), svcConn, BIND_AUTO_CREATE);
		
		// If JTDS Service is not found, then exit.
		if (!flag) {
			Toast.makeText(this, "JDTS無法啟動，請聯絡技術人員", Toast.LENGTH_SHORT).show();
			finish();
		}
		
		setPD();
	}
	
	@Override
	public void onDestroy() {
		this.unbindService(svcConn);
		super.onDestroy();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_new_customer, menu);
		return true;
	}

	private void InitialObjects() {
		etComputerID = (EditText) findViewById(R.id.editTextNewComputerID);
		etName = (EditText) findViewById(R.id.editTextNewName);
		etBirthday = (EditText) findViewById(R.id.editTextNewBirthday);
		etTEL = (EditText) findViewById(R.id.editTextNewTEL);
		etCell = (EditText) findViewById(R.id.editTextNewCell);
		etPost = (EditText) findViewById(R.id.editTextNewPost);
		etAddress = (EditText) findViewById(R.id.editTextAddress);
		etEmail = (EditText) findViewById(R.id.editTextEMail);
		rbMale = (RadioButton) findViewById(R.id.radioMale);
		rbFemale = (RadioButton) findViewById(R.id.radioFemale);
		btnNew = (Button) findViewById(R.id.buttonNew);
		
		btnNew.setOnClickListener(this);
		// A null key listener keeps the computer ID field on screen but stops it from taking typed
		// input.
		etComputerID.setKeyListener(null);
		etName.setOnEditorActionListener(this);
		etBirthday.setOnEditorActionListener(this);
		etTEL.setOnEditorActionListener(this);
		etCell.setOnEditorActionListener(this);
		etPost.setOnEditorActionListener(this);
		etAddress.setOnEditorActionListener(this);
		etEmail.setOnEditorActionListener(this);
	}
	
	/**
	 * Returns "1" for male or "2" for female; when neither radio button is checked it shows a
	 * toast and returns null, which the caller treats as a stop.
	 */
	private String CheckSex() {
		String result = null;
		if (!rbMale.isChecked() && !rbFemale.isChecked()) {
			Toast.makeText(this, "請選擇性別", Toast.LENGTH_SHORT).show();
		} else
			result = rbMale.isChecked() ? "1" : "2";
		return result;
	}
	
	private String CheckEMail(String email) {
		int len = email.length();
		String result = email;
		if (len == 0)
			result = "";
		else if (len < 5) {
			Toast.makeText(this, "請輸入正確的E-Mail", Toast.LENGTH_SHORT).show();
			result = null;
		} else if (len > 50) {
			Toast.makeText(this, "E-Mail過長", Toast.LENGTH_SHORT).show();
			result = null;
		} else {
			// Find @ in email string
			int idx; // index of @
			// Starting at 1 skips a leading '@'; if that is the only one, idx reaches len and the
			// address is rejected.
			for (idx = 1; idx < len; idx++)
				if (email.charAt(idx) == '@')
					break;
			if (idx == len) {
				Toast.makeText(this, "請輸入正確的E-Mail", Toast.LENGTH_SHORT).show();
				return null;
			}
			
			// Find . in email string after @
			boolean foundit = false;
			// Starting at idx + 2 requires at least one character between the '@' and the dot.
			for (int i = idx + 2; i < len; i++)
				if (email.charAt(i) == '.') {
					foundit = true;
					break;
				}
			if (!foundit) {
				Toast.makeText(this, "請輸入正確的E-Mail", Toast.LENGTH_SHORT).show();
				return null;
			}
			
			if (email.charAt(len - 1) == '.') {
				Toast.makeText(this, "請輸入正確的E-Mail", Toast.LENGTH_SHORT).show();
				result = null;
			}
		}
		return result;
	}
	
	/**
	 * Returns eight spaces for an empty field, null after a toast for a value longer than 8 or
	 * shorter than 4 characters or one that fails a date check, and otherwise the value
	 * left-padded with zeros to 8 characters. The last four characters are read as MMDD and
	 * anything before them as the year. Example: "780512" gives day "12", month "05" and year
	 * "78", so the date 1989-05-12 is checked and the result is "00780512".
	 */
	private String CheckBirthday() {
		String result = null;
		String value = etBirthday.getText().toString().trim();
		int len = value.length();
		if (len > 8) {
			Toast.makeText(this, "請輸入正確的生日", Toast.LENGTH_SHORT).show();
			result = null;
		} else if (len == 0) {
			result = "        ";
		} else {
			if (len < 4) {
				Toast.makeText(this, "請輸入正確的生日", Toast.LENGTH_SHORT).show();
				return null;
			}
			// Day and month are cut from the end so the year part can vary in length.
			String day = value.substring(len - 2, len);
			String month = value.substring(len - 4, len - 2);
			if (Util.IsNumber(day) && Util.IsNumber(month)) {
				if (len > 4) {
					String year = value.substring(0, len - 4);
					if (Util.IsNumber(year)) {
						// Year is entered in the ROC calendar
						if (!Util.CheckDate(Integer.parseInt(year) + 1911, Integer.parseInt(month), Integer.parseInt(day))) {
							Toast.makeText(this, "請輸入正確的生日", Toast.LENGTH_SHORT).show();
							return null;
						}
					}
					else if (!Util.CheckDate(Integer.parseInt(month), Integer.parseInt(day))) {
						Toast.makeText(this, "請輸入正確的生日", Toast.LENGTH_SHORT).show();
						return null;
					}
				} else if (!Util.CheckDate(Integer.parseInt(month), Integer.parseInt(day))) {
					Toast.makeText(this, "請輸入正確的生日", Toast.LENGTH_SHORT).show();
					return null;
				}
			}
			else {
				Toast.makeText(this, "請輸入正確的生日", Toast.LENGTH_SHORT).show();
				return null;
			}
			result = value;
			// Here len is between 4 and 8, so k adds between 0 and 4 zeros.
			int k = 8 - len;
			for (int i = 0; i < k; i++)
				result = "0" + result;
		}
		return result;	
	}
	
	/**
	 * Checks the fields in form order and stops at the first failure, each with its own toast:
	 * name 1 to 10 characters, sex chosen, birthday, TEL and cell up to 17, post up to 6, address
	 * up to 60, then e-mail.
	 */
	private void OnNewButtonClicked() {
		if (insertThread != null)
			return;
		
		String name = etName.getText().toString().trim();
		
		// Check name
		if (name.length() < 1) {
			Toast.makeText(this, "請輸入姓名", Toast.LENGTH_SHORT).show();
			return;
		} else if (name.length() > 10) {
			Toast.makeText(this, "姓名過長", Toast.LENGTH_SHORT).show();
			return;
		}
		
		// Check sex
		String sex = CheckSex();
		if (sex == null)
			return;
		
		// Check birthday
		String bday = CheckBirthday();
		if (bday == null)
			return;
		
		// Check TEL
		String tel = etTEL.getText().toString().trim();
		if (tel.length() > 17) {
			Toast.makeText(this, "電話號碼不正確", Toast.LENGTH_SHORT).show();
			return;
		}
		
		// Check Cell
		String cel = etCell.getText().toString().trim();
		if (cel.length() > 17) {
			Toast.makeText(this, "手機號碼不正確", Toast.LENGTH_SHORT).show();
			return;
		}
		
		// Check Post
		String post = etPost.getText().toString().trim();
		if (post.length() > 6) {
			Toast.makeText(this, "郵遞區號不正確", Toast.LENGTH_SHORT).show();
			return;
		}
		
		// Check Address
		String address = etAddress.getText().toString().trim();
		if (address.length() > 60) {
			Toast.makeText(this, "地址過長", Toast.LENGTH_SHORT).show();
			return;
		}
		
		// Check EMail
		String email = etEmail.getText().toString().trim();
		email = CheckEMail(email);
		if (email == null)
			return;
		
		// The dialog is shown before the thread starts, so it is already up when a result message
		// arrives to dismiss it.
		pd.show();
		insertThread = new InsertSql(name, sex, bday, tel, cel, post, address, email);
		insertThread.start();
	}
	
	@Override
	public void onClick(View  v) {
		if (v == btnNew)
			OnNewButtonClicked();
	}
	
	/**
	 * Touching outside does not close the dialog. Back interrupts and drops the running insert, so
	 * its later result is neither sent nor handled, and then dismisses the dialog. Returning true
	 * consumes every key while the dialog shows.
	 */
	void setPD() {
		pd = new ProgressDialog(this);
		pd.setTitle("新增中");
		pd.setMessage("正在新增客戶資料");
		pd.setCanceledOnTouchOutside(false);
		pd.setOnKeyListener(new DialogInterface.OnKeyListener() {
			
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK && pd != null && pd.isShowing()) {
					if (insertThread != null) {
						insertThread.interrupt();
						insertThread = null;
					}
					pd.dismiss();
				}
				return true;
			}
		});
	}
	
	private void closeThread() {
		if (insertThread != null) {
			insertThread.interrupt();
			insertThread = null;
		}
	}
	
	/**
	 * Result code 80 is the same code as the connection-failure message and is passed to the
	 * starting activity through setResult.
	 */
	private void ForceEnd() {
		if (pd != null && pd.isShowing())
			pd.dismiss();
		setResult(80);
		finish();
	}
	
	/**
	 * The status is carried into the button's listener, which posts message 114 with it as arg1 so
	 * the handler can decide whether to finish.
	 */
	private void ShowMsgDialog(String Title, String Msg, int status) {
		AlertDialog.Builder MyAlertDialog = new AlertDialog.Builder(this);
		MyAlertDialog.setTitle(Title);
		MyAlertDialog.setMessage(Msg);
		MyAlertDialog.setCancelable(false);
		MyAlertDialog.setNeutralButton("確定", new ThisDialogOnClickListener(status));		
		MyAlertDialog.show();
	}
	
	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		if (actionId == EditorInfo.IME_ACTION_NEXT) {
			if (v == etName)
				etBirthday.requestFocus();
			if (v == etBirthday)
				etTEL.requestFocus();
			if (v == etTEL)
				etCell.requestFocus();
			if (v == etCell)
				etPost.requestFocus();
			if (v == etPost)
				etAddress.requestFocus();
			if (v == etAddress)
				etEmail.requestFocus();
			if (v == etEmail)
				etName.requestFocus();
		}
		return true;
	}
	
	private ServiceConnection svcConn = new ServiceConnection() {
		public void onServiceConnected(ComponentName cName, IBinder binder) {
			service = IScript.Stub.asInterface(binder);
		}
		public void onServiceDisconnected(ComponentName cName) {
			service = null;
		}
	};
		
	/**
	 * Holds one form's checked values; run uses the service field, so the service must already be
	 * bound.
	 */
	class InsertSql extends Thread {
		
		String peno = null;
		String name;
		String sex;
		String birthday;
		String tel;
		String cell;
		String post;
		String address;
		String email;
		String sql;
		
		InsertSql(String n, String s, String b, String t, String c, String p, String a, String e) {
			name = n;
			sex = s;
			birthday = b;
			tel = t;
			cell = c;
			post = p;
			address = a;
			email = e;
		}
		
		@Override
		public void run() {
			// timeout counts failed attempts; the loop ends after two of them or when a usable
			// peno is read.
			int timeout = 0;
			do {
				try {
					peno = service.Query(QueryString.GetNewPeno);
					if (peno == null)
						throw new JSONException("");
					// The query returns a JSON array whose first object carries the new number
					// under f_peno.
					peno = (new JSONArray(peno)).getJSONObject(0).getString("f_peno");
				}
				catch (JSONException | RemoteException | NullPointerException e) {
					peno = null;
					timeout++;
				}
				
				if (peno == null)
					continue;
				
				peno = peno.trim();
				// A blank number counts as a failed attempt, just like a query error.
				if (peno.equals("")) {
					peno = null;
					timeout++;
					continue;
				}
				if (peno.equals("-1")) {
					Log.e("GET", "I get -1!!!");
					peno = null;
					timeout++;
					continue;
				}
				break;
			} while (timeout < 2);
			
			// When no attempt gave a number, peno is null, and message 80 makes the handler show a
			// toast and end the activity.
			if (peno == null) {
				returnMessage(80, null);
				return;
			}
			
			Log.i("PENO", peno);
			try {
				// Inserts the row, then reads it back by peno; a null or empty result, or any
				// remote or JSON error, is reported as 113.
				service.Insert(generateInsertString());
				String queryString = service.Query(QueryString.InputPenoGetCustDataRecordForDisplay(peno));
				if (queryString == null) {
					returnMessage(113, null);
					return;
				}
				JSONArray jObjects = new JSONArray(queryString);
				if (jObjects.length() == 0) {
					returnMessage(113, null);
					return;
				}
				JSONObject custData = jObjects.getJSONObject(0);
				boolean isError = false;
				
				String tmpString;
				// Each stored column is trimmed and compared to the value this thread sent, in a
				// fixed order, stopping at the first mismatch.
				tmpString = custData.getString("f_name").trim();
				if (!tmpString.equals(name)) {
					isError = true;
				}
				if (!isError) {
					tmpString = custData.getString("f_sex").trim();
					if (!tmpString.equals(sex.equals("1") ? "男" : "女")) {
						isError = true;
					}
				}
				if (!isError) {
					tmpString = custData.getString("f_birt").trim();
					if (!tmpString.equals(birthday.trim())) {
						isError = true;
					}
				}
				if (!isError) {
					tmpString = custData.getString("f_tel").trim();
					if (!tmpString.equals(tel)) {
						isError = true;
					}
				}
				if (!isError) {
					tmpString = custData.getString("f_mobi").trim();
					if (!tmpString.equals(cell)) {
						isError = true;
					}
				}
				if (!isError) {
					tmpString = custData.getString("f_email").trim();
					if (!tmpString.equals(email)) {
						isError = true;
					}
				}
				if (!isError) {
					tmpString = custData.getString("f_zip").trim();
					if (!tmpString.equals(post)) {
						isError = true;
					}
				}
				if (!isError) {
					tmpString = custData.getString("f_address").trim();
					if (!tmpString.equals(address)) {
						isError = true;
					}
				}
				if (!isError) {
					returnMessage(112, peno);
				} else {
					returnMessage(113, null);
				}
			} catch (RemoteException e) {
				e.printStackTrace();
				returnMessage(113, null);
			} catch (JSONException e) {
				e.printStackTrace();
				returnMessage(113, null);
			}
		}
		
		/**
		 * Setting m.obj to this lets the handler check that the result belongs to the current
		 * insertThread; nothing is sent once the thread has been interrupted.
		 */
		private void returnMessage(int code, String peno) {
			Message m = new Message();
			Bundle b = new Bundle();
			b.putString("peno", peno);
			m.what = code;
			m.obj = this;
			m.setData(b);
			if (!this.isInterrupted())
				handler.sendMessage(m);
		}
		
		private String generateInsertString() {
			// Every value goes through sqlEscape; birthday may be eight spaces and email may be ""
			// from the checks.
			return String.format("insert into t_cust (f_peno, f_name, f_sex, f_birt, f_tel, f_mobi, f_email, f_zip, f_address) values ('%s', '%s', '%s', '%s', '%s', '%s', '%s', '%s', '%s');", sqlEscape(peno), sqlEscape(name), sqlEscape(sex), sqlEscape(birthday), sqlEscape(tel), sqlEscape(cell), sqlEscape(email), sqlEscape(post), sqlEscape(address));
		}
		
		// Doubles single quotes so a value stays inside its SQL string literal
		private String sqlEscape(String value) {
			return value == null ? null : value.replace("'", "''");
		}
	}
	
	/**
	 * Posts message 114 carrying the status the dialog was built with.
	 */
	class ThisDialogOnClickListener implements android.content.DialogInterface.OnClickListener {

		int status;
		public ThisDialogOnClickListener(int status) {
			this.status = status;
		}
		@Override
		public void onClick(DialogInterface dialog, int which) {
			Message m = new Message();
			m.what = 114;
			m.arg1 = status;
			handler.sendMessage(m);
		}
		
	}
	/**
	 * Code 80 ends the activity and 114 handles a confirmed dialog; any other code is a result
	 * from InsertSql and is handled only when it comes from the current insertThread.
	 */
	static class ResultHandler extends Handler {
		WeakReference<NewCustomerActivity> mActivity;
		
		public ResultHandler(NewCustomerActivity activity) {
			mActivity = new WeakReference<NewCustomerActivity>(activity);
		}
		
		@Override
		public void handleMessage(Message m) {
			Log.i("Message", "In Message");
			NewCustomerActivity activity = mActivity.get();
			if (m.what == 80) {
				Toast.makeText(activity, "無法連線到資料庫", Toast.LENGTH_SHORT).show();
				activity.ForceEnd();
			}
			else if (m.what == 114) {
				// Any exception thrown while dismissing the progress dialog is ignored.
				if (activity.pd != null) {
					try {
						activity.pd.dismiss();
					}
					catch (Exception e) {}
				}
				// Confirming a dialog built with status 112 closes the activity; status 113 leaves
				// the form open for another try.
				if (m.arg1 == 112)
					activity.finish();
			} else if (activity.insertThread == m.obj) {
				// Clearing insertThread first lets the New button start another insert.
				activity.closeThread();
				if (m.what == 112) {
					try {
						// Code 112 shows the peno in the dialog; if reading it throws, the handler
						// falls back to the failure dialog.
						String peno = m.getData().getString("peno");
						activity.ShowMsgDialog("新增使用者成功", "電腦編號：" + peno, 112);
					} catch (Exception e) {
						activity.ShowMsgDialog("新增使用者失敗", "新增使用者失敗", 113);
					}
				}
				else if (m.what == 113)
					activity.ShowMsgDialog("新增使用者失敗", "新增使用者失敗", 113);
				else {
					activity.ShowMsgDialog("新增使用者失敗", "新增使用者失敗", 113);
				}
				super.handleMessage(m);
			}
		}
	}
}
