package com.QuariBex;

/**
 * Fills in the Audio54015 track info fields from a file's tags and shows the info dialog (2) in
 * place of the progress dialog (3).
 */
final class TrackLoadCallback implements InfoCallback
{
    final Audio54015 audio;
    final AudioItem item;

    TrackLoadCallback(Audio54015 lAudio, AudioItem lItem)
    {
        this.audio = lAudio;
        this.item = lItem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo info)
    {
        // The progress dialog goes first, so only the info dialog is left on screen.
        audio.removeDialog(3);
        audio.trackInfoItem = null;
        audio.trackTitle = item.getTitle();

        // A null info clears artist, album and year rather than keeping old values.
        if(info != null)
        {
            // Tags the file lacks arrive as null and are stored as null.
            audio.trackArtist = info.getArtist();
            audio.trackAlbum = info.getAlbum();
            audio.trackYear = info.getYear();
        }
        else
        {
            audio.trackArtist = "";
            audio.trackAlbum = "";
            audio.trackYear = "";
        }

        // A file has no stream details.
        audio.trackShoutcast = "";
        audio.trackDescription = item.getDescription();
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        // Cleared once the result is in, so the lookup no longer counts as running.
        audio.loadTask = null;
        // Shown last, once every field it displays has been set.
        audio.showDialog(2);
    }
}
