/*
 * Pairs the call mode with its white list; the list starts empty and the getter hands it out
 * directly, so callers edit it in place.
 */
package com.hi.abd.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Which calls the watch takes: 0 all, 1 none, 2 only the numbers of allowInfo.
 */
public class TerminalConfCall {
	private int type;
	private List<NumberInfoJson> allowInfo = new ArrayList<NumberInfoJson>();

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public List<NumberInfoJson> getAllowInfo() {
		return allowInfo;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof TerminalConfCall))
			return false;
		TerminalConfCall o = (TerminalConfCall) obj;
		// The lists are compared with List.equals, so the same entries in a different order count
		// as a change.
		return type == o.type
				&& Objects.equals(allowInfo, o.allowInfo);
	}

	@Override
	public int hashCode() {
		return Objects.hash(type, allowInfo);
	}
}
