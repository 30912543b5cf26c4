/*
 * Robolectric tests of which banners SiteActivity places for each build flavour. flavour() writes
 * the amazon_mode and amazon_free flags into the shadow package manager's meta-data before launch,
 * then checks that AmznHelper reads them back. The first test leaves the meta-data untouched and
 * expects a single nend banner. The Amazon test checks the nation spinner, the options menu and
 * the banner containers for the paid build, then for the free build.
 */
package com.valbetor.friend.podcastslib;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;

import com.amazon.device.ads.AdLayout;
import com.valbetor.friendlib.ui.AmznHelper;

import net.nend.android.NendAdView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 17: the nend banner in the Google Play build; Amazon builds: nations, menu, Amazon banner in the free one. */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {
	private Application app;

	@Before
	public void setUp() throws Exception {
		TestSupport.resetSingletons();
		app = RuntimeEnvironment.getApplication();
	}

	/**
	 * Idling the main looper runs work the activity posted during setup, so banners and spinners
	 * are in place before the asserts.
	 */
	private static ActivityController<SiteActivity> launch() {
		ActivityController<SiteActivity> c = Robolectric.buildActivity(SiteActivity.class,
				new Intent().putExtra("withtabs", true)).setup();
		shadowOf(Looper.getMainLooper()).idle();
		return c;
	}

	/** The build flavour as the manifest meta-data gives it. */
	private void flavour(boolean amazonMode, boolean amazonFree) {
		// Edits Robolectric's mutable package info in place, so the next getApplicationInfo call
		// made by AmznHelper sees the new flags.
		Bundle metaData = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
				.applicationInfo.metaData;
		metaData.putBoolean("amazon_mode", amazonMode);
		metaData.putBoolean("amazon_free", amazonFree);
		// Guards against a test passing while the flags were never actually read.
		assertEquals(amazonMode, AmznHelper.isAmazonMode(app));
		assertEquals(amazonFree, AmznHelper.isAmazonFreeVersion(app));
	}

	private static ViewGroup view(SiteActivity a, int id) {
		return a.findViewById(id);
	}

	@Test
	public void googlePlayBuildPlacesNendBanner() {
		SiteActivity a = launch().get();
		assertEquals(1, view(a, R.id.ad_container).getChildCount());
		assertTrue(view(a, R.id.ad_container).getChildAt(0) instanceof NendAdView);
		// In this build the Amazon container stays empty.
		assertEquals(0, view(a, R.id.linearLayoutAmzn).getChildCount());
	}

	@Test
	public void amazonBuildsLeaveOutNoamznNationsAndFreeOneShowsAmazonBanner() {
		flavour(true, false);
		SiteActivity a = launch().get();
		Spinner nation = a.findViewById(R.id.SiteSpinnerNation);
		// Six nations in Amazon builds, with Japan last.
		assertEquals(6, nation.getCount());
		assertEquals("Japan", nation.getItemAtPosition(5));
		assertEquals(View.VISIBLE, nation.getVisibility());
		// The paid Amazon build places no banner in either container.
		assertEquals(0, view(a, R.id.ad_container).getChildCount() + view(a, R.id.linearLayoutAmzn).getChildCount());
		RoboMenu menu = new RoboMenu(a);
		a.onCreateOptionsMenu(menu);
		// The options menu holds only the about item.
		assertEquals(1, menu.size());
		assertEquals(R.id.menu_about, menu.getItem(0).getItemId());

		// the free build: first nation whatever was stored, spinner hidden, Amazon banner until destroyed
		flavour(true, true);
		// A stored nation "fr" that the free build must ignore; the selection is checked to be
		// position 0 below.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("spinner_nation_symbol_key", "fr").commit();
		ActivityController<SiteActivity> controller = launch();
		a = controller.get();
		nation = a.findViewById(R.id.SiteSpinnerNation);
		assertEquals(View.GONE, nation.getVisibility());
		assertEquals(0, nation.getSelectedItemPosition());
		assertEquals("Technology", ((Spinner) a.findViewById(R.id.SiteSpinner)).getItemAtPosition(1));
		ViewGroup amzn = view(a, R.id.linearLayoutAmzn);
		assertEquals(1, amzn.getChildCount());
		assertTrue(amzn.getChildAt(0) instanceof AdLayout);
		assertEquals(0, view(a, R.id.ad_container).getChildCount());
		// Destroying the activity must remove the Amazon banner from its container.
		controller.destroy();
		assertEquals(0, amzn.getChildCount());
	}
}
