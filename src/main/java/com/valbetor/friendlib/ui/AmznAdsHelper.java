/*
 * Adds one Amazon AdLayout banner to a caller-given container on install, and on destroy destroys
 * it and takes it out. destroy does nothing if install was never called or was already undone.
 */
package com.valbetor.friendlib.ui;

import android.app.Activity;
import android.util.Log;
import android.widget.LinearLayout;

import com.amazon.device.ads.AdLayout;

/**
 * Puts the Amazon banner into the given container and takes it out again on destroy().
 */
public class AmznAdsHelper {

	private final Activity mActivity;
	private final LinearLayout mContainer;
	private AdLayout mAdLayout;

	public AmznAdsHelper(Activity activity, LinearLayout container, String appKey) {
		Log.d("@@@", "AmznAdsHelper: appKey: " + appKey);
		mActivity = activity;
		mContainer = container;
	}

	public void install() {
		mAdLayout = new AdLayout(mActivity);
		ValbetorAdsHelper.addBanner(mContainer, mAdLayout);
	}

	public void destroy() {
		if (mAdLayout != null) {
			mAdLayout.destroy();
			mContainer.removeView(mAdLayout);
			// Cleared so a second destroy is a no-op and a later install starts fresh.
			mAdLayout = null;
		}
	}
}
