/*
 * Drives VideoActivity under Robolectric with the intent extras its callers pass, and checks three
 * paths: a plain link streamed by the VideoView, a playback failure handed to an external viewer,
 * and an embedded link shown in a WebView. The position test relies on the activity writing the
 * VideoView position to default shared preferences under "currentpos" when it is torn down, and
 * restoring it on recreation. Each test builds fresh controllers through start. videoView re-reads
 * the view from the controller's current activity, so it still finds the live view after recreate.
 */
package com.valbetor.friend.podcastslib;

import android.app.Application;
import android.content.Intent;
import android.media.MediaPlayer;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.VideoView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 16: the video screen (VideoView stream, position across recreation, error hand-over, embedded). */
@RunWith(RobolectricTestRunner.class)
public class VideoActivityTest {
	private static final String LINK = "http://127.0.0.1/v.mp4";
	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
	}

	/** Started with the extras MediaActivity and DownloadActivity pass. */
	private ActivityController<VideoActivity> start(boolean embedded) {
		Intent intent = new Intent(app, VideoActivity.class).putExtra("key_video_link", LINK);
		// Only the embedded case sets this flag; when it is absent, the first two tests expect the
		// VideoView stream path.
		if (embedded) intent.putExtra("key_video_is_embeded", true);
		return Robolectric.buildActivity(VideoActivity.class, intent).setup();
	}

	private static VideoView videoView(ActivityController<VideoActivity> c) {
		return c.get().findViewById(R.id.videoView);
	}

	@Test
	public void streamsLinkAndKeepsPositionAcrossRecreation() {
		ActivityController<VideoActivity> c = start(false);
		assertEquals(LINK, shadowOf(videoView(c)).getVideoURIString());
		assertTrue(videoView(c).isPlaying());

		videoView(c).seekTo(5000);
		// recreate tears down and rebuilds the activity, so the 5000 ms position asserted next has
		// to survive through the saved preference rather than through the old VideoView.
		c.recreate();
		assertEquals(5000, PreferenceManager.getDefaultSharedPreferences(app).getInt("currentpos", 0));
		assertEquals(LINK, shadowOf(videoView(c)).getVideoURIString());
		assertEquals(5000, videoView(c).getCurrentPosition());
		assertTrue(videoView(c).isPlaying());

		// another video, recreated before it plays, starts at 0 and not at the first one's position
		ActivityController<VideoActivity> other = start(false);
		other.recreate();
		assertEquals(0, videoView(other).getCurrentPosition());
	}

	@Test
	public void playbackErrorHandsLinkToAnotherPlayer() {
		ActivityController<VideoActivity> c = start(false);
		MediaPlayer.OnErrorListener onError = shadowOf(videoView(c)).getOnErrorListener();
		// The listener must return true, meaning it handled the error; the test then expects a
		// toast and an ACTION_VIEW intent carrying the same link.
		assertTrue(onError.onError(new MediaPlayer(), MediaPlayer.MEDIA_ERROR_UNKNOWN, 0));
		assertEquals(app.getString(R.string.msg_try_another_player), ShadowToast.getTextOfLatestToast());
		Intent other = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, other.getAction());
		assertEquals(LINK, other.getDataString());
		// This pins the MIME type that the activity puts on the hand-over intent.
		assertEquals("audio/*", other.getType());
	}

	@Test
	public void embeddedLinkLoadsInWebView() {
		ActivityController<VideoActivity> c = start(true);
		// In embedded mode the WebView is shown, the VideoView is hidden, JavaScript is on and the
		// link goes to the WebView.
		WebView web = c.get().findViewById(R.id.webView);
		assertEquals(View.VISIBLE, web.getVisibility());
		assertEquals(View.GONE, videoView(c).getVisibility());
		assertEquals(LINK, shadowOf(web).getLastLoadedUrl());
		assertTrue(web.getSettings().getJavaScriptEnabled());

		// The activity's pause and resume must be forwarded to the WebView's own onPause and
		// onResume.
		c.pause();
		assertTrue(shadowOf(web).wasOnPauseCalled());
		c.resume();
		assertTrue(shadowOf(web).wasOnResumeCalled());
		c.recreate();
		web = c.get().findViewById(R.id.webView);
		assertEquals(View.VISIBLE, web.getVisibility());
		assertEquals(LINK, shadowOf(web).getLastLoadedUrl());
		// After recreation in embedded mode the VideoView is given no URI, so the stream path does
		// not start alongside the WebView.
		assertEquals(null, shadowOf(videoView(c)).getVideoURIString());
	}
}
