/*
 * Drives SiteActivity under Robolectric to check its options menu and the dialogs it opens. A
 * dialog is found by looking up its DialogFragment by tag once the main looper has run. The About
 * test serves a JSON notice from a MockWebServer and checks the text, the WebView content and the
 * request path. The privacy test checks that the link shown changes with the "ja" resource
 * qualifier.
 */
package com.valbetor.friend.podcastslib;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 15: the options menu (and the Sites info button): About with the fetched notice, Privacy by language. */
@RunWith(RobolectricTestRunner.class)
public class OptionsMenuTest {

	@Before
	public void setUp() throws Exception {
		// Runs before each test.
		TestSupport.resetSingletons();
	}

	private static SiteActivity launch() {
		// The "withtabs" extra is set to true, and setup() takes the activity through create,
		// start and resume.
		return Robolectric.buildActivity(SiteActivity.class, new Intent().putExtra("withtabs", true)).setup().get();
	}

	private static Dialog shownDialog(SiteActivity a, String tag) {
		// Fragment transactions are committed on the main looper, so idling first lets
		// findFragmentByTag see the dialog fragment; without it the lookup returns null and
		// getDialog throws.
		shadowOf(Looper.getMainLooper()).idle();
		return ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
	}

	/** Selects the item as the menu does and returns the dialog the screen shows for it. */
	private static Dialog select(SiteActivity a, int itemId, String tag) {
		// With FEATURE_OPTIONS_PANEL the activity handles the item as an options item.
		// RoboMenuItem carries only the id, and true means the activity consumed it.
		assertTrue(a.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(itemId)));
		return shownDialog(a, tag);
	}

	/** The menu the window opened for the options panel (PhoneWindow keeps it in its panel state). */
	private static Menu openedOptionsMenu(SiteActivity a) throws Exception {
		// getPanelState is not public on the window class, so it is found and called by
		// reflection; its result holds the menu the window built for the options panel.
		Method getPanelState = a.getWindow().getClass().getDeclaredMethod("getPanelState", int.class, boolean.class);
		getPanelState.setAccessible(true);
		Object st = getPanelState.invoke(a.getWindow(), Window.FEATURE_OPTIONS_PANEL, false);
		Field isOpen = st.getClass().getDeclaredField("isOpen");
		Field menu = st.getClass().getDeclaredField("menu");
		isOpen.setAccessible(true);
		menu.setAccessible(true);
		// isOpen is checked first, so a menu that was built but never shown fails here with a
		// message.
		assertTrue("options menu open", isOpen.getBoolean(st));
		return (Menu) menu.get(st);
	}

	@Test
	public void infoButtonMenuAboutShowsVersionAuthorAndNotice() throws Exception {
		MockWebServer server = new MockWebServer();
		// The single queued response is the notice JSON, and the server is bound to the fixed port
		// 80 rather than to a free port with its URL passed in an extra.
		server.enqueue(new MockResponse().setBody("{\"notice\":\"<p>Hello</p>\"}"));
		server.start(80);
		try {
			SiteActivity a = launch();
			a.findViewById(R.id.button_info).performClick();
			// Idling lets the menu opening queued by the click run before the panel state is read.
			shadowOf(Looper.getMainLooper()).idle();
			Menu menu = openedOptionsMenu(a);
			// The info button's menu holds exactly two items, About and Privacy.
			assertEquals(2, menu.size());
			assertNotNull(menu.findItem(R.id.menu_privacy));
			// performIdentifierAction runs the About item as if it were tapped, with no flags.
			assertTrue(menu.performIdentifierAction(R.id.menu_about, 0));
			Dialog d = shownDialog(a, "fg_about");

			String text = ((TextView) d.findViewById(R.id.tv_license)).getText().toString();
			assertTrue(text, text.contains("v1.0") && text.contains("(C) 2020 Examplesoft"));
			WebView wv = d.findViewById(R.id.wv_info);
			// Waits until the WebView becomes visible, which this test takes as the point where
			// the notice has loaded.
			TestSupport.waitFor(() -> wv.getVisibility() == View.VISIBLE);
			// The "notice" field's HTML is loaded unchanged through loadDataWithBaseURL.
			assertEquals("<p>Hello</p>", shadowOf(wv).getLastLoadDataWithBaseURL().data);
			assertEquals("/notice/podcastslib/", server.takeRequest().getPath());
		} finally {
			// Shutting the server down in finally frees port 80 even when an assertion fails.
			server.shutdown();
		}
	}

	@Test
	public void privacyLinkByLanguage() {
		Dialog d = select(launch(), R.id.menu_privacy, "fg_privacy");
		assertTrue(((TextView) d.findViewById(R.id.tv_license)).getText().toString().contains("https://www.fancs.com/en/privacy"));

		// setQualifiers switches the resource configuration, so the next launch resolves the
		// Japanese strings and shows a different privacy link than the default one.
		RuntimeEnvironment.setQualifiers("ja");
		d = select(launch(), R.id.menu_privacy, "fg_privacy");
		assertTrue(((TextView) d.findViewById(R.id.tv_license)).getText().toString().contains("https://www.nend.net/privacy/sdkpolicy"));
	}
}
