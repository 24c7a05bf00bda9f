/*
 * Handles results broadcast by Audio53924_PlaylistManager for the Audio53924 activity. A loaded or
 * expanded playlist is fetched from the manager's static holder and given the activity's stored
 * repeat and shuffle modes. It is then passed through applyPlaylist and shown in the list. A
 * missing saved playlist triggers an expansion, and an expansion error hides the refresh progress
 * indicator. Before the activity's playlist is replaced, the receiver records whether the
 * service's playlist was absent or matched the old one, and only in that case gives the service
 * the new list.
 */
package com.QuariBex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio53924$PlaylistManagerReceiver extends BroadcastReceiver
{
	final Audio53924 activity;

	public Audio53924$PlaylistManagerReceiver(Audio53924 activity) {
		super();
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		if ("com.QuariBex.Audio53924.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
		{
			boolean updateService;
			// This is decided before activity.playlist is replaced. The service gets the new list
			// only if it had none or was playing this activity's list, so a service playing
			// another list keeps it.
			if (activity.audioService != null)
			{
				updateService =
					(activity.audioService.getPlaylist() == null ||
						activity.audioService.getPlaylist().matches(activity.playlist));
			}
			else
			{
				updateService = false;
			}
	    	// The modes come from shared preferences, so the user's choices override whatever the
	    	// loaded data holds.
	    	RepeatMode repeatMode = activity.getRepeatMode();
	    	PlaylistMode shuffleMode = activity.getPlaylistMode();
			Playlist playlistLocal = Audio53924_PlaylistManager.getPlaylist();
			// When the manager's holder is null, the current playlist and UI stay untouched.
			if (playlistLocal != null)
	    	{
		    	activity.playlist = playlistLocal;
	    		activity.playlist.setRepeatMode(repeatMode);
	    		activity.playlist.setPlaylistMode(shuffleMode);
			    activity.applyPlaylist(activity.playlist);

			    activity.updateListView(activity.getListView());
			    
				activity.refreshModes();

				// Saving after a load writes the applied modes back through the manager.
				activity.savePlaylist();

				if (updateService)
				{
					// Update the service's playlist data.
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.refreshPlaylist();
				}
			    
	    		activity.refreshPlayerUi();
	    		
    			// refreshPlayerUi does not start blinking, so a paused service restarts the blink
    			// here.
    			if (activity.audioService != null &&
    					activity.isServicePlayingPlaylist() &&
    					activity.audioService.getState() == PlayerState.Paused)
    			{
    				activity.startBlinking();
    			}
	    	}
		}
		else if ("com.QuariBex.Audio53924.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
		{
			// With no usable saved playlist, one is built from resources; expandPlaylist shows a
			// progress indicator until PLAYLIST_EXPANDED or an error comes back.
			activity.expandPlaylist();
		}
		else if ("com.QuariBex.Audio53924.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
		{
			// Same steps as PLAYLIST_LOADED, but with no savePlaylist call, because expandPlaylist
			// already asks the manager to save after expanding.
			boolean updateService;
			if (activity.audioService != null)
			{
				updateService =
						(activity.audioService.getPlaylist() == null ||
						 activity.audioService.getPlaylist().matches(activity.playlist));
			}
			else
			{
				updateService = false;
			}
	    	RepeatMode repeatMode = activity.getRepeatMode();
	    	PlaylistMode shuffleMode = activity.getPlaylistMode();
	    	Playlist playlistLocal = Audio53924_PlaylistManager.getPlaylist();
	    	if (playlistLocal != null)
	    	{
		    	activity.playlist = playlistLocal;
	    		activity.playlist.setRepeatMode(repeatMode);
	    		activity.playlist.setPlaylistMode(shuffleMode);
			    activity.applyPlaylist(activity.playlist);
	
			    activity.updateListView(activity.getListView());
			    
				activity.refreshModes();

			    if (updateService)
				{
					// Update the service's playlist data.
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.refreshPlaylist();
				}
	    	}
	    	// The indicator is hidden even when the holder returned null, so the spinner started
	    	// by expandPlaylist always ends.
	    	activity.hideProgressIndicator();
		}
		else if ("com.QuariBex.Audio53924.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
		{
		}
		else if ("com.QuariBex.Audio53924.PlaylistManager.broadcast.ERROR".equals(action))
		{
			String playlistManagerStatus = intent.getStringExtra(
					"com.QuariBex.PlaylistManager.extra.STATUS");
			if (playlistManagerStatus != null)
			{
				// valueOf throws for a status name that is not a PlaylistStatus constant.
				PlaylistStatus status = PlaylistStatus.valueOf(playlistManagerStatus);
				switch (status)
				{
				// Only a failed expansion needs handling here: it ends the progress shown by
				// expandPlaylist.
				case ERROR_EXPANDING:
			    	activity.hideProgressIndicator();
			    	break;
				default:
					break;
				}
			}
		}
	}
}
