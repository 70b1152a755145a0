/*
 * Base for one row of the settings list: a title, an optional HTML description and link, and a
 * type that picks the row layout. Plain items are STATIC and persist nothing.
 */
package com.velvoza.ltsb.ux;

import android.content.SharedPreferences;

class SettingItem {
	public enum SettingType {
		STATIC, CHK_BOX, EDIT_BOX, TITLE, CHK_BOX_DIS, CHK_BOX_THREEVAL
	}

	protected String title;
	protected String description;
	protected String prefKey = null;
	protected String linkUrl = null;
	protected SettingType type;

	public SettingItem(String title, String description) {
		this.title = title;
		this.description = description;
		this.type = SettingType.STATIC;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	public SettingType getType() {
		return type;
	}

	public String getPrefKey() {
		return prefKey;
	}

	public String getLinkUrl() {
		return linkUrl;
	}

	public void setLinkUrl(String url) {
		linkUrl = url;
	}

	/**
	 * Does nothing here, so static and title rows can go through the same load and save loops as
	 * the persisted items.
	 */
	public void loadFrom(SharedPreferences preferences) {

	}

	public void saveTo(SharedPreferences preferences) {

	}
}
