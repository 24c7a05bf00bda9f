package com.QuariBex;

/**
 * Builds the title and server status text from stream metadata, then shows the info dialog.
 */
final class StreamMetadataCallback implements MetadataCallback {

	final Audio53998 player;
	final AudioItem item;
	
	StreamMetadataCallback(Audio53998 p, AudioItem a) {
		this.player = p;
		this.item = a;
	}
	
	/** Method to call after retrieving the stream metadata of a track. */
	@Override
	public final void onMetadataLoaded(StreamMetadata result) {
		// Remove dialog
		player.removeDialog(3);
		player.trackInfoItem = null;
		
		// If metadata was retrieved
		if (result != null && result != StreamMetadata.empty()) {
			// If there's a song title
			if (result.getSongTitle().length() > 0) {
				// A song title is added after a blank line, for example "Title", an empty line,
				// then "Song".
				player.trackInfoTitle = item.getTitle() + System.getProperty("line.separator") + System.getProperty("line.separator") 
					+ result.getSongTitle();
			// Otherwise use the file title alone
			} else {
				player.trackInfoTitle = item.getTitle();
			}
			
			// Reset other track info
			player.trackInfoArtist = "";
			player.trackInfoAlbum = "";
			player.trackInfoYear = "";
			
			// Description
			player.trackInfoDescription = item.getDescription();
			
			// Server metadata track info
			player.trackInfoShoutcast = 
				(result.getStatus() != 0 ? player.getString(R.string.metadata_status_online) : player.getString(R.string.metadata_status_offline))
				+ System.getProperty("line.separator")
				+ player.getString(R.string.metadata_current_listeners, result.getCurrentListeners(), result.getUniqueListeners())
				+ System.getProperty("line.separator")
				+ player.getString(R.string.metadata_peak_listeners, result.getPeakListeners())
				+ System.getProperty("line.separator")
				+ player.getString(R.string.metadata_max_listeners, result.getMaxListeners())
				+ System.getProperty("line.separator")
				+ player.getString(R.string.metadata_bitrate, result.getBitrate());
		// If metadata not retrieved
		} else {
			// With no metadata, only the title and description remain and the server info is cleared.
			player.trackInfoTitle = item.getTitle();
			
			// Reset other track info
			player.trackInfoArtist = "";
			player.trackInfoAlbum = "";
			player.trackInfoYear = "";
			
			// Description
			player.trackInfoDescription = item.getDescription();
			
			// No server metadata track info
			player.trackInfoShoutcast = "";
		}
		
		// Finally, reset the info scroll position
		player.trackInfoScrollY = 0;
		
		// Show track info
		player.showingTrackInfo = true;
		player.infoTask = null;
		player.showDialog(2);
	}

}
