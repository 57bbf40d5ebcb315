/*
 * Shows a table of customer records fetched one id at a time through a bound remote query service,
 * then opens a detail screen for the tapped row. onCreate binds the service; once it connects,
 * prepareData starts a Query thread over the id array from the launching intent. That thread fills
 * the shared data and dataLength fields and posts a message to ResultHandler on the main thread:
 * what 1 for success, 2 for failure. The handler ignores messages from any thread other than the
 * current run, then either builds the table or finishes with result code 80, and dismisses the
 * progress dialog.
 */
package com.fs.fsforandroid;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnKeyListener;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.Toast;

import com.fs.fsforandroid.TableAdapter.TableCell;
import com.fs.fsforandroid.TableAdapter.TableRow;
import com.fs.jtds.IScript;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectActivity extends Activity implements OnItemClickListener,OnKeyListener{
	/**
	 * Created before binding, so the Query thread always has a handler to post to; it holds the
	 * activity only weakly.
	 */
	ResultHandler handler; 
	ProgressDialog progressDialog;
	/**
	 * Filled by the Query thread and read on the main thread after the success message.
	 */
	JSONArray data;
	/**
	 * Starts as the id count and is reset to the number of records actually fetched, so skipped
	 * ids shrink it.
	 */
	int dataLength = 0;
	/**
	 * The Query thread currently loading; replies whose obj isn't this thread are dropped, and the
	 * back key sets it to null so a late reply is ignored.
	 */
	Thread run = null;
	ListView listView;
	/**
	 * In this mode the list finishes itself right after opening a detail screen.
	 */
	boolean isHistoryMode = false;
	private IScript service=null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select);
		// The launching intent must carry an isHistory string extra; only the exact value Yes
		// turns history mode on.
		if(getIntent().getStringExtra("isHistory").equals("Yes")){
			isHistoryMode = true;
		}
		if(isHistoryMode){
			setTitle("最近查詢客戶簡易基本資料");
		}else{
			setTitle("客戶簡易基本資料");
		}
		listView = (ListView) findViewById(R.id.customer_list_view);
		setPD();
		handler = new ResultHandler(this);
		// BIND_AUTO_CREATE starts the service if needed, and loading begins only once
		// onServiceConnected fires.
		boolean success = bindService(new Intent("com.fs.jtds.IScript").setPackage("com.fs.jtds"),svcConn,Context.BIND_AUTO_CREATE);
		// A false return means no connection will arrive, so the screen closes with result 80
		// instead of waiting.
		if(!success){
			Toast.makeText(this, "JDTS無法啟動", Toast.LENGTH_SHORT).show();
			doReset();
		}
	}

	
	@Override
	public void onDestroy(){
		unbindService(svcConn);
		super.onDestroy();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_select, menu);
		return true;
	}
	
	private ServiceConnection svcConn = new ServiceConnection(){  
        @Override  
        public void onServiceConnected(ComponentName name, IBinder binder){  
            // Turns the raw binder into the IScript proxy that Query calls from its worker thread,
            // then starts loading.
            service = IScript.Stub.asInterface(binder);  
            prepareData();
        }  
        @Override  
        public void onServiceDisconnected(ComponentName name) {  
            // Query treats the null proxy like a remote failure, because calling it throws a
            // NullPointerException that Query catches.
            service = null;  
        }  
    }; 
    
    private void prepareData(){
		// Keeps a reconnect after data was filled from starting a second load.
		if(data == null){
			String[] tempData = getIntent().getStringArrayExtra("data");
			// No id list means nothing to show, so the screen closes with result 1, which differs
			// from the 80 used for errors.
			if(tempData == null){
				setResult(1);
				finish();
				return;
			}
			// run is assigned before start so the handler's identity check matches this thread's
			// replies.
			run = new Query(tempData);
			progressDialog.show();
			run.start();
		}
    }
	
	/**
	 * Builds a header row plus one row per fetched record, eight equal-width columns each, and
	 * installs it in the list. A missing JSON field in any record drops the whole table and closes
	 * with result 80 rather than showing a partial one.
	 */
	private void processData(){
		ArrayList<TableRow> table = new ArrayList<TableRow>();
		final int columnCount = 8;
		TableCell[] titles = new TableCell[columnCount];
		Point size = new Point();
		getWindowManager().getDefaultDisplay().getSize(size);
		// Example: a 1280 px wide display gives (1280-50)/8 = 153 px per column; integer division
		// drops the remainder.
		int width = (size.x-50)/columnCount;
		titles[0] = new TableCell("電腦編號", width, -1, TableCell.STRING); 
		titles[1] = new TableCell("姓名", width, -1, TableCell.STRING);
		titles[2] = new TableCell("性別", width, -1, TableCell.STRING);
		titles[3] = new TableCell("出生日期", width, -1, TableCell.STRING);
		titles[4] = new TableCell("電話", width, -1, TableCell.STRING);
		titles[5] = new TableCell("手機", width, -1, TableCell.STRING);
		titles[6] = new TableCell("客戶編號", width, -1, TableCell.STRING);
		titles[7] = new TableCell("貴賓卡號", width, -1, TableCell.STRING);
		// The header takes adapter position 0, which is why onItemClick subtracts one to index
		// into data.
		table.add(new TableRow(titles));
		
		for(int i=0;i<dataLength;i++){
			TableCell[] cells = new TableCell[columnCount];
			try{
				JSONObject temp = data.getJSONObject(i);
				cells[0] = new TableCell(temp.getString("f_peno"), titles[0].width, -1, TableCell.STRING);
				cells[1] = new TableCell(temp.getString("f_name"), titles[1].width, -1, TableCell.STRING);
				cells[2] = new TableCell(temp.getString("f_sex"), titles[2].width, -1, TableCell.STRING);
				// An eight-digit birth date such as 19800105 is reformatted into year, month and
				// day parts by ParseDateString.
				cells[3] = new TableCell(Util.ParseDateString(temp.getString("f_birt")), titles[3].width, -1, TableCell.STRING);
				cells[4] = new TableCell(temp.getString("f_tel"), titles[3].width, -1, TableCell.STRING);
				cells[5] = new TableCell(temp.getString("f_mobi"), titles[3].width, -1, TableCell.STRING);
				cells[6] = new TableCell(temp.getString("f_cust"), titles[3].width, -1, TableCell.STRING);
				cells[7] = new TableCell(temp.getString("f_card"), titles[3].width, -1, TableCell.STRING);
			}catch(JSONException e){
				Toast.makeText(this, "建立表格失敗", Toast.LENGTH_SHORT).show();
				e.printStackTrace();
				doReset();
				return;
			}
			table.add(new TableRow(cells));
		}		
		TableAdapter adapter = new TableAdapter(this, table,Util.TextSizeBig);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
	}
	
	/**
	 * Back key presses while the dialog shows go to onKey, which cancels the query; touches
	 * outside don't dismiss it.
	 */
	void setPD(){  // PrograssDialog的參數設定
		progressDialog = new ProgressDialog(this);
		progressDialog.setTitle("查詢中");
		progressDialog.setMessage("正在接收客戶資料");
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setOnKeyListener(this);
	}
	
	/**
	 * Runs on the main thread after a success message; a null data array leads to the generic
	 * error and result 80.
	 */
	private void processQuerySuccess(){
		if(data != null){
			for(int i=0;i<dataLength;i++){
				try{
					data.getJSONObject(i);
				}catch(JSONException e){
					e.printStackTrace();
				}
			}
			processData();
		}else{
			Toast.makeText(this, "問題發生，請聯絡技術人員", Toast.LENGTH_SHORT).show();
			doReset();
		}
	}
	
	private void processQueryFail(){
		Toast.makeText(this, "連線失敗", Toast.LENGTH_SHORT).show();
		doReset();
	}
	
	/**
	 * Result code 80 tells the caller to close as well; onActivityResult forwards it the same way,
	 * so a stack of screens unwinds.
	 */
	private void doReset(){
		setResult(80);
		finish();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A detail screen that ended with 80 closes this list too, passing 80 further up.
		if(resultCode == 80){
			setResult(80);
			finish();
		}
	}
	
	/**
	 * Worker that fetches one record per id through the remote service and appends each to data.
	 * Unless interrupted, it posts one message per run: what 2 on a null id, a remote error, an
	 * unparsable reply or a reply not holding exactly one record, and what 1 once every id is
	 * handled.
	 */
	private class Query extends Thread{
		public String ans = null;
		String[] ids;
		public Query(String[] data){
			ids = data;
		}
		@Override
		public void run(){
			// The message carries this thread as obj so the handler can tell a current reply from
			// a stale one.
			Message m = new Message();
			m.obj = this;
			
			dataLength = ids.length;
			data = new JSONArray();
			for(int i=0;i<dataLength;i++){
				if(isInterrupted())
					break;
				String id = ids[i];
				if(id == null){
					m.what = 2;
					if(!isInterrupted())
						handler.sendMessage(m);
					return;
				}
				// Ids equal to this fixed value are skipped without a query, so the final record
				// count can be below the id count.
				if(id.equals("000000000000")){
					continue;
				}
				String s = QueryString.InputPenoGetCustDataRecordForDisplay(id);
				try {
					ans = service.Query(s);
				} catch (RemoteException | NullPointerException e) {
					m.what = 2;
					if(!isInterrupted())
						handler.sendMessage(m);
					return;
				}
				JSONArray tempArray = null;
				try {
					tempArray = new JSONArray(ans);
					// Each id must match exactly one row; zero or several rows fail the whole
					// load.
					if(tempArray.length() != 1){
						Log.e("FS","Query結果 != 1");
						m.what = 2;
						if(!isInterrupted())
							handler.sendMessage(m);
						return;
					}
					JSONObject thisData = tempArray.getJSONObject(0);
					data.put(thisData);
				} catch (JSONException e) {
					Log.e("FS","Query失敗2！！");
					e.printStackTrace();
					m.what = 2;
					if(!isInterrupted())
						handler.sendMessage(m);
					return;	
				}
			}
			// Example: three ids with one skipped leave dataLength at 2, which processData then
			// uses as its row count.
			dataLength = data.length();
			m.what = 1;
			if(!isInterrupted())
				handler.sendMessage(m);
		}
	}
	
	/**
	 * Static with a weak reference so pending messages don't keep a finished activity alive.
	 */
	static class ResultHandler extends Handler{
		WeakReference<SelectActivity> mActivity;
		public ResultHandler(SelectActivity activity){
			mActivity = new WeakReference<SelectActivity>(activity);
		}
		@Override
		public void handleMessage(Message m){
			SelectActivity activity = mActivity.get();
			// Drops replies from a thread that was replaced or cancelled, since onKey sets run to
			// null.
			if(activity.run != m.obj)
				return;
			switch(m.what){
				case 1:
					activity.processQuerySuccess();
					break;
				case 2:
					activity.processQueryFail();
					break;
				default:
					Toast.makeText(activity, "請聯絡技術人員", Toast.LENGTH_SHORT).show();
					activity.doReset();
					break;
			}
			// Dismissed after dispatch; any exception from dismiss is swallowed so the handler
			// doesn't crash.
			if (activity.progressDialog != null){
				try{
					activity.progressDialog.dismiss();
				}catch (Exception e){
				}
			}
			super.handleMessage(m);
		}
	}

	@Override
	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK && progressDialog != null){
			if(progressDialog.isShowing()){
				if(run != null){
					run.interrupt();
					run = null;
					progressDialog.dismiss();
				}
				finish();
				return false;
			}
		}
		return true;
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		// Position 0 is the header row, so list position n maps to data index n-1, and a tap on
		// the header does nothing.
		position = position -1;
		if(position == -1)
			return;
		try {
			// The whole record is passed as a JSON string extra for the detail screen to parse.
			String ans = data.getJSONObject(position).toString();
			Intent i = new Intent();
			i.setClass(this, ViewCustomerActivity.class);
			i.putExtra("data", ans);
			startActivityForResult(i, 0);
			// In history mode this list closes at once, so a result from the detail screen isn't
			// handled here.
			if(isHistoryMode)
				finish();
		} catch (JSONException e) {
			Toast.makeText(this, "JSON錯誤！請聯絡技術人員", Toast.LENGTH_SHORT).show();
			e.printStackTrace();
			doReset();
		}
	}
}
