/*
 * setDatas keeps the given list itself, not a copy; getRowItem throws on an index outside 0 to
 * getRowCount()-1.
 */
package com.hi.abd.model;

import java.util.ArrayList;
import java.util.List;

/**
 * 表格数据：按顺序保存的行。
 */
public class TableData {
	private List<Row> datas = new ArrayList<Row>();

	public void setDatas(List<Row> datas) {
		this.datas = datas;
	}

	public int getRowCount() {
		return datas.size();
	}

	public Row getRowItem(int index) {
		return datas.get(index);
	}
}
