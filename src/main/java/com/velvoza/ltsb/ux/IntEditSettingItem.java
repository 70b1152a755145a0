/*
 * Holds an integer setting shown as an edit-box row. It is stored under its preference key, and
 * loading keeps the current value when the key is absent.
 */
package com.velvoza.ltsb.ux;

import android.content.SharedPreferences;

class IntEditSettingItem extends SettingItem {

	private int value;

	public IntEditSettingItem(String title, String description, int value, String prefKey) {
		super(title, description);

		type = SettingType.EDIT_BOX;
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
