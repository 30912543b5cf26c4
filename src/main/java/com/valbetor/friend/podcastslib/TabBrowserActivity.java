/*
 * Gates app start on the external-storage write permission and then opens a tab. If the permission
 * is already held, a launch counter in preferences decides whether the rating dialog appears
 * first. Otherwise the activity explains the request or asks directly, and the result callback
 * either opens a tab or finishes. activateTab reads the saved tab id, honours a force_tab_download
 * extra and accepts only the site, bookmark or download tab. When the rating dialog is shown, the
 * tab opens only after onActivityResult sees the rating request code.
 */
package com.valbetor.friend.podcastslib;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.valbetor.friend.podcastslib.dialog.HDRatingDialogFragment;
import com.valbetor.friendlib.ui.AmznHelper;

import java.util.Locale;

public class TabBrowserActivity extends FragmentActivity {
    /**
     * onRequestPermissionsResult matches this code to recognise the request; both request paths in
     * onCreate use it.
     */
    private static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 101;
    /**
     * Preferences key for the number of launches counted by checkIfAskRating, which reads it and
     * increments it outside AmznHelper's mode.
     */
    private static final String KEY_SP_LAUNCH_COUNTER = "key_sp_launch_counter";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Activity activity = this;
        Log.d("@@@", "TabBrowserActivity: onCreate()");
        // check if write permission to external storage is granted
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                PackageManager.PERMISSION_GRANTED) {
            // Only this already-granted path can show the rating dialog; a grant that arrives
            // through onRequestPermissionsResult goes straight to activateTab.
            if (checkIfAskRating()) {
                // fire HD-Rating dialog
                Log.d("@@@", "TabBrowserActivity: fire...");
                fireDialog();
            } else {
                Log.d("@@@", "calling activateTab()");
                activateTab();
            }
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
            final String msg;
            // The message follows the device's default language, and every language other than
            // Japanese gets the English text. Continue repeats the request; Close finishes the
            // activity without opening a tab.
            if (Locale.getDefault().getLanguage().equals("ja")) {
                msg = "最初に Podcast HD ご利用のためのパーミッション設定をお願いします。";
            } else {
                msg = "For Podcast HD, please grant the following permission.";
            }
            alertDialogBuilder.setMessage(msg);
            alertDialogBuilder.setPositiveButton("Continue",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface arg0, int arg1) {
                            ActivityCompat.requestPermissions(activity,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
                        }
                    });
            alertDialogBuilder.setNegativeButton("Close",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface arg0, int arg1) {
                            activity.finish();
                        }
                    }
            );
            alertDialogBuilder.show();
        } else {
            // invoke the permission request first
            ActivityCompat.requestPermissions(activity,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);  // calls onRequestPermissionsResult()
        }
    }

    // the callback method for receiving RequestPermission's result
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE: {
                // An empty grantResults, which the platform delivers when the request is
                // interrupted, counts as a denial and closes the activity.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.d("@@@", "onRequestPermissionsResult(): permission granted; calling activateTab()");
                    activateTab();
                } else {
                    Log.d("@@@", "onRequestPermissionsResult(): permission denied; calling finish()");
                    finish();  // just close the app
                }
                return;
            }
        }
    }

    public void activateTab() {
        Intent intent = getIntent();  // of the current activity
        // A true force_tab_download extra overwrites the saved tab before it is read, so the
        // download tab opens now and stays saved for later launches.
        boolean forceTabDownloads = intent.getBooleanExtra("force_tab_download", false);
        if (forceTabDownloads) {
            TabUtils.setIntPref(this, "activetab", R.id.downloadtab);
        }
        // unknown tab ids fall back to the site tab
        int tabId = TabUtils.getIntPref(this, "activetab", R.id.sitetab);
        // Any stored id other than these three opens the site tab instead.
        if (tabId != R.id.sitetab && tabId != R.id.bookmarktab && tabId != R.id.downloadtab) {
            tabId = R.id.sitetab;
        }
        TabUtils.activateTab(this, tabId);
    }

    private boolean checkIfAskRating() {
        boolean result = false;
        if (AmznHelper.isAmazonMode(this)) {
            return result;  // no rating for this session
        }
        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        // The value is read before it is incremented, and the first counted launch reads 0. The
        // dialog therefore comes on the launch that reads 20, the 21st counted one, and on no
        // other, because the counter keeps rising past it.
        int launchCounter = sp.getInt(KEY_SP_LAUNCH_COUNTER, 0);
        // always increment
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt(KEY_SP_LAUNCH_COUNTER, launchCounter + 1);
        editor.apply();
        // if rating is done, skip
        boolean done = sp.getBoolean(HDRatingDialogFragment.KEY_SP_RATING_DONE, false);
        if (done) {
            return result;
        }
        // is it now?
        result = (launchCounter == 20);
        return result;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The super call lets FragmentActivity pass the result on to the fragment that started the
        // request.
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 0 is treated as returning from the rating flow, which then opens the tab
        // that fireDialog had deferred; the dialog fragment started it, so the support library
        // hands it on with the fragment's index in the upper 16 bits.
        if ((requestCode & 0xffff) == HDRatingDialogFragment.REQUEST_MARKET) {
            // back from rating
            Log.d("@@@", "onActivityResult(): activating Tab...");
            activateTab();
        }
    }

    private void fireDialog() {
        // Shows the rating fragment in place of a tab; the tab then waits for onActivityResult to
        // receive the rating request code.
        HDRatingDialogFragment fg = new HDRatingDialogFragment();
        fg.show(getSupportFragmentManager(), "fg_rating");
    }

    public void onDestroy() {
        super.onDestroy();
    }
}
