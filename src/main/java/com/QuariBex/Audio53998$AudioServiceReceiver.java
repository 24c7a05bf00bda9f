/*
 * Turns the audio service's broadcasts into updates of the owning activity's player controls.
 * State broadcasts drive the play and pause buttons, the blinking elapsed-time ticker, the seek
 * bar and the title. Position broadcasts move the seek bar and elapsed time, and now-playing text
 * and error broadcasts set the title. Every broadcast is dropped unless the activity's playlist
 * matches the one the service holds, so a different playlist playing elsewhere leaves this screen
 * alone. The receiver writes straight into the activity's package-visible fields and helpers, so
 * it relies on running on the main thread, which is the default for a receiver registered without
 * a handler.
 */
package com.QuariBex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

public class Audio53998$AudioServiceReceiver extends BroadcastReceiver {
    /**
     * Activity whose views and service reference get updated; set once at construction, so each
     * receiver instance serves exactly one activity instance.
     */
    final Audio53998 activity;
    
    public Audio53998$AudioServiceReceiver(Audio53998 a) {
		activity = a;
	}

    @Override
    public void onReceive(Context context, Intent intent) {
    	String action = intent.getAction();
    	
    	// Gate on playlist identity: when the service holds another playlist, none of the actions
    	// below touch the controls.
    	if (activity.isPlayingPlaylist()) {
        	if ("com.QuariBex.broadcast.STATE_CHANGED".equals(action)) {
        		String audioState = intent.getStringExtra("com.QuariBex.extra.STATE");
        		intent.getIntExtra("com.QuariBex.extra.PLAYER_TYPE", 0);

        		// Enum.valueOf needs the state extra to spell a PlayerState constant exactly; a
        		// null or unknown name throws from inside onReceive.
        		switch (PlayerState.valueOf(audioState)) {
        			case Preparing:
        	    		// A track is being prepared: the title comes from the service, the pause
        	    		// button shows, blinking stops with the time left visible, and the bar and
        	    		// clock go to zero because the new track has no position yet.
        	    		if (activity.audioService != null) {
        	    			activity.setTrackTitle(activity.audioService.getNowPlayingText());
        	    		}
        				
        	    		activity.updatePlayPauseButtons(true);
        	            
        	            if (activity.timeCurrent != null && activity.blinkTicker != null) {
        	            	activity.blinkTicker.stop();
        	            	activity.timeCurrent.setVisibility(View.VISIBLE);
        	        	}
        	            
        	            if (activity.seekBar != null) {
        	            	activity.seekBar.setProgress(0);
        	            }
        	            
        	            activity.setCurrentTime("0:00");

        	            break;
        			// On pause the buttons revert to play and the ticker starts blinking the
        			// elapsed time; the seek bar keeps its last position.
        			case Paused:
        				activity.updatePlayPauseButtons(false);
        				
        	            if (activity.blinkTicker != null) {
        	                activity.blinkTicker.start();
        	            }        					
        	            break;
        				
        			// updateSeekBar reloads the maximum, position and total time from the service
        			// and, while playing, schedules the periodic progress updater.
        			case Playing:
        				activity.updateSeekBar();
        				
        				activity.updatePlayPauseButtons(true);
        				
        	        	if (activity.timeCurrent != null && activity.blinkTicker != null) {
        	        		activity.blinkTicker.stop();
        	            	activity.timeCurrent.setVisibility(View.VISIBLE);
        	        	}
        	            break;
        				
        			case Stopped:
        	            // The seek bar field is nulled when the activity stops, so it is looked up
        	            // again before being reset to zero.
        	            if (activity.seekBar == null) {
        	                activity.seekBar = (SeekBar)activity.findViewById(R.id.seekbar);
        	            }
        	            
        	            if (activity.seekBar != null) {
        	                activity.seekBar.setProgress(0);
        	            }
        	            
        	            activity.setCurrentTime("0:00");
        				
        				activity.updatePlayPauseButtons(false);
        	            
        	        	if (activity.timeCurrent != null && activity.blinkTicker != null) {
        	        		activity.blinkTicker.stop();
        	            	activity.timeCurrent.setVisibility(View.VISIBLE);
        	        	}
        	        	
        	        	if (activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track))) {
        	        		// Clear the title unless it already says there's no track
        	        		activity.setTrackTitle("");
        	        	}
        	        	
        	            break;

        			default:
        				break;
        		}

            	// Refresh the list so the current track is shown
            	BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
            	
            	// Runs after every state, including those handled by the default case, so the list
            	// redraws whenever the player state changes.
            	if (adapter != null) {
            		adapter.notifyDataSetChanged();
            	}
        	}
        	else if ("com.QuariBex.broadcast.POSITION_CHANGED".equals(action)) {
    			// Ignored while no seek bar is held; otherwise the position extra, defaulting to
    			// 0, drives both the bar and the elapsed-time text from the same value.
    			if (activity.seekBar != null) {
    				int currentPosition = intent.getIntExtra("com.QuariBex.extra.SEEK_POSITION", 0);

    	            activity.seekBar.setProgress(currentPosition);
    	            activity.setCurrentTime(TimeFormatter.format(currentPosition));
    			}
    		}
        	else if ("com.QuariBex.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
	        	String nowPlayingText = intent.getStringExtra("com.QuariBex.extra.NOW_PLAYING_TEXT");

	        	// A missing or empty text shows the no-track string; a real title is blanked while
	        	// the service is stopped unless the label already reads no-track, matching the
	        	// Stopped case above.
	        	if (nowPlayingText == null || nowPlayingText.length() == 0) {
	        		nowPlayingText = activity.getString(R.string.no_track);
	        	}
	        	else if (activity.audioService != null && activity.audioService.getState() == PlayerState.Stopped) {
	        		// Playback is stopped, so don't show the track title
	            	if (activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track))) {
	        			nowPlayingText = "";
	            	}
	        	}
	        	
	        	activity.setTrackTitle(nowPlayingText);
        	}
        	else if ("com.QuariBex.broadcast.TRACK_CHANGED".equals(action)) {
        		// Nothing to do
        	}
        	else if ("com.QuariBex.broadcast.ERROR".equals(action)) {
        		String errorMessage = intent.getStringExtra("com.QuariBex.extra.ERROR_MESSAGE");
        		
        		// A missing message leaves the current title in place; otherwise the error text
        		// replaces it.
        		if (errorMessage != null) {
        			activity.setTrackTitle(errorMessage);
        		}
        	}
        }
    }
}
