/*
 * Delegates dialog creation to SiteActivity.createSearchDialog with the nation symbol from the
 * fragment arguments, so callers must set arguments holding KEY_NATION_SYMBOL.
 */
package com.valbetor.friend.podcastslib.dialog;

import android.app.Dialog;
import android.content.Context;

import com.valbetor.friend.podcastslib.SiteActivity;

public class SearchDialogFragment extends DefaultDialogFragment{
	public static final String KEY_NATION_SYMBOL = "key_nation_symbol";

	@Override
	protected Dialog createDialog(Context context) {
		return SiteActivity.createSearchDialog(context, getArguments().getString(KEY_NATION_SYMBOL));
	}
}
