/*
 * Menu screen that keeps the com.fs.jtds IScript service bound while it exists and opens
 * QueryActivity when its image button is tapped. If binding fails it shows a toast and finishes.
 * Query is a worker thread that runs a SQL string through the bound service.
 */
package com.fs.fsforandroid;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.Menu;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import com.fs.jtds.IScript;

public class MenuActivity extends Activity implements View.OnClickListener {

	ImageButton ibtn1;
	private IScript service = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_menu);
		ibtn1 = (ImageButton) findViewById(R.id.imageButton1);
		ibtn1.setOnClickListener(this);
		boolean b = bindService(new Intent("com.fs.jtds.IScript").setPackage("com.fs.jtds"), svcConn, Context.BIND_AUTO_CREATE);
		if(!b)
		{
			Toast.makeText(this, "JDTS無法啟動", Toast.LENGTH_SHORT).show();
			// finish only schedules closing; the rest of onCreate has already run.
			finish();
	    }
	}

	@Override
	public void onDestroy() {
		unbindService(svcConn);
		this.setResult(RESULT_CANCELED);
		super.onDestroy();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_menu, menu);
		return true;
	}

	@Override
	public void onClick(View v) {
		if(v == ibtn1)
		{
			Intent i = new Intent();
			i.setClass(this, QueryActivity.class);
			// Uses request code 0; this screen does not override onActivityResult.
			startActivityForResult(i, 0);
		}
	}

	class Query extends Thread {
		
		int result = -1;
		String sql;
		public Query(String sql) {
			super();
			this.sql = sql;
		}
		@Override
		public void run() {
			try {
				// The service's answer is discarded, and result keeps its initial -1.
				service.Query(sql);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	private ServiceConnection svcConn = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// service stays null until this callback and is nulled again on disconnect, so Query
			// must run only while bound.
			service = IScript.Stub.asInterface(binder);
		}
	
		public void onServiceDisconnected(ComponentName className) {
			service = null;
		}
	};

}
