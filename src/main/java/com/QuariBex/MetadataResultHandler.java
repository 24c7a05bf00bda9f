/*
 * Turns loaded stream metadata into the track-info fields of an Audio53883 screen for one
 * AudioItem, then opens dialog 2. It removes dialog 3 and builds title and status text from the
 * metadata, or from the item alone when there is none. It clears artist, album and year and sets
 * showingTrackInfo before showing the dialog.
 */
package com.QuariBex;

final class MetadataResultHandler implements MetadataCallback {
    final Audio53883 audio;
    final AudioItem item;

    MetadataResultHandler(final Audio53883 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(final StreamMetadata streamMetadata) {
        this.audio.removeDialog(3);
        Audio53883.clearTrackInfoItem(this.audio);
        // A null result and the instance returned by StreamMetadata.empty(), compared by identity,
        // are treated alike: the title comes from the item only and the status text is empty.
        if (streamMetadata == null || streamMetadata == StreamMetadata.empty()) {
            this.audio.trackInfoTitle = this.item.getTitle();
            this.audio.trackInfoShoutcast = "";
        } else {
            final String newLine = System.getProperty("line.separator");
            // A non-empty song title goes after a blank line, e.g. "Radio One", separator,
            // separator, "Song X".
            if (streamMetadata.getSongTitle().length() > 0) {
                this.audio.trackInfoTitle = this.item.getTitle() + newLine + newLine + streamMetadata.getSongTitle();
            } else {
                this.audio.trackInfoTitle = this.item.getTitle();
            }
            // Five lines: online or offline (by a non-zero status), current and unique listeners,
            // peak, max, then bitrate with no separator after it.
            this.audio.trackInfoShoutcast = ((streamMetadata.getStatus() != 0 ? this.audio.getString(R.string.metadata_status_online) : this.audio.getString(R.string.metadata_status_offline)) + newLine + this.audio.getString(R.string.metadata_current_listeners, Integer.valueOf(streamMetadata.getCurrentListeners()), Integer.valueOf(streamMetadata.getUniqueListeners())) + newLine + this.audio.getString(R.string.metadata_peak_listeners, Integer.valueOf(streamMetadata.getPeakListeners())) + newLine + this.audio.getString(R.string.metadata_max_listeners, Integer.valueOf(streamMetadata.getMaxListeners())) + newLine) + this.audio.getString(R.string.metadata_bitrate, Integer.valueOf(streamMetadata.getBitrate()));
        }
        // Streams carry no artist, album or year, so these are cleared, and the description comes from
        // the item.
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoDescription = this.item.getDescription();
        // Scroll position and the pending task are cleared on the screen before showingTrackInfo
        // is set and dialog 2 is shown.
        Audio53883.resetTrackInfoScrollY(this.audio);
        this.audio.showingTrackInfo = true;
        Audio53883.clearTrackInfoTask(this.audio);
        this.audio.showDialog(2);
    }
}
