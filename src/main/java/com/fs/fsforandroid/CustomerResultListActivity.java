/*
 * Shows a fixed table in a ListView rather than loaded data. processData builds one header row of
 * five cells and twenty data rows of five cells, all sized from the screen width. It then attaches
 * a TableAdapter and a click listener that toasts the tapped position.
 */
package com.fs.fsforandroid;

import android.app.Activity;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;

import org.json.JSONArray;

public class CustomerResultListActivity extends Activity {
	
	ListView lv;
	JSONArray data;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_custmer_result_list);
		lv = (ListView)findViewById(R.id.cumstomer_user_list);
		processData(null);
	}

	private void processData(String jsData) {
		ArrayList<TableAdapter.TableRow> table = new ArrayList<TableAdapter.TableRow>();
		TableAdapter.TableCell[] row = new TableAdapter.TableCell[5];
		Point size = new Point();
		getWindowManager().getDefaultDisplay().getSize(size);
		// Each cell gets a fifth of the screen width less 50 pixels, with integer division; on a
		// 1080-pixel-wide screen, (1080 - 50) / 5 = 206 pixels per cell.
		int width = (size.x - 50) / row.length;
		for (int i = 0; i < row.length; ++i) {
			row[i] = new TableAdapter.TableCell("Title" + i, width, LayoutParams.MATCH_PARENT, TableAdapter.TableCell.STRING);
		}
		table.add(new TableAdapter.TableRow(row));
		// A fresh array keeps the header's Title cells; the twenty data rows below all share this
		// one No. array instance.
		row = new TableAdapter.TableCell[5];
		for (int i = 0; i < row.length; ++i) {
			row[i] = new TableAdapter.TableCell("No." + i, width, LayoutParams.MATCH_PARENT, TableAdapter.TableCell.STRING);
		}
		for (int i = 0; i < 20; ++i) {
			table.add(new TableAdapter.TableRow(row));
		}
		TableAdapter tableAdapter = new TableAdapter(this, table);
		lv.setAdapter(tableAdapter);
		lv.setOnItemClickListener(new ItemClickEvent());
	}
	
	class ItemClickEvent implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick( AdapterView<?> parent,  View v, int position , long id) {
			// Position counts from 0 and includes the header row, so the first data row reports 1.
			Toast.makeText(CustomerResultListActivity.this, "選中第"+position+"行", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}
}
