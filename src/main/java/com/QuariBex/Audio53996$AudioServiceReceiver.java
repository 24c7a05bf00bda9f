/*
 * Turns playback broadcasts from the audio service into updates of the Audio53996 screen's seek
 * bar, time label, track title and play/pause buttons. Every broadcast is ignored unless the
 * activity's playlist matches the one the service holds, so a screen showing another list is left
 * alone. A state change switches on the PlayerState name in its extra and then redraws the list
 * rows; position, now-playing text and error broadcasts each update one control. The receiver
 * reads and writes the activity's package-visible fields directly; the activity registers it in
 * onStart and unregisters it in onStop.
 */
package com.QuariBex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

public class Audio53996$AudioServiceReceiver
    extends BroadcastReceiver {
    /**
     * Final and set once by the constructor; every branch below works through this reference.
     */
    final Audio53996 activity;

    public Audio53996$AudioServiceReceiver(Audio53996 activity) {

        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        // Without this check a broadcast about another playlist would move this screen's seek bar
        // and buttons.
        if (activity.isPlayingPlaylist()) {
            if ("com.QuariBex.broadcast.STATE_CHANGED".equals(action)) {
                String stateExtra = intent.getStringExtra("com.QuariBex.extra.STATE");
                int playerType = intent.getIntExtra("com.QuariBex.extra.PLAYER_TYPE",
                        0);
                // valueOf throws IllegalArgumentException for a name that is not a PlayerState
                // constant and NullPointerException when the extra is absent.
                PlayerState state = PlayerState.valueOf(stateExtra);

                switch (state) {
                case Playing:
                    activity.updateSeekBar();
                    activity.updatePlayPauseButtons(true);

                    // Stopping the ticker and then forcing the label visible keeps the current
                    // time shown steadily while playing.
                    if ((activity.blinkTicker != null) &&
                            (activity.currentTimeView != null)) {
                        activity.blinkTicker.stop();
                        activity.currentTimeView.setVisibility(View.VISIBLE);
                    }

                    break;

                case Paused:
                    activity.updatePlayPauseButtons(false);

                    // While paused the ticker runs, so the current-time label blinks until a later
                    // Playing, Preparing or Stopped broadcast stops it.
                    if (activity.blinkTicker != null) {
                        activity.blinkTicker.start();
                    }

                    break;

                // A track is about to start: the title comes from the service, and the seek bar
                // and time label go back to the start before any position broadcast arrives.
                case Preparing:
                    if (activity.audioService != null) {
                        activity.setTrackTitle(activity.audioService.getNowPlayingText());
                    }

                    activity.updatePlayPauseButtons(true);

                    if ((activity.blinkTicker != null) &&
                            (activity.currentTimeView != null)) {
                        activity.blinkTicker.stop();
                        activity.currentTimeView.setVisibility(View.VISIBLE);
                    }

                    if (activity.seekBar != null) {
                        activity.seekBar.setProgress(0);
                    }

                    activity.setCurrentTime("0:00");

                    break;

                case Stopped:
                    // onStop sets seekBar to null, so it is looked up again here before being
                    // reset to 0.
                    if (activity.seekBar == null) {
                        activity.seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
                    }

                    if (activity.seekBar != null) {
                        activity.seekBar.setProgress(0);
                    }

                    activity.setCurrentTime("0:00");
                    activity.updatePlayPauseButtons(false);

                    if ((activity.blinkTicker != null) &&
                            (activity.currentTimeView != null)) {
                        activity.blinkTicker.stop();
                        activity.currentTimeView.setVisibility(View.VISIBLE);
                    }

                    // The title is cleared only when it shows something other than the no-track
                    // string; when statusText is null or already equals that string it stays as it
                    // is.
                    if ((activity.statusText != null) &&
                            !activity.statusText.equals(
                                activity.getString(R.string.no_track))) {
                        activity.setTrackTitle("");
                    }

                    break;
                }

                // Runs after every state, so each row's play indicator follows the new state.
                BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.QuariBex.broadcast.POSITION_CHANGED".equals(action)) {
                // The position is in the same units as the seek bar maximum that updateSeekBar
                // takes from the service duration, and TimeFormatter turns it into the label text.
                if (activity.seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.QuariBex.extra.SEEK_POSITION",
                            0);
                    activity.seekBar.setProgress(seekPosition);
                    activity.setCurrentTime(TimeFormatter.format(
                            seekPosition));
                } else {
                    Audio53996 activity = this.activity;
                }
            } else if ("com.QuariBex.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(
                        action)) {
                Audio53996 activity = this.activity;
                String text = intent.getStringExtra("com.QuariBex.extra.NOW_PLAYING_TEXT");

                // Missing or empty text becomes the no-track string; for example, text "Song A"
                // arriving while the service is Stopped and the title shows "Song B" is replaced
                // by "", which clears the title.
                if ((text == null) || (text.length() == 0)) {
                    text = this.activity.getString(R.string.no_track);
                } else if ((this.activity.audioService != null) &&
                        (this.activity.audioService.getState() ==
                        PlayerState.Stopped)) {
                    if ((this.activity.statusText != null) &&
                            !this.activity.statusText.equals(
                                this.activity.getString(R.string.no_track))) {
                        text = "";
                    }
                }

                this.activity.setTrackTitle(text);
            } else if ("com.QuariBex.broadcast.TRACK_CHANGED".equals(action)) {
                // ignored
            } else if ("com.QuariBex.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.QuariBex.extra.ERROR_MESSAGE");

                if (errorMessage != null) {
                    activity.setTrackTitle(errorMessage);
                }
            }
        }
    }
}
