/*
 * Settings row item holding usage figures, which SettingsAdapter reads to fill the usage bar and
 * description; a zero limit is shown as unlimited.
 */
package com.belrazo.binder.settings;

import com.belrazo.binder.adapter.CellItem;

public class UsageData extends CellItem {

	private int percent;
	private int daysLeft;
	private long limit;
	private long used;

	public int getPercent() {
		return percent;
	}

	public int getDaysLeft() {
		return daysLeft;
	}

	public long getLimit() {
		return limit;
	}

	public long getUsed() {
		return used;
	}
}
