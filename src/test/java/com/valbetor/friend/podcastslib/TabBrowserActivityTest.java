/*
 * Drives TabBrowserActivity, the launch screen, under Robolectric. It checks which tab activity
 * each launch starts, given the storage permission, the stored or forced tab and the stored launch
 * counter. When the counter reaches the 21st launch, a rating DialogFragment appears first and
 * holds back the tab until one of its buttons is pressed. Started activities are read one at a
 * time from the application shadow, which removes each intent as it is read.
 */
package com.valbetor.friend.podcastslib;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 1 and 2: the launch (permission, last tab) and the rating prompt on the 21st launch. */
@RunWith(RobolectricTestRunner.class)
public class TabBrowserActivityTest {
	private Application app;

	@Before
	public void setUp() throws Exception {
		// Runs before each test.
		TestSupport.resetSingletons();
		app = RuntimeEnvironment.getApplication();
	}

	private TabBrowserActivity launch(Intent intent) {
		return Robolectric.buildActivity(TabBrowserActivity.class, intent).setup().get();
	}

	private String nextStarted() {
		// getNextStartedActivity removes the intent it returns, so each call sees the next start;
		// null means nothing else was started.
		Intent next = shadowOf(app).getNextStartedActivity();
		return next == null ? null : next.getComponent().getClassName();
	}

	@Test
	public void grantedOpensLastTabAndForcedDownloadTab() {
		// With the permission already granted, the launch goes straight to a tab and finishes
		// itself.
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		TabBrowserActivity activity = launch(new Intent());
		assertEquals(SiteActivity.class.getName(), nextStarted());
		assertTrue(activity.isFinishing());

		// force_tab_download overrides the stored tab and is itself stored, as the next plain
		// launch shows.
		launch(new Intent().putExtra("force_tab_download", true));
		assertEquals(DownloadActivity.class.getName(), nextStarted());
		// the forced tab is remembered
		launch(new Intent());
		assertEquals(DownloadActivity.class.getName(), nextStarted());
	}

	@Test
	public void unknownStoredTabFallsBackToSites() {
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// 12345 matches no tab id, so the launch falls back to SiteActivity.
		app.getSharedPreferences(app.getPackageName(), 0).edit().putInt("activetab", 12345).commit();
		launch(new Intent());
		assertEquals(SiteActivity.class.getName(), nextStarted());
	}

	@Test
	public void permissionAskedThenGrantedOrRefused() {
		shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		TabBrowserActivity activity = launch(new Intent());
		// Request code 101 is the code passed back to onRequestPermissionsResult below.
		assertEquals(101, shadowOf(activity).getLastRequestedPermission().requestCode);
		// Clearing the queue leaves only the start caused by the permission result to check.
		shadowOf(app).clearNextStartedActivities();

		activity.onRequestPermissionsResult(101, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
				new int[] {PackageManager.PERMISSION_GRANTED});
		assertEquals(SiteActivity.class.getName(), nextStarted());

		TabBrowserActivity refused = launch(new Intent());
		shadowOf(app).clearNextStartedActivities();
		refused.onRequestPermissionsResult(101, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
				new int[] {PackageManager.PERMISSION_DENIED});
		// When the permission is refused, the activity finishes without starting any tab.
		assertTrue(refused.isFinishing());
		assertNull(nextStarted());
	}

	private AlertDialog ratingDialogOn21stLaunch(ActivityController<TabBrowserActivity> controller) {
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// A stored counter of 20 makes this setup the 21st launch, which shows the prompt before
		// any tab.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("key_sp_launch_counter", 20).commit();
		controller.setup();
		DialogFragment fg = (DialogFragment) controller.get().getSupportFragmentManager().findFragmentByTag("fg_rating");
		assertNull("the tab waits for the prompt", nextStarted());
		return (AlertDialog) fg.getDialog();
	}

	@Test
	public void rateOpensStoreMarksDoneAndReturnsToTab() {
		ActivityController<TabBrowserActivity> controller = Robolectric.buildActivity(TabBrowserActivity.class, new Intent());
		AlertDialog dialog = ratingDialogOn21stLaunch(controller);
		// Registering a resolver for the store intent makes the store count as installed; without
		// it the positive button takes the no-store path.
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.valbetor.friend.podcasts")),
				new android.content.pm.ResolveInfo());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();

		TabBrowserActivity activity = controller.get();
		// The store is started for a result, and rating_done is already stored before the result
		// returns.
		Intent store = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals("market", store.getData().getScheme());
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(app);
		assertTrue(sp.getBoolean("key_sp_rating_done", false));

		// back from the store: the support library hands the fragment's request on as 65536
		shadowOf(activity).receiveResult(store, Activity.RESULT_CANCELED, null);
		assertEquals(SiteActivity.class.getName(), nextStarted());

		// rated: no prompt again, the counter still counts
		controller = Robolectric.buildActivity(TabBrowserActivity.class, new Intent()).setup();
		assertEquals(SiteActivity.class.getName(), nextStarted());
		// The counter went from 20 to 22 over the two launches, so it keeps counting after the
		// rating is done.
		assertEquals(22, sp.getInt("key_sp_launch_counter", 0));
	}

	@Test
	public void laterOpensTabAndNoStoreLeavesPromptUndone() {
		AlertDialog dialog = ratingDialogOn21stLaunch(Robolectric.buildActivity(TabBrowserActivity.class, new Intent()));
		// Later dismisses the prompt and goes to the tab without marking it done.
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(SiteActivity.class.getName(), nextStarted());

		// 22nd launch: no prompt; counter 20 again with no store app: toast, not done, tab
		PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("key_sp_launch_counter", 20).commit();
		dialog = ratingDialogOn21stLaunch(Robolectric.buildActivity(TabBrowserActivity.class, new Intent()));
		// checkActivities(true) makes a start with no matching activity fail. No store resolver is
		// registered here, so the positive button shows the no-store toast.
		shadowOf(app).checkActivities(true);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(app.getString(R.string.rating_toast_no_market), ShadowToast.getTextOfLatestToast());
		// The default passed here is true, so the assertion passes only if false is actually
		// stored.
		assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("key_sp_rating_done", true));
		assertEquals(SiteActivity.class.getName(), nextStarted());
	}
}
