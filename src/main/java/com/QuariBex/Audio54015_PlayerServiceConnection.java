package com.QuariBex;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Takes over the bound audio service for the Audio54015 screen and syncs playlists between the
 * service and the activity.
 */
final class Audio54015_PlayerServiceConnection implements ServiceConnection
{
    final Audio54015 audio;

    Audio54015_PlayerServiceConnection(Audio54015 lAudio)
    {
        this.audio = lAudio;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder service)
    {
        // The cast requires a ServiceBinder holding an AudioService. Any other binder throws
        // ClassCastException.
        audio.audioService = (AudioService) ((ServiceBinder) service).getService();
        audio.serviceBound = true;

        // If playing, show the play progress and timer.
        audio.refreshSeekBar();

        // A paused player blinks the current time as soon as the connection is made.
        if(audio.audioService.getState() == PlayerState.Paused)
        {
            audio.startBlinking();
        }

        // audioService was already dereferenced by getState above, so in practice only a null
        // playlist skips this block.
        if(audio.playlist != null && audio.audioService != null)
        {
            Playlist service_playlist = audio.audioService.getPlaylist();

            // A service with no playlist, or an empty one, receives the activity's list. A
            // matching one replaces the local copy, so both share the service's instance.
            if(service_playlist == null || service_playlist.size() == 0)
            {
                audio.audioService.setPlaylist(audio.playlist);
                audio.audioService.refreshPlaylist();
                audio.audioService.setPlayingPlaylist(false);
            }
            else if(audio.playlist.matches(service_playlist))
            {
                audio.playlist = service_playlist;
                // Both sides now share one instance, so changes made by the service show up in
                // this screen's list.
                audio.audioService.refreshPlaylist();
                audio.audioService.setPlayingPlaylist(false);

                // The cast requires a PlaylistAdapter. The adapter is repointed so its rows show
                // the shared list.
                PlaylistAdapter playlist_adapter = (PlaylistAdapter) audio.getListAdapter();
                if(playlist_adapter != null)
                {
                    playlist_adapter.setPlaylist(service_playlist);
                }
            }

            // Only on a fresh launch: the first track is played once.
            if(audio.firstLoad)
            {
                // This runs in every branch, including when the service holds a different,
                // non-empty playlist.
                audio.playTrack(0);
                // The flag is cleared after playing, so later reconnects don't restart from track
                // 0.
                audio.firstLoad = false;
            }
        }

        // Mode icons are updated even when there is no playlist.
        audio.updateModeIcons();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
        // audioService is left assigned, so callers check serviceBound as well.
        audio.serviceBound = false;
    }
}
