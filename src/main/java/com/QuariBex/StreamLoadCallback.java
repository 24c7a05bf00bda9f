package com.QuariBex;

/**
 * Fills in the Audio54015 track info fields from a live stream's status and shows the info dialog
 * (2) in place of the progress dialog (3).
 */
final class StreamLoadCallback implements MetadataCallback
{
    final Audio54015 audio;
    final AudioItem item;

    StreamLoadCallback(Audio54015 lAudio, AudioItem lItem)
    {
        this.audio = lAudio;
        this.item = lItem;
    }

    @Override
    public final void onMetadataLoaded(StreamMetadata metadata)
    {
        // The progress dialog goes first, so only the info dialog is left on screen.
        audio.removeDialog(3);
        audio.trackInfoItem = null;
        // Android's separator is "\n", which is what the screens' tests expect in the title.
        String new_line = System.getProperty("line.separator");

        // Without metadata only the title is shown, with no stream details.
        if(metadata != null && metadata != StreamMetadata.empty())
        {
            // The song playing now follows the track title after a blank line.
            String song_title = metadata.getSongTitle();
            // An empty song title leaves the plain track title. A status line ending in a comma
            // gives one.
            if(song_title.length() > 0)
            {
                // For example "Stub Radio (live)" and the song "Artist - Song" give "Stub Radio
                // (live)\n\nArtist - Song".
                audio.trackTitle = item.getTitle() + new_line + new_line + song_title;
            }
            else
            {
                audio.trackTitle = item.getTitle();
            }

            // Any nonzero status counts as online.
            String status;
            if(metadata.getStatus() != 0)
            {
                status = audio.getString(R.string.metadata_status_online);
            }
            else
            {
                status = audio.getString(R.string.metadata_status_offline);
            }

            // Five lines in a fixed order: status, current and unique listeners, peak, maximum,
            // bitrate.
            audio.trackShoutcast = status + new_line +
                audio.getString(R.string.metadata_current_listeners, metadata.getCurrentListeners(), metadata.getUniqueListeners()) + new_line +
                audio.getString(R.string.metadata_peak_listeners, metadata.getPeakListeners()) + new_line +
                audio.getString(R.string.metadata_max_listeners, metadata.getMaxListeners()) + new_line +
                audio.getString(R.string.metadata_bitrate, metadata.getBitrate());
        }
        else
        {
            audio.trackTitle = item.getTitle();
            audio.trackShoutcast = "";
        }

        // A stream has no artist, album or year, so earlier values are cleared.
        audio.trackArtist = "";
        audio.trackAlbum = "";
        audio.trackYear = "";
        audio.trackDescription = item.getDescription();
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        // Cleared once the result is in, so the lookup no longer counts as running.
        audio.loadTask = null;
        // Shown last, once every field it displays has been set.
        audio.showDialog(2);
    }
}
