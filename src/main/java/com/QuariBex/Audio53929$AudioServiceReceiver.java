/*
 * Updates the activity's player controls from audio service broadcasts. Every action is ignored
 * unless the activity's playlist matches the service's, so a service playing another playlist
 * leaves this screen untouched. A state change resets the buttons, seek bar, time text and title
 * and then redraws the list. Position, now-playing text and error broadcasts each update one part
 * of the screen.
 */
package com.QuariBex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

public class Audio53929$AudioServiceReceiver extends BroadcastReceiver
{
    final Audio53929 activity;

    public Audio53929$AudioServiceReceiver(Audio53929 audio)
    {
        super();
        activity = audio;
    }

    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        if(activity.isPlayingCurrentPlaylist()) {
        if("com.QuariBex.broadcast.STATE_CHANGED".equals(action)) {
	    String state = intent.getStringExtra("com.QuariBex.extra.STATE");
	    intent.getIntExtra("com.QuariBex.extra.PLAYER_TYPE", 0);
	    // valueOf needs the state extra to be the exact name of a PlayerState constant; a null or
	    // any other string makes it throw.
	    switch(PlayerState.valueOf(state)) {
                case Preparing:
                // Preparing resets the display to the start of a track: the title comes from the
                // service, the pause button shows, and the time reads 0:00 with the bar at 0.
                if(activity.audioService != null) {
                activity.setTrackTitle(activity.audioService.getNowPlayingText());
	    }
	    activity.updatePlayPauseButtons(true);
	    // The time view is made visible after the ticker stops, so its visibility no longer
	    // depends on the ticker.
	    if(activity.blinkTicker != null && activity.currentTimeView != null) {
	    activity.blinkTicker.stop();
	    activity.currentTimeView.setVisibility(View.VISIBLE);
    	    }
    	    if(activity.seekBar != null) {
	    activity.seekBar.setProgress(0);
    	    }
	    activity.setCurrentTime("0:00");
	    break;

        case Stopped:
        // onStop clears seekBar, so it is looked up again here before being reset.
        if(activity.seekBar == null) {
	    activity.seekBar = (SeekBar)activity.findViewById(R.id.seekbar);
        }
        if(activity.seekBar != null) {
	    activity.seekBar.setProgress(0);
        }
        activity.setCurrentTime("0:00");
        activity.updatePlayPauseButtons(false);
        if(activity.blinkTicker != null && activity.currentTimeView != null) {
                activity.blinkTicker.stop();
	        activity.currentTimeView.setVisibility(View.VISIBLE);
	}
	// On stop the title is blanked unless it already shows the no-track text, which is then kept.
	if(activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track))) {
                activity.setTrackTitle("");
        }
	break;

        case Playing:
	activity.updateProgress();
	activity.updatePlayPauseButtons(true);
	if(activity.blinkTicker != null && activity.currentTimeView != null) {
            activity.blinkTicker.stop();
	    activity.currentTimeView.setVisibility(View.VISIBLE);
	}
	break;

        // Paused is the only state that starts the ticker; the other handled states stop it.
        case Paused:
	activity.updatePlayPauseButtons(false);
	if(activity.blinkTicker != null)
	    activity.blinkTicker.start();
	break;

        default:
	break;
    }

	// Runs after every state broadcast, including states that fall to default, so each row is
	// rebuilt from the adapter's data.
	BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
	if(adapter != null)
		    adapter.notifyDataSetChanged();
        } else if("com.QuariBex.broadcast.POSITION_CHANGED".equals(action)) {
		if(activity.seekBar != null)
	{
	    // A missing position extra counts as 0, so the bar and the time go back to the start.
	    int position = intent.getIntExtra("com.QuariBex.extra.SEEK_POSITION", 0);
	    activity.seekBar.setProgress(position);
	    activity.setCurrentTime(TimeFormatter.format(position));
	}
    } else if("com.QuariBex.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
	String nowPlayingText = intent.getStringExtra("com.QuariBex.extra.NOW_PLAYING_TEXT");
	// Non-empty text is blanked while the service is stopped, unless the title already holds the
	// no-track text; missing or empty text is shown as the no-track text.
	if(nowPlayingText != null && nowPlayingText.length() != 0) {
	    if(activity.audioService != null && activity.audioService.getState() == PlayerState.Stopped && activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track))) {
		nowPlayingText = "";
	    }
	} else {
	    nowPlayingText = activity.getString(R.string.no_track);
	}
	activity.setTrackTitle(nowPlayingText);
    } else if(!"com.QuariBex.broadcast.TRACK_CHANGED".equals(action) && "com.QuariBex.broadcast.ERROR".equals(action)) {
            String error   = intent.getStringExtra("com.QuariBex.extra.ERROR_MESSAGE");
        if(error != null) {
            activity.setTrackTitle(error);
        }
    }
   }
   }

}
