/*
 * Tests the search screen against three customers in t_cust, two sales in t_sell and their links
 * in t_cross and t_sell03. Each search clears the form, types one field and presses search, then
 * waits for a started activity or a toast: one match opens the customer record, several open the
 * pick list, and none leave a toast.
 */
package com.fs.fsforandroid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class QueryTest extends StandInTest {
	/**
	 * All eight input fields, used to check that clear empties each one.
	 */
	private static final int[] FIELDS = { R.id.editTextQueryComputerNum, R.id.editTextQueryCustomerNum,
			R.id.editTextQueryVipNum, R.id.editTextQueryName, R.id.editTextQueryBirthday, R.id.editTextQueryTel,
			R.id.editTextQueryCell, R.id.editTextQueryThree };
	private QueryActivity query;

	@Before
	public void customers() throws Exception {
		signIn();
		customer("000000004521", "王小明", "1", "00780512", "0223456789", "0911111111");
		customer("000000004522", "王大同", "2", "00650101", "0233333333", "0922222222");
		customer("000000004523", "李四", "1", "00700303", "0912345678", "");
		sql("insert into t_sell (f_recsqno, f_rec, f_date, f_kind) values ('R1', 'A001', '20130105', '1')");
		sql("insert into t_sell (f_recsqno, f_rec, f_date, f_kind) values ('R2', 'A002', '20130310', '1')");
		sql("insert into t_cross (f_peno, f_recsqno, f_kind) values ('000000004521', 'R1', '1')");
		sql("insert into t_cross (f_peno, f_recsqno, f_kind) values ('000000004523', 'R2', '1')");
		// 4523 reaches A001 only through this R1 to R2 link, yet the A001 search below returns it.
		sql("insert into t_sell03 (f_recsqno, f_secno, f_recsqno02, f_secno02) values ('R1', '0001', 'R2', '0001')");
		query = Robolectric.buildActivity(QueryActivity.class).setup().get();
	}

	private Intent search(int field, String text) throws Exception {
		query.findViewById(R.id.buttonClear).performClick();
		type(query, field, text);
		// Reset before pressing, so an old toast cannot end the wait early.
		ShadowToast.reset();
		query.findViewById(R.id.buttonQuerySearch).performClick();
		waitUntil(() -> shadowOf(query).peekNextStartedActivity() != null || ShadowToast.getTextOfLatestToast() != null);
		// Null when the search ended in a toast.
		return shadowOf(query).getNextStartedActivity();
	}

	private static String record(Intent viewCustomer) throws Exception {
		assertEquals(ViewCustomerActivity.class.getName(), viewCustomer.getComponent().getClassName());
		return new JSONObject(viewCustomer.getStringExtra("data")).getString("f_peno");
	}

	private static String[] pickList(Intent select) {
		assertEquals(SelectActivity.class.getName(), select.getComponent().getClassName());
		assertEquals("No", select.getStringExtra("isHistory"));
		return select.getStringArrayExtra("data");
	}

	@Test
	public void eachKindOfFieldFindsItsCustomers() throws Exception {
		assertEquals("000000004521", record(search(R.id.editTextQueryComputerNum, "4521")));
		// C4522 is the customer number customer() builds from the last four digits.
		assertEquals("000000004522", record(search(R.id.editTextQueryCustomerNum, "C4522")));
		assertEquals("000000004523", record(search(R.id.editTextQueryVipNum, "V4523")));
		// Six digits match the stored eight-digit 00780512.
		assertEquals("000000004521", record(search(R.id.editTextQueryBirthday, "780512")));
		// 4523 has no mobile number; its f_tel, 0912345678, is what this field matches.
		assertEquals("000000004523", record(search(R.id.editTextQueryCell, "0912")));
		assertArrayEquals(new String[] { "000000004521", "000000004522" }, pickList(search(R.id.editTextQueryName, "王")));
		assertArrayEquals(new String[] { "000000004521", "000000004523" }, pickList(search(R.id.editTextQueryThree, "A001")));
		// No customer name contains this character.
		assertNull(search(R.id.editTextQueryName, "張"));
		assertEquals("查無資料", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void fieldRules() throws Exception {
		query.findViewById(R.id.buttonQuerySearch).performClick();
		assertEquals("請輸入查詢資料", ShadowToast.getTextOfLatestToast());
		assertNull(search(R.id.editTextQueryComputerNum, "000000000000"));
		assertEquals("電腦編號不可為000000000000", ShadowToast.getTextOfLatestToast());
		assertNull(search(R.id.editTextQueryName, "no name"));
		// The refusal echoes the input upper-cased: no name becomes NO NAME.
		assertEquals("姓名不可為NO NAME", ShadowToast.getTextOfLatestToast());
		// Spaces pass the empty-form check and simply find nothing.
		assertNull(search(R.id.editTextQueryBirthday, "   "));
		assertEquals("查無資料", ShadowToast.getTextOfLatestToast());

		type(query, R.id.editTextQueryName, "王");
		type(query, R.id.editTextQueryTel, "0912");
		query.findViewById(R.id.buttonQuerySearch).performClick();
		// Name and telephone are both filled, and 4523, whose name lacks the typed character,
		// comes back, so the name did not narrow this search.
		assertEquals("000000004523", record(waitForStartedActivity(query)));

		for (int field : FIELDS)
			type(query, field, "1");
		query.findViewById(R.id.buttonClear).performClick();
		for (int field : FIELDS)
			assertEquals("", ((TextView) query.findViewById(field)).getText().toString());
	}

	@Test
	public void searchBeforeTheServiceConnectsFailsAndCloses() throws Exception {
		serviceNotConnected();
		// Built after the binds are cut, so this screen never gets the service.
		query = Robolectric.buildActivity(QueryActivity.class).setup().get();
		assertNull(search(R.id.editTextQueryName, "王"));
		assertEquals("連線失敗", ShadowToast.getTextOfLatestToast());
		// 80 is the result code the screen sets as it closes on this failure.
		assertEquals(80, shadowOf(query).getResultCode());
	}
}
