package com.valbetor.friendlib.ui;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

/**
 * Tells which build flavour this is, from the application's manifest meta-data booleans
 * "amazon_mode" and "amazon_free". A missing entry counts as false.
 */
public class AmznHelper {

	public static boolean isAmazonMode(Context context) {
		return readFlag(context, "amazon_mode");
	}

	/** True only for the Amazon build whose amazon_free flag is set. */
	public static boolean isAmazonFreeVersion(Context context) {
		// amazon_free counts only when amazon_mode is set; amazon_free alone gives false.
		return isAmazonMode(context) && readFlag(context, "amazon_free");
	}

	private static boolean readFlag(Context context, String key) {
		try {
			Bundle metaData = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA).metaData;
			// Bundle.getBoolean returns the default false for a missing key or a non-boolean
			// value.
			return metaData != null && metaData.getBoolean(key, false);
		} catch (PackageManager.NameNotFoundException e) {
			Log.d("@@@", "AmznHelper: package not found: " + context.getPackageName());
			return false;
		}
	}
}
