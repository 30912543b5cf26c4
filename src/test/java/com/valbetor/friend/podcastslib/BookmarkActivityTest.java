/*
 * Robolectric tests of BookmarkActivity. The first seeds two bookmarks and two preference entries,
 * then drives row clicks, each context-menu item and an activity result carrying a new feed. The
 * second writes a version-1 bookmark database by hand and checks that the activity opens it,
 * upgrades it and keeps its rows. launch lays the list out at 480x800, because clickRowType needs
 * real child views from getChildAt.
 */
package com.valbetor.friend.podcastslib;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;

import com.valbetor.friend.podcastslib.data.PodcastItem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** Job 14: the Bookmarks tab; and the bookmark table's upgrade from version 1. */
@RunWith(RobolectricTestRunner.class)
public class BookmarkActivityTest {
	/**
	 * Collection link whose id becomes the cached-feed-URL key at the start of the first test.
	 */
	private static final String ITUNES = "https://itunes.apple.com/us/podcast/a/id123?mt=2";
	private static final String BADGEEK = "http://www.badgeek.fr/rssemissions.php?idcate=20";
	private Application app;

	@Before
	public void setUp() throws Exception {
		TestSupport.resetSingletons();
		app = RuntimeEnvironment.getApplication();
	}

	private BookmarkActivity launch() {
		BookmarkActivity a = Robolectric.buildActivity(BookmarkActivity.class,
				new Intent().putExtra("withtabs", true)).setup().get();
		layOut(a);
		return a;
	}

	private static void layOut(Activity a) {
		ListView lv = a.findViewById(android.R.id.list);
		lv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		lv.layout(0, 0, 480, 800);
	}

	private static String titles(Activity a) {
		ListView lv = a.findViewById(android.R.id.list);
		List<String> out = new ArrayList<>();
		// Rows are PodcastItem objects, and the titles are joined by List.toString, for example
		// "[Badgeek, Apple]".
		for (int i = 0; i < lv.getCount(); i++) out.add(((PodcastItem) lv.getItemAtPosition(i)).title);
		return out.toString();
	}

	/**
	 * Clicks a row, asserts that MediaActivity was started with that row's link, and returns the
	 * type extra the activity chose.
	 */
	private String clickRowType(Activity a, int pos) {
		ListView lv = a.findViewById(android.R.id.list);
		// Uses a laid-out child view, so launch must have called layOut first.
		lv.performItemClick(lv.getChildAt(pos), pos, pos);
		Intent media = shadowOf(app).getNextStartedActivity();
		assertEquals(MediaActivity.class.getName(), media.getComponent().getClassName());
		assertEquals(((PodcastItem) lv.getItemAtPosition(pos)).link, media.getStringExtra("media-site-link"));
		return media.getStringExtra("media-site-type");
	}

	@Test
	public void listOpenShareCopyDeleteAndAddFeed() {
		BookmarkDbAdapter.open(app).create("Apple", ITUNES);
		BookmarkDbAdapter.open(app).create("Badgeek", BADGEEK);
		// The key is built the way MediaActivity builds it. Deleting the bookmark below must drop
		// this key while keeping the unrelated "feedUrl-other".
		String key = MediaActivity.getFeedUrlCacheKey(MediaActivity.getIdFromCollectionUrl(ITUNES));
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		prefs.edit().putString(key, "http://feed/").putString("feedUrl-other", "x").commit();
		BookmarkActivity a = launch();
		// Newest first: Badgeek, inserted second, is row 0.
		assertEquals("[Badgeek, Apple]", titles(a));
		// The type comes from the link, so the two rows give "badgeek" and "itunes".
		assertEquals("badgeek", clickRowType(a, 0));
		assertEquals("itunes", clickRowType(a, 1));

		assertTrue(TestSupport.contextItem(a, 1, R.string.context_share));
		assertEquals("Apple\n" + ITUNES, TestSupport.sharedText(app));
		assertTrue(TestSupport.contextItem(a, 1, R.string.context_copy_link));
		assertEquals(ITUNES, TestSupport.clip(app));
		// Copy link also toasts the copied link.
		assertEquals(ITUNES, ShadowToast.getTextOfLatestToast());

		assertTrue(TestSupport.contextItem(a, 1, R.string.context_delete));
		assertEquals("[Badgeek]", titles(a));
		assertFalse(BookmarkDbAdapter.isBookmarked(app, ITUNES));
		assertFalse(prefs.contains(key));
		assertEquals("x", prefs.getString("feedUrl-other", null));

		// Simulates the add-feed screen returning a title and URL with request code 0. The new
		// bookmark goes to the top and a toast confirms it.
		shadowOf(a).callOnActivityResult(0, Activity.RESULT_OK,
				new Intent().putExtra("title", "Mine").putExtra("url", "http://mine/feed"));
		assertEquals("[Mine, Badgeek]", titles(a));
		assertEquals("Custom Feed Added: Mine", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void versionOneTableUpgradedKeepingRows() {
		// Creates the "bookmark" database file before anything else opens it.
		File file = app.getDatabasePath("bookmark");
		file.getParentFile().mkdirs();
		SQLiteDatabase v1 = SQLiteDatabase.openOrCreateDatabase(file, null);
		// The version-1 table has no _id column. user_version 1 makes the activity see a version-1
		// database when it opens the file.
		v1.execSQL("CREATE TABLE bookmark(title TEXT, url TEXT)");
		v1.execSQL("INSERT INTO bookmark VALUES ('Old', 'http://old/'), ('Older', 'http://older/')");
		v1.execSQL("PRAGMA user_version=1");
		v1.close();

		BookmarkActivity a = launch();
		// Rows come back newest first, as in the first test.
		assertEquals("[Older, Old]", titles(a));
		Cursor c = BookmarkDbAdapter.open(app).fetchAll();
		c.moveToFirst();
		// After the upgrade, column 0 is the id, 1 the title and 2 the url, and the old rows get
		// ids 1 and 2 in insert order.
		assertEquals("1 Old http://old/", c.getLong(0) + " " + c.getString(1) + " " + c.getString(2));
		c.moveToNext();
		assertEquals(2, c.getLong(c.getColumnIndex("_id")));
		c.close();
	}
}
