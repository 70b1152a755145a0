package com.velvoza.ltsb.ux;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * ViewDataItem holds the data of a list item.
 * An item can be a View (like Private or Public view) or just a Heading (Public Views, Private Views).
 * ViewType specifies this type
 *
 */
public class ViewDataItem implements Parcelable {

	/** Types of view item. */
	public static enum ViewType {VIEW, TITLE_PUBLIC_VIEWS, TITLE_PRIVATE_VIEWS, TITLE_CAMERAS, ALL_MAPS_ID}

	/** View item type. */
	private ViewType type = ViewType.VIEW;

	/** Title of item. Used to display name. */
	private String title;
	/** Subtitle of item. */
	private String subtitle;
	/** Detail text of item. */
	private String detail;
	/** Position of item. */
	private int position;

	public ViewDataItem(Parcel in) {
		readFromParcel(in);
	}

	/**
	 * Heading constructor. Subtitle and detail stay null and position stays 0.
	 */
	public ViewDataItem(ViewType type, String txt) {
		this.type = type;
		title = txt;
	}

	/**
	 * Type stays VIEW.
	 */
	public ViewDataItem(String txt1, String txt2, String txt3, int position) {
		title = txt1;
		subtitle = txt2;
		detail = txt3;
		this.position = position;
	}

	/**
	 * Get view type.
	 * @return View type.
	 */
	public ViewType getType(){
		return type;
	}

	public String getTitle()
	{
		return title;
	}

	public String getSubtitle()
	{
		return subtitle;
	}

	public String getDetail()
	{
		return detail;
	}

	public int getPosition()
	{
		return position;
	}
	
	/** Returns true if the list item is a View item (Private or Public view). */
	public boolean isView() {
		return getType() == ViewType.VIEW;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Fields are read in the order writeToParcel writes them: title, subtitle, position, detail,
	 * type. Changing one order without the other shifts every later field.
	 */
	public void readFromParcel(Parcel in) {
		title = in.readString();
		subtitle = in.readString();
		position = in.readInt();
		detail = in.readString();
		try {
			// A type written as "" (a null type) or an unknown name falls back to VIEW instead of
			// failing.
			type = ViewType.valueOf(in.readString());
		} catch (IllegalArgumentException e) {
			type = ViewType.VIEW;
		}
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(title);
		out.writeString(subtitle);
		out.writeInt(position);
		out.writeString(detail);
		// A null type is written as "", so the reader maps it back to VIEW.
		out.writeString(type == null ? "" : type.name());
	}

	public static final Parcelable.Creator<ViewDataItem> CREATOR
			= new Parcelable.Creator<ViewDataItem>() {
		public ViewDataItem createFromParcel(Parcel in) {
			return newItemFromParcel(in);
		}

		public ViewDataItem newItemFromParcel(Parcel in) {
			return new ViewDataItem(in);
		}

		public ViewDataItem[] newArray(int size) {
			return newItemArray(size);
		}

		public ViewDataItem[] newItemArray(int size) {
			return new ViewDataItem[size];
		}
	};
}
