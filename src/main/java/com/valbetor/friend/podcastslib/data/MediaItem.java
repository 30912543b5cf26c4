/*
 * Holds one media entry of a listing, with its link, parser id, video and embedded flags and a
 * database row id, and can travel in Intents as a Parcelable.
 */
package com.valbetor.friend.podcastslib.data;

import android.os.Parcel;
import android.os.Parcelable;

public class MediaItem implements DataItem {

	public static final Parcelable.Creator<MediaItem> CREATOR = new Parcelable.Creator<MediaItem>() {
		public MediaItem createFromParcel(Parcel in) {
			return new MediaItem(in);
		}

		public MediaItem[] newArray(int size) {
			return new MediaItem[size];
		}
	};

	public String id;
	public String title;
	public String dateFmt;
	public String detail;
	public String link;
	public String parserId;
	public boolean bVideo;
	public boolean bEmbeded;
	public long dbRowId;

	public MediaItem(String id, String title, String detail, String link, String parserId, boolean bVideo, boolean bEmbeded, long idx) {
		this.id = id;
		this.title = title;
		this.detail = detail;
		this.link = link;
		this.parserId = parserId;
		this.bVideo = bVideo;
		this.bEmbeded = bEmbeded;
		this.dbRowId = idx;

		// dateFmt starts empty, so reading it after this constructor never yields null.
		this.dateFmt = "";
	}

	/**
	 * Reads five strings in the order writeToParcel writes them, then the row id; reordering
	 * either side would shift every field.
	 */
	public MediaItem(Parcel in) {
		final String[] data = new String[5];
		in.readStringArray(data);
		final long idx = in.readLong();
		id = data[0];
		title = data[1];
		detail = data[2];
		link = data[3];
		parserId = data[4];
		dbRowId = idx;
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		final String[] data = new String[] { id, title, detail, link, parserId };
		dest.writeStringArray(data);
		dest.writeLong(dbRowId);
	}

	public String getSiteId() {
		return id;
	}

	@Override
	public String getTitle() {
		// Line breaks are removed, and a null title becomes an empty string.
		return (title != null) ? title.replace("\n","") : "";
	}

	public String getDetail() {
		return (detail != null) ? detail : "";
	}

	public boolean isVideo() {
		return bVideo;
	}

	public boolean isEmbeded() {
		return bEmbeded;
	}
}
