/*
 * Wraps a fixed array of columns; getColumn indexes it directly, so an index outside 0 to
 * getColumnCount()-1 throws.
 */
package com.hi.abd.model;

/**
 * 表格中的一行，由若干列组成。
 */
public class Row {
	public enum DataType {
		TEXT_VIEW
	}

	private final int id;
	private final Column[] columns;

	public Row(int id, Column[] columns) {
		this.id = id;
		this.columns = columns;
	}

	public Column getColumn(int index) {
		return columns[index];
	}

	public int getColumnCount() {
		return columns.length;
	}
}
