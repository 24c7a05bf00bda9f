/*
 * Runs once a file's tags have been read. It removes dialog 3, clears the pending item and the
 * task, fills every track info field, and then shows dialog 2.
 */
package com.QuariBex;

/**
 * Fills in the launcher screen's track info fields from a file's tags and shows dialog 2.
 */
final class FileInfoListener implements InfoCallback
{
    final Audio53924 activity;
    final AudioItem item;


    FileInfoListener(Audio53924 a, AudioItem i)
    {
        activity = a;
        item = i;
    }


    public final void onTrackInfoLoaded(TrackInfo info)
    {
        activity.removeDialog(3);
        activity.pendingTrackInfoItem = null;

        activity.trackInfoTitle = item.getTitle();

        // A null info means no tags came back, so the tag fields are blanked rather than left
        // holding values from an earlier item.
        if (info != null)
        {
            activity.trackInfoArtist = info.getArtist();
            activity.trackInfoAlbum = info.getAlbum();
            activity.trackInfoYear = info.getYear();
        }
        else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }

        // A file has no stream details, so the shoutcast text is cleared on both paths.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.getDescription();

        // The new text starts scrolled to the top, and the showing flag is set before the dialog
        // is shown.
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.trackInfoTask = null;

        activity.showDialog(2);
    }
}
