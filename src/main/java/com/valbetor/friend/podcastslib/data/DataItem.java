package com.valbetor.friend.podcastslib.data;

import android.os.Parcelable;

/**
 * Common view of list items that can be passed between components in a Parcel.
 */
public interface DataItem extends Parcelable {

	public String getTitle();

	public String getSiteId();
}
