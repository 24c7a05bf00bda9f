package com.QuariBex;

/**
 * When an asset of the Audio54015 screen can't be opened for its tags, shows the info dialog (2)
 * with the item's title and description only.
 */
final class FailureRunnable implements Runnable
{
    final Audio54015 audio;
    final AudioItem item;

    FailureRunnable(Audio54015 lAudio, AudioItem lItem)
    {
        this.audio = lAudio;
        this.item = lItem;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        // The finished request is dropped, so it no longer counts as pending.
        audio.trackInfoItem = null;
        audio.loadTask = null;
        audio.trackTitle = item.getTitle();
        // The tags of an earlier track are cleared so they are not shown with this item.
        audio.trackArtist = "";
        audio.trackAlbum = "";
        audio.trackYear = "";
        audio.trackShoutcast = "";
        audio.trackDescription = item.getDescription();
        // New content starts at the top, not at the earlier item's scroll position.
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
