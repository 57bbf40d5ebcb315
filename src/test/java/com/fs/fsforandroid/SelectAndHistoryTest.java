/*
 * Covers the pick list and the recently viewed list: the first test hands SelectActivity an array
 * of computer numbers and reads the rows it loads; the second fills HistoryBrowsed directly and
 * reads it back through the search screen's history button and Load().
 */
package com.fs.fsforandroid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class SelectAndHistoryTest extends StandInTest {
	@Test
	public void pickListShowsOneRowPerCustomerAndOpensTheTappedOne() throws Exception {
		signIn();
		customer("000000004521", "王小明", "1", "00780512", "0223456789", "0911111111");
		customer("000000004522", "王大同", "2", "19650101", "0233333333", "0922222222");
		// 000000000000 matches no customer; three rows, the header and two customers, show it is
		// dropped.
		Intent intent = new Intent().putExtra("data", new String[] { "000000004521", "000000000000", "000000004522" })
				.putExtra("isHistory", "No");
		SelectActivity select = Robolectric.buildActivity(SelectActivity.class, intent).setup().get();
		ListView list = (ListView) select.findViewById(R.id.customer_list_view);
		waitUntil(() -> list.getAdapter() != null);
		assertEquals(3, list.getAdapter().getCount());
		// Sex 2 shows as the female label and 19650101 as year 1965, month 1, day 1.
		String[] expected = { "000000004522", "王大同", "女", "1965年1月1日", "0233333333", "0922222222", "C4522", "V4522" };
		TableAdapter.TableRowView row = (TableAdapter.TableRowView) list.getAdapter().getView(2, null, list);
		for (int i = 0; i < expected.length; i++)
			assertEquals(expected[i], ((TextView) row.getItem(i)).getText().toString());
		assertEquals("電腦編號", ((TextView) ((TableAdapter.TableRowView) list.getAdapter().getView(0, null, list)).getItem(0)).getText());

		// Tapping position 2 opens that row's customer record.
		list.performItemClick(row, 2, 2);
		Intent record = shadowOf(select).getNextStartedActivity();
		assertEquals(ViewCustomerActivity.class.getName(), record.getComponent().getClassName());
		assertEquals("000000004522", new JSONObject(record.getStringExtra("data")).getString("f_peno"));
	}

	@Test
	public void recentlyViewedNewestFirstWithoutRepeatsAtMostTwenty() throws Exception {
		QueryActivity query = Robolectric.buildActivity(QueryActivity.class).setup().get();
		query.findViewById(R.id.buttonHistoryQuery).performClick();
		assertEquals("暫無最近查詢客戶資料", ShadowToast.getTextOfLatestToast());

		for (String peno : new String[] { "000000000001", "000000000002", "000000000001", "000000000003" })
			HistoryBrowsed.Add(peno);
		query.findViewById(R.id.buttonHistoryQuery).performClick();
		Intent history = shadowOf(query).getNextStartedActivity();
		assertEquals(SelectActivity.class.getName(), history.getComponent().getClassName());
		assertEquals("Yes", history.getStringExtra("isHistory"));
		assertArrayEquals(new String[] { "000000000003", "000000000001", "000000000002" }, history.getStringArrayExtra("data"));

		for (int i = 10; i < 35; i++)
			HistoryBrowsed.Add("0000000000" + i);
		String[] kept = HistoryBrowsed.Load();
		assertEquals(20, kept.length);
		assertEquals("000000000034", kept[0]);
		// Newest first from 34 down to 15 makes twenty; 10 to 14 and the first three were dropped.
		assertEquals("000000000015", kept[19]);
	}
}
