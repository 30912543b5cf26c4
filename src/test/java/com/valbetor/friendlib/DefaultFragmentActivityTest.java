/*
 * Uses a BaseReaderActivity opened with no parser extra to host the library's activity features:
 * the launch-count rating prompt, the About dialog, the app name and version lookups, and
 * ConfirmDialogFragment results delivered to a target fragment. Rating state lives in default
 * shared preferences as a launch counter and a rated flag, which the test rewrites between prompts
 * to re-arm them. Dialogs are shown through fragment transactions, so the main looper is idled
 * before each dialog is read and after each button click.
 */
package com.valbetor.friendlib;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.valbetor.friend.podcastslib.TestSupport;
import com.valbetor.friendlib.dialog.ConfirmDialogFragment;
import com.valbetor.friendlib.dialog.RatingDialogFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 19: the library's rating prompt, About and Confirm dialogs, app name and version (through BaseReaderActivity). */
@RunWith(RobolectricTestRunner.class)
public class DefaultFragmentActivityTest {
	private Application app;
	private BaseReaderActivity activity;

	/**
	 * A target fragment that records the last request and result codes given to onActivityResult;
	 * -1 means nothing has arrived yet.
	 */
	public static class Host extends Fragment {
		int request = -1, result = -1;

		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data) {
			request = requestCode;
			result = resultCode;
		}
	}

	/**
	 * Supplies the content view that ConfirmDialogFragment asks its subclass for; a bare TextView
	 * is enough for these checks.
	 */
	public static class Confirm extends ConfirmDialogFragment {
		@Override
		public View getContentView(Context context) {
			return new TextView(context);
		}
	}

	@Before
	public void setUp() throws Exception {
		TestSupport.resetSingletons();
		app = RuntimeEnvironment.getApplication();
		Intent intent = new Intent(app, BaseReaderActivity.class).putExtra("key_item_title", "t")
				.putExtra("key_item_link", "http://news.example/a");
		activity = Robolectric.buildActivity(BaseReaderActivity.class, intent).setup().get();
	}

	/**
	 * Idling first lets the rating fragment's pending show run, so its dialog exists when read.
	 */
	private AlertDialog ratingPrompt() {
		shadowOf(Looper.getMainLooper()).idle();
		RatingDialogFragment fg = (RatingDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("fg_rating");
		return (AlertDialog) fg.getDialog();
	}

	@Test
	public void ratingPromptByLaunchCountOpensStoreOrToasts() {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(app);
		// With threshold 2, the first two calls return false and the third shows the prompt. The
		// call just after returns false again; writing 2 into key_sp_launch_counter later makes
		// the next call prompt once more.
		assertFalse(activity.checkIfAskRating(2));
		assertFalse(activity.checkIfAskRating(2));
		assertTrue(activity.checkIfAskRating(2));
		AlertDialog dialog = ratingPrompt();
		assertEquals("If you enjoy Podcasts, please take a moment to rate it.", shadowOf(dialog).getMessage().toString());
		assertFalse(activity.checkIfAskRating(2));

		// no store app: toast, not rated, so the prompt comes again
		shadowOf(app).checkActivities(true);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(app.getString(R.string.flib_rating_toast_no_market), ShadowToast.getTextOfLatestToast());
		assertFalse(sp.getBoolean("key_sp_rating_done", false));
		sp.edit().putInt("key_sp_launch_counter", 2).commit();
		assertTrue(activity.checkIfAskRating(2));

		Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.valbetor.friend.podcastslib"));
		// Registering a resolver for the store URI lets the positive button start it, which the
		// test expects as startActivityForResult with the same action and data, plus the rated
		// flag set.
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(market, new ResolveInfo());
		ratingPrompt().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(market.getAction(), started.getAction());
		assertEquals(market.getData(), started.getData());
		assertTrue(sp.getBoolean("key_sp_rating_done", false));
		sp.edit().putInt("key_sp_launch_counter", 2).commit();
		// Once rated, a counter at the threshold no longer brings the prompt back.
		assertFalse(activity.checkIfAskRating(2));
	}

	@Test
	public void aboutAndConfirmDialogsAndAppInfo() {
		assertEquals("Podcasts", DefaultFragmentActivity.getAppName(activity));
		assertEquals("1.0", DefaultFragmentActivity.getSoftwareVersion(activity));
		AlertDialog about = (AlertDialog) DefaultFragmentActivity.createAboutDialog(activity);
		about.show();
		assertEquals("Podcasts", shadowOf(about).getTitle().toString());
		String text = ((TextView) shadowOf(about).getView()).getText().toString();
		assertTrue(text, text.contains("v1.0") && text.contains("(C) 2017 Sample Studio")
				&& text.contains("support@studio.example"));

		Host host = new Host();
		activity.getSupportFragmentManager().beginTransaction().add(host, "host").commitNow();
		int[] buttons = {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE};
		// Positive maps to CODE_RESULT_YES and negative to CODE_RESULT_NO. Each round uses a new
		// request code, 7 and then 8, so a result left from the first round cannot pass for the
		// second.
		int[] results = {ConfirmDialogFragment.CODE_RESULT_YES, ConfirmDialogFragment.CODE_RESULT_NO};
		for (int i = 0; i < 2; i++) {
			Confirm confirm = new Confirm();
			confirm.setTargetFragment(host, 7 + i);
			activity.showDialogFragment(confirm, "fg_confirm");
			shadowOf(Looper.getMainLooper()).idle();
			AlertDialog dialog = (AlertDialog) confirm.getDialog();
			assertEquals(app.getString(R.string.flib_dialog_confirm_title), shadowOf(dialog).getTitle().toString());
			dialog.getButton(buttons[i]).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(7 + i, host.request);
			assertEquals(results[i], host.result);
			assertFalse(dialog.isShowing());
		}
		// None of the About or Confirm actions started an activity.
		assertNull(shadowOf(activity).getNextStartedActivity());
	}
}
