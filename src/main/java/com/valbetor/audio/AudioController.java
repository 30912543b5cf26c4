/*
 * Plays one audio source at a time through a single MediaPlayer and keeps the title, play/pause
 * button, seek bar and "m:ss / m:ss" label in step with it. doPlaybackPrep resets or creates the
 * player, sets the source and prepares it asynchronously. The prepared listener then sets
 * mPrepared, starts playback and starts the refresh loop. mPrepared gates every call that needs a
 * prepared player. mUpdater reposts itself on the main-thread handler every half second while
 * playing. doOnPause and doOnResume carry the activity's pause and resume steps: they stop or
 * restart the refresh loop, and doOnPause releases the player when the activity is finishing.
 */
package com.valbetor.audio;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.valbetor.friend.podcastslib.R;

import java.io.IOException;
import java.util.Locale;

/**
 * The in-screen audio player: a MediaPlayer driving the controls inside R.id.audio_controller
 * (title, play/pause button, seek bar, "m:ss / m:ss" position).
 */
public class AudioController {

    /**
     * Refresh period of mUpdater. At 500 ms the label, which changes once a second, is redrawn
     * about twice a second, so it never lags a whole second behind.
     */
    private static final int UPDATE_INTERVAL_MS = 500;

    private final Activity mActivity;
    private final TextView mTitle;
    private final Button mPlayPause;
    private final SeekBar mSeekBar;
    private final TextView mTime;
    /**
     * Bound to the main looper, so mUpdater and every view change it makes run on the UI thread
     * whatever thread built the controller.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Null until the first doPlaybackPrep, and again after doOnPause releases it on finish.
     * mPrepared is false in both cases, so any access guarded by mPrepared never meets a null
     * player.
     */
    private MediaPlayer mPlayer;
    // True from onPrepared until the next reset; only then may start/pause/seekTo/getDuration run.
    private boolean mPrepared;

    /**
     * Refreshes once, then reschedules only while playing. When playback pauses or completes, the
     * last run still shows the final state and the chain ends by itself.
     */
    private final Runnable mUpdater = new Runnable() {
        @Override
        public void run() {
            refreshControls();
            if (isPlaying()) {
                mHandler.postDelayed(this, UPDATE_INTERVAL_MS);
            }
        }
    };

    /**
     * Must run after the activity's content view holding R.id.audio_controller is set. Otherwise
     * root is null and the lookups below throw.
     */
    public AudioController(Activity activity) {
        mActivity = activity;
        final View root = activity.findViewById(R.id.audio_controller);
        mTitle = (TextView) root.findViewById(R.id.audio_title);
        mPlayPause = (Button) root.findViewById(R.id.audio_play_pause);
        mSeekBar = (SeekBar) root.findViewById(R.id.audio_seekbar);
        mTime = (TextView) root.findViewById(R.id.audio_time);

        mPlayPause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks during an asynchronous prepare, after a failure or before any
                // doPlaybackPrep are ignored, because start/pause on an unprepared player are
                // illegal.
                if (!mPrepared) {
                    return;
                }
                if (mPlayer.isPlaying()) {
                    mPlayer.pause();
                    stopUpdates();
                } else {
                    mPlayer.start();
                    startUpdates();
                }
                refreshControls();
            }
        });
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // fromUser filters out the setProgress calls made by refreshControls itself.
                // Without it every refresh tick would seek to the position it just read.
                if (fromUser && mPrepared) {
                    mPlayer.seekTo(progress);
                    refreshControls();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        // Initial state with no player: "Play", an empty bar with max 0, and "0:00 / 0:00".
        refreshControls();
    }

    /** Shows the title and starts playing link (an http(s) URL or a local file path) once prepared. */
    public void doPlaybackPrep(String link, String title) {
        Log.d("@@@", "doPlaybackPrep(): " + link);
        mTitle.setText(title);
        // The old refresh chain is stopped before the player is reset, so no tick from the
        // previous source outlives it.
        stopUpdates();
        resetPlayer();
        // An IOException from an unreadable source goes to onFailure, which toasts and leaves the
        // player idle. Other runtime exceptions from setDataSource are not caught here.
        try {
            mPlayer.setDataSource(link);
        } catch (IOException e) {
            onFailure(e.getMessage());
            return;
        }
        // Returns at once. Playback begins in onPrepared, and prepare errors arrive through
        // onError.
        mPlayer.prepareAsync();
    }

    /** Stops playback and rewinds to the start; does nothing when not playing. */
    public void stopPlaybackIfPlaying() {
        // isPlaying is false for an unprepared player, so pause and seekTo never run on one.
        if (isPlaying()) {
            mPlayer.pause();
            // Rewinds so the next Play starts at the beginning.
            mPlayer.seekTo(0);
            stopUpdates();
            refreshControls();
        }
    }

    /** Pauses playback and the position updates; releases the player when the activity is finishing. */
    public void doOnPause() {
        stopUpdates();
        if (isPlaying()) {
            mPlayer.pause();
        }
        // The player is released only when the activity is finishing. On an ordinary pause it
        // stays prepared and paused, so after doOnResume the Play button continues from the same
        // position.
        if (mActivity.isFinishing() && mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
            mPrepared = false;
        }
        refreshControls();
    }

    public void doOnResume() {
        refreshControls();
        if (isPlaying()) {
            startUpdates();
        }
    }

    /** Creates the player on first use, otherwise returns it to the idle state. */
    private void resetPlayer() {
        // Cleared first so isPlaying and refreshControls stop querying the player while it is
        // reset or replaced.
        mPrepared = false;
        if (mPlayer != null) {
            // reset returns the existing player to idle and keeps the listeners installed below,
            // so they are attached only once per player.
            mPlayer.reset();
            return;
        }
        mPlayer = new MediaPlayer();
        mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Set before start so the refreshes triggered next see a prepared player and show
                // "Pause" and the duration.
                mPrepared = true;
                mp.start();
                startUpdates();
                refreshControls();
            }
        });
        mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // At completion isPlaying is false, so the refresh shows "Play" and the updater
                // chain stops.
                stopUpdates();
                refreshControls();
            }
        });
        mPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                onFailure("Playback error (" + what + ", " + extra + ")");
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener.
                return true;
            }
        });
    }

    /**
     * The shared failure path logs, shows a long toast and puts the player back to idle with
     * mPrepared false. The controls read "0:00 / 0:00" until the next doPlaybackPrep.
     */
    private void onFailure(String message) {
        Log.d("@@@", "AudioController: " + message);
        Toast.makeText(mActivity, message, Toast.LENGTH_LONG).show();
        stopUpdates();
        resetPlayer();
        refreshControls();
    }

    private boolean isPlaying() {
        // Short-circuits: mPlayer is never touched while mPrepared is false, including when it is
        // null.
        return mPrepared && mPlayer.isPlaying();
    }

    private void startUpdates() {
        // Removing before posting means repeated starts, such as a click right after onPrepared,
        // never leave two update chains running.
        mHandler.removeCallbacks(mUpdater);
        mHandler.post(mUpdater);
    }

    private void stopUpdates() {
        mHandler.removeCallbacks(mUpdater);
    }

    /** Shows the player's state: button text, seek bar and position. */
    private void refreshControls() {
        // getDuration can return -1 when no duration is known, for example for some streams. It is
        // clamped to 0 so the seek bar max is never negative.
        final int duration = mPrepared ? Math.max(mPlayer.getDuration(), 0) : 0;
        final int position = mPrepared ? mPlayer.getCurrentPosition() : 0;
        mPlayPause.setText(isPlaying() ? "Pause" : "Play");
        mSeekBar.setMax(duration);
        mSeekBar.setProgress(position);
        mTime.setText(formatTime(position) + " / " + formatTime(duration));
    }

    private static String formatTime(int ms) {
        // For example 125300 ms gives 125300/60000 = 2 and (125300/1000)%60 = 125%60 = 5, shown as
        // "2:05". Minutes are not wrapped, so 3600000 ms shows "60:00". Locale.US keeps the digits
        // ASCII.
        return String.format(Locale.US, "%d:%02d", ms / 60000, (ms / 1000) % 60);
    }
}
