/*
 * Receives stream metadata for an Audio53922 item and turns it into the player's track-info fields
 * before showing dialog 2. Without metadata only the item title is used. Otherwise the song title
 * is added after a blank line, and a stream text lists status, current and unique listeners, peak,
 * max and bitrate, one per line. Artist, album and year are always emptied and the description
 * comes from the item.
 */
package com.QuariBex;

final class StreamInfoListener implements MetadataCallback {
    final Audio53922 player;
    final AudioItem item;

    StreamInfoListener(Audio53922 audio, AudioItem audioitem) {
        this.player = audio;
        this.item = audioitem;
    }

    @Override
    public final void onMetadataLoaded(StreamMetadata streammetadata) {
        player.removeDialog(3);
        Audio53922.clearPendingItem(player);
        // Null and the shared empty instance both mean no metadata; == compares identity, so a
        // separate object that is merely empty takes the other branch.
        if (streammetadata == null || streammetadata == StreamMetadata.empty()) {
            player.trackInfoTitle = item.getTitle();
            player.trackInfoShoutcast = "";
        } else {
            String newLine = System.getProperty("line.separator");
            // For item title "Jazz" and song "Track A" the title becomes "Jazz", an empty line,
            // then "Track A"; an empty song title leaves just "Jazz".
            if (streammetadata.getSongTitle().length() > 0)
                player.trackInfoTitle = (new StringBuilder()).append(item.getTitle()).append(newLine).append(newLine).append(streammetadata.getSongTitle()).toString();
            else
                player.trackInfoTitle = item.getTitle();
            String status;
            // Any non-zero status counts as online; only 0 reads as offline.
            if (streammetadata.getStatus() != 0)
                status = player.getString(R.string.metadata_status_online);
            else
                status = player.getString(R.string.metadata_status_offline);
            StringBuilder stringbuilder = (new StringBuilder()).append(status).append(newLine);
            stringbuilder = stringbuilder.append(player.getString(R.string.metadata_current_listeners, new Object[] {
                Integer.valueOf(streammetadata.getCurrentListeners()), Integer.valueOf(streammetadata.getUniqueListeners())
            })).append(newLine);
            stringbuilder = stringbuilder.append(player.getString(R.string.metadata_peak_listeners, new Object[] {
                Integer.valueOf(streammetadata.getPeakListeners())
            })).append(newLine);
            stringbuilder = stringbuilder.append(player.getString(R.string.metadata_max_listeners, new Object[] {
                Integer.valueOf(streammetadata.getMaxListeners())
            })).append(newLine);
            // The bitrate line gets no trailing separator, so the text ends on it.
            player.trackInfoShoutcast = stringbuilder.append(player.getString(R.string.metadata_bitrate, new Object[] {
                Integer.valueOf(streammetadata.getBitrate())
            })).toString();
        }
        player.trackInfoArtist = "";
        player.trackInfoAlbum = "";
        player.trackInfoYear = "";
        player.trackInfoDescription = item.getDescription();
        Audio53922.resetTrackInfoScroll(player);
        player.showingTrackInfo = true;
        // The pending task is cleared only after all fields are set, while the pending item is
        // cleared as soon as dialog 3 is removed.
        Audio53922.clearPendingTask(player);
        player.showDialog(2);
    }
}
