/*
 * Exercises BaseReaderActivity's per-parser loading against a MockWebServer whose dispatcher
 * serves a thread page under /test/, a 302 from /old to /new, a gzip-encoded body at /gz, and 404
 * for everything else. Parsers that need no fetch make the WebView load the link itself. Parsing
 * ones fetch in the background, so tests call TestSupport.waitFor until the shadow WebView records
 * a load, then inspect the HTML passed to loadDataWithBaseURL. The tch-thread test also drives the
 * top button, the title's link-action dialog and BACK through followed links; the last test checks
 * ValbetorHttpClient on its own.
 */
package com.valbetor.friendlib;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.valbetor.friend.podcastslib.TestSupport;
import com.valbetor.friendlib.http.ValbetorHttpClient;

import java.io.ByteArrayOutputStream;
import java.util.zip.GZIPOutputStream;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 18 (and the link action dialog of job 24): the reader's parsers, tch revision, title actions, BACK, errors. */
@RunWith(RobolectricTestRunner.class)
public class BaseReaderActivityTest {
	/**
	 * The page carries a script, a mailto link and a relative link, so the parser tests can see
	 * what is stripped and how the relative href is rewritten; the tch test expects it to end up
	 * as /read.cgi/x/2 at the server root.
	 */
	private static final String PAGE = "<html><body><script>evil()</script><p>Hello "
			+ "<a href=\"mailto:a@b.example\">mail</a> <a href=\"../read.cgi/x/2\">rel</a></p></body></html>";
	private final MockWebServer server = new MockWebServer();
	private Application app;

	@Before
	public void setUp() throws Exception {
		// The database singletons are cleared before the application is taken, so this test's
		// activities open fresh adapters.
		TestSupport.resetSingletons();
		app = RuntimeEnvironment.getApplication();
		server.setDispatcher(new Dispatcher() {
			@Override
			public MockResponse dispatch(RecordedRequest request) {
				String path = request.getPath();
				if (path.startsWith("/test/")) return new MockResponse().setBody(PAGE);
				// The Location header is an absolute URL on the same server, so following it
				// records a second request, for /new.
				if (path.equals("/old")) return new MockResponse().setResponseCode(302).setHeader("Location", server.url("/new"));
				if (path.equals("/new")) return new MockResponse().setBody("moved here");
				// The body is gzip bytes built by gzip() below, and the header tells the client to
				// inflate them.
				if (path.equals("/gz")) return new MockResponse().setHeader("Content-Encoding", "gzip").setBody(gzip("zipped\nbody"));
				// Every other path, including /missing in the error test, gets 404.
				return new MockResponse().setResponseCode(404);
			}
		});
		server.start();
	}

	@After
	public void tearDown() throws Exception {
		server.shutdown();
	}

	private static Buffer gzip(String s) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// try-with-resources closes the gzip stream before the bytes are taken, which writes
			// the gzip trailer; taking them earlier would give an incomplete stream.
			try (GZIPOutputStream gz = new GZIPOutputStream(out)) { gz.write(s.getBytes("UTF-8")); }
			return new Buffer().write(out.toByteArray());
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private BaseReaderActivity open(String link, String parser) {
		Intent intent = new Intent(app, BaseReaderActivity.class).putExtra("key_item_title", "A title")
				.putExtra("key_item_link", link).putExtra("key_item_parser", parser);
		// setup() runs create, start and resume before returning, but a fetching parser's result
		// still arrives later through the main looper, hence the waits in the tests.
		return Robolectric.buildActivity(BaseReaderActivity.class, intent).setup().get();
	}

	private static ShadowWebView web(BaseReaderActivity a) {
		return shadowOf((WebView) a.findViewById(R.id.webViewReaderArticle));
	}

	@Test
	public void defaultAndFailSafeLoadTheUrl() throws Exception {
		// A null parser leaves the extra absent. All three values must load the URL directly, show
		// no top button and send nothing to the mock server, which the request count after the
		// loop confirms.
		for (String parser : new String[] {null, "default", "fail_safe"}) {
			BaseReaderActivity a = open("http://news.example/a", parser);
			TestSupport.waitFor(() -> web(a).getLastLoadedUrl() != null);
			assertEquals("http://news.example/a", web(a).getLastLoadedUrl());
			assertNull(a.findViewById(R.id.button_top));
		}
		assertEquals(0, server.getRequestCount());
	}

	@Test
	public void tchThreadIsExtractedRevisedAndHasTitleActionsButtonsAndBack() throws Exception {
		String link = server.url("/test/read.cgi/x/1").toString();
		BaseReaderActivity a = open(link, "parse_tch_thread");
		ShadowWebView web = web(a);
		TestSupport.waitFor(() -> web.getLastLoadDataWithBaseURL() != null);
		String data = web.getLastLoadDataWithBaseURL().data;
		// Expected framing: a link to the thread's directory (the link minus its last path
		// segment) before and after the posts, each side separated by <hr>, with six <br> after
		// the closing link.
		String all = "<a href=\"" + server.url("/test/read.cgi/x/") + "\">全部表示</a>";
		assertTrue(data, data.startsWith(all + "<hr>") && data.endsWith("<hr>" + all + "<br><br><br><br><br><br>"));
		assertTrue(data, data.contains("Hello") && data.contains("href=\"" + server.url("/read.cgi/x/2") + "\""));
		// The extracted HTML must keep neither the mailto link, nor the script element, nor the
		// page's own body tag.
		assertFalse(data, data.contains("mailto") || data.contains("script") || data.contains("<body"));

		a.findViewById(R.id.button_top).performClick();
		assertEquals(a.getString(R.string.reader_toast_top), ShadowToast.getTextOfLatestToast());

		// title -> share / copy / open
		for (int item = 0; item < 3; item++) {
			a.findViewById(R.id.textViewTitle).performClick();
			shadowOf(android.os.Looper.getMainLooper()).idle();
			AlertDialog dialog = (AlertDialog) ((DialogFragment) a.getSupportFragmentManager()
					.findFragmentByTag("fg_link_action")).getDialog();
			// Items are clicked by position: 0 shares, 1 copies and 2 opens, matching the branches
			// below. The looper is idled before so the dialog fragment is showing, and after so
			// the click has been handled.
			dialog.getListView().performItemClick(null, item, item);
			shadowOf(android.os.Looper.getMainLooper()).idle();
			// Copying starts no activity, so this branch checks the clipboard and the toast, and
			// skips the started-intent check.
			if (item == 1) {
				ClipboardManager clip = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
				assertEquals(link, clip.getPrimaryClip().getItemAt(0).getText().toString());
				assertEquals(link, ShadowToast.getTextOfLatestToast());
				continue;
			}
			Intent started = shadowOf(a).getNextStartedActivity();
			if (item == 0) {
				assertEquals(Intent.ACTION_CHOOSER, started.getAction());
				Intent send = started.getParcelableExtra(Intent.EXTRA_INTENT);
				assertEquals(Intent.ACTION_SEND, send.getAction());
				// The share text is the title extra, a newline, then the link.
				assertEquals("A title\n" + link, send.getStringExtra(Intent.EXTRA_TEXT));
			} else {
				assertEquals(Intent.ACTION_VIEW, started.getAction());
				assertEquals(link, started.getDataString());
			}
		}

		// two links followed (the yahoo one is not counted), BACK twice walks back, then the content again
		WebView view = a.findViewById(R.id.webViewReaderArticle);
		// The shadow keeps no real history, so canGoBack is forced true to make the BACK handler
		// take its history path.
		web.setCanGoBack(true);
		web.getWebViewClient().shouldOverrideUrlLoading(view, "http://other.example/1");
		web.getWebViewClient().shouldOverrideUrlLoading(view, "http://headlines.yahoo.co.jp/2");
		web.getWebViewClient().shouldOverrideUrlLoading(view, "http://other.example/3");
		assertEquals("http://other.example/3", web.getLastLoadedUrl());
		assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		// The first BACK goes back once and leaves the cache alone, since one followed link is
		// still counted.
		assertEquals(1, web.getGoBackInvocations());
		assertFalse(web.wasClearCacheCalled());
		ShadowWebView.LoadDataWithBaseURL before = web.getLastLoadDataWithBaseURL();
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(2, web.getGoBackInvocations());
		// The second BACK walks back the last counted link: it goes back, clears the cache and
		// reloads the parsed HTML, giving a new loadDataWithBaseURL record with the same data as
		// the first load.
		assertTrue(web.wasClearCacheCalled());
		assertTrue(before != web.getLastLoadDataWithBaseURL());
		assertEquals(data, web.getLastLoadDataWithBaseURL().data);
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// With both followed links walked back, a third BACK does not call goBack again.
		assertEquals(2, web.getGoBackInvocations());
	}

	@Test
	public void machiThreadAndYahooParsersHaveTheirReaderEntriesAndAnUnknownOneKeepsThePage() throws Exception {
		// Both of these parsers fetch the page, strip the script and show no top button; only the
		// second keeps the mailto link, which the boolean equality checks for each parser in turn.
		for (String parser : new String[] {"parse_tch_machi_thread", "yahoo"}) {
			BaseReaderActivity a = open(server.url("/test/read.cgi/m/1").toString(), parser);
			TestSupport.waitFor(() -> web(a).getLastLoadDataWithBaseURL() != null);
			String data = web(a).getLastLoadDataWithBaseURL().data;
			assertTrue(data, data.contains("Hello") && !data.contains("script"));
			assertEquals(parser.equals("yahoo"), data.contains("mailto"));
			assertNull(a.findViewById(R.id.button_top));
		}
		// An unrecognised parser name still fetches and shows the page content rather than handing
		// the link to loadUrl.
		BaseReaderActivity unknown = open(server.url("/test/read.cgi/m/1").toString(), "no_such_parser");
		TestSupport.waitFor(() -> web(unknown).getLastLoadDataWithBaseURL() != null);
		assertTrue(web(unknown).getLastLoadDataWithBaseURL().data.contains("Hello"));
	}

	@Test
	public void networkErrorsToastOrFallBackToUrl() throws Exception {
		// An .invalid host cannot resolve, so the fetch fails to connect; the activity then toasts
		// and loads nothing.
		BaseReaderActivity a = open("http://nohost.invalid/test/1", "parse_tch_thread");
		String problem = a.getString(R.string.flib_newsreader_error_connection_problem);
		TestSupport.waitFor(() -> problem.equals(ShadowToast.getTextOfLatestToast()));
		assertNull(web(a).getLastLoadedUrl());
		assertNull(web(a).getLastLoadDataWithBaseURL());

		String missing = server.url("/missing").toString();
		// A 404 from a reachable server is handled differently: the activity falls back to loading
		// the link directly, with no parsed data.
		BaseReaderActivity b = open(missing, "parse_tch_thread");
		TestSupport.waitFor(() -> web(b).getLastLoadedUrl() != null);
		assertEquals(missing, web(b).getLastLoadedUrl());
		assertNull(web(b).getLastLoadDataWithBaseURL());
	}

	@Test
	public void httpClientUnzipsGzipAndFollowsRedirects() throws Exception {
		// "zipped\nbody" comes back as "zippedbody", so rawTextFetch drops line breaks as well as
		// inflating the body.
		assertEquals("zippedbody", ValbetorHttpClient.rawTextFetch(server.url("/gz").toString()));
		assertEquals("moved here", ValbetorHttpClient.rawTextFetch(server.url("/old").toString()));
		// The first recorded request is the /gz fetch; it is taken only to reach the two redirect
		// requests, which follow in order.
		assertNotNull(server.takeRequest());
		assertEquals("/old", server.takeRequest().getPath());
		assertEquals("/new", server.takeRequest().getPath());
	}
}
