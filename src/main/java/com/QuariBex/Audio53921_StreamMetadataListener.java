/*
 * Fills the Audio53921 owner's track-info fields from stream metadata for one item, then shows
 * dialog 2. Before that it removes dialog 3, clears the pending item and clears the pending task.
 * When metadata is present, the song title joins the item title and the stream text reports
 * status, listener counts and bitrate line by line. Otherwise, only the item's own title and
 * description are shown.
 */
package com.QuariBex;

final class Audio53921_StreamMetadataListener
    implements MetadataCallback
{
    Audio53921_StreamMetadataListener(Audio53921 audio53921, AudioItem audioitem)
    {
        audio = audio53921;
        item = audioitem;
    }

    @Override
    public final void onMetadataLoaded(StreamMetadata streammetadata)
    {
        audio.removeDialog(3);
        Audio53921.clearPendingItem(audio);
        // Only a non-null result other than the StreamMetadata.empty() instance (checked by
        // reference) is used.
        if(streammetadata != null && streammetadata != StreamMetadata.empty())
        {
            String newLine = System.getProperty("line.separator");
            // E.g. "Station" and song "Song A" become "Station", a blank line, "Song A"; with no
            // song title the item title stays alone.
            if(streammetadata.getSongTitle().length() > 0)
                audio.trackInfoTitle = (new StringBuilder()).append(item.getTitle()).append(newLine).append(newLine).append(streammetadata.getSongTitle()).toString();
            else
                audio.trackInfoTitle = item.getTitle();
            // Status 0 means the offline string, any other value the online one; five lines in
            // all, separated by the platform line separator with no trailing one.
            audio.trackInfoShoutcast = (new StringBuilder()).append(streammetadata.getStatus() == 0 ? audio.getString(R.string.metadata_status_offline) : audio.getString(R.string.metadata_status_online)).append(newLine).append(audio.getString(R.string.metadata_current_listeners, new Object[] {
                Integer.valueOf(streammetadata.getCurrentListeners()), Integer.valueOf(streammetadata.getUniqueListeners())
            })).append(newLine).append(audio.getString(R.string.metadata_peak_listeners, new Object[] {
                Integer.valueOf(streammetadata.getPeakListeners())
            })).append(newLine).append(audio.getString(R.string.metadata_max_listeners, new Object[] {
                Integer.valueOf(streammetadata.getMaxListeners())
            })).append(newLine).append(audio.getString(R.string.metadata_bitrate, new Object[] {
                Integer.valueOf(streammetadata.getBitrate())
            })).toString();
        } else
        {
            audio.trackInfoTitle = item.getTitle();
            audio.trackInfoShoutcast = "";
        }
        // Artist, album and year are blanked because stream metadata carries none.
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoDescription = item.getDescription();
        Audio53921.resetTrackInfoScroll(audio);
        audio.showingTrackInfo = true;
        Audio53921.clearPendingTask(audio);
        audio.showDialog(2);
    }

    final Audio53921 audio;
    final AudioItem item;
}
