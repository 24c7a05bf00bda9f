package com.QuariBex;

/**
 * Fills the track info fields from a lookup result and opens dialog 2.
 */
final class Audio53917_TrackLookupCallback
    implements InfoCallback
{
    Audio53917_TrackLookupCallback(Audio53917 audio53917, AudioItem audioitem)
    {
        audio = audio53917;
        item = audioitem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackinfo)
    {
        // Dialog 3 goes away before any field is set.
        audio.removeDialog(3);
        Audio53917.clearPendingItem(audio);
        audio.trackInfoTitle = item.getTitle();
        // A null result still opens the dialog, with artist, album and year blank rather than
        // null.
        if(trackinfo != null)
        {
            audio.trackInfoArtist = trackinfo.getArtist();
            audio.trackInfoAlbum = trackinfo.getAlbum();
            audio.trackInfoYear = trackinfo.getYear();
        } else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // Shoutcast text only applies to streams, so it is always cleared for a looked-up track.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.getDescription();
        Audio53917.resetTrackInfoScroll(audio);
        // Set before the dialog opens so the cancel and click listeners can clear it again.
        audio.showingTrackInfo = true;
        Audio53917.clearPendingTask(audio);
        audio.showDialog(2);
    }

    final Audio53917 audio;
    final AudioItem item;
}
