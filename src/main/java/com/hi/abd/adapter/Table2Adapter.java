/*
 * Lists the rows of a TableData, each row built in code as a horizontal line of weighted column
 * texts followed by a delete label. The delete label does not act itself. It hands the row's
 * joined column text and its position to the callback set through setCallback. notifyDataChanged
 * swaps in a new TableData and refreshes the list.
 */
package com.hi.abd.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.hi.abd.R;
import com.hi.abd.model.Row;
import com.hi.abd.model.TableData;

/**
 * 表格适配器：每行按列的宽度比例显示各列内容，行尾是一个“删除”按钮。
 */
public class Table2Adapter extends BaseAdapter {

	/**
	 * 删除回调：tableContent 为该行各列内容以“;”连接的文本，position 为行号。
	 */
	public interface IdelHttpCallback {
		/**
		 * Called when a row's delete label is tapped. tableContent is the columns joined by ";",
		 * and position is the row index.
		 */
		void sendDelHttpContent(String tableContent, int position);
	}

	private Context context;
	private TableData tableData;
	private IdelHttpCallback callback;

	public Table2Adapter(Context context, TableData tableData) {
		this.context = context;
		this.tableData = tableData;
	}

	public void setCallback(IdelHttpCallback callback) {
		this.callback = callback;
	}

	/**
	 * 换成新的表格数据并刷新列表
	 */
	public void notifyDataChanged(TableData tableData) {
		this.tableData = tableData;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return tableData.getRowCount();
	}

	@Override
	public Object getItem(int position) {
		return tableData.getRowItem(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// convertView is not reused: every call builds a new row layout.
		final Row row = tableData.getRowItem(position);
		// A 10 dp padding in pixels. At density 2.0 this is 20 px, and the delete label's vertical
		// padding is half of it, 10 px.
		int padding = (int) (10 * context.getResources().getDisplayMetrics().density);

		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.HORIZONTAL);
		layout.setGravity(Gravity.CENTER_VERTICAL);
		layout.setPadding(padding, padding, padding, padding);

		StringBuilder rowText = new StringBuilder();
		for (int i = 0; i < row.getColumnCount(); i++) {
			TextView tvColumn = new TextView(context);
			tvColumn.setText(row.getColumn(i).getContent());
			// A zero width with a weight makes the columns share the width left after the delete
			// label by weight. Weights 1 and 2 give one third and two thirds.
			layout.addView(tvColumn, new LinearLayout.LayoutParams(0,
					LinearLayout.LayoutParams.WRAP_CONTENT, row.getColumn(i).getWeight()));
			if (i > 0) {
				// Columns "A" and "B" give "A;B". A single column gets no separator.
				rowText.append(";");
			}
			rowText.append(row.getColumn(i).getContent());
		}

		// 删除按钮不可获得焦点，否则列表的行点击（编辑）会失效
		TextView tvDelete = new TextView(context);
		tvDelete.setText(R.string.widget_delete);
		tvDelete.setTextColor(Color.WHITE);
		tvDelete.setBackgroundResource(R.drawable.widget_delete_bg);
		tvDelete.setPadding(padding, padding / 2, padding, padding / 2);
		tvDelete.setFocusable(false);
		final String tableContent = rowText.toString();
		tvDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With no callback set, a tap on the delete label does nothing.
				if (callback != null) {
					callback.sendDelHttpContent(tableContent, position);
				}
			}
		});
		layout.addView(tvDelete);
		return layout;
	}
}
