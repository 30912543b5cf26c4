/*
 * Delegates dialog creation to SiteActivity.createTopDialog, passing what SiteActivity.parseRawXml
 * reads from R.raw.cats and the nation symbol from the fragment arguments, which callers must
 * therefore set.
 */
package com.valbetor.friend.podcastslib.dialog;

import android.app.Dialog;
import android.content.Context;

import com.valbetor.friend.podcastslib.R;
import com.valbetor.friend.podcastslib.SiteActivity;

public class TopDialogFragment extends DefaultDialogFragment {

	public static final String KEY_NATION_SYMBOL = "key_nation_symbol";

	@Override
	protected Dialog createDialog(Context context) {
		String symbol = getArguments().getString(KEY_NATION_SYMBOL);
		
		return SiteActivity.createTopDialog(
				context,
        		SiteActivity.parseRawXml(R.raw.cats, context),
        		symbol
        		);		
	}
}
