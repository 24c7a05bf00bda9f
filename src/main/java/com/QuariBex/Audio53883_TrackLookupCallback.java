/*
 * Receives a track-info lookup result for one item, removes dialog 3 and copies artist, album and
 * year into the owner. It takes title and description from the item, then clears the lookup task
 * and shows dialog 2.
 */
package com.QuariBex;

final class Audio53883_TrackLookupCallback
    implements InfoCallback
{
    Audio53883_TrackLookupCallback(Audio53883 audio53883, AudioItem audioitem)
    {
        audio = audio53883;
        item = audioitem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackinfo)
    {
        audio.removeDialog(3);
        Audio53883.clearTrackInfoItem(audio);
        audio.trackInfoTitle = item.getTitle();
        // A null result blanks artist, album and year rather than keeping an earlier item's
        // values.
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
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.getDescription();
        Audio53883.resetTrackInfoScrollY(audio);
        audio.showingTrackInfo = true;
        Audio53883.clearTrackInfoTask(audio);
        audio.showDialog(2);
    }

    final Audio53883 audio;
    final AudioItem item;
}
