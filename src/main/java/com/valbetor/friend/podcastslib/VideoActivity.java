/*
 * Plays one video full screen, either a direct link in a VideoView with media controls or an
 * embedded page in a WebView with JavaScript on. The link and the embedded flag come from the
 * launching Intent's extras. The playback position, in milliseconds, is kept in two places:
 * mVideoCurrentPos across pause and resume, and the default SharedPreferences key
 * KEY_PREF_VIDEO_POS across recreation, written in onSaveInstanceState and read in onCreate and
 * onResume. If the VideoView reports an error, the link is handed to another app.
 */
package com.valbetor.friend.podcastslib;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.Toast;
import android.widget.VideoView;

public class VideoActivity extends Activity {
	
	static final String KEY_PREF_VIDEO_POS = "currentpos";

	private VideoView mVideoView;
	private WebView mWebView;
	private int mVideoCurrentPos;
	/**
	 * Set only when a direct video is recreated from saved state; from then on each onResume seeks
	 * to the stored preference instead of mVideoCurrentPos.
	 */
	private boolean mHasSavedInstance;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d("@@@", "onCreate(): hello");
		// Title removal and the fullscreen flags must come before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.video_activity);
		mWebView = (WebView) findViewById(R.id.webView);
		mVideoView = (VideoView) findViewById(R.id.videoView);

		final Bundle bundle = getIntent().getExtras();
		final String videoLink = bundle.getString("key_video_link");
		boolean isEmbeded = bundle.getBoolean("key_video_is_embeded", false);

		// After recreation the position is read from preferences written in onSaveInstanceState
		// rather than from the Bundle. An embedded link is loaded again in the WebView.
		if (savedInstanceState != null && !isEmbeded) {
			mHasSavedInstance = true;
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
			int pos = pref.getInt(KEY_PREF_VIDEO_POS, 0);
			Log.d("@@@", "pos: " + pos);

			loadVideo(videoLink, pos);
		} else {
			// A new video starts from the beginning, not from another video's stored position.
			PreferenceManager.getDefaultSharedPreferences(this).edit().remove(KEY_PREF_VIDEO_POS).apply();
			if (isEmbeded) {
				loadVideoEmbeded(videoLink);
			} else {
				loadVideo(videoLink);
			}
		}
	}

	/**
	 * Hides the placeholder image and the VideoView so that only the WebView shows, with
	 * R.drawable.video_200 as its background.
	 */
	private void loadVideoEmbeded(String link) {
		ImageView iv = (ImageView) findViewById(R.id.iv_video);
		iv.setVisibility(View.GONE);
		VideoView vv = (VideoView) findViewById(R.id.videoView);
		vv.setVisibility(View.GONE);
		mWebView.setVisibility(View.VISIBLE);
		mWebView.setVerticalScrollbarOverlay(true);
		mWebView.setBackgroundColor(Color.TRANSPARENT);
		mWebView.setBackgroundResource(R.drawable.video_200);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.loadUrl(link);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Example: at 42000 ms into the video, 42000 is stored; after recreation onCreate passes
		// it to loadVideo and onResume seeks to it again.
		int pos = mVideoView.getCurrentPosition();
		Log.d("@@@", "onSaveInstanceState(): pos: " + pos);
		// A zero position is not written, so this video's stored position survives a save made
		// before its playback started again.
		if (pos > 0) {
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
			SharedPreferences.Editor editor = pref.edit();
			editor.putInt(KEY_PREF_VIDEO_POS, pos);
			editor.apply();
		}
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Captured before pausing so onResume can seek back to it; on the first resume it is still
		// 0.
		mVideoCurrentPos = mVideoView.getCurrentPosition();
		Log.d("@@@", "onPause(): mVideoCurrentPos: " + mVideoCurrentPos);
		mVideoView.pause();
		mWebView.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (mHasSavedInstance) {
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
			int pos = pref.getInt(KEY_PREF_VIDEO_POS, 0);
			Log.d("@@@", "onResume(): seeking to (saved) " + pos);
			mVideoView.seekTo(pos);
			mVideoCurrentPos = pos;
		} else {
			Log.d("@@@", "onResume(): seeking to " + mVideoCurrentPos);
			mVideoView.seekTo(mVideoCurrentPos);
		}
		mVideoView.start();
		mWebView.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mWebView.destroy();
		Log.d("@@@", "onDestroy(): hello");
	}

	private void loadVideo(String videoLink) {
		loadVideo(videoLink, 0);
	}

	/**
	 * Stops any running playback, attaches fresh controls and listeners, then sets the URI and
	 * starts; with pos 0 playback starts at the beginning without a seek.
	 */
	private void loadVideo(final String videoLink, int pos) {
		final VideoView vv = (VideoView) findViewById(R.id.videoView);
		if (vv.isPlaying()) {
			vv.stopPlayback();
		}
		MediaController ctrl = new MediaController(this);
		vv.setMediaController(ctrl);
		vv.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				// The placeholder image stays until the media is ready.
				ImageView iv = (ImageView) findViewById(R.id.iv_video);
				iv.setVisibility(View.GONE);
			}
		});
		vv.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				mp.reset();
				showToast(getString(R.string.msg_try_another_player));
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(videoLink), "audio/*");
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					showToast(getString(R.string.msg_no_app_found));
				}
				// Returning true marks the error as handled, so the completion listener is not
				// called.
				return true;
			}
		});

		vv.setVideoURI(Uri.parse(videoLink));
		if (pos > 0) {
			Log.d("@@@", "seeking to " + pos);
			// Pausing before the seek lets the start below begin from pos.
			vv.pause();
			vv.seekTo(pos);
		}
		vv.start();
	}

	private void showToast(String msg) {
		Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
	}
}
