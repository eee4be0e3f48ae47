/*
 * A table cell whose index, display type and weight are fixed when it is built, while its text can
 * be replaced later through setContent.
 */
package com.hi.abd.model;

/**
 * 表格中的一个单元格：列号、显示方式、内容和在行中所占的宽度比例。
 */
public class Column {
	private final int index;
	private final Row.DataType type;
	private String content;
	private final float weight;

	public Column(int index, Row.DataType type, String content, float weight) {
		this.index = index;
		this.type = type;
		this.content = content;
		this.weight = weight;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public float getWeight() {
		return weight;
	}
}
