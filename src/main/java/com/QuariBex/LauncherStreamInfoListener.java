/*
 * Runs when a stream's metadata arrives. It removes dialog 3, builds the title and status text,
 * blanks the file tag fields and shows dialog 2.
 */
package com.QuariBex;

/**
 * Fills in the launcher screen's track info fields from stream metadata and shows the info dialog.
 */
final class LauncherStreamInfoListener implements MetadataCallback
{
    final Audio53924 activity;
    final AudioItem item;


    LauncherStreamInfoListener(Audio53924 a, AudioItem i)
    {
        activity = a;
        item = i;
    }


    public final void onMetadataLoaded(StreamMetadata metadata)
    {
        activity.removeDialog(3);
        activity.pendingTrackInfoItem = null;
        String newLine = System.getProperty("line.separator");

        // A null result and the shared empty instance, compared by reference, both fall back to
        // the bare item title with no status text.
        if (metadata != null && metadata != StreamMetadata.empty())
        {
            // The song title goes below the station title after one blank line.
            if (metadata.getSongTitle().length() > 0)
                activity.trackInfoTitle = item.getTitle() + newLine + newLine + metadata.getSongTitle();
            else
                activity.trackInfoTitle = item.getTitle();

            String status;
            // Any nonzero status counts as online; only 0 gives the offline text.
            if (metadata.getStatus() != 0)
                status = activity.getString(R.string.metadata_status_online);
            else
                status = activity.getString(R.string.metadata_status_offline);

            // Five lines joined by the platform line separator: status, current and unique
            // listeners, peak, max and bitrate. For example, online with 12 current and 9 unique
            // listeners puts both counts on the second line.
            activity.trackInfoShoutcast = status + newLine +
                    activity.getString(R.string.metadata_current_listeners, metadata.getCurrentListeners(), metadata.getUniqueListeners()) + newLine +
                    activity.getString(R.string.metadata_peak_listeners, metadata.getPeakListeners()) + newLine +
                    activity.getString(R.string.metadata_max_listeners, metadata.getMaxListeners()) + newLine +
                    activity.getString(R.string.metadata_bitrate, metadata.getBitrate());
        }
        else
        {
            activity.trackInfoTitle = item.getTitle();
            activity.trackInfoShoutcast = "";
        }

        // Streams have no artist, album or year, so these are blanked to clear values left from an
        // earlier item.
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoDescription = item.getDescription();

        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        // The task is cleared before showing the dialog, so no load stays recorded once the result
        // is shown.
        activity.trackInfoTask = null;

        activity.showDialog(2);
    }
}
