/*
 * Fills the owner's track info from the item alone: it removes dialog 3, clears the pending lookup
 * item and task, takes title and description from the item, resets the scroll offset and shows
 * dialog 2.
 */
package com.QuariBex;

final class Audio53883_LocalTrackInfoRunnable
    implements Runnable
{
    Audio53883_LocalTrackInfoRunnable(Audio53883 audio53883, AudioItem audioitem)
    {
        audio = audio53883;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Audio53883.clearTrackInfoItem(audio);
        Audio53883.clearTrackInfoTask(audio);
        audio.trackInfoTitle = item.getTitle();
        // Artist, album, year and stream text are blanked so values from an earlier lookup do not
        // carry over.
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.getDescription();
        Audio53883.resetTrackInfoScrollY(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }

    final Audio53883 audio;
    final AudioItem item;
}
