/*
 * Shows dialog 2 with only the item's title and description, blanking artist, album, year and
 * stream status. Before that it removes dialog 3, clears the pending item and task, and resets the
 * scroll offset to 0.
 */
package com.QuariBex;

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
        activity.trackInfoItem = null;
        activity.trackInfoTask = null;
        activity.trackInfoTitle = item.getTitle();
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.getDescription();
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
