/*
 * Opens the customer record screen for one customer with three purchases and checks what it
 * renders: header fields, purchase list, the selected purchase's detail and its line items. The
 * before-hook seeds the tables, fetches the record JSON through the signed-in IScript, passes it
 * in the data extra and waits for the line-item adapter. Other tests move between purchases by
 * buttons, row taps and swipes, pinch-zoom, and run the purchase queries directly.
 */
package com.fs.fsforandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class ViewCustomerTest extends StandInTest {
	private ViewCustomerActivity view;

	/**
	 * Customer 4521 bought R1 (A001); R2 (A002, the newest, with prescription, line items and a
	 * payment) was bought by 4522 and links to R1 through t_sell03; O1 is an outside sale.
	 */
	@Before
	public void customerWithPurchases() throws Exception {
		signIn();
		customer("000000004521", "王小明", "1", "00780512", "0223456789", "0911111111");
		customer("000000004522", "王大同", "2", "00650101", "0233333333", "0922222222");
		sql("insert into t_sales (f_code, f_name) values ('S1', '陳店員')");
		// R1 is marked in f_mark01 and R2 is not; R2's f_amon03 3080 less f_amon04 200 equals its
		// f_amon 2880.
		sql("insert into t_sell (f_recsqno, f_rec, f_date, f_kind, f_code01, f_mark01, f_amon, f_amon03, f_amon04) values (?, ?, ?, '1', 'S1', 1, ?, ?, ?)",
				"R1", "A001", "20130105", 1000, 1000, 0);
		sql("insert into t_sell (f_recsqno, f_rec, f_date, f_kind, f_code01, f_mark01, f_amon, f_amon03, f_amon04) values (?, ?, ?, '1', 'S1', 0, ?, ?, ?)",
				"R2", "A002", "20130310", 2880, 3080, 200);
		// O1 is in t_osell, not t_sell, and its t_cross row below has kind 2.
		sql("insert into t_osell (f_recsqno, f_rec, f_date, f_amon) values ('O1', 'O001', '20121201', 500)");
		sql("insert into t_cross (f_peno, f_recsqno, f_kind) values ('000000004521', 'R1', '1')");
		sql("insert into t_cross (f_peno, f_recsqno, f_kind) values ('000000004522', 'R2', '1')");
		sql("insert into t_cross (f_peno, f_recsqno, f_kind) values ('000000004521', 'O1', '2')");
		// 4521 has no t_cross row for R2, yet A002 heads its purchase list, so this link is what
		// adds it.
		sql("insert into t_sell03 (f_recsqno, f_secno, f_recsqno02, f_secno02) values ('R2', '0009', 'R1', '0001')");
		sql("insert into t_sell02 (f_recsqno, f_secno, f_btype, f_stock, f_scode, f_prod, f_sale02) values ('R1', '0001', 0, 'A', 'F1', '舊鏡框', 1000)");
		// R2's lines: a type-1 line at 3000 and a type-0 line at -120; the detail list shows these
		// two under its header.
		sql("insert into t_sell02 (f_recsqno, f_secno, f_btype, f_stock, f_scode, f_prod, f_sale02) values ('R2', '0001', 1, 'A', 'F1', '鏡框', 3000)");
		sql("insert into t_sell02 (f_recsqno, f_secno, f_btype, f_stock, f_scode, f_prod, f_sph, f_sale02) values ('R2', '0002', 0, 'B', 'L1', '鏡片', '-2.00', -120)");
		// F1's f_maco from t_bar shows in column 2 of the line items.
		sql("insert into t_bar (f_scode, f_maco, f_bran, f_pric) values ('F1', '廠商甲', '品牌甲', 3000)");
		// R2's prescription and memo, read into the detail fields.
		sql("insert into t_cust02 (f_recsqno, f_date, f_bfsphr, f_bfcylr, f_bfaxr, f_bfsphl, f_bfpd, f_memo01) values (?, ?, ?, ?, ?, ?, ?, ?)",
				"R2", "20130310", "-2.00", "-0.50", "180", "-1.75", "62", "下次複檢");
		// Payments on R2: 2000 and 500.
		sql("insert into t_take (f_recsqno, f_date, f_kind, f_code01, f_amon01, f_amon02) values ('R2', '20130310', '1', 'S1', 2000, 500)");
		// Fetches the first record row with the display query through the signed-in IScript, as
		// JSON for the data extra.
		String record = new JSONArray(script.Query(QueryString.InputPenoGetCustDataRecordForDisplay("000000004521")))
				.getJSONObject(0).toString();
		view = Robolectric.buildActivity(ViewCustomerActivity.class, new Intent().putExtra("data", record)).setup().get();
		// The line-item adapter is set once loading finishes, so its presence ends the wait.
		waitUntil(() -> ((ListView) view.findViewById(R.id.listViewViewCustomerBuyDetail)).getAdapter() != null);
	}

	private String text(int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/**
	 * Renders a row fresh from the adapter; row 0 is the header.
	 */
	private static String cell(ListView list, int row, int column) {
		return ((TextView) ((TableAdapter.TableRowView) list.getAdapter().getView(row, null, list)).getItem(column)).getText().toString();
	}

	@Test
	public void recordShowsCustomerPurchasesAndFirstPurchaseDetail() throws Exception {
		assertEquals("000000004521", text(R.id.textViewViewCustomerComputerID));
		assertEquals("王小明", text(R.id.textViewViewCustomerName));
		// 00780512 shows as year 78, month 5, day 12, with leading zeros dropped.
		assertEquals("78年5月12日", text(R.id.textViewViewCustomerBirth));
		// Opening a record puts it at the front of the recently viewed list.
		assertEquals("000000004521", HistoryBrowsed.Load()[0]);

		ListView browse = (ListView) view.findViewById(R.id.view_custom_listView_browse);
		// Header plus three purchases, newest first by f_date: A002 (20130310), A001 (20130105),
		// O001 (20121201).
		assertEquals(4, browse.getAdapter().getCount());
		assertEquals("三聯單號", cell(browse, 0, 0));
		assertEquals("A002", cell(browse, 1, 0));
		assertEquals("A001", cell(browse, 2, 0));
		assertEquals("O001", cell(browse, 3, 0));
		// 380 is 2880 less the 2000 and 500 in t_take; A001 has no payment row and shows its 1000.
		assertEquals("380", cell(browse, 1, 4));
		assertEquals("1000", cell(browse, 2, 4));

		// The detail starts on the newest purchase, A002, so these are R2's fields.
		assertEquals("A002", text(R.id.ViewCustomertvThreeNum));
		assertEquals("-2.00", text(R.id.ViewCustomertextViewRSPH));
		assertEquals("180", text(R.id.ViewCustomertextViewRAX));
		assertEquals("-1.75", text(R.id.ViewCustomertextViewLSPH));
		assertEquals("62", text(R.id.ViewCustomertvPD));
		assertEquals("下次複檢", text(R.id.ViewCustomereditTextComment));
		// Total 3080 less 200 given is the 2880 shown as money.
		assertEquals("3080", text(R.id.ViewCustomertextViewViewCustomerTotalCount));
		assertEquals("200", text(R.id.ViewCustomertextViewViewCustomerGive));
		assertEquals("2880", text(R.id.ViewCustomertextViewViewCustomerTotalMoney));
		// Clerk is code S1, two ideographic spaces, then its t_sales name.
		assertEquals("S1　　陳店員", text(R.id.ViewCustomertextViewViewCustomerOfficer));

		ListView items = (ListView) view.findViewById(R.id.listViewViewCustomerBuyDetail);
		// Header plus R2's two lines.
		assertEquals(3, items.getAdapter().getCount());
		assertEquals("服", cell(items, 1, 0));
		assertEquals("廠商甲", cell(items, 1, 2));
		assertEquals("鏡片", cell(items, 2, 4));
		TextView price = (TextView) ((TableAdapter.TableRowView) items.getAdapter().getView(2, null, items)).getItem(10);
		assertEquals("-120", price.getText().toString());
		// Negative prices are drawn in red; the positive 3000 line is not.
		assertEquals(Color.RED, price.getCurrentTextColor());
		TextView positive = (TextView) ((TableAdapter.TableRowView) items.getAdapter().getView(1, null, items)).getItem(10);
		assertFalse(positive.getCurrentTextColor() == Color.RED);
	}

	@Test
	public void buttonsAndRowTapsMoveBetweenPurchases() throws Exception {
		View up = view.findViewById(R.id.imageButtonUp), down = view.findViewById(R.id.imageButtonDown);
		View top = view.findViewById(R.id.imageButtonTop), bottom = view.findViewById(R.id.imageButtonBottom);
		// All four buttons start enabled; switching to tab 0 below disables them.
		assertTrue(up.isEnabled() && down.isEnabled() && top.isEnabled() && bottom.isEnabled());
		up.performClick();
		// Up at the first purchase toasts instead of moving.
		assertEquals("已經在第一筆資料了！", ShadowToast.getTextOfLatestToast());
		// Down moves to the next older purchase, A002 to A001; bottom jumps to O001.
		down.performClick();
		assertEquals("A001", text(R.id.ViewCustomertvThreeNum));
		bottom.performClick();
		assertEquals("O001", text(R.id.ViewCustomertvThreeNum));
		down.performClick();
		assertEquals("已經在最後一筆資料了！", ShadowToast.getTextOfLatestToast());
		up.performClick();
		assertEquals("A001", text(R.id.ViewCustomertvThreeNum));
		top.performClick();
		assertEquals("A002", text(R.id.ViewCustomertvThreeNum));

		view.tabHost.setCurrentTab(0);
		assertFalse(up.isEnabled() || down.isEnabled() || top.isEnabled() || bottom.isEnabled());
		ListView browse = (ListView) view.findViewById(R.id.view_custom_listView_browse);
		// Tapping position 3 selects O001 and switches to tab 1.
		browse.performItemClick(browse.getAdapter().getView(3, null, browse), 3, 3);
		assertEquals("O001", text(R.id.ViewCustomertvThreeNum));
		assertEquals(1, view.tabHost.getCurrentTab());
	}

	/**
	 * Each x in xs becomes one pointer with id equal to its index and y = 200; the down time is 0
	 * and the event time is as given.
	 */
	private static MotionEvent touch(long time, int action, float... xs) {
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[xs.length];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xs.length];
		for (int i = 0; i < xs.length; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xs[i];
			coords[i].y = 200;
		}
		return MotionEvent.obtain(0, time, action, xs.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	/**
	 * A 240-pixel drag to the right over 30 ms, which the test expects to move to the next older
	 * purchase.
	 */
	private void swipeRight() {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(touch(t, MotionEvent.ACTION_DOWN, 20));
		view.dispatchTouchEvent(touch(t + 10, MotionEvent.ACTION_MOVE, 100));
		view.dispatchTouchEvent(touch(t + 20, MotionEvent.ACTION_MOVE, 180));
		view.dispatchTouchEvent(touch(t + 30, MotionEvent.ACTION_UP, 260));
	}

	@Test
	public void pinchZoomsAndStopsSwipesUntilBack() throws Exception {
		TouchLinearLayout layout = (TouchLinearLayout) view.findViewById(R.id.ViewCustomerLinearLayout1);
		swipeRight();
		assertEquals("A001", text(R.id.ViewCustomertvThreeNum));

		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(touch(t, MotionEvent.ACTION_DOWN, 60));
		// Second finger down at pointer index 1, encoded above ACTION_POINTER_INDEX_SHIFT in the
		// action.
		view.dispatchTouchEvent(touch(t + 10, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 60, 260));
		// The fingers spread from 200 apart to 240, then 300, so the scale grows.
		view.dispatchTouchEvent(touch(t + 20, MotionEvent.ACTION_MOVE, 40, 280));
		view.dispatchTouchEvent(touch(t + 30, MotionEvent.ACTION_MOVE, 10, 310));
		view.dispatchTouchEvent(touch(t + 40, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 10, 310));
		view.dispatchTouchEvent(touch(t + 50, MotionEvent.ACTION_UP, 10));
		assertTrue(layout.getScaleFactor() > 1.0f);

		// While zoomed, the same swipe no longer moves off A001.
		swipeRight();
		assertEquals("A001", text(R.id.ViewCustomertvThreeNum));
		// Back is consumed: it restores scale 1.0 and does not finish the screen.
		assertTrue(view.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals(1.0f, layout.getScaleFactor(), 0f);
		assertFalse(view.isFinishing());
	}

	@Test
	public void purchaseQueriesShowReturnedItemAndPickupClerkDespiteTextMemo() throws Exception {
		// A non-numeric f_memo06 and a second clerk S2 on the payment.
		sql("update t_cust02 set f_memo06 = 'A'");
		sql("update t_take set f_code02 = 'S2'");
		sql("insert into t_sales (f_code, f_name) values ('S2', '林店員')");
		sql("insert into t_sell (f_recsqno, f_rec, f_date, f_kind) values ('R3', 'A003', '20130401', '6')");
		sql("insert into t_cross (f_peno, f_recsqno, f_kind) values ('000000004521', 'R3', '1')");
		sql("insert into t_sell02 (f_recsqno, f_secno, f_btype, f_stock, f_scode, f_prod, f_sale02) values ('R3', '0001', 0, 'A', 'F1', '退回', -1000)");
		sql("insert into t_sell03 (f_recsqno, f_secno, f_recsqno02, f_secno02) values ('R3', '0001', 'R1', '0001')");
		// Calls the purchase queries directly through IScript rather than through the screen.
		JSONArray masters = new JSONArray(script.Query(QueryString.InputPenoGetCustBuyMasterDataForDisplay("000000004521")));
		JSONArray lines = new JSONArray(script.Query(QueryString.InputPenoGetCustBuyDetailDataForDisplay("000000004521")));
		String clerk = null, returned = null;
		for (int i = 0; i < masters.length(); i++)
			if (masters.getJSONObject(i).getString("f_rec").equals("A002"))
				clerk = masters.getJSONObject(i).getString("f_code04name");
		for (int i = 0; i < lines.length(); i++)
			if (lines.getJSONObject(i).getString("f_recsqno").equals("R3"))
				returned = lines.getJSONObject(i).getString("f_prod");
		// The A002 master's f_code04name is the name of S2, the t_take row's f_code02.
		assertEquals("林店員", clerk);
		assertEquals("舊鏡框", returned);
	}
}
