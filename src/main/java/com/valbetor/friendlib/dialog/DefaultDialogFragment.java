/*
 * A base dialog fragment that builds its dialog through the subclass's createDialog, passing the
 * host activity as context. Its onSaveInstanceState skips the superclass call, so no state is
 * saved.
 */
package com.valbetor.friendlib.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

public abstract class DefaultDialogFragment extends DialogFragment {
    public static final String ARG_TEXT = "arg_text";

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return createDialog(getActivity());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // no save
    }

    protected abstract Dialog createDialog(Context context);
}
