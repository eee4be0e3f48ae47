/*
 * Adds the voice message list to the common answer fields; the list starts empty, not null.
 */
package com.hi.abd.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The answer to GetPPTLists.
 */
public class PPTListRspDto extends CommandRspDto {
	private List<PPTDetails> lists = new ArrayList<PPTDetails>();

	public List<PPTDetails> getLists() {
		return lists;
	}
}
