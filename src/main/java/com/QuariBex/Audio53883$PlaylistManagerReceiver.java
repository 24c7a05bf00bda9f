/*
 * Reacts to playlist manager broadcasts for the owning activity. A loaded or expanded playlist is
 * taken from Audio53883_PlaylistManager's static holder, given the activity's stored shuffle and
 * repeat modes, shared with the player service and shown in the list. A playlist that could not be
 * loaded triggers an expansion from resources, whose result comes back through the EXPANDED
 * branch. Expansion and an ERROR_EXPANDING status both end the refresh progress indicator.
 */
package com.QuariBex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio53883$PlaylistManagerReceiver extends BroadcastReceiver {
 	final Audio53883 owner;

 	public Audio53883$PlaylistManagerReceiver(Audio53883 activity) {
 		owner = activity;
 	}
 	
	@Override
	public void onReceive(Context context, Intent intent) {
		// Stays true only when the service is bound and either has no playlist or plays one
		// matching the activity's current playlist. Only then is the new playlist pushed to it
		// again after the sync.
		boolean updateService = true;
		String action = intent.getAction();
		if ("com.QuariBex.Audio53883.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
			// The match is tested against the activity's previous playlist, before it is replaced
			// below, so a service playing some other playlist is left alone.
			if (owner.audioService == null || owner.audioService.getPlaylist() != null && !owner.audioService.getPlaylist().matches(owner.playlist)) {
				updateService = false;
			}
			// Modes are read from preferences before the swap, so the new playlist takes the
			// user's latest choices rather than whatever the loaded object carries.
			RepeatMode repeatMode = owner.getRepeatMode();
			PlaylistMode playlistMode = owner.getPlaylistMode();
			Playlist loadedPlaylist = Audio53883_PlaylistManager.getPlaylist();
			// A null holder leaves the current playlist and the screen unchanged.
			if (loadedPlaylist != null) {
				owner.playlist = loadedPlaylist;
				owner.playlist.setRepeatMode(repeatMode);
				owner.playlist.setPlaylistMode(playlistMode);
				Audio53883.syncServicePlaylist(owner, owner.playlist);
				Audio53883.refreshListView(owner, owner.getListView());
				Audio53883.updateModeIndicators(owner);
				// The loaded playlist is written back through the manager's SAVE action.
				owner.savePlaylist();
				if (updateService) {
					owner.audioService.setPlaylist(owner.playlist);
					owner.audioService.refreshPlaylist();
				}
				Audio53883.isSeekBarShown();
				owner.updateSeekBar();
				Audio53883.isPlaybackAnimated();
				// Restarts the blinking time when the service is paused on this playlist, as a
				// Paused broadcast would.
				if ((owner.audioService != null) && (owner.isPlayingPlaylist()) && (owner.audioService.getState() == PlayerState.Paused)) {
					Audio53883.startBlinking(owner);
				}
				Audio53883.hasAudioCacheService();
			}
		} else if ("com.QuariBex.Audio53883.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
			// No saved playlist could be used, so it is rebuilt from the resource arrays.
			owner.expandPlaylist();
		} else if ("com.QuariBex.Audio53883.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
			if (owner.audioService == null || owner.audioService.getPlaylist() != null && !owner.audioService.getPlaylist().matches(owner.playlist)) {
				updateService = false;
			}
			RepeatMode repeatMode = owner.getRepeatMode();
			PlaylistMode playlistMode = owner.getPlaylistMode();
			Playlist expandedPlaylist = Audio53883_PlaylistManager.getPlaylist();
			if (expandedPlaylist != null) {
				owner.playlist = expandedPlaylist;
				owner.playlist.setRepeatMode(repeatMode);
				owner.playlist.setPlaylistMode(playlistMode);
				Audio53883.syncServicePlaylist(owner, owner.playlist);
				Audio53883.refreshListView(owner, owner.getListView());
				// Nothing is saved here, because expandPlaylist already asks the manager to save
				// after expanding.
				Audio53883.updateModeIndicators(owner);
				if (updateService) {
					owner.audioService.setPlaylist(owner.playlist);
					owner.audioService.refreshPlaylist();
				}
				Audio53883.hasAudioCacheService();
			}
			// Progress is hidden even when the holder returned null.
			owner.hideRefreshProgress();
		} else if (!"com.QuariBex.Audio53883.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
				&& "com.QuariBex.Audio53883.PlaylistManager.broadcast.ERROR".equals(action)) {
			// PLAYLIST_SAVED is ignored. For ERROR, valueOf throws if STATUS names no
			// PlaylistStatus, and only ERROR_EXPANDING changes the screen.
			String statusText = intent.getStringExtra("com.QuariBex.PlaylistManager.extra.STATUS");
			if (statusText != null) {
				PlaylistStatus status = PlaylistStatus.valueOf(statusText);
				switch (status) {
				case ERROR_EXPANDING:
					owner.hideRefreshProgress();
					break;
				default:
					break;
				}
			}
		}
	}
}
