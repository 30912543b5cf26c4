package com.valbetor.friend.podcastslib;

import android.os.Looper;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Shared by the tests: waiting for background work, and a fresh start for the app's singletons. */
public final class TestSupport {
	private TestSupport() {}

	/** Runs the main looper until the condition holds (background tasks post their results to it). */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 1000; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) return;
			Thread.sleep(10);
		}
		assertTrue("timed out", condition.getAsBoolean());
	}

	/**
	 * The database adapters are process-wide singletons; each test gets a new application and
	 * database files, so the previous test's adapters are dropped.
	 */
	public static void resetSingletons() throws Exception {
		for (Class<?> cls : new Class<?>[] {BookmarkDbAdapter.class, DownloadDbAdapter.class}) {
			Field f = cls.getDeclaredField("mDbAdapter");
			f.setAccessible(true);
			f.set(null, null);
		}
	}
}
