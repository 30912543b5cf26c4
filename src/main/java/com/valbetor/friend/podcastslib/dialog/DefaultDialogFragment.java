/*
 * Base for dialog fragments that build their dialog through the abstract createDialog, given the
 * host activity, and skip the superclass's instance-state saving.
 */
package com.valbetor.friend.podcastslib.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

public abstract class DefaultDialogFragment extends DialogFragment {
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return createDialog(getActivity());
	}

	abstract Dialog createDialog(Context context);
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// do nothing.
	}
}
