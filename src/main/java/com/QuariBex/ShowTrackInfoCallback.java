package com.QuariBex;

/**
 * Fills in track info from a loaded TrackInfo and shows dialog 2.
 */
final class ShowTrackInfoCallback implements InfoCallback
{
    final Audio54014 activity;
    final AudioItem item;


    ShowTrackInfoCallback(Audio54014 a, AudioItem i)
    {
        activity = a;
        item = i;
    }

    public final void onTrackInfoLoaded(TrackInfo info)
    {
        activity.removeDialog(3);
        Audio54014.access$4400(activity);

        activity.trackInfoTitle = item.getTitle();

        // A null info clears artist, album and year rather than keeping old values.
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

        // Track info has no stream details, so those are cleared.
        activity.trackInfoShoutcast = "";
        activity.trackInfoSource = item.getSource();

        Audio54014.access$4800(activity);
        activity.showingTrackInfo = true;
        Audio54014.access$5100(activity);

        activity.showDialog(2);
    }
}
