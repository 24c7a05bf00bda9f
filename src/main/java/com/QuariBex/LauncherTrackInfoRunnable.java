/*
 * Leaves the fields as FileInfoListener does with null info: title and description come from the
 * item, the other text fields are blank, and the text starts at the top.
 */
package com.QuariBex;

/**
 * Shows dialog 2 with only the item's title and description, when its file could not be opened.
 */
final class LauncherTrackInfoRunnable implements Runnable
{
    final Audio53924 activity;
    final AudioItem item;


    LauncherTrackInfoRunnable(Audio53924 a, AudioItem i)
    {
        activity = a;
        item = i;
    }


    public final void run()
    {
        activity.removeDialog(3);
        // The pending item and the task are both cleared, so no load stays recorded for this item.
        activity.pendingTrackInfoItem = null;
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
