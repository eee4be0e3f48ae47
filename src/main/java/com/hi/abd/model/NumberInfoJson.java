package com.hi.abd.model;

import java.util.Objects;

/**
 * A name and a phone number: a family number or an entry of the call white list.
 */
public class NumberInfoJson {
	private String name;
	private String number;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof NumberInfoJson))
			return false;
		NumberInfoJson o = (NumberInfoJson) obj;
		return Objects.equals(name, o.name)
				&& Objects.equals(number, o.number);
	}

	@Override
	public int hashCode() {
		return Objects.hash(name, number);
	}
}
