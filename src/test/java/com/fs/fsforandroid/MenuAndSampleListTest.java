/*
 * Runs two screens under Robolectric with no database: the menu's image button must start the
 * search screen, and the sample list must render its header and rows through TableAdapter and
 * answer a tap with a toast.
 */
package com.fs.fsforandroid;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MenuAndSampleListTest {
	@Test
	public void menuImageButtonOpensSearch() {
		MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
		menu.findViewById(R.id.imageButton1).performClick();
		assertEquals(QueryActivity.class.getName(),
				shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void sampleListShowsHeaderAndTwentyRowsAndToastsTappedRow() {
		CustomerResultListActivity list = Robolectric.buildActivity(CustomerResultListActivity.class).setup().get();
		ListView lv = (ListView) list.findViewById(R.id.cumstomer_user_list);
		// Position 0 is the header, so 21 means twenty data rows.
		assertEquals(21, lv.getAdapter().getCount());
		TableAdapter.TableRowView header = (TableAdapter.TableRowView) lv.getAdapter().getView(0, null, lv);
		assertEquals("Title0", ((TextView) header.getItem(0)).getText().toString());
		TableAdapter.TableRowView row = (TableAdapter.TableRowView) lv.getAdapter().getView(3, null, lv);
		assertEquals("No.4", ((TextView) row.getItem(4)).getText().toString());
		lv.performItemClick(row, 3, 3);
		// The toast carries 3; position and id were both passed as 3, so this does not tell which
		// one it uses.
		assertEquals("選中第3行", ShadowToast.getTextOfLatestToast());
	}
}
