package com.QuariBex;

/**
 * Shows dialog 2 without a lookup. Only the title and description come from the item, and every
 * other field is blank.
 */
final class Audio53917_LocalTrackInfoRunnable
    implements Runnable
{
    Audio53917_LocalTrackInfoRunnable(Audio53917 audio53917, AudioItem audioitem)
    {
        audio = audio53917;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Audio53917.clearPendingItem(audio);
        Audio53917.clearPendingTask(audio);
        audio.trackInfoTitle = item.getTitle();
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.getDescription();
        Audio53917.resetTrackInfoScroll(audio);
        // Set before showDialog so the dialog's cancel and click listeners can clear it again.
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }

    final Audio53917 audio;
    final AudioItem item;
}
