package com.QuariBex;

/**
 * Shows dialog 2 with only the title and source, clearing every other field.
 */
final class ShowTrackInfoRunnable implements Runnable
{
    final Audio54014 activity;
    final AudioItem item;


    ShowTrackInfoRunnable(Audio54014 a, AudioItem i)
    {
        activity = a;
        item = i;
    }


    public final void run()
    {
        activity.removeDialog(3);
        Audio54014.access$4400(activity);
        Audio54014.access$5100(activity);
        activity.trackInfoTitle = item.getTitle();
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoSource = item.getSource();
        Audio54014.access$4800(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
