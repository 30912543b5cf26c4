/*
 * Holds one podcast entry with its site id, title, detail, link, parser name and database row id,
 * parcelled as a five-string array followed by the row id.
 */
package com.valbetor.friend.podcastslib.data;

import android.os.Parcel;
import android.os.Parcelable;

public class PodcastItem implements DataItem {

	public static final Parcelable.Creator<PodcastItem> CREATOR = new Parcelable.Creator<PodcastItem>() {
		public PodcastItem createFromParcel(Parcel in) {
			return new PodcastItem(in);
		}

		public PodcastItem[] newArray(int size) {
			return new PodcastItem[size];
		}
	};

	public long dbRowId;
	public String id;
	public String title;
	public String detail;
	public String link;
	public String parser;

	public PodcastItem(String id, String title, String detail, String link, String parser, long idx) {
		this.id = id;
		this.title = title;
		this.detail = detail;
		this.link = link;
		this.parser = parser;
		this.dbRowId = idx;
	}

	/**
	 * Field order here must match the array built in writeToParcel: id, title, detail, link,
	 * parser, then the long row id.
	 */
	public PodcastItem(Parcel in) {
		final String[] data = new String[5];
		in.readStringArray(data);
		final long idx = in.readLong();
		id = data[0];
		title = data[1];
		detail = data[2];
		link = data[3];
		parser = data[4];
		dbRowId = idx;
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		final String[] data = new String[] { id, title, detail, link, parser };
		dest.writeStringArray(data);
		dest.writeLong(dbRowId);
	}

	@Override
	public String getTitle() {
		// Unlike MediaItem, the title is returned as stored, null included and line breaks kept.
		return title;
	}

	@Override
	public String getSiteId() {
		return id;
	}
}
