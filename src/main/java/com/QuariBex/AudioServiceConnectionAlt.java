package com.QuariBex;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class AudioServiceConnectionAlt implements ServiceConnection {
	final Audio53996 activity;
	
	AudioServiceConnectionAlt(Audio53996 activity) {
		this.activity = activity;
	}
	
	@Override
	public final void onServiceConnected(ComponentName className, IBinder service) {
		// We've bound to AudioService, cast the IBinder and get AudioService instance
		final ServiceBinder binder = (ServiceBinder) service;
		activity.audioService = (AudioService) binder.getService();
		activity.serviceBound = true;
		// Set up seek bar
		activity.updateSeekBar();
		activity.updatePlaylistRef();
		if (activity.audioService.getState() == PlayerState.Paused)
			activity.showPausedState();
		if (activity.playlist != null && activity.audioService != null) {
			final Playlist servicePlaylist = activity.audioService.getPlaylist();
			if (servicePlaylist == null || servicePlaylist.size() == 0) {
				activity.audioService.setPlaylist(activity.playlist);
				activity.audioService.refreshPlaylist();
				activity.audioService.setPlayingPlaylist(activity.isPlayingPlaylist());
			} else if (activity.playlist.differsFrom(servicePlaylist)){
				activity.playlist = servicePlaylist;
				activity.audioService.refreshPlaylist();
				activity.audioService.setPlayingPlaylist(activity.isPlayingPlaylist());
				activity.isPlayingPlaylist();
				final PlaylistAdapter adapter = (PlaylistAdapter) activity.getListAdapter();
				if (adapter != null)
					adapter.setPlaylist(servicePlaylist);					
			}
			activity.isPlayingPlaylist();
			// On the first load the selection is reset and the list scrolls to the track now
			// playing.
			if (activity.initialLoad) {
				activity.resetSelection();
				activity.scrollToNowPlaying();
			}
		}
		// Buttons are updated even when the activity has no playlist.
		activity.setButtonStates();
	}

	@Override
	public final void onServiceDisconnected(ComponentName arg0) {
		activity.serviceBound = false;
	}
}
