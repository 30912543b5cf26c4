package com.valbetor.friendlib.ui;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.applovin.adview.AppLovinAdView;
import com.valbetor.friendlib.R;

import net.nend.android.NendAdView;

/**
 * Places ad banners, one under the other, in the screen's R.id.ad_container. The Context must be
 * the Activity showing that container.
 */
public class ValbetorAdsHelper {

	private final Context mContext;

	public ValbetorAdsHelper(Context ctx) {
		mContext = ctx;
	}

	/** Every network's banner: nend, then AppLovin. */
	public void installAds() {
		// Precondition: the Context must be an Activity whose layout has R.id.ad_container.
		// Otherwise the cast or addView fails.
		final LinearLayout container = findContainer(mContext);
		// Insertion order is display order: nend first, AppLovin after it.
		addBanner(container, new NendAdView(mContext));
		addBanner(container, new AppLovinAdView(mContext));
	}

	public static void installNendOnly(Context ctx) {
		addBanner(findContainer(ctx), new NendAdView(ctx));
	}

	private static LinearLayout findContainer(Context ctx) {
		return (LinearLayout) ((Activity) ctx).findViewById(R.id.ad_container);
	}

	/** Adds a banner at full width under the ones already in the container. */
	static void addBanner(LinearLayout container, View banner) {
		// Width fills the container and height wraps the banner, so each network's banner keeps
		// its own height.
		container.addView(banner, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
	}
}
