/*
 * Holds three int switches; equals and hashCode use all three, so a change to any one of them
 * makes two copies unequal.
 */
package com.hi.abd.model;

import java.util.Objects;

/**
 * The watch's switches: power saving, and the low-power and power-on/off alarm SMS (1 on, 0 off).
 */
public class TerminalConfCustomSMS {
	private int energysaving;
	private int lowpower;
	private int poweronoff;

	public int getEnergysaving() {
		return energysaving;
	}

	public void setEnergysaving(int energysaving) {
		this.energysaving = energysaving;
	}

	public int getLowpower() {
		return lowpower;
	}

	public void setLowpower(int lowpower) {
		this.lowpower = lowpower;
	}

	public int getPoweronoff() {
		return poweronoff;
	}

	public void setPoweronoff(int poweronoff) {
		this.poweronoff = poweronoff;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof TerminalConfCustomSMS))
			return false;
		TerminalConfCustomSMS o = (TerminalConfCustomSMS) obj;
		// Values are compared as stored; nothing limits them to 0 and 1, so 2 and 1 count as
		// different.
		return energysaving == o.energysaving
				&& lowpower == o.lowpower
				&& poweronoff == o.poweronoff;
	}

	@Override
	public int hashCode() {
		// Built from the same three fields as equals, so equal objects always share a hash.
		return Objects.hash(energysaving, lowpower, poweronoff);
	}
}
