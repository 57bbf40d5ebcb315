/*
 * Provides a customer lookup screen in which eight input fields each map to one kind of search.
 * Pressing the query button or the keyboard Go action builds one SQL string from a single chosen
 * field and sends it on a worker thread through the bound IScript service. The worker stores the
 * parsed JSON in the shared array field and posts a coded message to ResultHandler. On the UI thread,
 * the handler checks that the message came from the current thread, then routes it to the success
 * or failure handlers. A single matching f_peno starts a second worker that opens
 * ViewCustomerActivity; several matches open SelectActivity, and failures finish the screen with
 * result code 80.
 */
package com.fs.fsforandroid;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.fs.jtds.IScript;

import java.lang.ref.WeakReference;

import org.json.JSONArray;
import org.json.JSONException;

public class QueryActivity extends Activity implements OnClickListener, OnEditorActionListener {
	private EditText etComputerNum, etCustomerNum, etVipNum, etName, etBirthday, etTel, etCellphone, etThree;
	private Button btnQuery, btnHistory, btnClear, btnNewUser;
	private CheckBox cbSaveQuery;
	/**
	 * Each entry pairs one field with its search type; the array order sets priority, because
	 * queryButtonClicked scans from the last index down.
	 */
	private QueryObject queries[];
	private int countEditText;
	
	/**
	 * Parsed reply of the last Query, written on the worker thread, then read and cleared by
	 * processQuerySuccess on the UI thread.
	 */
	JSONArray array = null;
	private ResultHandler handler = new ResultHandler(this);
	/**
	 * Non-null while a list query is in flight; queryButtonClicked starts no new query until it is
	 * cleared, and the handler drops messages from any other thread.
	 */
	private Query run = null;
	/**
	 * Holds the follow-up thread that fetches one customer's record; the handler compares it with
	 * msg.obj the same way as run.
	 */
	private QueryForSingleComputerID queryID	=	null;
	private ProgressDialog progressDialog;
	private RelativeLayout layout;
	
	/**
	 * Stays null until onServiceConnected runs and again after a disconnect; both worker threads
	 * call it directly.
	 */
	private IScript service = null;
	private ServiceConnection svcConn = new ServiceConnection() {
		
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			service = IScript.Stub.asInterface(binder);
		}
		
		@Override
		public void onServiceDisconnected(ComponentName name) {
			service = null;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_query);
		
		this.setTitle("交易查詢作業");
		// A false return means no binding was made, so the screen finishes at once with code 80.
		boolean success = bindService(new Intent("com.fs.jtds.IScript").setPackage("com.fs.jtds"), svcConn, BIND_AUTO_CREATE);
		
		if(success == false) {
			Toast.makeText(QueryActivity.this, "JDTS無法啟動", Toast.LENGTH_SHORT).show();
			setResult(80);
			finish();
		}
		
		btnQuery	= (Button) findViewById(R.id.buttonQuerySearch);
		btnQuery.setOnClickListener(this);
		
		btnHistory	= (Button) findViewById(R.id.buttonHistoryQuery);
		btnHistory.setOnClickListener(this);

		btnClear	= (Button) findViewById(R.id.buttonClear);
		btnClear.setOnClickListener(this);
		
		btnNewUser	= (Button) findViewById(R.id.buttonNewUser);
		btnNewUser.setOnClickListener(this);
		
		etComputerNum	= (EditText) findViewById(R.id.editTextQueryComputerNum);
		etCustomerNum	= (EditText) findViewById(R.id.editTextQueryCustomerNum);
		etVipNum		= (EditText) findViewById(R.id.editTextQueryVipNum);
		etName			= (EditText) findViewById(R.id.editTextQueryName);
		etBirthday		= (EditText) findViewById(R.id.editTextQueryBirthday);
		etTel			= (EditText) findViewById(R.id.editTextQueryTel);
		etCellphone		= (EditText) findViewById(R.id.editTextQueryCell);
		etThree			= (EditText) findViewById(R.id.editTextQueryThree);
		
		etComputerNum.setOnEditorActionListener(this);
		etCustomerNum.setOnEditorActionListener(this);
		etVipNum.setOnEditorActionListener(this);
		etName.setOnEditorActionListener(this);
		etBirthday.setOnEditorActionListener(this);
		etTel.setOnEditorActionListener(this);
		etCellphone.setOnEditorActionListener(this);
		etThree.setOnEditorActionListener(this);
		
		// Must equal the number of QueryObject entries below, because every loop over queries uses
		// it as its bound.
		countEditText = 8;
		queries	= new QueryObject[countEditText]; 
		queries[0]	=	new QueryObject(QueryObject.queryType.Computer, etComputerNum, QueryActivity.this);
		queries[1]	=	new QueryObject(QueryObject.queryType.Cunstomer, etCustomerNum, QueryActivity.this);
		queries[2]	=	new QueryObject(QueryObject.queryType.Vip, etVipNum, QueryActivity.this);
		queries[3]	=	new QueryObject(QueryObject.queryType.Name, etName, QueryActivity.this);
		queries[4]	=	new QueryObject(QueryObject.queryType.Birthday, etBirthday, QueryActivity.this);
		queries[5]	=	new QueryObject(QueryObject.queryType.Tel, etTel, QueryActivity.this);
		queries[6]	=	new QueryObject(QueryObject.queryType.Cellphone, etCellphone, QueryActivity.this);
		queries[7]	=	new QueryObject(QueryObject.queryType.Three, etThree, QueryActivity.this);
		
		for(int i=0; i<countEditText; i++)
			queries[i].getEditText().setEms(5);
		
		TypedArray ta = getTheme().obtainStyledAttributes(new int[]{android.R.attr.colorBackground, android.R.attr.textColorPrimary});
		// Falls back to 0xFF00FF if the theme lacks the attribute; only index 0 is read, although
		// two attributes are requested.
		int backgroundColor = ta.getColor(0, 0xFF00FF);
		ta.recycle();
		
		TextView tv = (TextView)findViewById(R.id.textViewForAlign);
		// The text is painted in the theme background color, so it blends into the background
		// while the view keeps its place in the layout.
		tv.setTextColor(backgroundColor);
		
		setPD();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_query, menu);
		return true;
	}
	
	@Override
	public void onDestroy() {
		unbindService(svcConn);
		super.onDestroy();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
        
		// Code 80 from any screen started here closes this one with the same code, so the chain of
		// screens unwinds.
		if(resultCode == 80) {
			setResult(80);
			finish();
		}
	}
	
	@Override
	public void onClick(View v) {
		// These are separate reference checks rather than else-ifs; onEditorAction also calls this
		// method with btnQuery.
		if(v == btnQuery) {
			queryButtonClicked();
		}
		
		if(v == btnHistory) {
			HistoryButtonClicked();
		}
		
		if(v == btnClear) {
			for(int j=0; j<countEditText; j++)
				queries[j].text.setText("");
		}
		
		if(v == btnNewUser) {
			NewUserButtonClicked();
		}
	}
	
	/**
	 * Wraps one input field with its search type; hasData, isValid and generateQueryString all
	 * read the field's live text and branch on the type.
	 */
	private static class QueryObject {
		public enum queryType {
			Computer,
			Cunstomer,
			Vip,
			Name,
			Birthday,
			Tel,
			Cellphone,
			Three
		}
		
		private queryType type;
		private EditText text;
		private Context context;
		/**
		 * Shared prefix for the single-column searches; Tel, Cellphone and Three build complete
		 * statements of their own.
		 */
		private String queryString	= "select t_cust.f_peno from t_cust where ";
		
		public QueryObject(queryType type, EditText text, Context context) {
			this.type	= type;
			this.text	= text;
			this.context	= context;
		}
		
		public String getText() {
			return (text == null ? null : text.getText().toString());
		}
		
		public queryType getType() {
			return type;
		}
		
		public EditText getEditText() {
			return text;
		}
		
		/**
		 * Any non-empty text counts as data, including text made only of spaces.
		 */
		public boolean hasData() {
			return !text.getText().toString().equals("");
		}
		
		/**
		 * Returns true for empty fields and for types without rules. Only Computer (twelve zeros)
		 * and Name (NO NAME, in any case) fail; each failure shows a toast and moves focus to the
		 * field.
		 */
		public boolean isValid() {
			boolean isValid = true;
					
			if(this.hasData()) {
				String input = this.getText();
				
				switch(this.type) {
				case Computer:
					if(input.equals("000000000000")) {
						Toast.makeText(context, "電腦編號不可為000000000000", Toast.LENGTH_SHORT).show();
						this.text.requestFocus();
						isValid = false;
					}
					break;
				case Cunstomer:
					break;
				case Vip:
					break;
				case Name:
					if(input.equalsIgnoreCase("NO NAME")) {
						Toast.makeText(context, "姓名不可為NO NAME", Toast.LENGTH_SHORT).show();
						this.text.requestFocus();
						isValid = false;
					}
					break;
				case Birthday:
					break;
				case Tel:
					break;
				case Cellphone:
					break;
				case Three:
					break;
				default:
					isValid = false;
					break;
				}
			}
			
			return isValid;
		}
		
		// Doubles single quotes so user input stays inside its SQL string literal
		private static String escapeSql(String value) {
			return value.replace("'", "''");
		}
		
		/**
		 * Returns null for an empty field; otherwise it trims the text and builds a statement
		 * selecting f_peno, passing every embedded value through escapeSql.
		 */
		public String generateQueryString() {
			String result	= null;
			
			if(this.hasData()) {
				String input = this.getText().trim();
				int zeroNum = 0;
				
				switch(this.type) {
				case Computer:
					// left-pad with zeros to 12 digits
					zeroNum = 12 - input.length();
					// For input 4521, zeroNum is 8 and the key becomes 000000004521; input of
					// twelve or more characters gives a zero or negative zeroNum and is left as
					// is.
					for(int i=0; i<zeroNum; i++)
						input = "0" + input;
					
					result = queryString + "t_cust.f_peno = '" + escapeSql(input) + "'";
					break;
				case Cunstomer:
					result = queryString + "t_cust.f_cust like '" + escapeSql(input) + "%'";
					break;
				case Vip:
					result = queryString + "t_cust.f_card = '" + escapeSql(input) + "'";
					break;
				case Name:
					result = queryString + "t_cust.f_name like '" + escapeSql(input) + "%'";
					break;
				case Birthday:
					// Input that starts with % is used as the whole pattern, so the user can write
					// their own wildcards.
					if(input.startsWith("%"))
						result = queryString + "t_cust.f_birt like '" + escapeSql(input) + "'";
					else if(input.length() > 4) {
						// Input longer than four characters is padded to eight, so 7010101 becomes
						// 07010101; four or fewer characters pass through unchanged below.
						zeroNum = 8 - input.length();
						for(int i=0; i<zeroNum; i++)
							input = "0" + input;
						
						result = queryString + "t_cust.f_birt like '" + escapeSql(input) + "'";
					}
					else {
						result = queryString + "t_cust.f_birt like '" + escapeSql(input) + "'";
					}
					break;
				case Tel:
					// '%%' yields a literal '%' in String.format
					result = String.format("select t_cust.f_peno from t_cust where t_cust.f_tel like '%s%%' or t_cust.f_mobi like '%s%%'", escapeSql(input), escapeSql(input));
					break;
				case Cellphone:
					// the same with Tel
					result = String.format("select t_cust.f_peno from t_cust where t_cust.f_tel like '%s%%' or t_cust.f_mobi like '%s%%'", escapeSql(input), escapeSql(input));
					break;
				case Three:
					// The value is escaped here because inputRecGetPeno inserts its argument
					// exactly as given.
					result = inputRecGetPeno(escapeSql(input));
					break;
				}
			}
			
			
			return result;
		}
		
		/**
		 * First collects f_peno and f_recsqno for t_sell and t_osell rows whose f_rec equals the
		 * input, joined through t_cross. It then repeatedly follows t_sell03 links from f_recsqno
		 * to a non-null f_recsqno02, adding the linked f_peno, and returns the distinct rows with
		 * a non-null f_peno.
		 */
		public String inputRecGetPeno(String input) {
			return "WITH T_PENO AS (" +
					" SELECT t_cross.f_peno AS f_peno," +
					" t_cross.f_recsqno AS f_recsqno FROM t_cross," +
					" t_sell WHERE t_sell.f_rec = '" + 
					input +
					"' AND t_sell.f_recsqno = t_cross.f_recsqno" +
					" UNION ALL SELECT t_cross.f_peno AS f_peno," +
					" t_cross.f_recsqno as f_recsqno FROM t_cross," +
					" t_osell WHERE t_osell.f_rec = '" +
					input +
					"' AND t_osell.f_recsqno = t_cross.f_recsqno" +
					" UNION ALL SELECT t_cross.f_peno as f_peno," +
					" t_sell03.f_recsqno02 as f_recsqno FROM T_PENO INNER JOIN" +
					" t_sell03 ON T_PENO.f_recsqno = t_sell03.f_recsqno INNER JOIN" +
					" t_cross On t_sell03.f_recsqno02 = t_cross.f_recsqno where t_sell03.f_recsqno02 IS NOT NULL )" +
					" SELECT DISTINCT * FROM T_PENO WHERE T_PENO.F_PENO IS NOT NULL";
			
		}
	}
	
	private void queryButtonClicked() {
		// A non-null run means a query is still running, so a second one is not started.
		if(run != null || queryID != null)
			Toast.makeText(this, "正在查詢中", Toast.LENGTH_SHORT).show();
		else {
			int hasDataCount	= 0;
			for(int i=0; i<countEditText; i++) {
				if(queries[i].hasData())
					hasDataCount++;
			}
			if(hasDataCount == 0) {
				Toast.makeText(this, "請輸入查詢資料", Toast.LENGTH_SHORT).show();
				return;
			}
			
			int index	= -1;
			// Takes the last field that has data and passes isValid, so only one field is ever
			// searched: with Name and Tel filled, Tel at index 5 wins. A field that fails shows
			// its toast and the scan moves to lower fields; if none qualifies, nothing is sent.
			for(int i=countEditText - 1; i>=0; i--) {
				if(queries[i].isValid() && queries[i].hasData()) {
					index	= i;
					break;
				}
			}
			
			if(index != -1) {
				String	queryString	= queries[index].generateQueryString();
				// The chosen field has data, so this should not occur; if it does, the screen
				// resets.
				if(queryString == null) {
					Log.e("SQL", "查詢字串為NULL!!!不可能的!!!到這裡應該是要拿到字串的!!!");
					doReset();
				}
				else {
					// run is assigned before start so the handler can match the posted message to
					// this thread.
					run = new Query(queryString);
					progressDialog.show();
					run.start();
				}
			}
		}
	}
	
	void setPD() {
		progressDialog = new ProgressDialog(this);
		progressDialog.setTitle("查詢中");
		progressDialog.setMessage("正在嘗試查詢資料");
		// The dialog is built once and reused for every query; only the key listener below can
		// close it early.
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				
				// Back cancels whichever worker is running and clears its reference, so a reply
				// that still arrives fails the handler's identity check.
				if(keyCode == KeyEvent.KEYCODE_BACK) {
					if(progressDialog != null && progressDialog.isShowing() && run != null) {
						run.interrupt();
						run = null;
					}
					
					if(queryID != null) {
						queryID.interrupt();
						queryID	= null;
					}
					
					progressDialog.dismiss();
				}
				// Returning true consumes every key, so the dialog's default Back handling never
				// runs and other keys do nothing while it shows.
				return true;
			}
		});
	}
	
	// message codes: 1: success 2: fail 5: reset requested
	class Query extends Thread {
		/**
		 * Runs one list query off the UI thread and reports codes 1, 2 or 5 to handler.
		 */
		String	sql;
		
		public Query(String s) {
			sql	= s;
		}
		
		@Override
		public void run() {
			String	temp	= null;
			try {
				// A RemoteException is handled like a null reply and ends as code 2.
				temp	= service.Query(sql);
			} catch (RemoteException | NullPointerException e) {
				e.printStackTrace();
				temp	= null;
			}
			
			Message msg = new Message();
			msg.obj	= this;
			if(temp == null)
				msg.what	= 2;
			else {
				// This exact reply is reported as code 5 and is not parsed.
				if(temp.equals("_RequestReset_"))
					msg.what	= 5;
				else {
					try {
						array = new JSONArray(temp);
					} catch (JSONException e) {
						e.printStackTrace();
					}
			        if(array != null)
			        	msg.what	=	1;
			        else
			        	msg.what	=	2;
				}
			}
			
			// An interrupted thread posts nothing; the back-key handler interrupts it after
			// clearing the dialog state.
			if(!isInterrupted()) {
				handler.sendMessage(msg);	
			}
		}
	}
	
	// This class is special for querying with a single computer ID
	class QueryForSingleComputerID extends Thread {
		/**
		 * Posts code 3 for any non-null reply, and 4 for null or a RemoteException;
		 * processQuerySuccessGotoNextIntent later reads result on the UI thread.
		 */
		String sql, result;
		
		public QueryForSingleComputerID(String sql) {
			this.sql	= sql;
		}
		
		@Override
		public void run() {
			try {
				result	= service.Query(sql);
			} catch (RemoteException | NullPointerException e) {
				e.printStackTrace();
				result	= null;
			}
			
			Message msg	= new Message();
			msg.obj	= this;
			if(result == null)
				msg.what	= 4;
			else
				msg.what	= 3;

			if(!isInterrupted()) {
				handler.sendMessage(msg);
			}
		}
	}
	
	static class ResultHandler extends Handler {
		/**
		 * A weak reference lets the activity be collected while messages are still queued.
		 */
		WeakReference<QueryActivity> mActivity;

		public ResultHandler(QueryActivity activity) {
			mActivity = new WeakReference<QueryActivity>(activity);
		}
		
		@Override
    	public void handleMessage(Message msg) {
			QueryActivity activity = mActivity.get();
			
    		switch(msg.what) {
    		case 1:
    			// A message from a thread that is no longer run or queryID is ignored, and
    			// returning here also skips the dialog dismissal below.
    			if(activity.run == msg.obj)
    				activity.processQuerySuccess();
    			else
    				return;
    			break;
    		case 2:
    			if(activity.run == msg.obj)
    				activity.processQueryFail();
    			else
    				return;
    			break;
    		case 3:
    			if(activity.queryID == msg.obj)
    				activity.processQuerySuccessGotoNextIntent();
    			else
    				return;
    			break;
    		case 4:
    			if(activity.queryID == msg.obj) {
    				activity.processQueryFail();
    				activity.doReset();
    				Toast.makeText(activity, "請聯絡技術人員", Toast.LENGTH_SHORT).show();
    				activity.doReset();
    			}
    			else
    				return;
    			break;
    		case 5:
				// Code 5 has no thread check and resets the screen at once.
				activity.doReset();
    			Toast.makeText(activity, "請聯絡技術人員", Toast.LENGTH_SHORT).show();
    			activity.doReset();
    			break;
    		default:
    			Toast.makeText(activity, "請聯絡技術人員", Toast.LENGTH_SHORT).show();
        		activity.doReset();
        		break;
    		}
    		
    		// Every handled message closes the dialog, and any exception from dismiss is ignored.
    		if(activity.progressDialog != null) {
    			try {
    				activity.progressDialog.dismiss();
    			}
    			catch(Exception ex) {
    				
    			}
    		}
    		
    		super.handleMessage(msg);
    	}
	}
	
	/**
	 * Clears queryID, then takes the first object of the JSON reply and passes it as the string
	 * extra data to ViewCustomerActivity. A parse error ends in processQueryFail instead, and the
	 * inputs are cleared only after the new screen starts.
	 */
	private void processQuerySuccessGotoNextIntent() {
		if(queryID != null) {
			String	temp	=	queryID.result;
			queryID	= null;
			
			if(temp == null)
				processQueryFail();
			else {
				try {
					temp	=	new JSONArray(temp).getJSONObject(0).toString();
				} catch (JSONException e) {
					e.printStackTrace();
					processQueryFail();
					return;
				}
				Intent i = new Intent();
		        i.setClass(this, ViewCustomerActivity.class);
		        i.putExtra("data", temp);
		        startActivityForResult(i, 0);
		        
		        for(int j=0; j<countEditText; j++)
					queries[j].text.setText("");
			}
		}
	}
	
	/**
	 * Reads f_peno from every row. No rows shows a toast, and one row starts the record query
	 * unless it is twelve zeros. Several rows open SelectActivity with isHistory set to No, and
	 * run and array are then cleared so a new query can start.
	 */
	private void processQuerySuccess() {
		if(array == null) {
        	Toast.makeText(this, "連線失敗，請重新啟動FS眼鏡交易系統", Toast.LENGTH_SHORT).show();
        	doReset();
        }
        else {
        	int count = array.length();
        	if(count >= 1) {
		        String[] datas	= new String[count];
		        String temp;
		        for(int i=0; i<count; i++) {
		        	try {
						temp = array.getJSONObject(i).getString("f_peno");
						
						if(temp == null)
							throw new Exception("資料欄位錯誤");
						else
							datas[i]	= temp;
					} catch (JSONException e) {
						e.printStackTrace();
						// A missing or malformed entry stops the loop, leaving the remaining
						// entries of datas null.
						break;
					} catch (Exception e) {
						e.printStackTrace();
						break;
					}
		        }
		        
		        if(count == 1) {
		        	if(datas[0].equals("000000000000"))
		        		Toast.makeText(this, "查無資料", Toast.LENGTH_SHORT).show();
		        	else {
		        		progressDialog.setMessage("正在嘗試接收客戶資料");
			        	// Reuses the same dialog for the follow-up query, whose reply arrives as
			        	// code 3 or 4.
			        	queryID = new QueryForSingleComputerID(QueryString.InputPenoGetCustDataRecordForDisplay(datas[0]));
						progressDialog.show();
						queryID.start();
						progressDialog.setMessage("正在嘗試查詢資料");
		        	}
		        }
		        else {
			        Intent i = new Intent();
			        i.setClass(this, SelectActivity.class);
			        i.putExtra("data", datas);
			        i.putExtra("isHistory", "No");
			        startActivityForResult(i, 0);
		        }
        	}
        	else
        		Toast.makeText(this, "查無資料", Toast.LENGTH_SHORT).show();
        	
        	this.run = null;
	        this.array = null;
        }
	}
	
	/**
	 * Both branches finish with code 80; the branch only chooses the toast text and clears array
	 * when it was set.
	 */
	private void processQueryFail() {
		if(array == null) {
        	Toast.makeText(this, "連線失敗", Toast.LENGTH_SHORT).show();
        	setResult(80);
        	finish();
        }
        else {
        	Toast.makeText(this, "問題發生！請聯絡技術人員", Toast.LENGTH_SHORT).show();
        	array = null;
        	setResult(80);
        	finish();
        }
	}

	private void HistoryButtonClicked() {
		String [] temp = HistoryBrowsed.Load();
		
		// A null from Load shows a toast; otherwise the list opens in SelectActivity with
		// isHistory set to Yes.
		if(temp == null)
        	Toast.makeText(this, "暫無最近查詢客戶資料", Toast.LENGTH_SHORT).show();
        else {
	        Intent i = new Intent();
	        i.setClass(this, SelectActivity.class);
	        i.putExtra("data", temp);
	        i.putExtra("isHistory", "Yes");
	        startActivityForResult(i, 0);
        }
	}
	
	private void NewUserButtonClicked() {
		Intent i = new Intent();
        i.setClass(this, NewCustomerActivity.class);
        // Started for a result so that code 80 from the new screen also closes this one.
        startActivityForResult(i, 0);
	}
	
	private void doReset() {
		// Every reset and failure path ends the screen through this result code.
		setResult(80);
		finish();
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// Only the Go action hides the keyboard and runs the query-button path; returning true
		// consumes every editor action, Go or not.
		if(actionId == EditorInfo.IME_ACTION_GO) {
			InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			onClick(btnQuery);
		}
		return true;
	}
}
