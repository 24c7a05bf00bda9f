/*
 * Binds the Audio53883 screen to its AudioService when the service connects. On connect it stores
 * the service, sets serviceConnected, updates the seek bar and starts blinking if the player is
 * Paused. It then reconciles playlists: an empty service playlist takes the screen's, and a
 * matching one replaces the screen's and its adapter's. On first load it calls playFirstTrack then
 * clearFirstLoad, and mode indicators are updated last; a disconnect only clears serviceConnected.
 */
package com.QuariBex;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Audio53883_AudioServiceConnection implements ServiceConnection {
    final Audio53883 audioActivity;

    Audio53883_AudioServiceConnection(final Audio53883 audio53883) {
        this.audioActivity = audio53883;
    }

    @Override
    public final void onServiceConnected(final ComponentName name, final IBinder service) {
        // The binder must be a ServiceBinder whose service is an AudioService; any other binder
        // fails here with a ClassCastException.
        this.audioActivity.audioService = (AudioService) ((ServiceBinder) service).getService();
        this.audioActivity.serviceConnected = true;
        this.audioActivity.updateSeekBar();
        Audio53883.isPlaybackAnimated();
        if (this.audioActivity.audioService.getState() == PlayerState.Paused) {
            Audio53883.startBlinking(this.audioActivity);
        }
        // Reconciliation and the first-load play run only when the screen already holds a
        // playlist.
        if (!(this.audioActivity.playlist == null || this.audioActivity.audioService == null)) {
            final Playlist servicePlaylist = this.audioActivity.audioService.getPlaylist();
            if (servicePlaylist == null || servicePlaylist.size() == 0) {
                this.audioActivity.audioService.setPlaylist(this.audioActivity.playlist);
                this.audioActivity.audioService.refreshPlaylist();
                this.audioActivity.audioService.setPlayingPlaylist(Audio53883.hasAudioCacheService());
            } else if (this.audioActivity.playlist.matches(servicePlaylist)) {
                this.audioActivity.playlist = servicePlaylist;
                this.audioActivity.audioService.refreshPlaylist();
                this.audioActivity.audioService.setPlayingPlaylist(Audio53883.hasAudioCacheService());
                Audio53883.hasAudioCacheService();
                final PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.audioActivity.getListAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(servicePlaylist);
                }
            }
            Audio53883.hasAudioCacheService();
            if (this.audioActivity.firstLoad) {
                Audio53883.playFirstTrack(this.audioActivity);
                Audio53883.clearFirstLoad(this.audioActivity);
            }
        }
        Audio53883.updateModeIndicators(this.audioActivity);
    }

    @Override
    public final void onServiceDisconnected(final ComponentName name) {
        // Only the flag is reset; audioService still refers to the last service.
        this.audioActivity.serviceConnected = false;
    }
}
