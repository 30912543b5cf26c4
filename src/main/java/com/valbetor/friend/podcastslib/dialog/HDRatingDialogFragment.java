/*
 * Shows a non-cancelable prompt to rate the app, with an icon chosen by AmznHelper checks. The
 * positive button sets KEY_SP_RATING_DONE to true in the default shared preferences and opens the
 * market details page for a result. If no activity can handle that, a toast appears, the flag goes
 * back to false and the host's activateTab runs. The negative button cancels and also calls
 * activateTab, so the host must be a TabBrowserActivity.
 */
package com.valbetor.friend.podcastslib.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.valbetor.friend.podcastslib.R;
import com.valbetor.friend.podcastslib.TabBrowserActivity;
import com.valbetor.friendlib.ui.AmznHelper;

public class HDRatingDialogFragment extends DefaultDialogFragment {
	public static final String KEY_SP_RATING_DONE = "key_sp_rating_done";
	public static final int REQUEST_MARKET = 0;
	
	@Override
	protected Dialog createDialog(Context context) {
		return createRatingDialog(context);
	}		

	private Dialog createRatingDialog(final Context context) {
		// The black icon is kept unless AmznHelper reports its mode; then the free-version check
		// picks between the two other icons.
		int iconId = R.drawable.ipod_200_black;
		
		if (AmznHelper.isAmazonMode(context)) {
			if (AmznHelper.isAmazonFreeVersion(context)) {
			    iconId = R.drawable.ipod_200_blue;
			} else {
			    iconId = R.drawable.ipod_200;
			}
		} 

		return new AlertDialog.Builder(context)
			.setTitle(R.string.dialog_rating_title)
			.setIcon(iconId)
			.setCancelable(false)
			.setMessage(getString(R.string.dialog_rating_message))
			.setPositiveButton(getString(R.string.dialog_rating_positive), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					
					intent.setData(Uri.parse("market://details?id=com.valbetor.friend.podcasts"));
					
					SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
					
					// The flag is written before launching and rewritten only if the launch fails.
					editor.putBoolean(KEY_SP_RATING_DONE, true);
					editor.apply();
					
					try {
					    // Started from the fragment, so any result is routed back by request code
					    // REQUEST_MARKET.
					    startActivityForResult(intent, REQUEST_MARKET);
					} catch (ActivityNotFoundException e) {
						Toast.makeText(context, getString(R.string.rating_toast_no_market), Toast.LENGTH_SHORT).show();
						
						// don't set as rating done
						editor.putBoolean(KEY_SP_RATING_DONE, false);
						editor.apply();
						
						((TabBrowserActivity) context).activateTab();
					}					

					// Runs whether or not the launch succeeded.
					dialog.dismiss();
				}
			})
			.setNegativeButton(getString(R.string.dialog_rating_negative), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
					
					((TabBrowserActivity) context).activateTab();										
				}
			})
			.create();		
	}	
}
