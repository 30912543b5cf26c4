package com.valbetor.friend.podcastslib;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.ListView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Shared by the tests: waiting for background work, and a fresh start for the app's singletons. */
public final class TestSupport {
	private TestSupport() {}

	/** Runs the main looper until the condition holds (background tasks post their results to it). */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// At most 1000 rounds with a 10 ms sleep each, so the wait gives up after roughly ten
		// seconds.
		for (int i = 0; i < 1000; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			// The looper is idled before each check so that results posted by background tasks are
			// delivered first.
			if (condition.getAsBoolean()) return;
			Thread.sleep(10);
		}
		// The condition is checked once more after the loop, so a condition that became true
		// during the last sleep still passes.
		assertTrue("timed out", condition.getAsBoolean());
	}

	/**
	 * The database adapters are process-wide singletons; each test gets a new application and
	 * database files, so the previous test's adapters are dropped.
	 */
	public static void resetSingletons() throws Exception {
		for (Class<?> cls : new Class<?>[] {BookmarkDbAdapter.class, DownloadDbAdapter.class}) {
			// Each adapter class must keep its instance in a static field named mDbAdapter.
			// Renaming that field makes this throw NoSuchFieldException.
			Field f = cls.getDeclaredField("mDbAdapter");
			f.setAccessible(true);
			// The receiver is null because the field is static.
			f.set(null, null);
		}
	}

	/**
	 * Builds row pos's context menu through the list's own listener and selects the entry titled
	 * titleRes in the activity; false when the menu has no such entry.
	 */
	public static boolean contextItem(Activity a, int pos, int titleRes) {
		ListView lv = a.findViewById(android.R.id.list);
		// pos serves as both the child index and the adapter position. The two agree only while
		// the list shows its first row at the top.
		AdapterContextMenuInfo info = new AdapterContextMenuInfo(lv.getChildAt(pos), pos, lv.getItemIdAtPosition(pos));
		ContextMenuBuilder menu = new ContextMenuBuilder(a);
		// This is set before the listener runs, so the items built carry this row's info into
		// onContextItemSelected.
		menu.setCurrentMenuInfo(info);
		shadowOf(lv).getOnCreateContextMenuListener().onCreateContextMenu(menu, lv, info);
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getTitle().equals(a.getString(titleRes))) {
				a.onContextItemSelected(menu.getItem(i));
				// Runs whatever the selection posted to the main looper before the caller checks
				// the outcome.
				shadowOf(Looper.getMainLooper()).idle();
				return true;
			}
		}
		return false;
	}

	/** The text of the share chooser that was started last. */
	public static String sharedText(Context app) {
		Intent chooser = shadowOf((android.app.Application) app).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		return send.getStringExtra(Intent.EXTRA_TEXT);
	}

	public static String clip(Context app) {
		return ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString();
	}
}
