package com.QuariBex;

/**
 * Fills in the Audio53926 track info fields from a live stream's status and shows the info
 * dialog (2) in place of the progress dialog (3).
 */
final class StreamInfoCallback implements MetadataCallback {
	final Audio53926 player;
	final AudioItem item;
	
	StreamInfoCallback(Audio53926 player, AudioItem item) {
		this.player = player;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(StreamMetadata metadata) {
		// Loading dialog 3 is removed first, whatever the result.
		player.removeDialog(3);
		player.trackInfoItem = null;
		// Uses the platform separator; two in a row make the blank line, for example title, empty
		// line, song.
		String newLine = System.getProperty("line.separator");
		// Without metadata only the title is shown, with no stream details.
		if (metadata != null && metadata != StreamMetadata.empty()) {
			String songTitle = metadata.getSongTitle();
			// The song playing now follows the track title after a blank line.
			if (songTitle.length() > 0) {
				player.trackInfoTitle = item.getTitle() + newLine + newLine + songTitle;
			} else {
				player.trackInfoTitle = item.getTitle();
			}
			// Any nonzero status counts as online.
			String status;
			if (metadata.getStatus() != 0) {
				status = player.getString(R.string.metadata_status_online);
			} else {
				status = player.getString(R.string.metadata_status_offline);
			}
			// Five lines: status, current and unique listeners, peak, max, and bitrate, with no
			// trailing separator.
			player.trackInfoShoutcast = status + newLine
					+ player.getString(R.string.metadata_current_listeners, metadata.getCurrentListeners(), metadata.getUniqueListeners()) + newLine
					+ player.getString(R.string.metadata_peak_listeners, metadata.getPeakListeners()) + newLine
					+ player.getString(R.string.metadata_max_listeners, metadata.getMaxListeners()) + newLine
					+ player.getString(R.string.metadata_bitrate, metadata.getBitrate());
		} else {
			player.trackInfoTitle = item.getTitle();
			player.trackInfoShoutcast = "";
		}
		// A stream has no artist, album or year, so earlier values are cleared.
		player.trackInfoArtist = "";
		player.trackInfoAlbum = "";
		player.trackInfoYear = "";
		player.trackInfoDescription = item.getDescription();
		// Scroll is reset so RadioScrollRunnable-style restores start dialog 2 at the top.
		player.trackInfoScrollY = 0;
		player.showingTrackInfo = true;
		player.trackInfoTask = null;
		player.showDialog(2);
	}
}
