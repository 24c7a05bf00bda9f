/*
 * Applies playlist manager results to the activity. LOADED and EXPANDED broadcasts take the new
 * playlist from the manager's static current playlist and stamp it with the preference-held repeat
 * and shuffle modes. The playlist is then installed in the activity and the list and pushed to the
 * service; LOADED also saves it and refreshes progress. NOT_LOADED starts an expansion, and an
 * ERROR whose status is ERROR_EXPANDING hides the refresh spinner.
 */
package com.QuariBex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio53929$PlaylistManagerReceiver extends BroadcastReceiver
{
    final Audio53929 activity;

    public Audio53929$PlaylistManagerReceiver(Audio53929 audio)
    {
        super();
        activity = audio;
    }

    public void onReceive(Context context, Intent intent)
    {
        boolean updateService = true;
        String action = intent.getAction();
        if("com.QuariBex.Audio53929.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // Decided before activity.playlist is replaced. The service gets the new playlist
            // directly only when it exists and either has no playlist or holds one matching the
            // old activity playlist.
            if(activity.audioService == null || (activity.audioService.getPlaylist() != null && !activity.audioService.getPlaylist().matches(activity.playlist))) {
                updateService = false;
            }
            // These modes come from shared preferences when those are available, so they override
            // whatever modes the loaded playlist carries.
            RepeatMode repeatMode = activity.getRepeatMode();
	    PlaylistMode playlistMode = activity.getPlaylistMode();
	    Playlist loadedPlaylist = Audio53929_PlaylistManager.getCurrentPlaylist();
	    // A null playlist leaves the activity, the list and the service unchanged.
	    if(loadedPlaylist != null) {
                activity.playlist = loadedPlaylist;
	        activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setPlaylistMode(playlistMode);
                activity.syncServicePlaylist(activity.playlist);
		activity.refreshListView(activity.getListView());
		activity.updateShuffleIndicator(activity.getPlaylistMode());
                activity.updateRepeatIndicator(activity.getRepeatMode());
		// Queues a save of the playlist with the modes just applied to it.
		activity.savePlaylist();
                if(updateService) {
                    activity.audioService.setPlaylist(activity.playlist);
		    activity.audioService.refreshPlaylist();
	        }
	        activity.updateProgress();
	        // A paused service on this playlist gets its blinking time restarted, because
	        // updateProgress never starts the ticker.
	        if(activity.audioService != null && activity.isPlayingCurrentPlaylist() && activity.audioService.getState() == PlayerState.Paused) {
	            if(activity.blinkTicker != null) {
		        activity.blinkTicker.start();
	            }
	        }
	    }
	} else if("com.QuariBex.Audio53929.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            activity.expandPlaylist();
	} else if("com.QuariBex.Audio53929.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            // The same steps as for a loaded playlist, except that nothing is saved, since the
            // expand request already asked for SAVE_AFTER_EXPANDING, and progress is not
            // refreshed.
            if(activity.audioService == null || (activity.audioService.getPlaylist() != null && !activity.audioService.getPlaylist().matches(activity.playlist))) {
                updateService = false;
            }
            RepeatMode repeatMode = activity.getRepeatMode();
	    PlaylistMode playlistMode = activity.getPlaylistMode();
	    Playlist expandedPlaylist = Audio53929_PlaylistManager.getCurrentPlaylist();
	    if(expandedPlaylist != null) {
                activity.playlist = expandedPlaylist;
	        activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setPlaylistMode(playlistMode);
                activity.syncServicePlaylist(activity.playlist);
		activity.refreshListView(activity.getListView());
		activity.updateShuffleIndicator(activity.getPlaylistMode());
                activity.updateRepeatIndicator(activity.getRepeatMode());
                if(updateService) {
                    activity.audioService.setPlaylist(activity.playlist);
		    activity.audioService.refreshPlaylist();
	        }
	    }
	    // Hidden even when no playlist came back, so the spinner ends with the expansion.
	    activity.hideRefreshProgress();
	} else if(!"com.QuariBex.Audio53929.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
	        && "com.QuariBex.Audio53929.PlaylistManager.broadcast.ERROR".equals(action)) {
	    // SAVED broadcasts get no handling. For ERROR, a status that is not a PlaylistStatus
	    // constant name makes valueOf throw.
	    String status = intent.getStringExtra("com.QuariBex.PlaylistManager.extra.STATUS");
	    if(status != null) {
	        PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
	        switch(playlistStatus) {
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
