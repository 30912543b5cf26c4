/*
 * Builds a non-cancelable alert dialog with two buttons for the host activity whenever the
 * fragment creates its dialog; the onCancel override only defers to the superclass.
 */
package com.valbetor.friend.podcastslib.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;

public class PremiumDialogFragment extends DialogFragment{
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Log.d("@@@", "dfPremium...");
		return createPremiumDialog(getActivity());
	}
	
	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
	}		
	
    private Dialog createPremiumDialog(Context context) {
		return new AlertDialog.Builder(context)
			.setTitle("!!!!title")
			.setCancelable(false)
			.setMessage("!!!!msg")
			.setPositiveButton("!!!!titlebtnpos", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
				}
			})
			.setNegativeButton("!!!!titlebtnneg", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// cancel, unlike dismiss, notifies cancel listeners, so this path reaches the
					// fragment's onCancel.
					dialog.cancel();
				}
				
			})
			.create();		
    }    
}
