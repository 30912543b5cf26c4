/*
 * A yes/no confirmation dialog whose outcome is reported to a target fragment. createDialog routes
 * both buttons through onClickYes and onClickNo into onClickYesNo. That method forwards
 * CODE_RESULT_YES or CODE_RESULT_NO through the target's onActivityResult and then dismisses.
 * Subclasses supply the body view and may override getTitle or the click handlers.
 */
package com.valbetor.friendlib.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.view.View;

import com.valbetor.friendlib.DefaultFragmentActivity;

public abstract class ConfirmDialogFragment extends DefaultDialogFragment {
    public static final int CODE_RESULT_YES = 0;
    public static final int CODE_RESULT_NO = 1;

    /**
     * With no target fragment the choice is dropped and the dialog just closes. Otherwise the
     * target receives its request code, the result code and the host activity's intent as data.
     */
    private void onClickYesNo(DialogInterface dialog, int resultCode)
    {
        Fragment f = getTargetFragment();
        if (f != null)
            f.onActivityResult(getTargetRequestCode(), resultCode, getActivity().getIntent());
        dialog.dismiss();
    }

    public void onClickYes(DialogInterface dialog, int which) {onClickYesNo(dialog, CODE_RESULT_YES);}
    public void onClickNo(DialogInterface dialog, int which)  {onClickYesNo(dialog, CODE_RESULT_NO);}

    @Override
    protected Dialog createDialog(Context context) {
        DialogInterface.OnClickListener listenerYes = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                onClickYes(dialog, which);
            }
        };

        DialogInterface.OnClickListener listenerNo = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                onClickNo(dialog, which);
            }
        };

        return DefaultFragmentActivity.createConfirmDialog(context, getTitle(context), getContentView(context), listenerYes, listenerNo);
    }

    public abstract View getContentView(Context context);

    public String getTitle(Context context) {return null;}
}
