/*
 * Applies the Audio53921 playlist manager's results to its screen. A loaded or expanded playlist
 * becomes the screen's playlist, takes the screen's stored shuffle and repeat modes, is handed to
 * the audio service and redrawn. A playlist that could not be loaded is rebuilt through
 * expandPlaylist. The end of an expansion, whether it succeeded or failed, hides the refresh
 * spinner.
 */
package com.QuariBex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio53921$PlaylistManagerReceiver extends BroadcastReceiver {

	final Audio53921 activity;

	public Audio53921$PlaylistManagerReceiver(Audio53921 activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		boolean syncPlaylist = true;
		String action = intent.getAction();
		if ("com.QuariBex.Audio53921.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
			// Decided before activity.playlist is replaced. The service's playlist is replaced
			// directly below only when a service is known and its playlist is null or matches the
			// screen's old one. A service playing a different list is left alone.
			if (activity.audioService == null || activity.audioService.getPlaylist() != null && !activity.audioService.getPlaylist().matches(activity.playlist)) {
				syncPlaylist = false;
			}
			// The stored modes are read first and then set on the incoming playlist.
			RepeatMode repeatMode = activity.getRepeatMode();
			PlaylistMode playlistMode = activity.getPlaylistMode();
			Playlist playlist = Audio53921_PlaylistManager.getCurrentPlaylist();
			if (playlist != null) {
				activity.playlist = playlist;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlaylistMode(playlistMode);
				Audio53921.syncServicePlaylist(activity, activity.playlist);
				Audio53921.refreshList(activity, activity.getListView());
				Audio53921.updateModeIndicators(activity);
				// Only a loaded playlist is saved here. For an expanded one, expandPlaylist
				// already asks the service to save after expanding.
				activity.savePlaylist();
				if (syncPlaylist) {
					// A true syncPlaylist means audioService was not null when checked.
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.refreshPlaylist();
				}
				Audio53921.isSeekBarUpdateEnabled();
				activity.updateSeekBar();
				Audio53921.isPositionLoggingEnabled();
				if (activity.audioService != null && activity.isPlaylistPlaying() && activity.audioService.getState() == PlayerState.Paused) {
					Audio53921.startBlinking(activity);
				}
				Audio53921.isCacheUpdateEnabled();
			}
		} else if ("com.QuariBex.Audio53921.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
			// Loading returned no playlist, so it is rebuilt from the resources.
			activity.expandPlaylist();
		} else if ("com.QuariBex.Audio53921.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
			if (activity.audioService == null || activity.audioService.getPlaylist() != null && !activity.audioService.getPlaylist().matches(activity.playlist)) {
				syncPlaylist = false;
			}
			RepeatMode repeatMode = activity.getRepeatMode();
			PlaylistMode playlistMode = activity.getPlaylistMode();
			Playlist playlist = Audio53921_PlaylistManager.getCurrentPlaylist();
			if (playlist != null) {
				activity.playlist = playlist;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlaylistMode(playlistMode);
				Audio53921.syncServicePlaylist(activity, activity.playlist);
				Audio53921.refreshList(activity, activity.getListView());
				Audio53921.updateModeIndicators(activity);
				if (syncPlaylist) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.refreshPlaylist();
				}
				Audio53921.isCacheUpdateEnabled();
			}
			// Hidden even when no playlist came back, so the spinner never outlasts the expansion.
			activity.hideRefreshProgress();
		} else if ("com.QuariBex.Audio53921.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
		} else if ("com.QuariBex.Audio53921.PlaylistManager.broadcast.ERROR".equals(action)) {
			String statusValue = intent.getStringExtra("com.QuariBex.PlaylistManager.extra.STATUS");
			if (statusValue != null) {
				// Only a failed expansion needs the spinner hidden. Other errors leave the screen
				// as it is.
				PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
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
