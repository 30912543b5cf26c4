/*
 * Robolectric tests of DownloadActivity. Rows are inserted through DownloadDbAdapter, and their
 * files are written under PodcastHD in external storage. Each file is registered with
 * ShadowMediaPlayer so the shadow player can prepare it. The create listener keeps the shadow of
 * the latest MediaPlayer, so tests can read its data source and state. One test checks row order,
 * headline text and what a click does for an existing file, a partial file, a missing file and a
 * video; the other walks through each context-menu item.
 */
package com.valbetor.friend.podcastslib;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 13: the Downloads tab (rows, playing the file or its part, and the row context menu). */
@RunWith(RobolectricTestRunner.class)
public class DownloadActivityTest {
	private Application app;
	private File dir;
	private ShadowMediaPlayer player;

	@Before
	public void setUp() throws Exception {
		TestSupport.resetSingletons();
		app = RuntimeEnvironment.getApplication();
		dir = new File(Environment.getExternalStorageDirectory(), "PodcastHD");
		dir.mkdirs();
		// Holds the shadow of the most recently created MediaPlayer.
		ShadowMediaPlayer.setCreateListener((mp, shadow) -> player = shadow);
	}

	private File file(String name) throws Exception {
		File f = new File(dir, name);
		// Each file's content is its own name, so a copy can be compared byte for byte.
		Files.write(f.toPath(), name.getBytes());
		// MediaInfo(1000, 0) means a 1 s duration and no preparation delay, so an asynchronous
		// prepare completes as soon as the main looper idles.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(f.getPath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
		return f;
	}

	/** Rows as MediaActivity stores them; the Downloads tab as the tab bar opens it. */
	private DownloadActivity open(String... titleFileIsVideo) {
		for (int i = 0; i < titleFileIsVideo.length; i += 3) {
			DownloadDbAdapter.open(app).create(titleFileIsVideo[i], "http://h/" + titleFileIsVideo[i + 1],
					titleFileIsVideo[i + 1], Integer.parseInt(titleFileIsVideo[i + 2]));
		}
		return Robolectric.buildActivity(DownloadActivity.class, new Intent().putExtra("withtabs", true)).setup().get();
	}

	private void click(DownloadActivity a, int pos) {
		ListView lv = a.findViewById(android.R.id.list);
		// A fresh row view is used because the list is never laid out. Idling lets the
		// asynchronous prepare and start run before the asserts.
		lv.performItemClick(lv.getAdapter().getView(pos, null, lv), pos, pos);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void rowsNewestFirstPlayFileOrPartOrToast() throws Exception {
		// part.mp3 exists only as part.mp3--tmp, and the row click below is expected to play that
		// file.
		File old = file("old.mp3"), part = file("part.mp3--tmp"), clip = file("clip.mp4");
		// A closed adapter must reopen on the next open call.
		DownloadDbAdapter.open(app).close(); // a closed adapter opens again
		DownloadActivity a = open("Old__TTSEP__03/04/2015 Show", "old.mp3", "0", "Part", "part.mp3", "0",
				"Gone", "gone.mp3", "0", "Clip", "clip.mp4", "1");
		ListView lv = a.findViewById(android.R.id.list);
		// Four rows, including "Gone" whose file does not exist, so the list is not filtered by
		// file presence.
		assertEquals(4, lv.getCount());
		// Position 3 is the first row inserted. The stored title's separator shows as a space here
		// and as a newline in the audio title.
		TextView headline = lv.getAdapter().getView(3, null, lv).findViewById(R.id.textViewHeadline);
		assertEquals("Old 03/04/2015 Show", headline.getText().toString());

		click(a, 3);
		assertEquals(DataSource.toDataSource(old.getPath()), player.getDataSource());
		assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
		assertEquals("Old\n03/04/2015 Show", ((TextView) a.findViewById(R.id.audio_title)).getText().toString());
		click(a, 2);
		assertEquals(DataSource.toDataSource(part.getPath()), player.getDataSource());
		click(a, 1);
		// With neither the file nor its --tmp part present, the click only toasts.
		assertEquals("Sorry, media file not exist", ShadowToast.getTextOfLatestToast());
		click(a, 0);
		Intent video = shadowOf(app).getNextStartedActivity();
		assertEquals(VideoActivity.class.getName(), video.getComponent().getClassName());
		// Video rows open VideoActivity with the local file path, not the URL.
		assertEquals(clip.getPath(), video.getStringExtra("key_video_link"));
	}

	@Test
	public void contextMenuOpenWithSaveAsShareCopyDelete() throws Exception {
		File old = file("old.mp3"), oldPart = file("old.mp3--tmp");
		DownloadActivity a = open("Old__TTSEP__03/04/2015 Show", "old.mp3", "0");

		assertTrue(TestSupport.contextItem(a, 0, R.string.context_open_with));
		Intent view = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		// Open with hands other apps a content: URI with read permission granted, not a raw file
		// path.
		assertEquals("content://com.valbetor.friend.podcastslib.provider/external/PodcastHD/old.mp3", view.getDataString());
		assertEquals("audio/*", view.getType());
		assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

		assertTrue(TestSupport.contextItem(a, 0, R.string.context_save_as));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText("copy.mp3");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		File copy = new File(Environment.getExternalStorageDirectory(), "copy.mp3");
		assertEquals(app.getString(R.string.msg_savingas) + ": " + copy.getPath(), ShadowToast.getTextOfLatestToast());
		// The copy finishes off the main thread, so the test polls until the size matches.
		TestSupport.waitFor(() -> copy.length() == old.length());
		assertEquals("old.mp3", new String(Files.readAllBytes(copy.toPath())));
		assertTrue(TestSupport.contextItem(a, 0, R.string.context_save_as));
		// Accepting the second dialog as it opens ends in the canceled message.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(app.getString(R.string.msg_canceled), ShadowToast.getTextOfLatestToast());

		assertTrue(TestSupport.contextItem(a, 0, R.string.context_share));
		// The shared text is the title, with its separator as a newline, followed by the URL.
		assertEquals("Old\n03/04/2015 Show\nhttp://h/old.mp3", TestSupport.sharedText(app));

		assertTrue(TestSupport.contextItem(a, 0, R.string.context_copy_link));
		assertEquals("http://h/old.mp3", TestSupport.clip(app));

		assertTrue(TestSupport.contextItem(a, 0, R.string.context_delete));
		assertEquals(0, ((ListView) a.findViewById(android.R.id.list)).getCount());
		assertFalse(DownloadDbAdapter.open(app).fetchAll().moveToFirst());
		// Delete removes both the file and its --tmp part in the background.
		TestSupport.waitFor(() -> !old.exists() && !oldPart.exists());
	}
}
