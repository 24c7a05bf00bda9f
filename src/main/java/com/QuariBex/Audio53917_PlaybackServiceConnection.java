/*
 * Connects the Audio53917 owner to the playback service. On connect it stores the service, updates
 * the seek bar and mode indicators, and starts blinking if the player is paused. It also
 * reconciles playlists: an empty service takes the owner's playlist, a matching one replaces the
 * owner's, and a different non-empty one is left alone. On disconnect only serviceBound is
 * cleared, so audioService keeps its last reference.
 */
package com.QuariBex;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Audio53917_PlaybackServiceConnection
    implements ServiceConnection
{
    Audio53917_PlaybackServiceConnection(Audio53917 audio53917)
    {
        audio = audio53917;
    }

    @Override
    public final void onServiceConnected(ComponentName componentname, IBinder ibinder)
    {
        audio.audioService = (AudioService)((ServiceBinder)ibinder).getService();
        audio.serviceBound = true;
        audio.updateSeekBar();
        Audio53917.isPositionLoggingEnabled();
        // A player already paused at connect time starts blinking at once.
        if(audio.audioService.getState() == PlayerState.Paused)
            Audio53917.startBlinking(audio);
        if(audio.playlist != null && audio.audioService != null)
        {
            Playlist playlist = audio.audioService.getPlaylist();
            // A null or empty service playlist counts as none, so the owner's list is installed
            // and refreshed.
            if(playlist == null || playlist.size() == 0)
            {
                audio.audioService.setPlaylist(audio.playlist);
                audio.audioService.refreshPlaylist();
                audio.audioService.setPlayingPlaylist(Audio53917.isCacheUpdateEnabled());
            } else
            if(audio.playlist.matches(playlist))
            {
                // Adopting the service's instance lets owner, service and adapter share one
                // Playlist object.
                audio.playlist = playlist;
                audio.audioService.refreshPlaylist();
                audio.audioService.setPlayingPlaylist(Audio53917.isCacheUpdateEnabled());
                Audio53917.isCacheUpdateEnabled();
                PlaylistAdapter playlistadapter = (PlaylistAdapter)audio.getListAdapter();
                if(playlistadapter != null)
                    playlistadapter.setPlaylist(playlist);
            }
            Audio53917.isCacheUpdateEnabled();
            // The first track is played, once, only when a sync is pending.
            if(audio.pendingPlaylistSync)
            {
                Audio53917.playFirstTrack(audio);
                Audio53917.clearPendingPlaylistSync(audio);
            }
        }
        Audio53917.updateModeIndicators(audio);
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentname)
    {
        audio.serviceBound = false;
    }

    final Audio53917 audio;
}
