/*
 * Turns broadcasts from the audio service into UI updates on the owning Audio53924 activity. It
 * reads the action and its extras, then calls the activity's play/pause, seek bar, time and title
 * helpers. Each broadcast is dropped unless isServicePlayingPlaylist reports that the service
 * holds a playlist matching the activity's own, so updates for another playlist never reach this
 * screen. The activity creates and registers the receiver in onStart and unregisters it in onStop.
 */
package com.QuariBex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Audio53924$AudioServiceReceiver extends BroadcastReceiver
{

	/**
	 * The activity passes itself in onStart, so each broadcast can reach its views, fields and
	 * service.
	 */
	public Audio53924$AudioServiceReceiver(Audio53924 activity) {
		super();
		this.activity = activity;
	}

	final Audio53924 activity;
	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		// The service may be absent, the activity may have no playlist, or the service may be on a
		// different list. In each of these cases no branch below runs.
		if (this.activity.isServicePlayingPlaylist())
		{
			if ("com.QuariBex.broadcast.STATE_CHANGED".equals(action))
			{
				// Update play/stop/pause icons, etc.
				String playerStateString =
					intent.getStringExtra("com.QuariBex.extra.STATE");
				intent.getIntExtra("com.QuariBex.extra.PLAYER_TYPE",
						0);
				// valueOf throws IllegalArgumentException for an unknown name and
				// NullPointerException when the STATE extra is missing.
				PlayerState playerState = PlayerState.valueOf(playerStateString);
				switch (playerState)
				{
				// A new track is being prepared: show its title from the service, show the pause
				// button, stop the paused-time blink and reset the position to 0:00.
				case Preparing:
				{
					if (this.activity.audioService != null)
					{
						this.activity.setTrackTitle(this.activity.audioService.getNowPlayingText());
					}
				    this.activity.updatePlayPauseButtons(true);
					this.activity.stopBlinking();
					if (this.activity.seekBar != null)
					{
						this.activity.seekBar.setProgress(0);
					}
					this.activity.setCurrentTime("0:00");
					break;
				}
				case Stopped:
					this.activity.resetSeekBar();
					this.activity.updatePlayPauseButtons(false);
					this.activity.stopBlinking();
					// The title is cleared only when it is not already the no-track placeholder,
					// so that placeholder stays on screen.
					if (this.activity.statusText != null &&
							!this.activity.statusText.equals(
									this.activity.getString(R.string.no_track)))
					{
						this.activity.setTrackTitle("");
					}
					break;
				case Playing:
					// refreshPlayerUi re-reads duration and position from the service and
					// schedules the periodic progress updates.
					this.activity.refreshPlayerUi();
					
					// Update the play/pause/stop icons.
				    this.activity.updatePlayPauseButtons(true);
					this.activity.stopBlinking();
					break;
				case Paused:
					// Update the play/pause icons.
					this.activity.updatePlayPauseButtons(false);
					// Blinking the current time marks the pause; stopBlinking in the other states
					// makes it steady again.
					this.activity.startBlinking();
					break;
				default:
					break;
				}
				// Repaints the rows so the list shows the new state of the current track.
				BaseAdapter adapter = (BaseAdapter)this.activity.getListAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.QuariBex.broadcast.POSITION_CHANGED".equals(action))
			{
				if (this.activity.seekBar != null)
				{
					// The position is in the seek bar's own units, and TimeFormatter turns the
					// same value into the current-time label.
					int seekPosition = intent.getIntExtra("com.QuariBex.extra.SEEK_POSITION", 0);
					this.activity.seekBar.setProgress(seekPosition);
					String timeText = TimeFormatter.format(seekPosition);
					this.activity.setCurrentTime(timeText);
				}
			}
			else if ("com.QuariBex.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String newNowPlayingText =
					intent.getStringExtra("com.QuariBex.extra.NOW_PLAYING_TEXT");
				// A missing or empty text falls back to the no-track string.
				if (newNowPlayingText == null ||
						newNowPlayingText.length() == 0)
				{
					newNowPlayingText = this.activity.getString(R.string.no_track);
				}
				else if (this.activity.audioService != null)
				{
					PlayerState playerState = this.activity.audioService.getState();
					// When the service is stopped and a real title is showing, the title is
					// cleared instead of replaced, which matches the Stopped branch above.
					if (playerState == PlayerState.Stopped &&
							this.activity.statusText != null &&
							!this.activity.statusText.equals(
									this.activity.getString(R.string.no_track)))
					{
						newNowPlayingText = "";
					}
				}
				this.activity.setTrackTitle(newNowPlayingText);
			}
			else if ("com.QuariBex.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.QuariBex.broadcast.ERROR".equals(action))
			{
				// Only a non-null error message replaces the title.
				String message = intent.getStringExtra("com.QuariBex.extra.ERROR_MESSAGE");
				if (message != null)
				{
					this.activity.setTrackTitle(message);
				}
			}
		}
	}
}
