/*
 * List adapter that shows rows of fixed-size cells, each holding text or an image resource, as
 * horizontal layouts. Every row view is built once in the constructor, and getView returns the
 * prebuilt view for a position, so later changes to the list or its cells don't show. A fontSize
 * of -1 keeps the TextView default size; any other value is applied in dip.
 */
package com.fs.fsforandroid;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class TableAdapter extends BaseAdapter{
	private List<TableRow> table;
	/**
	 * One prebuilt view per row, indexed like table; its length is fixed at construction.
	 */
	private TableRowView[] views;
	private Context context;
	float fontSize = -1;
	public TableAdapter(Context c,List<TableRow> data){
		this(c, data, -1);
	}
	public TableAdapter(Context c,List<TableRow> data,float fontSize){
		context = c;
		this.table = data;
		this.fontSize = fontSize;
		int count = getCount();
		views = new TableRowView[count];
		for(int i=0;i<count;i++){
			TableRow tableRow = data.get(i);
			views[i] = new TableRowView(context, tableRow);
		}
	}
	@Override
	public int getCount(){
		return table.size();
	}
	@Override
	public long getItemId(int i){
		return i;
	}
	@Override
	public TableRow getItem(int i){
		return table.get(i);
	}
	@Override
	public View getView(int i,View v,ViewGroup vg){
		// The recycled view is ignored; each position has its own view, returned every time.
		return views[i];
	}
	
	
	public static class TableCell{
		public int width;	// 欄位寬
		public int height;	// 欄位高
		/**
		 * IMAGE cells need an Integer resource id here; STRING cells take any object, shown
		 * through String.valueOf.
		 */
		public Object value;	// 欄位值
		/**
		 * Must be STRING or IMAGE; any other value makes TableRowView leave the cell out entirely.
		 */
		private int type;
		public static final int IMAGE = 1;
		public static final int STRING = 0;
		
		public TableCell(Object value,int width,int height,int type){
			this.value = value;
			this.width = width;
			this.height = height;
			this.type = type;
		}
	}
	public static class TableRow{
		private TableCell[] cell;
		public TableRow(TableCell[] cell){
			this.cell = cell;
		}
		public int getSize(){
			return cell.length;
		}
		/**
		 * Too-high indexes give null rather than throwing; negative ones still throw.
		 */
		public TableCell getCellValue(int x){
			if(x >= cell.length)
				return null;
			return cell[x];
		}
	}
	
	/**
	 * Inner, not static, so it reads the adapter's fontSize while building.
	 */
	class TableRowView extends LinearLayout{
		private int Count = 0;
		ArrayList<View> content = new ArrayList<View>();
		public TableRowView(Context context,TableRow tableRow){
			super(context);
			Count = tableRow.getSize();
			this.setOrientation(HORIZONTAL);
			for(int i=0;i<Count;i++){
				TableCell tableCell = tableRow.getCellValue(i);
				// A height of -1 equals LayoutParams.MATCH_PARENT, which SelectActivity passes for
				// every cell.
				LayoutParams layoutParams = new LayoutParams(
						tableCell.width,tableCell.height);
				// The 1 px margins on each side leave visible gaps between cells.
				layoutParams.setMargins(1, 1, 1, 1);
				if(tableCell.type == TableCell.STRING){	// 字串
					TextView textCell = new TextView(context);
					textCell.setLines(1);
					textCell.setGravity(Gravity.CENTER);
					if(fontSize != -1)
						textCell.setTextSize(TypedValue.COMPLEX_UNIT_DIP,fontSize);
					textCell.setText(String.valueOf(tableCell.value));
					addView(textCell,layoutParams);
					content.add(textCell);
				}
				else if(tableCell.type == TableCell.IMAGE){	// 圖片
					ImageView imgCell = new ImageView(context);
					int rid = (Integer)tableCell.value;
					imgCell.setImageResource(rid);
					addView(imgCell,layoutParams);
					content.add(imgCell);
				}
			}
		}
		public int getCount(){
			return Count;
		}
		public View getItem(int i){
			return content.get(i);
		}
	}
}
