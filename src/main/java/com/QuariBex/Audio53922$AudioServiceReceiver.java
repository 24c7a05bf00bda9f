/*
 * Keeps the Audio53922 screen in step with the audio service's broadcasts, but only while the
 * service is playing the screen's own playlist. A STATE_CHANGED broadcast carries a PlayerState
 * name that drives the play/pause buttons, the blinking time, the seek bar and the title, and then
 * redraws the list rows. POSITION_CHANGED moves the seek bar and time label, and
 * NOW_PLAYING_TEXT_CHANGED and ERROR replace the title. Audio53922.onStart registers the receiver
 * and onStop unregisters it.
 */
package com.QuariBex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Audio53922$AudioServiceReceiver extends BroadcastReceiver {

	final Audio53922 activity;

	public Audio53922$AudioServiceReceiver(Audio53922 activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
        // Every action is dropped unless the activity holds the service and that service's
        // playlist matches the activity's, so a different playlist's progress never reaches this
        // screen.
        boolean updatePosition = activity.isPlaylistPlaying();
        if (updatePosition) {
        	if ("com.QuariBex.broadcast.STATE_CHANGED".equals(action)) {
            	String stateFromExtra = intent.getStringExtra("com.QuariBex.extra.STATE");
        		intent.getIntExtra("com.QuariBex.extra.PLAYER_TYPE", 0);
            	// valueOf needs the exact name of a PlayerState constant: an unknown name throws
            	// IllegalArgumentException and a missing extra throws NullPointerException.
            	PlayerState state = PlayerState.valueOf(stateFromExtra);
            	switch (state) {
        		case Paused: 
        			Audio53922.showPlayPause(activity, false);
        			// When paused, the play button comes back and the current time starts blinking
        			// in place of a moving position.
        			Audio53922.startBlinking(activity);
        			break;
        		case Playing:
        			Audio53922.isSeekBarUpdateEnabled();
        			// updateSeekBar reads duration and position from the service and queues the
        			// one-second updater again while the service is playing.
        			activity.updateSeekBar();
        			Audio53922.showPlayPause(activity, true);
        			Audio53922.stopBlinking(activity);
        			break;
        		// A track that is still preparing starts from zero, so the title, progress and
        		// time label are reset before its first position broadcast arrives.
        		case Preparing:
        			if (activity.audioService != null) {
            			activity.setTrackTitle(activity.audioService.getNowPlayingText());                			
        			}
        			Audio53922.showPlayPause(activity, true);
        			Audio53922.stopBlinking(activity);
        			if (activity.seekBar != null) {
                		activity.seekBar.setProgress(0);
        			}
            		Audio53922.showCurrentTime(activity, "0:00");
        			break;
        		case Stopped:
        			Audio53922.resetSeekBar(activity);
        			Audio53922.showPlayPause(activity, false);
        			Audio53922.stopBlinking(activity);
        			// The title is cleared only when it is not already the no-track text, so that
        			// placeholder stays on screen after a stop.
        			if (activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track))) {
            			activity.setTrackTitle("");
        			}
        			break;
        		default:
        			break;
        		}
    			// Rows are redrawn after every state change, whatever the state, so the list can
    			// reflect the current track's new state.
    			BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
    			if (adapter != null) {
    				adapter.notifyDataSetChanged();
    			}        			
            } else if ("com.QuariBex.broadcast.POSITION_CHANGED".equals(action)) {
            	if (activity.seekBar != null) {
        			// A missing extra counts as position 0, and formatTime turns the same number
        			// into the label, so the bar and the label always agree.
        			int seekPosition = intent.getIntExtra("com.QuariBex.extra.SEEK_POSITION", 0);
            		activity.seekBar.setProgress(seekPosition);
            		Audio53922.showCurrentTime(activity, Audio53922.formatTime(seekPosition));
            	} else {
            		Audio53922.isPositionLoggingEnabled();
            	}
            } else if ("com.QuariBex.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            	Audio53922.isNowPlayingUpdateEnabled();
            	String title = intent.getStringExtra("com.QuariBex.extra.NOW_PLAYING_TEXT");
            	// A non-empty title is blanked while the service reports Stopped, unless the
            	// status already shows the no-track text. A null or empty title is replaced by the
            	// no-track text.
            	if (title != null && title.length() != 0) {
                	if (activity.audioService != null && activity.audioService.getState() == PlayerState.Stopped) {
                		if (activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track))) {
                			title = "";
                		}
                	}                		
            	} else {
            		title = activity.getString(R.string.no_track);
            	}
            	activity.setTrackTitle(title);
            } else if ("com.QuariBex.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.QuariBex.broadcast.ERROR".equals(action)) {
            	String msgFromExtra = intent.getStringExtra("com.QuariBex.extra.ERROR_MESSAGE");
            	// An error broadcast without a message leaves the current title unchanged.
            	if (msgFromExtra != null) {
            		String title = msgFromExtra;
                	activity.setTrackTitle(title);            		
            	}
            }
        }
	}
	
}
