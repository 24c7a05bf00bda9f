package com.QuariBex;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Takes over the bound playback service and syncs playlists between the service and the activity.
 */
final class PlaybackServiceConnection2 implements ServiceConnection
{
    final Audio54014 activity;


    PlaybackServiceConnection2(Audio54014 a)
    {
        activity = a;
    }


    public final void onServiceConnected(ComponentName name, IBinder service)
    {
        activity.audioService = (AudioService) ((ServiceBinder) service).getService();
        activity.serviceBound = true;

        // If playing, show the play progress & timer
        activity.updateSeekBar();
        Audio54014.access$3900();

        // A paused player gets its own handling as soon as the connection is made.
        if (activity.audioService.getState() == PlayerState.Paused)
            Audio54014.access$6400(activity);

        if (activity.playlist != null && activity.audioService != null)
        {
            Playlist newList = activity.audioService.getPlaylist();

            // A service with no playlist, or an empty one, receives the activity's list.
            if (newList == null || newList.size() == 0)
            {
                // Service has no playlist yet, hand it ours
                activity.audioService.setPlaylist(activity.playlist);
                activity.audioService.refresh();
                activity.audioService.setPlaybackMode(Audio54014.access$4600());
            }
            else if (activity.playlist.needsRefresh(newList))
            {
                // Take over the service's playlist
                activity.playlist = newList;
                activity.audioService.refresh();
                activity.audioService.setPlaybackMode(Audio54014.access$4600());
                Audio54014.access$4600();

                PlaylistAdapter adapter = (PlaylistAdapter) activity.getListAdapter();

                if (adapter != null)
                    adapter.setPlaylist(newList);
            }

            Audio54014.access$4600();

            if (activity.needsPlaylistLoad)
            {
                Audio54014.access$7200(activity);
                Audio54014.access$7300(activity);
            }
        }

        Audio54014.access$6700(activity);
    }


    public final void onServiceDisconnected(ComponentName name)
    {
        // audioService is left assigned, so callers check serviceBound as well.
        activity.serviceBound = false;
    }
}
