/*
 * Describes one site menu entry with its link, type, selector and parser name, plus optional
 * nation and genre labels set after construction. It is parcelled as a single six-string array
 * with no other values.
 */
package com.valbetor.friend.podcastslib.data;

import android.os.Parcel;
import android.os.Parcelable;

public class SiteMenuItem implements DataItem {

	public static final Parcelable.Creator<SiteMenuItem> CREATOR = new Parcelable.Creator<SiteMenuItem>() {
		public SiteMenuItem createFromParcel(Parcel in) {
			return new SiteMenuItem(in);
		}

		public SiteMenuItem[] newArray(int size) {
			return new SiteMenuItem[size];
		}
	};

	public String id;
	public String title;
	public String link;
	public String type;
	public String selector;
	public String parser;
	
	/**
	 * Both labels start empty for either constructor, so getNation and getGenre return null only
	 * if a setter was given null.
	 */
	private String nation = "";
	private String genre = "";

	/**
	 * The six array slots map in the same order that writeToParcel fills them: id, title, link,
	 * type, selector, parser.
	 */
	public SiteMenuItem(Parcel in) {
		final String[] data = new String[6];
		in.readStringArray(data);
		id = data[0];
		title = data[1];
		link = data[2];
		type = data[3];
		selector = data[4];
		parser = data[5];
	}

	public SiteMenuItem(String id, String title,
			String link,
			String type,
			String selector,String parser) {
		this.id = id;
		this.title = title;
		this.link = link;
		this.type = type;
		this.selector = selector;
		this.parser = parser;
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		final String[] data = new String[] { id, title, link, type, selector,parser };
		dest.writeStringArray(data);
	}

	@Override
	public String getTitle() {
		return title;
	}

	public String getSiteId() {
		return id;
	}
	
	public void setGenre(String s) {
		genre = s;
	}
	public void setNation(String s) {
		nation = s;
	}
	public String getGenre() {
		return genre;
	}
	public String getNation() {
		return nation;
	}
}
