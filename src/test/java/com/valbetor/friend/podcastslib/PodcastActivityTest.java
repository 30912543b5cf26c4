/*
 * Drives PodcastActivity under Robolectric the way SiteActivity would start it, with its fetch
 * answered by a MockWebServer on a free port. Each launch queues the page body, waits for the
 * progress bar to hide, then lays out the list so its row views exist. The tests read the rows as
 * title and link, and check how each list type parses its page. They also cover fetch failures and
 * the bookmark star and context menu actions of the first row, against BookmarkDbAdapter's stored
 * state.
 */
package com.valbetor.friend.podcastslib;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;

import com.valbetor.friend.podcastslib.data.PodcastItem;

import java.util.ArrayList;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 7 and 8: the podcast list by type, its fetch error, and bookmarks/share/copy from a row. */
@RunWith(RobolectricTestRunner.class)
public class PodcastActivityTest {
	/**
	 * Link A appears twice inside the selected div, so the tests can check that duplicate links
	 * collapse into one row.
	 */
	private static final String A = "https://itunes.apple.com/us/podcast/a/id1";
	/**
	 * Three anchors sit inside div#selectedcontent and one sits outside it. The expected rows "[A
	 * ..., B ...]" show that the repeated link keeps its first title "A", not "A again", and that
	 * the outside anchor is never selected.
	 */
	private static final String HTML = "<div id=selectedcontent><a href=" + A + ">A</a>"
			+ "<a href=https://itunes.apple.com/us/podcast/b/id2>B</a><a href=" + A + ">A again</a></div><a href=http://x/>Out</a>";
	private Application app;
	private MockWebServer server;

	@Before
	public void setUp() throws Exception {
		TestSupport.resetSingletons();
		app = RuntimeEnvironment.getApplication();
		server = new MockWebServer();
		// start() picks a free port; launch passes server.url("/list") in the intent.
		server.start();
	}

	@After
	public void tearDown() throws Exception {
		server.shutdown();
	}

	/** Starts the list as SiteActivity does, answers its fetch with body and waits until loaded. */
	private PodcastActivity launch(String type, String selector, String body) throws Exception {
		// A null body queues nothing, so a test can queue its own error response or leave the
		// server down.
		if (body != null) server.enqueue(new MockResponse().setBody(body));
		Intent i = new Intent(app, PodcastActivity.class).putExtra("podcast-activity-title", "T")
				.putExtra("podcast-activity-link", server.url("/list").toString())
				.putExtra("podcast-activity-type", type).putExtra("podcast-activity-selector", selector)
				.putExtra("podcast-activity-parser", (String) null);
		PodcastActivity a = Robolectric.buildActivity(PodcastActivity.class, i).setup().get();
		// The progress bar turning INVISIBLE marks the end of loading, whether the fetch succeeded
		// or failed.
		TestSupport.waitFor(() -> a.findViewById(R.id.progressBarLoad).getVisibility() == View.INVISIBLE);
		ListView lv = a.findViewById(android.R.id.list);
		// The list is measured and laid out at 480x800 so that getChildAt returns row views, which
		// the click and star lookups need.
		lv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		lv.layout(0, 0, 480, 800);
		return a;
	}

	/**
	 * Joins each adapter item as "title link" in List.toString form; an empty list gives "[]".
	 */
	private static String rows(Activity a) {
		ListView lv = a.findViewById(android.R.id.list);
		List<String> out = new ArrayList<>();
		for (int i = 0; i < lv.getCount(); i++) {
			PodcastItem item = (PodcastItem) lv.getItemAtPosition(i);
			out.add(item.title + " " + item.link);
		}
		return out.toString();
	}

	@Test
	public void htmlListOneRowPerLinkAndClickOpensEpisodes() throws Exception {
		PodcastActivity a = launch("html", "div#selectedcontent a", HTML);
		assertEquals("[A " + A + ", B https://itunes.apple.com/us/podcast/b/id2]", rows(a));

		ListView lv = a.findViewById(android.R.id.list);
		// Clicks row 1, link B, with position 1 and id 1.
		lv.performItemClick(lv.getChildAt(1), 1, 1);
		Intent media = shadowOf(app).getNextStartedActivity();
		assertEquals(MediaActivity.class.getName(), media.getComponent().getClassName());
		// Rows from an "html" list open MediaActivity with site type "itunes", passing the row's
		// title and link.
		assertEquals("itunes", media.getStringExtra("media-site-type"));
		assertEquals("B", media.getStringExtra("media-site-title"));
		assertEquals("https://itunes.apple.com/us/podcast/b/id2", media.getStringExtra("media-site-link"));
	}

	@Test
	public void eachTypeParsedItsOwnWay() throws Exception {
		// The selector drops anchors that contain an img, so of the two anchors to A only the text
		// one, "Top", becomes a row.
		PodcastActivity a = launch("itunes-podcast-top", "ol a[href^=https://itunes.apple.com/us/podcast/]:not(:has(img))",
				"<ol><li><a href=" + A + "><img src=i.png></a><a href=" + A + ">Top</a></ol>");
		assertEquals("[Top " + A + "]", rows(a));

		// Results without a feedUrl are skipped, and the "?uo=4" query is removed from
		// collectionViewUrl, so the only row is "Feed" with link A.
		a = launch("itunes-podcast-search", "", "{\"results\":[{\"collectionName\":\"No feed\",\"collectionViewUrl\":\"" + A + "?uo=4\"},"
				+ "{\"collectionName\":\"Feed\",\"feedUrl\":\"http://f/\",\"collectionViewUrl\":\"" + A + "?uo=4\"}]}");
		assertEquals("[Feed " + A + "]", rows(a));

		// Each rss item gives one row from its title and link elements.
		a = launch("rss", null, "<rss><channel><item><title>Ep</title><link>http://e/1</link><description>D</description><itunes:author>Me</itunes:author>"
				+ "<pubDate>Mon, 01 Jan 2024 00:00:00 GMT</pubDate><guid>g</guid></item></channel></rss>");
		assertEquals("[Ep http://e/1]", rows(a));

		// The row title comes from the title attribute. The category number 20 in "-c20-" is moved
		// into the rss address as idcate=20.
		a = launch("badgeek", "a.cat", "<a class=cat href=http://www.badgeek.fr/emissions-c20-technologie.html title=Techno>x</a>");
		assertEquals("[Techno http://www.badgeek.fr/rssemissions.php?idcate=20]", rows(a));
	}

	@Test
	public void fetchErrorToasts() throws Exception {
		// A 500 reply leaves the list empty and shows the same toast text as a refused connection,
		// tested next.
		server.enqueue(new MockResponse().setResponseCode(500));
		assertEquals("[]", rows(launch("html", "a", null)));
		assertEquals("Error : Unknown Error", ShadowToast.getTextOfLatestToast());

		// With the server shut down the fetch cannot connect. The toast is reset first, so the
		// assertion sees a new toast rather than the one from the 500 case.
		server.shutdown();
		ShadowToast.reset();
		assertEquals("[]", rows(launch("html", "a", null)));
		assertEquals("Error : Unknown Error", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void starAndContextMenuBookmarkShareAndCopy() throws Exception {
		PodcastActivity a = launch("html", "div#selectedcontent a", HTML);
		ListView lv = a.findViewById(android.R.id.list);
		// The star's tag is 1 while the row's link is bookmarked and 0 when it is not.
		ImageButton star = lv.getChildAt(0).findViewById(R.id.imageButtonInternet);
		star.performClick();
		assertTrue(BookmarkDbAdapter.isBookmarked(app, A));
		assertEquals(1, star.getTag());
		assertEquals(R.drawable.star_full, shadowOf(star.getDrawable()).getCreatedFromResId());
		assertEquals("Bookmark added", ShadowToast.getTextOfLatestToast());
		star.performClick();
		assertFalse(BookmarkDbAdapter.isBookmarked(app, A));
		assertEquals(0, star.getTag());

		// Toggling from the context menu updates the same star tag, so the row and the menu share
		// one bookmark state.
		assertTrue(TestSupport.contextItem(a, 0, R.string.context_bookmark));
		assertTrue(BookmarkDbAdapter.isBookmarked(app, A));
		assertEquals(1, star.getTag());
		assertTrue(TestSupport.contextItem(a, 0, R.string.context_bookmark));
		assertFalse(BookmarkDbAdapter.isBookmarked(app, A));
		assertEquals(0, star.getTag());
		assertEquals("Bookmark canceled", ShadowToast.getTextOfLatestToast());

		assertTrue(TestSupport.contextItem(a, 0, R.string.context_share));
		// The shared text is the title, a newline, then the link.
		assertEquals("A\n" + A, TestSupport.sharedText(app));
		assertTrue(TestSupport.contextItem(a, 0, R.string.context_copy_link));
		assertEquals(A, TestSupport.clip(app));
		// Copying the link also shows the link itself as a toast.
		assertEquals(A, ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void storedBookmarkShowsStarAndClickRemovesIt() throws Exception {
		// A bookmark stored before launch shows as tag 1 once the rows load. One click removes it,
		// leaving fetchAll's cursor empty.
		BookmarkDbAdapter.open(app).create("A", A);
		PodcastActivity a = launch("html", "div#selectedcontent a", HTML);
		ImageButton star = ((ListView) a.findViewById(android.R.id.list)).getChildAt(0).findViewById(R.id.imageButtonInternet);
		assertEquals(1, star.getTag());
		star.performClick();
		assertFalse(BookmarkDbAdapter.open(app).fetchAll().moveToFirst());
	}
}
