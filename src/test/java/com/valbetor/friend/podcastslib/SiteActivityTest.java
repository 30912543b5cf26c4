package com.valbetor.friend.podcastslib;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.valbetor.friend.podcastslib.data.DataItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 3 to 6: the tab bar, the Sites spinners and genres, the Search and Top dialogs. */
@RunWith(RobolectricTestRunner.class)
public class SiteActivityTest {
	private Application app;
	private SharedPreferences sp;

	@Before
	public void setUp() throws Exception {
		TestSupport.resetSingletons();
		app = RuntimeEnvironment.getApplication();
		sp = PreferenceManager.getDefaultSharedPreferences(app);
	}

	/** SiteActivity as TabUtils.activateTab starts it; spinner selections delivered. */
	private SiteActivity launch() {
		SiteActivity a = Robolectric.buildActivity(SiteActivity.class, new Intent().putExtra("withtabs", true)).setup().get();
		idle();
		return a;
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static List<String> items(Adapter adapter) {
		List<String> out = new ArrayList<>();
		for (int i = 0; i < adapter.getCount(); i++) {
			Object item = adapter.getItem(i);
			out.add(item instanceof String ? (String) item : ((DataItem) item).getTitle());
		}
		return out;
	}

	private Intent nextStarted() {
		return shadowOf(app).getNextStartedActivity();
	}

	private AlertDialog dialog(SiteActivity a, int button, String tag) {
		a.findViewById(button).performClick();
		idle();
		return (AlertDialog) ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
	}

	@Test
	public void tabBarSwitchesScreensAndRemembersTab() {
		SiteActivity a = launch();
		a.findViewById(R.id.sitetab).performClick();
		assertNull(nextStarted());
		assertFalse(a.isFinishing());

		a.findViewById(R.id.bookmarktab).performClick();
		Intent next = nextStarted();
		assertEquals(BookmarkActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(next.getBooleanExtra("withtabs", false));
		assertTrue(a.isFinishing());
		assertEquals(R.id.bookmarktab, app.getSharedPreferences(app.getPackageName(), 0).getInt("activetab", 0));

		launch().findViewById(R.id.downloadtab).performClick();
		assertEquals(DownloadActivity.class.getName(), nextStarted().getComponent().getClassName());
		assertEquals(R.id.downloadtab, app.getSharedPreferences(app.getPackageName(), 0).getInt("activetab", 0));
	}

	@Test
	public void spinnersListGenresAndGenreOpensPodcastList() {
		SiteActivity a = launch();
		Spinner nation = a.findViewById(R.id.SiteSpinnerNation);
		Spinner cat = a.findViewById(R.id.SiteSpinner);
		ListView list = a.findViewById(android.R.id.list);
		assertEquals(Arrays.asList("United States", "United Kingdom", "France", "Germany", "Belgium", "Japan", "South Korea"),
				items(nation.getAdapter()));
		assertEquals(Arrays.asList("Arts", "Technology", "Comedy"), items(cat.getAdapter()));
		assertEquals(Arrays.asList("Arts", ":: Design", ":: Performing Arts", ":: Visual Arts"), items(list.getAdapter()));

		// Belgium takes the "nl" titles, and "us" where no "nl" one exists
		nation.setSelection(4);
		idle();
		assertEquals("be", sp.getString("spinner_nation_symbol_key", null));
		assertEquals(Arrays.asList("Kunst", "Technologie", "Comedy"), items(cat.getAdapter()));
		assertEquals(Arrays.asList("Kunst", ":: Ontwerp", ":: Podiumkunsten", ":: Visual Arts"), items(list.getAdapter()));

		cat.setSelection(1);
		idle();
		assertEquals(1, sp.getInt("spinner_index_key", -1));
		assertEquals(Arrays.asList("Technologie", ":: Gadgets", ":: Podcasting"), items(list.getAdapter()));

		list.performItemClick(null, 1, 1);
		Intent next = nextStarted();
		assertEquals(PodcastActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("html", next.getStringExtra("podcast-activity-type"));
		assertEquals("https://podcasts.apple.com/be/genre/gadgets/id1446", next.getStringExtra("podcast-activity-link"));
		assertEquals("div#selectedcontent a", next.getStringExtra("podcast-activity-selector"));
		assertEquals("parse_podcast", next.getStringExtra("podcast-activity-parser"));
	}

	@Test
	public void choicesKeptWithFallbacks() {
		sp.edit().putString("spinner_nation_symbol_key", "fr").putInt("spinner_index_key", 2).commit();
		SiteActivity a = launch();
		assertEquals(2, ((Spinner) a.findViewById(R.id.SiteSpinnerNation)).getSelectedItemPosition());
		assertEquals(2, ((Spinner) a.findViewById(R.id.SiteSpinner)).getSelectedItemPosition());
		assertEquals(Arrays.asList("Humour", ":: Improvisation", ":: Stand-up"),
				items(((ListView) a.findViewById(android.R.id.list)).getAdapter()));

		// index past the end (3 categories) -> first category; unknown nation -> first nation
		sp.edit().putString("spinner_nation_symbol_key", "xx").putInt("spinner_index_key", 3).commit();
		a = launch();
		assertEquals(0, ((Spinner) a.findViewById(R.id.SiteSpinnerNation)).getSelectedItemPosition());
		assertEquals(0, ((Spinner) a.findViewById(R.id.SiteSpinner)).getSelectedItemPosition());
		assertEquals("Arts", items(((ListView) a.findViewById(android.R.id.list)).getAdapter()).get(0));
	}

	@Test
	public void searchDialogBuildsItunesSearchOrCancels() {
		sp.edit().putString("spinner_nation_symbol_key", "jp").commit();
		SiteActivity a = launch();
		AlertDialog d = dialog(a, R.id.button_search, "fg_search");
		((EditText) shadowOf(d).getView()).setText("rock music\u3000jazz\u0007");
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		Intent next = nextStarted();
		assertEquals(PodcastActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("itunes-podcast-search", next.getStringExtra("podcast-activity-type"));
		assertEquals("https://itunes.apple.com/search?term=rock+music+jazz&country=jp&entity=podcast&limit=200",
				next.getStringExtra("podcast-activity-link"));

		d = dialog(a, R.id.button_search, "fg_search");
		((EditText) shadowOf(d).getView()).setText("\u0007");
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(app.getString(R.string.msg_canceled), ShadowToast.getTextOfLatestToast());
		assertNull(nextStarted());
	}

	@Test
	public void topDialogListsChartsOfCatsWithTop10() {
		sp.edit().putString("spinner_nation_symbol_key", "be").commit();
		AlertDialog d = dialog(launch(), R.id.button_top, "fg_top");
		ListView lv = (ListView) shadowOf(d).getView();
		assertEquals(Arrays.asList("Kunst", "Technologie"), items(lv.getAdapter()));

		lv.performItemClick(null, 1, 1);
		Intent next = nextStarted();
		assertEquals(PodcastActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("itunes-podcast-top", next.getStringExtra("podcast-activity-type"));
		assertEquals("https://www.apple.com/euro/itunes/charts/podcasts/technology.html", next.getStringExtra("podcast-activity-link"));
		assertEquals("ol a[href^=https://itunes.apple.com/be/podcast/]:not(:has(img))",
				next.getStringExtra("podcast-activity-selector"));
	}
}
