/*
 * Shows one customer's record and purchase history. Basic customer fields come from a JSON string
 * in the launching intent, and the purchase masters and their line items are fetched through the
 * bound IScript service. Control runs from onCreate to the service connection and then to a first
 * background Query for master rows. The handler reports that result on the main thread, where it
 * builds the browse table, sizes the detail columns and starts a second Query for line items. Line
 * items are bucketed by f_recsqno into lists aligned with the master array, and buttons, list taps
 * and swipes move currentSelectIndex and redraw through UpdateShowedData; every failure path sets
 * result code 80 and finishes.
 */
package com.fs.fsforandroid;

import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.os.Vibrator;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.fs.jtds.IScript;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the listeners itself, so one instance handles nav button clicks, browse-row taps, tab
 * switches and keys pressed while the progress dialog is showing.
 */
public class ViewCustomerActivity extends SwipeActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener,
		TabHost.OnTabChangeListener, DialogInterface.OnKeyListener {

	TabHost tabHost;
	TabHost.TabSpec tsBrowse, tsDetail;
	ListView lvBrowse, lvBuyDetail;
	ProgressDialog pd;
	/**
	 * Receives Query results on the main thread; Query threads only post messages here and never
	 * touch views themselves.
	 */
	ResultHandler handler;
	/**
	 * The query in flight, or null; the back-key handler interrupts it, and processQuerySuccess
	 * reads its type to decide the next step.
	 */
	Query query = null;
	String computerID;
	JSONObject customerData;
	/**
	 * Filled by Query threads from the service replies: buyMaster holds one object per purchase,
	 * buyDetail holds the line items of all purchases together.
	 */
	JSONArray buyMaster, buyDetail;
	/**
	 * One list of line items per buyMaster index, built by syncBuyMasterAndBuyDetail, so index i
	 * in both refers to the same purchase.
	 */
	ArrayList<ArrayList<JSONObject>> buyDetailSorted;
	/**
	 * Set only when line items have been grouped, so it stays 0 until both queries succeed;
	 * navigation uses it for bounds and to tell whether anything is loaded.
	 */
	int buyMasterLength = 0;
	/**
	 * Index into buyMaster and buyDetailSorted of the purchase shown on the detail tab; navigation
	 * keeps it between 0 and buyMasterLength - 1.
	 */
	int currentSelectIndex = 0;
	/**
	 * Width of the browse list, captured when the first table is built; the detail columns are
	 * divided from it.
	 */
	int lvWidth;
	TableAdapter.TableCell[] buyDetailTitles;
	ImageButton btnUp, btnDown, btnTop, btnBottom;
	TouchLinearLayout thisLayout;
	/**
	 * Null until the connection callback runs, and again after a disconnect; Query reads it from
	 * its worker thread.
	 */
	private IScript service = null;
	private ServiceConnection svcConn = new ServiceConnection() {

		// The first query starts only here because Query.run calls the service, which is null
		// before this point.
		public void onServiceConnected(ComponentName name, IBinder binder) {
			service = IScript.Stub.asInterface(binder);

			prepareData();
		}

		public void onServiceDisconnected(ComponentName name) {
			service = null;
		}
	};

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_view_customer);
		setTitle("客戶處方");

		tabHost = (TabHost) findViewById(android.R.id.tabhost);
		// setup() must run before tabs are added when the TabHost is looked up by id rather than
		// hosted by a TabActivity.
		tabHost.setup();
		tsBrowse = tabHost.newTabSpec("view_customer_tab_browse")
				.setIndicator("瀏覽")
				.setContent(R.id.view_customer_tab_browse);
		tabHost.addTab(tsBrowse);
		tsDetail = tabHost.newTabSpec("view_customer_tab_detail")
				.setIndicator("交易資料")
				.setContent(R.id.view_customer_tab_detail);
		tabHost.addTab(tsDetail);
		tabHost.setOnTabChangedListener(this);
		int count = tabHost.getTabWidget().getChildCount();
		// Enlarges each tab label by reaching it as the second child of the indicator layout; the
		// casts assume that layout shape.
		for (int i = 0; i < count; i++) {
			TextView temp = (TextView) ((LinearLayout) tabHost.getTabWidget()
					.getChildAt(i)).getChildAt(1);
			temp.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
			temp.getPaint().setTypeface(Typeface.DEFAULT);
		}

		lvBrowse = (ListView) findViewById(R.id.view_custom_listView_browse);
		lvBrowse.setOnItemClickListener(this);
		lvBuyDetail = (ListView) findViewById(R.id.listViewViewCustomerBuyDetail);

		// The dialog and handler are created before the service is bound, because the connection
		// callback starts a query that uses both.
		this.setPD();
		handler = new ResultHandler(this);

		initialLeftObjects();
		initialLObjects();
		initialObjects1();
		initialObjects2();

		btnUp = (ImageButton) findViewById(R.id.imageButtonUp);
		btnDown = (ImageButton) findViewById(R.id.imageButtonDown);
		btnTop = (ImageButton) findViewById(R.id.imageButtonTop);
		btnBottom = (ImageButton) findViewById(R.id.imageButtonBottom);
		btnUp.setOnClickListener(this);
		btnDown.setOnClickListener(this);
		btnTop.setOnClickListener(this);
		btnBottom.setOnClickListener(this);
		// Runs the tab listener once by hand so the four buttons start in the right state; with
		// buyMasterLength still 0, all of them start disabled.
		onTabChanged("view_customer_tab_browse");

		// Basic fields come from the intent extra rather than the service, so they show before the
		// connection is made; if parsing fails, the activity finishes here.
		PrepareBasicData(getIntent().getStringExtra("data"));

		thisLayout = (TouchLinearLayout) findViewById(R.id.ViewCustomerLinearLayout1);
		Util.SetSizeOfAllTextView(thisLayout, Util.TextSizeBig);

		// 接著試圖連接JTDS
		boolean success = bindService(new Intent("com.fs.jtds.IScript").setPackage("com.fs.jtds"),
				svcConn, Context.BIND_AUTO_CREATE);
		// If binding cannot start, there is no way to load purchases, so the screen leaves with
		// result code 80.
		if (!success) {
			Toast.makeText(this, "JDTS無法啟動", Toast.LENGTH_SHORT).show();
			setResult(80);
			finish();
		}
	}

	TextView tvComputerID, tvCustomerName, tvSex, tvBirthDay, tvTel, tvCell,
			tvNumberOfItem, tvFirstCome, tvLastCome;

	public void initialLeftObjects() {
		tvComputerID = (TextView) findViewById(R.id.textViewViewCustomerComputerID);
		tvCustomerName = (TextView) findViewById(R.id.textViewViewCustomerName);
		tvSex = (TextView) findViewById(R.id.textViewViewCustomerSex);
		tvBirthDay = (TextView) findViewById(R.id.textViewViewCustomerBirth);
		tvTel = (TextView) findViewById(R.id.textViewViewCustomerTel);
		tvCell = (TextView) findViewById(R.id.textViewViewCustomerCell);
		tvNumberOfItem = (TextView) findViewById(R.id.textViewViewCustomerNumberofItem);
		tvFirstCome = (TextView) findViewById(R.id.textViewViewCustomerFirstCome);
		tvLastCome = (TextView) findViewById(R.id.textViewViewCustomerLastCome);
	}

	TextView tvPrescription, tvComNum, tvComName, tvThreeNum, tvSellDate,
			tvIsGive, tvUndiscountAmount, tvDiscount, tvTotalMoney, tvOfficer;
	EditText etComment, etOldComment;

	public void initialLObjects() {
		tvPrescription = (TextView) findViewById(R.id.ViewCustomertvPrescription);
		etComment = (EditText) findViewById(R.id.ViewCustomereditTextComment);
		etOldComment = (EditText) findViewById(R.id.ViewCustomereditTextOldComment);
                // A null key listener keeps the two memo boxes from taking typed input while they
                // stay EditText views.
                etComment.setKeyListener(null);
                etOldComment.setKeyListener(null);
		tvComNum = (TextView) findViewById(R.id.ViewCustomertvComCode);
		tvComName = (TextView) findViewById(R.id.ViewCustomertvComName);
		tvThreeNum = (TextView) findViewById(R.id.ViewCustomertvThreeNum);
		tvSellDate = (TextView) findViewById(R.id.ViewCustomertvSellDate);
		tvIsGive = (TextView) findViewById(R.id.ViewCustomertvIsGet);
		tvUndiscountAmount = (TextView) findViewById(R.id.ViewCustomertextViewViewCustomerTotalCount);
		tvDiscount = (TextView) findViewById(R.id.ViewCustomertextViewViewCustomerGive);
		tvTotalMoney = (TextView) findViewById(R.id.ViewCustomertextViewViewCustomerTotalMoney);
		tvOfficer = (TextView) findViewById(R.id.ViewCustomertextViewViewCustomerOfficer);
	}

	/*
	 * 以下是第一組textviews
	 */
	TextView tvRSPH, tvRCYL, tvRAX, tvRADD, tvRPRI1, tvRPRI2, tvRPD, tvRHI,
			tvRVA;

	/**
	 * Binds the right-eye and left-eye prescription views; the left-eye fields are declared
	 * further down.
	 */
	public void initialObjects1() {
		tvRSPH = (TextView) findViewById(R.id.ViewCustomertextViewRSPH);
		tvRCYL = (TextView) findViewById(R.id.ViewCustomertextViewRCYL);
		tvRAX = (TextView) findViewById(R.id.ViewCustomertextViewRAX);
		tvRADD = (TextView) findViewById(R.id.ViewCustomertextViewRADD);
		tvRPRI1 = (TextView) findViewById(R.id.ViewCustomertextViewRPRISM1);
		tvRPRI2 = (TextView) findViewById(R.id.ViewCustomertextViewRPRISM2);
		tvRPD = (TextView) findViewById(R.id.ViewCustomertextViewRPD);
		tvRHI = (TextView) findViewById(R.id.ViewCustomertextViewRHI);
		tvRVA = (TextView) findViewById(R.id.ViewCustomertextViewRVA);
		tvLSPH = (TextView) findViewById(R.id.ViewCustomertextViewLSPH);
		tvLCYL = (TextView) findViewById(R.id.ViewCustomertextViewLCYL);
		tvLAX = (TextView) findViewById(R.id.ViewCustomertextViewLAX);
		tvLADD = (TextView) findViewById(R.id.ViewCustomertextViewLADD);
		tvLPRI1 = (TextView) findViewById(R.id.ViewCustomertextViewLPRISM1);
		tvLPRI2 = (TextView) findViewById(R.id.ViewCustomertextViewLPRISM2);
		tvLPD = (TextView) findViewById(R.id.ViewCustomertextViewLPD);
		tvLHI = (TextView) findViewById(R.id.ViewCustomertextViewLHI);
		tvLVA = (TextView) findViewById(R.id.ViewCustomertextViewLVA);
	}

	/***********************
	 * 以下是第二組Text的物件
	 ***********************/
	TextView tvLSPH, tvLCYL, tvLAX, tvLADD, tvLPRI1, tvLPRI2, tvLPD, tvLHI,
			tvLVA;

	/**
	 * Binds the remaining prescription views: the single PD, height and VA values, and the per-eye
	 * BC, HV and SIZE values.
	 */
	public void initialObjects2() {
		tvPD = (TextView) findViewById(R.id.ViewCustomertvPD);
		tvHIGH = (TextView) findViewById(R.id.ViewCustomertvHigh);
		tvVA = (TextView) findViewById(R.id.ViewCustomertvVA);
		tvMostUsedEye = (TextView) findViewById(R.id.ViewCustomertvMostUsedEye);
		tvRBC = (TextView) findViewById(R.id.ViewCustomertvRBC);
		tvRHV = (TextView) findViewById(R.id.ViewCustomertvRHV);
		tvRSIZE = (TextView) findViewById(R.id.ViewCustomertvRSIZE);
		tvLBC = (TextView) findViewById(R.id.ViewCustomertvLBC);
		tvLHV = (TextView) findViewById(R.id.ViewCustomertvLHV);
		tvLSIZE = (TextView) findViewById(R.id.ViewCustomertvLSIZE);
	}

	TextView tvPD, tvHIGH, tvVA, tvMostUsedEye, tvRBC, tvRHV, tvRSIZE, tvLBC,
			tvLHV, tvLSIZE;

	public void onDestroy() {
		// Releases the service connection bound in onCreate.
		unbindService(svcConn);
		super.onDestroy();
	}

	/**
	 * 試圖建立JSONObject
	 */
	private void PrepareBasicData(String data) {
		try {
			// Throws JSONException if the text is not a JSON object or if any key read below is
			// absent, which lands in the catch and closes the screen.
			customerData = new JSONObject(data);

			computerID = customerData.getString("f_peno");
			if (computerID == null)
				throw new JSONException("computerID is null");

			// Records the customer id with HistoryBrowsed before any field is shown.
			HistoryBrowsed.Add(computerID);

			tvComputerID.setText(computerID);
			tvCustomerName.setText(customerData.getString("f_name"));
			tvSex.setText(customerData.getString("f_sex"));
			// Dates pass through Util.ParseDateString for display; the name, sex and phone values
			// are shown as received.
			tvBirthDay.setText(Util.ParseDateString(customerData
					.getString("f_birt")));
			tvTel.setText(customerData.getString("f_tel"));
			tvCell.setText(customerData.getString("f_mobi"));
			tvFirstCome.setText(Util.ParseDateString(customerData
					.getString("f_firstdate")));
			tvLastCome.setText(Util.ParseDateString(customerData
					.getString("f_lastdate")));

		} catch (JSONException e) {
			e.printStackTrace();

			Toast.makeText(this, "無法取得使用者資料", Toast.LENGTH_SHORT).show();

			setResult(80);
			finish();
		}
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_view_customer, menu);
		return true;
	}

	// 準備進行Query
	private void prepareData() {
		// The same pd serves both queries; the handler dismisses it after each reply.
		query = new Query(computerID, QueryType.GET_CUSTOMER_BASIC_DATA);
		pd.show();
		query.start();
	}

	/**
	 * Second query, started only from processQuerySuccess after the master rows have become the
	 * browse table and lvWidth is known.
	 */
	private void getBuyDetail() {
		query = new Query(computerID, QueryType.GET_BUY_DETAIL);
		pd.show();
		query.start();
	}

	// 設置PROGRESS DIALOG
	void setPD() {
		pd = new ProgressDialog(this);
		pd.setTitle("查詢中");
		pd.setMessage("正在嘗試接收客戶資料");
		pd.setCanceledOnTouchOutside(false);
		// Routes key presses to onKey so that Back cancels the query and the screen, not just the
		// dialog.
		pd.setOnKeyListener(this); // 限制返回鈕
	}

	/**
	 * Called on the main thread for a success message; the stored query's type tells which of the
	 * two steps just finished.
	 */
	private void processQuerySuccess() {
		if (query != null) {
			switch (query.type) {
			case GET_CUSTOMER_BASIC_DATA:
				// Cleared before the next step, so onKey can only interrupt the follow-up query
				// and never a finished one.
				query = null;
				processQuerySuccessAndShowData();
				if (isFinishing())
					break;
				// Must follow processQuerySuccessAndShowData, which sets the lvWidth that the
				// detail column widths are divided from.
				prepareBuyDetailTitles();
				getBuyDetail();
				break;
			case GET_BUY_DETAIL:
				query = null;
				// Both arrays are filled by now, so line items can be grouped before the first
				// purchase is drawn.
				syncBuyMasterAndBuyDetail();
				this.UpdateShowedData();
				break;
			}
		}
	}

	/**
	 * Builds the browse table: a header row, then one row per buyMaster object, with every cell
	 * given an equal share of the list width.
	 */
	private void processQuerySuccessAndShowData() {

		ArrayList<TableAdapter.TableRow> table = new ArrayList<TableAdapter.TableRow>();
		final int columnCount = 7;
		TableAdapter.TableCell[] titles = new TableAdapter.TableCell[columnCount];
		int width = lvBrowse.getWidth();
		this.lvWidth = width;
		// Holds back 50 pixels, then splits the rest evenly; a 750-pixel list gives (750 - 50) / 7
		// = 100 per column.
		width -= 50;
		width /= columnCount;

		// 建立標題
		titles[0] = new TableAdapter.TableCell("三聯單號", width,
				ListView.LayoutParams.MATCH_PARENT, Gravity.NO_GRAVITY);
		titles[1] = new TableAdapter.TableCell("銷貨類別", width,
				ListView.LayoutParams.MATCH_PARENT, Gravity.NO_GRAVITY);
		titles[2] = new TableAdapter.TableCell("銷貨日期", width,
				ListView.LayoutParams.MATCH_PARENT, Gravity.NO_GRAVITY);
		titles[3] = new TableAdapter.TableCell("金額", width,
				ListView.LayoutParams.MATCH_PARENT, Gravity.NO_GRAVITY);
		titles[4] = new TableAdapter.TableCell("未收", width,
				ListView.LayoutParams.MATCH_PARENT, Gravity.NO_GRAVITY);
		titles[5] = new TableAdapter.TableCell("承接人", width,
				ListView.LayoutParams.MATCH_PARENT, Gravity.NO_GRAVITY);
		titles[6] = new TableAdapter.TableCell("取件", width,
				ListView.LayoutParams.MATCH_PARENT, Gravity.NO_GRAVITY);
		table.add(new TableAdapter.TableRow(titles));

		int dataLength = buyMaster.length();
		// The purchase count on the left comes from the master rows, not from the line items.
		tvNumberOfItem.setText(Integer.toString(dataLength));
		for (int i = 0; i < dataLength; i++) {
			TableAdapter.TableCell[] cells = new TableAdapter.TableCell[columnCount];

			try {
				JSONObject temp = buyMaster.getJSONObject(i);
				cells[0] = new TableAdapter.TableCell(temp.getString("f_rec"),
						titles[0].width, ListView.LayoutParams.MATCH_PARENT,
						Gravity.NO_GRAVITY);
				cells[1] = new TableAdapter.TableCell(
						temp.getString("f_kindname"), titles[1].width,
						ListView.LayoutParams.MATCH_PARENT,
						Gravity.NO_GRAVITY);
				cells[2] = new TableAdapter.TableCell(
						Util.ParseDateString(temp.getString("f_date")),
						titles[2].width, ListView.LayoutParams.MATCH_PARENT,
						Gravity.NO_GRAVITY);
				cells[3] = new TableAdapter.TableCell(
						temp.getString("f_discountamount"), titles[3].width,
						ListView.LayoutParams.MATCH_PARENT,
						Gravity.NO_GRAVITY);
				cells[4] = new TableAdapter.TableCell(
						temp.getString("f_unaccountamount"), titles[4].width,
						ListView.LayoutParams.MATCH_PARENT,
						Gravity.NO_GRAVITY);
				cells[5] = new TableAdapter.TableCell(
						temp.getString("f_code01name"), titles[5].width,
						ListView.LayoutParams.MATCH_PARENT,
						Gravity.NO_GRAVITY);
				cells[6] = new TableAdapter.TableCell(
						temp.getString("f_takename"), titles[6].width,
						ListView.LayoutParams.MATCH_PARENT,
						Gravity.NO_GRAVITY);
			} catch (JSONException e) {
				Toast.makeText(this, "建立表格失敗", Toast.LENGTH_SHORT).show();
				e.printStackTrace();
				setResult(80);
				// Any row missing a key abandons the whole table and closes the screen; no adapter
				// is set in that case.
				finish();
				return;
			}
			table.add(new TableAdapter.TableRow(cells));
		}

		TableAdapter adapter = new TableAdapter(this, table,
				Util.TextSizeBig);
		lvBrowse.setAdapter(adapter);
	}

	/**
	 * Reached for a RemoteException or an unparsable reply; the screen closes with result code 80.
	 */
	private void processQueryFail() {
		setResult(80);
		finish();
	}

	/**
	 * Computes the 11 detail column widths from weights that sum to 45, so each column gets its
	 * weight / 45 share of lvWidth.
	 */
	private void prepareBuyDetailTitles() {
		final int columnCount = 11; // 共有11欄
		double[] weight = new double[] { 1.0, 1.0, 5.0, 5.0, 15.0, 2.0, 3.0,
				3.0, 3.0, 3.0, 4.0 };
		double totalWeight = 0.0;
		for (int i = 0; i < columnCount; i++)
			totalWeight += weight[i];
		for (int i = 0; i < columnCount; i++)
			weight[i] /= totalWeight;

		TableAdapter.TableCell[] titles = new TableAdapter.TableCell[columnCount];
		int width = this.lvWidth;
		int[] widthArray = new int[columnCount];
		int count_1 = columnCount - 1;
		for (int i = 0; i < count_1; i++) {
			// Rounds to the nearest pixel; with lvWidth 900 each weight unit is 20 pixels, giving
			// 20, 20, 100, 100, 300, 40, 60, 60, 60, 60.
			widthArray[i] = (int) (width * weight[i] + 0.5);
		}
		int tempTotal = 0;
		for (int i = 0; i < count_1; i++) {
			tempTotal += widthArray[i];
		}
		// The last column takes whatever rounding left over, so the widths always add up to
		// lvWidth; in the 900 example it gets 900 - 820 = 80.
		widthArray[count_1] = width - tempTotal;
		titles[0] = new TableAdapter.TableCell("服", widthArray[0],
				ListView.LayoutParams.MATCH_PARENT, Gravity.NO_GRAVITY);
		titles[1] = new TableAdapter.TableCell("類", widthArray[1],
				ListView.LayoutParams.MATCH_PARENT, Gravity.NO_GRAVITY);
		titles[2] = new TableAdapter.TableCell("廠商", widthArray[2],
				ListView.LayoutParams.MATCH_PARENT, Gravity.NO_GRAVITY);
		titles[3] = new TableAdapter.TableCell("品牌", widthArray[3],
				ListView.LayoutParams.MATCH_PARENT, Gravity.NO_GRAVITY);
		titles[4] = new TableAdapter.TableCell("商品內容", widthArray[4],
				ListView.LayoutParams.MATCH_PARENT, Gravity.NO_GRAVITY);
		titles[5] = new TableAdapter.TableCell("R/L", widthArray[5],
				ListView.LayoutParams.MATCH_PARENT, Gravity.NO_GRAVITY);
		titles[6] = new TableAdapter.TableCell("度數", widthArray[6],
				ListView.LayoutParams.MATCH_PARENT, Gravity.NO_GRAVITY);
		titles[7] = new TableAdapter.TableCell("散光", widthArray[7],
				ListView.LayoutParams.MATCH_PARENT, Gravity.NO_GRAVITY);
		titles[8] = new TableAdapter.TableCell("角度", widthArray[8],
				ListView.LayoutParams.MATCH_PARENT, Gravity.NO_GRAVITY);
		titles[9] = new TableAdapter.TableCell("加度", widthArray[9],
				ListView.LayoutParams.MATCH_PARENT, Gravity.NO_GRAVITY);
		titles[10] = new TableAdapter.TableCell("售價", widthArray[10],
				ListView.LayoutParams.MATCH_PARENT, Gravity.NO_GRAVITY);
		// Kept for every later prepareBuyDetail call, which adds these same header cells as row 0
		// each time.
		this.buyDetailTitles = titles;

		tempTotal = 0;
		for (int i = 0; i < columnCount; i++) {
			tempTotal += widthArray[i];
		}
	}

	/**
	 * Redraws the line-item table for one purchase from its bucket in buyDetailSorted; index must
	 * be below buyMasterLength.
	 */
	private void prepareBuyDetail(int index) {
		ArrayList<TableAdapter.TableRow> table = new ArrayList<TableAdapter.TableRow>();
		final int columnCount = buyDetailTitles.length;
		TableAdapter.TableCell[] titles = buyDetailTitles;

		ArrayList<JSONObject> list = buyDetailSorted.get(index);
		table.add(new TableAdapter.TableRow(buyDetailTitles));
		for (JSONObject obj : list) {
			TableAdapter.TableCell[] cells = new TableAdapter.TableCell[columnCount];

			try {
				// The first column shows 服 only when f_btype equals it, and a box character
				// otherwise.
				cells[0] = new TableAdapter.TableCell(
						(obj.getString("f_btype").equals("服") ? "服" : "□"),
						titles[0].width, ListView.LayoutParams.MATCH_PARENT,
						Gravity.NO_GRAVITY);
				cells[1] = new TableAdapter.TableCell(
						obj.getString("f_stock"), titles[1].width,
						ListView.LayoutParams.MATCH_PARENT, Gravity.NO_GRAVITY);
				cells[2] = new TableAdapter.TableCell(
						obj.getString("f_maco"), titles[2].width,
						ListView.LayoutParams.MATCH_PARENT, Gravity.NO_GRAVITY);
				cells[3] = new TableAdapter.TableCell(
						obj.getString("f_bran"), titles[3].width,
						ListView.LayoutParams.MATCH_PARENT, Gravity.NO_GRAVITY);
				cells[4] = new TableAdapter.TableCell(
						obj.getString("f_prod"), titles[4].width,
						ListView.LayoutParams.MATCH_PARENT, Gravity.NO_GRAVITY);
				cells[5] = new TableAdapter.TableCell(
						obj.getString("f_diff"), titles[5].width,
						ListView.LayoutParams.MATCH_PARENT, Gravity.NO_GRAVITY);
				cells[6] = new TableAdapter.TableCell(
						obj.getString("f_sph"), titles[6].width,
						ListView.LayoutParams.MATCH_PARENT, Gravity.NO_GRAVITY);
				cells[7] = new TableAdapter.TableCell(
						obj.getString("f_cyl"), titles[7].width,
						ListView.LayoutParams.MATCH_PARENT, Gravity.NO_GRAVITY);
				cells[8] = new TableAdapter.TableCell(
						obj.getString("f_ax"), titles[8].width,
						ListView.LayoutParams.MATCH_PARENT, Gravity.NO_GRAVITY);
				cells[9] = new TableAdapter.TableCell(
						obj.getString("f_add"), titles[9].width,
						ListView.LayoutParams.MATCH_PARENT, Gravity.NO_GRAVITY);
				// The price is trimmed so that processCellPriceColor can parse it as an integer.
				cells[10] = new TableAdapter.TableCell(obj
						.getString("f_sale").trim(), titles[10].width,
						ListView.LayoutParams.MATCH_PARENT, Gravity.NO_GRAVITY);
			} catch (JSONException e) {
				Toast.makeText(this, "建立表格失敗", Toast.LENGTH_SHORT).show();
				e.printStackTrace();
				setResult(80);
				finish();
				return;
			}
			table.add(new TableAdapter.TableRow(cells));
		}

		TableAdapter adapter = new TableAdapter(this, table,
				Util.TextSizeSmall);

		// Runs on the adapter before the adapter is given to the list.
		this.processCellPriceColor(adapter);

		lvBuyDetail.setAdapter(adapter);
	}

	/**
	 * 將售價為負數的格子標成紅色
	 */
	private void processCellPriceColor(TableAdapter adapter) {
		// Row 0 is the header; its 售價 text fails to parse and the catch passes over it.
		int I = adapter.getCount();
		for (int i = 0; i < I; i++) {
			TableAdapter.TableRowView tempRow = (TableAdapter.TableRowView) adapter
					.getView(i, null, null);
			// Column 10 is the price, matching the last title set in prepareBuyDetailTitles.
			View tempView = tempRow.getItem(10); // 取得最後一格，應該要是售價
			if (tempView instanceof TextView) {
				TextView tv = (TextView) tempView;
				String s1 = tv.getText().toString().trim();
				try {
					// Only whole numbers are tested: a price of -120 turns red, while 12.5 or
					// empty text throws and is skipped.
					int price = Integer.parseInt(s1);
					if (price < 0) {
						tv.setTextColor(Color.RED);
					}
				} catch (Exception ex) {
					continue; // 不理會明顯是不合理的資料
				}
			}
		}
	}

	/**
	 * Fills every detail-tab field from one buyMaster object, replacing each empty value with a
	 * filler of two full-width spaces.
	 */
	private void prepareMaster(int index) {
		try {
			JSONObject temp = buyMaster.getJSONObject(index);
			String tempstr;

			tempstr = temp.getString("f_type");
			if (tempstr.equals(""))
				tempstr = "　　";
			tvPrescription.setText(tempstr);
			tempstr = temp.getString("f_bfsphr");
			if (tempstr.equals(""))
				tempstr = "　　";
			tvRSPH.setText(tempstr);
			tempstr = temp.getString("f_bfcylr");
			if (tempstr.equals(""))
				tempstr = "　　";
			tvRCYL.setText(tempstr);
			tempstr = temp.getString("f_bfaxr");
			if (tempstr.equals(""))
				tempstr = "　　";
			tvRAX.setText(tempstr);
			tempstr = temp.getString("f_bfaddr");
			if (tempstr.equals(""))
				tempstr = "　　";
			tvRADD.setText(tempstr);
			tempstr = temp.getString("f_bfprismr");
			if (tempstr.equals(""))
				tempstr = "　　";
			tvRPRI1.setText(tempstr);
			tempstr = temp.getString("f_bfprismbaser");
			if (tempstr.equals(""))
				tempstr = "　　";
			tvRPRI2.setText(tempstr);
			tempstr = temp.getString("f_bfpdr");
			if (tempstr.equals(""))
				tempstr = "　　";
			tvRPD.setText(tempstr);
			tempstr = temp.getString("f_bfhighr");
			if (tempstr.equals(""))
				tempstr = "　　";
			tvRHI.setText(tempstr);
			tempstr = temp.getString("f_bfvar");
			if (tempstr.equals(""))
				tempstr = "　　";
			tvRVA.setText(tempstr);
			tempstr = temp.getString("f_bfsphl");
			if (tempstr.equals(""))
				tempstr = "　　";
			tvLSPH.setText(tempstr);
			tempstr = temp.getString("f_bfcyll");
			if (tempstr.equals(""))
				tempstr = "　　";
			tvLCYL.setText(tempstr);
			tempstr = temp.getString("f_bfaxl");
			if (tempstr.equals(""))
				tempstr = "　　";
			tvLAX.setText(tempstr);
			tempstr = temp.getString("f_bfaddl");
			if (tempstr.equals(""))
				tempstr = "　　";
			tvLADD.setText(tempstr);
			tempstr = temp.getString("f_bfprisml");
			if (tempstr.equals(""))
				tempstr = "　　";
			tvLPRI1.setText(tempstr);
			tempstr = temp.getString("f_bfprismbasel");
			if (tempstr.equals(""))
				tempstr = "　　";
			tvLPRI2.setText(tempstr);
			tempstr = temp.getString("f_bfpdl");
			if (tempstr.equals(""))
				tempstr = "　　";
			tvLPD.setText(tempstr);
			tempstr = temp.getString("f_bfhighl");
			if (tempstr.equals(""))
				tempstr = "　　";
			tvLHI.setText(tempstr);
			tempstr = temp.getString("f_bfval");
			if (tempstr.equals(""))
				tempstr = "　　";
			tvLVA.setText(tempstr);
			tempstr = temp.getString("f_bfpd");
			if (tempstr.equals(""))
				tempstr = "　　";
			tvPD.setText(tempstr);
			tempstr = temp.getString("f_bfhigh");
			if (tempstr.equals(""))
				tempstr = "　　";
			tvHIGH.setText(tempstr);
			tempstr = temp.getString("f_bfva");
			if (tempstr.equals(""))
				tempstr = "　　";
			tvVA.setText(tempstr);
			tempstr = temp.getString("f_bfleeeye");
			if (tempstr.equals(""))
				tempstr = "　　";
			tvMostUsedEye.setText(tempstr);
			tempstr = temp.getString("f_cnbcr");
			if (tempstr.equals(""))
				tempstr = "　　";
			tvRBC.setText(tempstr);
			tempstr = temp.getString("f_cnhvr");
			if (tempstr.equals(""))
				tempstr = "　　";
			tvRHV.setText(tempstr);
			tempstr = temp.getString("f_cnsizer");
			if (tempstr.equals(""))
				tempstr = "　　";
			tvRSIZE.setText(tempstr);
			tempstr = temp.getString("f_cnbcl");
			if (tempstr.equals(""))
				tempstr = "　　";
			tvLBC.setText(tempstr);
			tempstr = temp.getString("f_cnhvl");
			if (tempstr.equals(""))
				tempstr = "　　";
			tvLHV.setText(tempstr);
			tempstr = temp.getString("f_cnsizel");
			if (tempstr.equals(""))
				tempstr = "　　";
			tvLSIZE.setText(tempstr);
			tempstr = temp.getString("f_memo01");
			if (tempstr.equals(""))
				tempstr = "　　";
			etComment.setText(tempstr);
			tempstr = temp.getString("f_memo02");
			if (tempstr.equals(""))
				tempstr = "　　";
			etOldComment.setText(tempstr);
			tempstr = temp.getString("f_comp");
			if (tempstr.equals(""))
				tempstr = "　　";
			tvComNum.setText(tempstr);
			tempstr = temp.getString("f_compname");
			if (tempstr.equals(""))
				tempstr = "　　";
			tvComName.setText(tempstr);
			tempstr = temp.getString("f_rec");
			if (tempstr.equals(""))
				tempstr = "　　";
			tvThreeNum.setText(tempstr);
			tempstr = temp.getString("f_date");
			if (tempstr.equals(""))
				tempstr = "　　";
			// The empty check comes before Util.ParseDateString, so an empty date reaches the
			// parser as the filler.
			tvSellDate.setText(Util.ParseDateString(tempstr));
			tempstr = temp.getString("f_takename");
			if (tempstr.equals(""))
				tempstr = "　　";
			tvIsGive.setText(tempstr);
			tempstr = temp.getString("f_undiscountamount");
			if (tempstr.equals(""))
				tempstr = "　　";
			tvUndiscountAmount.setText(tempstr);
			tempstr = temp.getString("f_discount");
			if (tempstr.equals(""))
				tempstr = "　　";
			tvDiscount.setText(tempstr);
			tempstr = temp.getString("f_discountamount");
			if (tempstr.equals(""))
				tempstr = "　　";
			tvTotalMoney.setText(tempstr);
			// The officer line joins the code and the name with the filler between them.
			tempstr = temp.getString("f_code01");
			tempstr += "　　";
			tempstr += temp.getString("f_code01name");
			if (tempstr.equals(""))
				tempstr = "　　";
			tvOfficer.setText(tempstr);

		} catch (JSONException e) {
			// Unlike the table builders, a failure here closes the screen without showing a toast.
			e.printStackTrace();
			setResult(80);
			finish();
		}
	}

	/**
	 * Puts each line item under the first master whose f_recsqno equals its own; items that match
	 * no master are left out, and a master with no items gets an empty list.
	 */
	private void syncBuyMasterAndBuyDetail() {
		int length = buyMaster.length();
		int length2 = buyDetail.length();
		buyMasterLength = length;

		// One bucket per master index is created up front, so buyDetailSorted.get(i) is valid for
		// every i below length, even when length2 is 0.
		buyDetailSorted = new ArrayList<ArrayList<JSONObject>>(length);

		for (int i = 0; i < length; i++)
			buyDetailSorted.add(new ArrayList<JSONObject>());
		for (int j = 0; j < length2; j++) {
			try {

				JSONObject tempObject = buyDetail.getJSONObject(j);

				// Linear search over the masters for each item; 10 masters and 40 items take up to
				// 400 comparisons.
				for (int i = 0; i < length; i++) {
					JSONObject tempmaster = buyMaster.getJSONObject(i); // get index i object
					String match = tempmaster.getString("f_recsqno");
					if (tempObject.getString("f_recsqno").equals(match)) {
						buyDetailSorted.get(i).add(tempObject);
						break;
					}
				}

			} catch (JSONException e) {
				e.printStackTrace();
				setResult(80);
				finish();
				// A bad item stops grouping; the buckets stay partial, but the screen is already
				// finishing.
				break;
			}
		}
	}

	/**
	 * Draws the purchase at currentSelectIndex and switches to the detail tab; with no purchases
	 * it only switches tabs and leaves the fields as laid out.
	 */
	private void UpdateShowedData() {
		if (buyMasterLength < 1) {
			tabHost.setCurrentTab(1);
		} else {
			prepareBuyDetail(this.currentSelectIndex);
			prepareMaster(this.currentSelectIndex);
			// 切換到詳細資料
			tabHost.setCurrentTab(1);
		}
	}

	/**
	 * Moves the selection for the four nav buttons: up and down stop at the ends with a toast,
	 * while top and bottom jump straight there.
	 */
	public void onClick(View v) {
		if (v == btnUp) {
			if (this.currentSelectIndex == 0) {
				Toast.makeText(this, "已經在第一筆資料了！", Toast.LENGTH_SHORT).show();
			} else {
				currentSelectIndex--;
				UpdateShowedData();
			}
		}
		if (v == btnDown) {
			if (this.currentSelectIndex == this.buyMasterLength - 1) {
				Toast.makeText(this, "已經在最後一筆資料了！", Toast.LENGTH_SHORT).show();
			} else {
				currentSelectIndex++;
				UpdateShowedData();
			}
		}
		if (v == btnTop) {
			this.currentSelectIndex = 0;
			UpdateShowedData();
		}
		if (v == btnBottom) {
			// onTabChanged enables the buttons only when there are at least two purchases, so the
			// index set here is a valid one.
			this.currentSelectIndex = this.buyMasterLength - 1;
			UpdateShowedData();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int lineIndex,
			long arg3) {
		// 設定details目前顯示的是哪一行
		lineIndex--;

		// Position 0 of the browse list is the header row, so -1 after the decrement means the
		// header was tapped and nothing happens; list position 3 becomes purchase index 2.
		if (lineIndex == -1) {
		} else {
			this.currentSelectIndex = lineIndex;
			this.prepareBuyDetail(lineIndex);
			this.prepareMaster(lineIndex);
			tabHost.setCurrentTab(1);
		}
	}

	@Override
	public void onTabChanged(String arg0) {
		// Buttons are enabled only on the detail tab, and only when there are two or more
		// purchases to move between.
		if (this.buyMasterLength < 2) {
			btnTop.setEnabled(false);
			btnBottom.setEnabled(false);
			btnUp.setEnabled(false);
			btnDown.setEnabled(false);
		} else {
			if (arg0.equals("view_customer_tab_browse")) {
				btnTop.setEnabled(false);
				btnBottom.setEnabled(false);
				btnUp.setEnabled(false);
				btnDown.setEnabled(false);
			}
			if (arg0.equals("view_customer_tab_detail")) {
				btnTop.setEnabled(true);
				btnBottom.setEnabled(true);
				btnUp.setEnabled(true);
				btnDown.setEnabled(true);
			}
		}
	}

	@Override
	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		// Back while the dialog is showing interrupts the running query, closes the dialog and
		// leaves the screen; every other key returns true, which the dialog takes as handled.
		if (keyCode == KeyEvent.KEYCODE_BACK && pd != null && pd.isShowing()) {
			if (query != null) {
				// interrupt only sets the thread's flag; Query.run checks it after the service
				// call returns and then sends no message.
				query.interrupt();
				query = null;
			}
			pd.dismiss();
			finish();
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Static and holding only a weak reference, so queued messages keep the activity weakly
	 * reachable rather than strongly held.
	 */
	static class ResultHandler extends Handler {

		WeakReference<ViewCustomerActivity> mActivity;

		public ResultHandler(ViewCustomerActivity activity) {
			mActivity = new WeakReference<ViewCustomerActivity>(activity);
		}

		@Override
		public void handleMessage(Message m) {
			ViewCustomerActivity activity = mActivity.get();
			// what is 1 for success and 2 for failure, as set in Query.run.
			switch (m.what) {
			case 1:
				activity.processQuerySuccess();
				break;
			case 2:
				activity.processQueryFail();
				break;
			default:
				Toast.makeText(activity, "Unknown error", Toast.LENGTH_SHORT)
						.show();
			}

			// The dialog is dismissed after every message, whatever the outcome, and an exception
			// from dismiss is ignored.
			if (activity.pd != null) {
				try {
					activity.pd.dismiss();
				} catch (Exception e) {
				}
			}
			super.handleMessage(m);
		}

	}

	private enum QueryType {
		GET_CUSTOMER_BASIC_DATA, GET_BUY_DETAIL
	}

	/**
	 * Worker thread that makes one blocking service call and parses the reply into buyMaster or
	 * buyDetail; its outcome reaches the main thread only through handler.
	 */
	private class Query extends Thread {

		String id;
		public QueryType type;

		public Query(String id, QueryType type) {
			this.id = id;
			this.type = type;
		}

		public void run() {
			Message m = new Message();
			String ans;
			try {
				switch (this.type) {
				case GET_CUSTOMER_BASIC_DATA:
					// Both queries ask by the customer id read from f_peno; QueryString builds the
					// text sent to the service.
					ans = service.Query(QueryString
							.InputPenoGetCustBuyMasterDataForDisplay(id));
					break;
				case GET_BUY_DETAIL:
					ans = service.Query(QueryString
							.InputPenoGetCustBuyDetailDataForDisplay(id));
					break;
				default:
					ans = null;
				}
			} catch (RemoteException e) {
				e.printStackTrace();
				Log.e("FS", "Query失敗！！");
				m.what = 2;
				if (!this.isInterrupted())
					handler.sendMessage(m);
				return;
			}

			try {
				switch (this.type) {
				case GET_CUSTOMER_BASIC_DATA:
					// The shared field is assigned before the message is sent, so the main thread
					// can read it when it handles what 1.
					buyMaster = new JSONArray(ans);
					break;
				case GET_BUY_DETAIL:
					buyDetail = new JSONArray(ans);
					break;
				}
			} catch (JSONException e) {
				e.printStackTrace();
				m.what = 2;
				if (!this.isInterrupted())
					handler.sendMessage(m);
				return;
			}
			// Success is reported only after parsing, so the handler never receives what 1 for an
			// unparsed reply.
			m.what = 1;
			if (!this.isInterrupted())
				handler.sendMessage(m);
		}
	}

	/**
	 * Swipe handler from SwipeActivity: ignored while the layout is zoomed or nothing is loaded;
	 * otherwise it vibrates for 100 ms and steps back like btnUp.
	 */
	@Override
	protected void previous() {
		if (thisLayout.getScaleFactor() != 1.0f)
			return;
		if (buyMasterLength == 0)
			return;
		Vibrate(100);
		if (this.currentSelectIndex == 0) {
			Toast.makeText(this, "已經在第一筆資料了！", Toast.LENGTH_SHORT).show();
		} else {
			currentSelectIndex--;
			UpdateShowedData();
		}
	}

	/**
	 * Mirror of previous: steps forward and stops with a toast at buyMasterLength - 1.
	 */
	@Override
	protected void next() {
		if (thisLayout.getScaleFactor() != 1.0f)
			return;
		if (buyMasterLength == 0)
			return;
		Vibrate(100);

		if (this.currentSelectIndex == this.buyMasterLength - 1) {
			Toast.makeText(this, "已經在最後一筆資料了！", Toast.LENGTH_SHORT).show();
		} else {
			currentSelectIndex++;
			UpdateShowedData();
		}
	}

	/**
	 * Every touch goes to thisLayout first so it can track zoom; while the scale is not 1.0 the
	 * event is consumed, so no child view or swipe sees it.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		thisLayout.onTouchEvent(ev);
		if (thisLayout.getScaleFactor() != 1.0f)
			return true;
		return super.dispatchTouchEvent(ev);
	}

	/**
	 * Applies the same zoom rule to touches that no child consumed.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		thisLayout.onTouchEvent(ev);
		if (thisLayout.getScaleFactor() != 1.0f)
			return true;
		return super.onTouchEvent(ev);
	}

	/**
	 * Vibrates through the system service; the swipe handlers use it as feedback.
	 */
	public void Vibrate(long milliseconds) {
		Vibrator vib = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		vib.vibrate(milliseconds);
	}

	/**
	 * Back while zoomed resets the layout instead of closing the screen; a second Back then gets
	 * the normal handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& thisLayout.getScaleFactor() != 1.0f) {
			thisLayout.restore();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

}
