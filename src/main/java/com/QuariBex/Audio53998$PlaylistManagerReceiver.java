/*
 * Applies the playlist manager's results to the activity. A loaded or freshly expanded playlist is
 * taken from the manager's static holder, given the repeat and shuffle modes the activity has
 * stored, aligned with and handed to the audio service, and shown in the list. A failed load
 * triggers an expansion instead, and both the end of an expansion and an expansion error hide the
 * action bar spinner. Load and expand run the same core steps, except that only a load saves the
 * playlist back, refreshes the seek bar and restarts the pause blink, and only an expansion hides
 * the spinner.
 */
package com.QuariBex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio53998$PlaylistManagerReceiver extends BroadcastReceiver {
    final Audio53998 activity;

	public Audio53998$PlaylistManagerReceiver(Audio53998 a) {
		activity = a;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		if ("com.QuariBex.Audio53998.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
			// Decided before the activity's playlist is replaced: true when the service has no
			// playlist yet or holds one matching the old playlist, so the service is switched to
			// the new list only if it was serving this screen's list.
			boolean playingPlaylist = activity.audioService != null 
				&& (activity.audioService.getPlaylist() == null
				|| activity.audioService.getPlaylist().matches(activity.playlist));
			
			RepeatMode repeatMode = activity.getRepeatMode();
			PlaylistMode playlistMode = activity.getPlaylistMode();
    	
			// Results come through the manager's static holder rather than the intent; null means
			// nothing usable arrived and the activity keeps its current playlist.
			Playlist loadedPlaylist = Audio53998_PlaylistManager.getPlaylist();
        
			if (loadedPlaylist != null) {
				activity.playlist = loadedPlaylist;
	            
				// Apply the activity's repeat and shuffle modes
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlaylistMode(playlistMode);
	            
				activity.syncServicePlaylist(activity.playlist);
	          	
				activity.updateListAdapter(activity.getListView());
	            
				activity.updateShuffleIndicator(activity.getPlaylistMode());
				activity.updateRepeatIndicator(activity.getRepeatMode());
	            
				// Writes the loaded playlist back through the manager, which also stores it in the
				// manager's static holder.
				activity.savePlaylist();
	            
				if (playingPlaylist) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.refreshPlaylist();
				}
	            
				activity.updateSeekBar();
	            
				// Restarts the blinking elapsed time when the service is paused on this playlist,
				// so a paused track still blinks after the reload.
				if (activity.audioService != null && activity.isPlayingPlaylist()) {
					if (activity.audioService.getState() == PlayerState.Paused) {
						if (activity.blinkTicker != null) {
							activity.blinkTicker.start();
						}
					}
				}
			}  
		}
		else if ("com.QuariBex.Audio53998.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
			// No usable saved file was found, so the playlist is rebuilt by expansion; its result
			// arrives later as PLAYLIST_EXPANDED or ERROR.
			activity.expandPlaylist();
		}
		else if ("com.QuariBex.Audio53998.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
			boolean playingPlaylist = activity.audioService != null 
				&& (activity.audioService.getPlaylist() == null
				|| activity.audioService.getPlaylist().matches(activity.playlist));
			
			RepeatMode repeatMode = activity.getRepeatMode();
			PlaylistMode playlistMode = activity.getPlaylistMode();
        
			Playlist loadedPlaylist = Audio53998_PlaylistManager.getPlaylist();
			
			if (loadedPlaylist != null) {
				activity.playlist = loadedPlaylist;
	            
	     		// Apply the activity's repeat and shuffle modes
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlaylistMode(playlistMode);
	            
				activity.syncServicePlaylist(activity.playlist);
	          	
				activity.updateListAdapter(activity.getListView());
	            
				activity.updateShuffleIndicator(activity.getPlaylistMode());
				activity.updateRepeatIndicator(activity.getRepeatMode());

				if (playingPlaylist) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.refreshPlaylist();
				}
			}
			
			// Hidden whether or not a playlist arrived, so a finished expansion always clears the
			// refresh spinner.
			activity.hideRefreshProgress();
		}
		else if ("com.QuariBex.Audio53998.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
		}
		else if ("com.QuariBex.Audio53998.PlaylistManager.broadcast.ERROR".equals(action)) {
			String errorCode = intent.getStringExtra("com.QuariBex.PlaylistManager.extra.STATUS");
			
			if (errorCode != null) {
				// The status extra must name a PlaylistStatus constant; only an expansion error
				// needs UI work, to stop the spinner that expandPlaylist started.
				PlaylistStatus status = PlaylistStatus.valueOf(errorCode);
				
				switch (status) {
					case ERROR_EXPANDING:
						activity.hideRefreshProgress();
						break;

					default:
						break;
				}
			}
		}
	}  
}
