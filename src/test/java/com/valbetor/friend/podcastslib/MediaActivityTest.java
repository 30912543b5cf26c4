/*
 * Robolectric tests of MediaActivity against a local MockWebServer. Each open() queues a response
 * body, launches the activity with title, link and type extras, and waits until the progress bar
 * is no longer visible. Feeds are built from small RSS, Atom and JSON strings. The tests cover
 * parsing per feed type, in-place audio versus VideoActivity, fetch errors, and Apple collection
 * links resolved through an HTTPS lookup with a trust store built at run time. They also cover the
 * episode context menu and downloads that write a file, record a row and post a notification.
 */
package com.valbetor.friend.podcastslib;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.valbetor.friend.podcastslib.data.MediaItem;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 9 to 12: episode lists by feed type, playing, the episode context menu and downloading. */
@RunWith(RobolectricTestRunner.class)
public class MediaActivityTest {
	/**
	 * Formatted with an item title and the item's inner XML.
	 */
	private static final String ITEM = "<item><title>%s</title>%s</item>";
	private Application app;
	private MockWebServer server;
	private ShadowMediaPlayer player;
	/**
	 * Kept so a test can drive the activity's lifecycle through to destroy.
	 */
	private ActivityController<MediaActivity> screen;

	@Before
	public void setUp() throws Exception {
		TestSupport.resetSingletons();
		app = RuntimeEnvironment.getApplication();
		server = new MockWebServer();
		server.start();
		// Records the shadow of each MediaPlayer created, so player always holds the latest.
		ShadowMediaPlayer.setCreateListener((mp, shadow) -> player = shadow);
	}

	@After
	public void tearDown() throws Exception {
		// Shuts the server down so its port is freed before the next test starts a new one.
		server.shutdown();
	}

	private String url(String path) {
		return "http://127.0.0.1:" + server.getPort() + path;
	}

	private static String rss(String... items) {
		return "<rss version=\"2.0\"><channel><title>Feed</title>" + String.join("", items) + "</channel></rss>";
	}

	private static String enc(String link, String type) {
		// Every enclosure carries a fixed length of 1.
		return "<enclosure url=\"" + link + "\" type=\"" + type + "\" length=\"1\"/>";
	}

	/** Opens the episodes screen with the extras PodcastActivity/BookmarkActivity pass, serving body. */
	private MediaActivity open(String type, String link, String body) throws Exception {
		// With a null body nothing is queued here, and the caller queues its own response, such as
		// a 404.
		if (body != null) server.enqueue(new MockResponse().setBody(body));
		screen = Robolectric.buildActivity(MediaActivity.class, new Intent(app, MediaActivity.class)
				.putExtra("media-site-title", "Show").putExtra("media-site-link", link)
				.putExtra("media-site-type", type)).setup();
		MediaActivity a = screen.get();
		// The progress bar leaving the screen is taken as the end of loading, whether it succeeded
		// or failed.
		TestSupport.waitFor(() -> a.findViewById(R.id.progressBarLoad).getVisibility() != View.VISIBLE);
		return a;
	}

	private static MediaItem row(Activity a, int pos) {
		return (MediaItem) ((ListView) a.findViewById(android.R.id.list)).getItemAtPosition(pos);
	}

	private static int rows(Activity a) {
		return ((ListView) a.findViewById(android.R.id.list)).getCount();
	}

	private static void click(Activity a, int pos) {
		ListView lv = a.findViewById(android.R.id.list);
		lv.performItemClick(lv.getAdapter().getView(pos, null, lv), pos, pos);
		// Idling runs the asynchronous prepare and start of the shadow player.
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	private Intent nextStarted() {
		return shadowOf(app).getNextStartedActivity();
	}

	@Test
	public void rssFeedRowsPlayAudioInPlaceAndVideoInVideoActivity() throws Exception {
		String mp3 = url("/e1.mp3"), mp4 = url("/e2.mp4");
		MediaActivity a = open("itunes", url("/feed.xml"), rss(
				String.format(ITEM, "Ep 1", "<pubDate>Wed, 04 Mar 2015 12:00:00 GMT</pubDate>"
						+ "<description>Hello &lt;b&gt;world&lt;/b&gt;</description>"
						+ enc(mp3, "audio/mpeg") + enc(url("/e1.mp4"), "video/mp4")),
				String.format(ITEM, "No media", ""),
				String.format(ITEM, "Ep 2", enc(mp4, "video/mp4"))));
		// The item without an enclosure is dropped, so three items give two rows.
		assertEquals(2, rows(a));
		// The date shows month first (4 Mar 2015 becomes 03/04/2015), followed by the description
		// with its tags removed.
		assertEquals("03/04/2015 Hello world", row(a, 0).detail);
		// Of Ep 1's two enclosures, the audio one becomes the row's link.
		assertEquals(mp3, row(a, 0).link);
		assertFalse(row(a, 0).bVideo);
		assertTrue(row(a, 1).bVideo && !row(a, 1).bEmbeded);

		// A 60 s duration is registered so the shadow player can prepare the stream.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(mp3), new ShadowMediaPlayer.MediaInfo(60000, 0));
		click(a, 0);
		View controller = a.findViewById(R.id.audio_controller);
		assertEquals(View.VISIBLE, controller.getVisibility());
		assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
		assertEquals("Pause", ((TextView) a.findViewById(R.id.audio_play_pause)).getText().toString());
		// The audio title joins the episode title and detail with " * * * ".
		assertEquals("Ep 1 * * * 03/04/2015 Hello world", ((TextView) a.findViewById(R.id.audio_title)).getText().toString());

		click(a, 1);
		// Opening a video hides the audio controller and pauses the audio.
		assertEquals(View.GONE, controller.getVisibility());
		assertEquals(ShadowMediaPlayer.State.PAUSED, player.getState());
		Intent video = nextStarted();
		assertEquals(VideoActivity.class.getName(), video.getComponent().getClassName());
		assertEquals(mp4, video.getStringExtra("key_video_link"));
		// A direct video file carries no embedded flag.
		assertFalse(video.hasExtra("key_video_is_embeded"));

		screen.pause().stop().destroy();
		// After destroy no broadcast receivers remain registered.
		assertTrue(shadowOf(app).getRegisteredReceivers().isEmpty());
	}

	@Test
	public void atomBadgeekAndYoutubeFeeds() throws Exception {
		MediaActivity atom = open("itunes", url("/atom"), "<feed xmlns=\"http://www.w3.org/2005/Atom\"><title>A</title>"
				+ "<entry><title>Atom 1</title><id>1</id><published>2015-03-04T12:00:00Z</published><summary>Sum</summary>"
				+ "<link rel=\"enclosure\" type=\"audio/mp4\" href=\"http://h/a1.m4a\"/></entry></feed>");
		// The Atom entry's enclosure link becomes the row, with its published date in the same
		// month-first format.
		assertEquals(1, rows(atom));
		assertEquals("Atom 1", row(atom, 0).title);
		assertEquals("03/04/2015 Sum", row(atom, 0).detail);
		assertEquals("http://h/a1.m4a", row(atom, 0).link);

		MediaActivity badgeek = open("badgeek", url("/badgeek"), rss(
				String.format(ITEM, "B1", enc("http://h/b1.mp3", "")), String.format(ITEM, "B2", enc("http://h/b2.mp4", "")),
				String.format(ITEM, "B3", enc("http://h/b3.m4v", "")), String.format(ITEM, "B4", enc("http://h/b4.flv", "")),
				String.format(ITEM, "Two", enc("http://h/x.mp3", "") + enc("http://h/y.mp3", "")),
				"<item>" + enc("http://h/untitled.mp3", "") + "</item>"));
		// Six items give four rows: the item with two enclosures and the untitled item are
		// dropped. With empty types the extension decides: mp3 is audio, mp4 and m4v are video,
		// and flv is embedded video.
		assertEquals(4, rows(badgeek));
		assertFalse(row(badgeek, 0).bVideo);
		assertTrue(row(badgeek, 1).bVideo && !row(badgeek, 1).bEmbeded);
		assertTrue(row(badgeek, 2).bVideo && !row(badgeek, 2).bEmbeded);
		assertTrue(row(badgeek, 3).bVideo && row(badgeek, 3).bEmbeded);

		// Spinner indices 2 and 3 come out in the request as mode=most_viewed and time=all_time,
		// replacing the link's mode=XXX and adding max-results=50.
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putInt("spinner_youtube_mode_index_key", 2).putInt("spinner_youtube_time_index_key", 3).commit();
		MediaActivity yt = open("youtube", url("/yt?mode=XXX"), "{\"data\":{\"items\":[{\"id\":\"abc\",\"title\":\"Clip\"}]}}");
		// The atom and badgeek requests were recorded first, so they are taken off to reach the
		// youtube one.
		server.takeRequest(); // atom
		server.takeRequest(); // badgeek
		assertEquals("/yt?mode=most_viewed&time=all_time&max-results=50", server.takeRequest().getPath());
		assertEquals(View.VISIBLE, yt.findViewById(R.id.llSpinnersYoutube).getVisibility());
		assertEquals("Clip", row(yt, 0).title);
		click(yt, 0);
		Intent video = nextStarted();
		// The youtube id becomes an embed link flagged as embedded.
		assertEquals("http://www.youtube.com/embed/abc", video.getStringExtra("key_video_link"));
		assertTrue(video.getBooleanExtra("key_video_is_embeded", false));
	}

	@Test
	public void fetchErrorToastAndCachedAppleFeedUrl() throws Exception {
		// The 404 is queued directly, so open() passes a null body.
		server.enqueue(new MockResponse().setResponseCode(404));
		open("itunes", url("/missing"), null);
		// The toast starts with "Error|", the requested URL and a bar, and more text follows.
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error|" + url("/missing") + "|"));

		// A cached feed URL under "feedUrl-" plus the collection id skips the lookup. The server
		// therefore sees only the 404 and this feed fetch, two requests.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("feedUrl-123", url("/feed.xml")).commit();
		MediaActivity a = open("itunes", "https://podcasts.apple.com/us/podcast/x/id123?uo=4",
				rss(String.format(ITEM, "Ep 1", enc(url("/e1.mp3"), "audio/mpeg"))));
		assertEquals(1, rows(a));
		assertEquals(2, server.getRequestCount());
	}

	@Test
	public void appleCollectionLinkResolvedByItunesLookupAndCached() throws Exception {
		// A CA and a leaf certificate for itunes.apple.com, so the lookup server's host name check
		// passes.
		HeldCertificate ca = new HeldCertificate.Builder().certificateAuthority(0).build();
		HeldCertificate cert = new HeldCertificate.Builder().addSubjectAlternativeName("itunes.apple.com").signedBy(ca).build();
		KeyStore trust = KeyStore.getInstance("PKCS12");
		trust.load(null, null);
		trust.setCertificateEntry("ca", ca.certificate());
		File store = File.createTempFile("trust", ".p12");
		store.deleteOnExit();
		try (FileOutputStream os = new FileOutputStream(store)) {
			trust.store(os, "secret".toCharArray());
		}
		// JSSE's default SSLContext reads these properties, so it trusts the CA stored above.
		System.setProperty("javax.net.ssl.trustStore", store.getPath());
		System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
		System.setProperty("javax.net.ssl.trustStorePassword", "secret");
		MockWebServer itunes = new MockWebServer();
		itunes.useHttps(new HandshakeCertificates.Builder().heldCertificate(cert).build().sslSocketFactory(), false);
		// The first lookup returns a feedUrl pointing at the local feed, and the second returns no
		// results.
		itunes.enqueue(new MockResponse().setBody("{\"results\":[{\"feedUrl\":\"" + url("/feed.xml") + "\"}]}"));
		itunes.enqueue(new MockResponse().setBody("{\"results\":[]}"));
		// Port 443 is the default HTTPS port, so an https URL without a port reaches this server.
		itunes.start(443);
		try {
			MediaActivity a = open("itunes", "https://podcasts.apple.com/us/podcast/x/id123?uo=4",
					rss(String.format(ITEM, "Ep 1", enc(url("/e1.mp3"), "audio/mpeg"))));
			// The id comes from the "id123" path segment, and the query string is ignored.
			assertEquals("/lookup?id=123", itunes.takeRequest().getPath());
			assertEquals(1, rows(a));
			// The resolved feed URL is cached under feedUrl-123.
			assertEquals(url("/feed.xml"), PreferenceManager.getDefaultSharedPreferences(app).getString("feedUrl-123", null));

			// no result: nothing cached, the fetch of the null path fails
			open("itunes", "https://itunes.apple.com/us/podcast/y/id456", null);
			assertEquals("/lookup?id=456", itunes.takeRequest().getPath());
			// With an empty result nothing is cached, and fetching a null URL produces an
			// "Error|null|" toast.
			assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error|null|"));
			assertFalse(PreferenceManager.getDefaultSharedPreferences(app).contains("feedUrl-456"));
		} finally {
			// The finally block clears the trust properties so later tests use default trust.
			itunes.shutdown();
			System.clearProperty("javax.net.ssl.trustStore");
			System.clearProperty("javax.net.ssl.trustStoreType");
			System.clearProperty("javax.net.ssl.trustStorePassword");
		}
	}

	@Test
	public void episodeContextMenu() throws Exception {
		String mp3 = url("/b1.mp3");
		MediaActivity a = open("badgeek", url("/badgeek"), rss(
				String.format(ITEM, "B1", enc(mp3, "")), String.format(ITEM, "B4", enc("http://h/b4.flv", ""))));
		// Embedded video rows have no download item, so contextItem returns false.
		assertFalse("no download for embedded video", TestSupport.contextItem(a, 1, R.string.context_download));
		assertTrue(TestSupport.contextItem(a, 1, R.string.context_open));
		assertTrue(nextStarted().getBooleanExtra("key_video_is_embeded", false));

		assertTrue(TestSupport.contextItem(a, 0, R.string.context_open_with));
		Intent view = nextStarted();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		// Open with passes the remote URL directly, not a content: URI.
		assertEquals(mp3, view.getDataString());
		assertEquals("audio/*", view.getType());

		assertTrue(TestSupport.contextItem(a, 0, R.string.context_share));
		assertEquals("B1\n" + mp3, TestSupport.sharedText(app));

		assertTrue(TestSupport.contextItem(a, 0, R.string.context_copy_link));
		assertEquals(mp3, TestSupport.clip(app));
		assertEquals(mp3, ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void downloadRecordsRowWritesFileAndNotifies() throws Exception {
		String mp3 = url("/e1.mp3");
		MediaActivity a = open("itunes", url("/feed.xml"), rss(String.format(ITEM, "Ep 1",
				"<pubDate>Wed, 04 Mar 2015 12:00:00 GMT</pubDate>" + enc(mp3, "audio/mpeg"))));
		// Queued for the download request that follows the feed fetch.
		server.enqueue(new MockResponse().setBody("ID3 audio"));
		assertTrue(TestSupport.contextItem(a, 0, R.string.context_download));
		assertEquals(app.getString(R.string.msg_download_started) + ":\nEp 1", ShadowToast.getTextOfLatestToast());

		String finished = app.getString(R.string.msg_download_finished) + ":\nEp 1";
		TestSupport.waitFor(() -> finished.equals(ShadowToast.getTextOfLatestToast()));
		// The expected file name is the SHA-1 of the episode URL as 40 uppercase hex digits,
		// zero-padded by %040X, plus ".mp3".
		String sha1 = String.format("%040X", new BigInteger(1, MessageDigest.getInstance("SHA-1").digest(mp3.getBytes())));
		Cursor c = DownloadDbAdapter.open(app).fetchAll();
		assertTrue(c.moveToFirst());
		// The stored title is the episode title, the separator, the date and the site title
		// "Show".
		assertEquals("Ep 1__TTSEP__03/04/2015 Show", c.getString(c.getColumnIndex("title")));
		assertEquals(mp3, c.getString(c.getColumnIndex("url")));
		assertEquals(sha1 + ".mp3", c.getString(c.getColumnIndex("filename")));
		assertEquals(0, c.getInt(c.getColumnIndex("isvideo")));
		File file = new File(Environment.getExternalStorageDirectory(), "PodcastHD/" + sha1 + ".mp3");
		assertEquals("ID3 audio", new String(Files.readAllBytes(file.toPath())));

		Notification n = shadowOf((NotificationManager) app.getSystemService(Activity.NOTIFICATION_SERVICE))
				.getAllNotifications().get(0);
		// The notification opens TabBrowserActivity with force_tab_download set.
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(TabBrowserActivity.class.getName(), open.getComponent().getClassName());
		assertTrue(open.getBooleanExtra("force_tab_download", false));

		server.enqueue(new MockResponse().setResponseCode(404));
		assertTrue(TestSupport.contextItem(a, 0, R.string.context_download));
		// A 404 download still ends with the finished message, with "(fail)" before the title.
		String failed = app.getString(R.string.msg_download_finished) + ":\n(fail)Ep 1";
		TestSupport.waitFor(() -> failed.equals(ShadowToast.getTextOfLatestToast()));
	}
}
