/*
 * Turns player broadcasts into screen updates on the owning Audio53883 activity. Nothing happens
 * unless the activity's playlist matches the one the service is playing. STATE_CHANGED sets the
 * play/pause buttons, blinking, seek bar and title for each PlayerState and then redraws the list.
 * POSITION_CHANGED moves the seek bar and the current time. NOW_PLAYING_TEXT_CHANGED sets the
 * title, and ERROR shows its message as the title.
 */
package com.QuariBex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Audio53883$AudioServiceReceiver extends BroadcastReceiver {
 	/**
 	 * Activity whose views and fields are updated, set once in the constructor before onStart
 	 * registers the receiver.
 	 */
 	final Audio53883 owner;

 	public Audio53883$AudioServiceReceiver(Audio53883 activity) {
 		owner = activity;
 	}
 	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (owner.isPlayingPlaylist()) {
			if ("com.QuariBex.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.QuariBex.extra.STATE");
				intent.getIntExtra("com.QuariBex.extra.PLAYER_TYPE", 0);
				// PlayerState.valueOf throws if the STATE extra is missing or names no PlayerState
				// constant, so senders must put the enum name.
				PlayerState playerState = PlayerState.valueOf(state);
				switch (playerState) {
				// A track being prepared takes its title from the service, shows the pause button
				// and resets the position to 0:00.
				case Preparing:
					if (owner.audioService != null) {
						owner.setTrackTitle(owner.audioService.getNowPlayingText());
					}
					Audio53883.showPlayPauseButtons(owner, true);
					Audio53883.stopBlinking(owner);
					if (owner.seekBar != null) {
						owner.seekBar.setProgress(0);
					}
					Audio53883.showTimeCurrent(owner, "0:00");
					break;
				case Stopped:
					Audio53883.resetSeekBar(owner);
					Audio53883.showPlayPauseButtons(owner, false);
					Audio53883.stopBlinking(owner);
					// The title is blanked on stop unless it already shows the no_track text, so
					// that placeholder survives a stop.
					if ((owner.statusText != null) && (!owner.statusText.equals(owner.getString(R.string.no_track)))) {
						owner.setTrackTitle("");
					}
					break;
				case Playing:
					Audio53883.isSeekBarShown();
					owner.updateSeekBar();
					Audio53883.showPlayPauseButtons(owner, true);
					Audio53883.stopBlinking(owner);
					break;
				case Paused:
					// Paused shows the play button and makes the current time blink until a later
					// state stops it.
					Audio53883.showPlayPauseButtons(owner, false);
					Audio53883.startBlinking(owner);
					break;
				default:
					break;
				}
				// The adapter is notified after every state, including ones the switch does not
				// handle.
				BaseAdapter adapter = (BaseAdapter) owner.getListAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.QuariBex.broadcast.POSITION_CHANGED".equals(action)) {
				if (owner.seekBar != null) {
					// A missing SEEK_POSITION counts as 0, which moves the bar back to the start.
					int position = intent.getIntExtra("com.QuariBex.extra.SEEK_POSITION", 0);
					owner.seekBar.setProgress(position);
					Audio53883.showTimeCurrent(owner, Audio53883.formatTime(position));
				} else {
					Audio53883.isPlaybackAnimated();
				}
			} else if ("com.QuariBex.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				Audio53883.isNowPlayingTextShown();
				String text = intent.getStringExtra("com.QuariBex.extra.NOW_PLAYING_TEXT");
				// A non-empty text becomes an empty title while the service is stopped, unless the
				// title already reads no_track. A null or empty text shows no_track instead.
				if ((text != null) && (text.length() != 0)) {
					if ((owner.audioService != null) && (owner.audioService.getState() == PlayerState.Stopped) && (owner.statusText != null)
							&& (!owner.statusText.equals(owner.getString(R.string.no_track)))) {
						text = "";
					}
				} else {
					text = owner.getString(R.string.no_track);
				}
				owner.setTrackTitle(text);
			} else if (!"com.QuariBex.broadcast.TRACK_CHANGED".equals(action)
					&& "com.QuariBex.broadcast.ERROR".equals(action)) {
				// Only ERROR reaches this branch; TRACK_CHANGED gets no handling, and a missing
				// message leaves the title as it is.
				String errorMessage = intent.getStringExtra("com.QuariBex.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					owner.setTrackTitle(errorMessage);
				}
			}
		}
	}
}
