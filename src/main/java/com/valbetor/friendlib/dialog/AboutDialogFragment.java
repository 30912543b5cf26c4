/*
 * A dialog fragment whose dialog is the about dialog that DefaultFragmentActivity builds for the
 * host context.
 */
package com.valbetor.friendlib.dialog;

import android.app.Dialog;
import android.content.Context;

import com.valbetor.friendlib.DefaultFragmentActivity;

public class AboutDialogFragment extends DefaultDialogFragment {
    @Override
    protected Dialog createDialog(Context context) {
        return DefaultFragmentActivity.createAboutDialog(context);
    }
}
