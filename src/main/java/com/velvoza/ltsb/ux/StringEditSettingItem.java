/*
 * Holds a text setting shown as an edit-box row. It is stored under its preference key, and
 * loading keeps the current value when the key is absent.
 */
package com.velvoza.ltsb.ux;

import android.content.SharedPreferences;

class StringEditSettingItem extends SettingItem {

	private String value;

	public StringEditSettingItem(String title, String description, String value, String prefKey) {
		super(title, description);

		type = SettingType.EDIT_BOX;

		this.value = value;
		this.prefKey = prefKey;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	@Override
	public void loadFrom(SharedPreferences preferences) {
		// The current value is the default, so a missing key leaves it unchanged.
		value = preferences.getString(prefKey, value);
	}

	@Override
	public void saveTo(SharedPreferences preferences) {
		preferences.edit().putString(prefKey, value).commit();
	}
}
