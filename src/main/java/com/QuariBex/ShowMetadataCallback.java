/*
 * Fills the activity's track info fields from loaded stream metadata and shows dialog 2. Before
 * that it removes dialog 3 and clears the pending item and task. With metadata it builds a title
 * with the stream title and a multi-line status block; otherwise only the item's title and
 * description are used. Artist, album and year are blanked on both paths.
 */
package com.QuariBex;

final class ShowMetadataCallback implements MetadataCallback
{
    final Audio54014 activity;
    final AudioItem item;


    ShowMetadataCallback(Audio54014 a, AudioItem i)
    {
        activity = a;
        item = i;
    }


    public final void onMetadataLoaded(StreamMetadata metadata)
    {
        activity.removeDialog(3);
        activity.trackInfoItem = null;
        String newLine = System.getProperty("line.separator");
        String info;

        // Null and the shared empty metadata both take the fallback branch, which blanks the
        // status text.
        if (metadata != null && metadata != StreamMetadata.empty())
        {
            // For example, item title "A" with stream title "B" becomes A, a blank line, then B,
            // joined with the platform line separator.
            info = metadata.getSongTitle();

            // If the 'Stream Title' has length greater than 0, then append it to the end of title
            if (info.length() > 0)
                activity.trackInfoTitle = item.getTitle() + newLine + newLine + info;
            else
                activity.trackInfoTitle = item.getTitle();

            // A nonzero status selects the online string; zero selects the offline one.
            if (metadata.getStatus() != 0)
                info = activity.getString(R.string.metadata_status_online);
            else
                info = activity.getString(R.string.metadata_status_offline);

            // Five lines result: online status, current and unique listeners, peak listeners,
            // maximum listeners and bitrate, each formatted by a string resource.
            activity.trackInfoShoutcast = info + newLine +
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

        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoDescription = item.getDescription();

        // Scroll is reset to 0, and showingTrackInfo is set before showDialog is called.
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;

        activity.trackInfoTask = null;

        activity.showDialog(2);
    }
}
