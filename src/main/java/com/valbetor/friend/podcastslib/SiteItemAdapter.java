/*
 * Binds SiteMenuItem lists to rows by passing the site_item layout and the textViewSiteMenuName
 * view id to DefaultItemAdapter.
 */
package com.valbetor.friend.podcastslib;

import android.content.Context;

import com.valbetor.friend.podcastslib.data.SiteMenuItem;

import java.util.ArrayList;

public class SiteItemAdapter extends DefaultItemAdapter<SiteMenuItem> {

    public SiteItemAdapter(Context context, ArrayList<SiteMenuItem> siteMenuItemMapList) {
        super(context, R.layout.site_item, R.id.textViewSiteMenuName, siteMenuItemMapList);
    }
}
