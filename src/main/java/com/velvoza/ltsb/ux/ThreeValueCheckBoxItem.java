/*
 * Holds an integer checkbox setting whose value is not limited to 0 or 1. It is read and written
 * as an int under its key, and loading keeps the current value when the key is absent.
 */
package com.velvoza.ltsb.ux;

import android.content.SharedPreferences;

class ThreeValueCheckBoxItem extends SettingItem {

	private int value;

	public ThreeValueCheckBoxItem(String title, String description, int value, String prefKey) {
		super(title, description);

		type = SettingType.CHK_BOX_THREEVAL;

		this.value = value;
		this.prefKey = prefKey;
	}

	public void setValue(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}

	@Override
	public void loadFrom(SharedPreferences preferences) {
		value = preferences.getInt(prefKey, value);
	}

	@Override
	public void saveTo(SharedPreferences preferences) {
		preferences.edit().putInt(prefKey, value).commit();
	}
}
