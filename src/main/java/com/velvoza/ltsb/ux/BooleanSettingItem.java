/*
 * Checkbox setting that keeps its checked state in memory and mirrors it to SharedPreferences
 * under prefKey: loadFrom reads the stored value and saveTo writes the current one back.
 */
package com.velvoza.ltsb.ux;

import android.content.SharedPreferences;

/**
 * Item of settings list which is displayed as checkbox.
 *
 */
class BooleanSettingItem extends SettingItem {
	
	private boolean checked;

	public BooleanSettingItem(String title, String msg, boolean checked, String prefKey) {
		super(title, msg);
		type = SettingType.CHK_BOX;
		this.checked = checked;
		this.prefKey = prefKey;
	}
	
	public void setChecked(boolean checked) {
		this.checked = checked;
	}
	
	public boolean isChecked() {
		return checked;
	}

	@Override
	public void loadFrom(SharedPreferences prefs) {
		// The current field is the fallback, so if nothing is stored under prefKey the value given
		// to the constructor is kept.
		checked = prefs.getBoolean(prefKey, checked);		
	}
	
	@Override
	public void saveTo(SharedPreferences prefs) {
		prefs.edit().putBoolean(prefKey, checked).commit();
	}
}
