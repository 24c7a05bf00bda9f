package com.QuariBex;

/**
 * Builds the title and server status text from stream metadata, then shows the info dialog.
 */
final class StreamMetadataCallback implements MetadataCallback {

	final Audio53998 player;
	final AudioItem audio;
	
	StreamMetadataCallback(Audio53998 p, AudioItem a) {
		this.player = p;
		this.audio = a;
	}
	
	/** Method to call after retrieving the stream metadata of a track. */
	@Override
	public final void onMetadataLoaded(StreamMetadata result) {
		// Remove dialog
		player.removeDialog(3);
		player.hideRefreshProgress();
		
		// If metadata was retrieved
		if (result != null && result != StreamMetadata.none()) {
			// If there's a song title
			if (result.getSongTitle().length() > 0) {
				// A song title is added after a blank line, for example "Title", an empty line,
				// then "Song".
				player.trackTitle = audio.getTitle() + System.getProperty("line.separator") + System.getProperty("line.separator") 
					+ result.getSongTitle();
			// Otherwise use the file title alone
			} else {
				player.trackTitle = audio.getTitle();
			}
			
			// Reset other track info
			player.trackArtist = "";
			player.trackAlbum = "";
			player.trackYear = "";
			
			// Source
			player.trackSource = audio.getSource();
			
			// Server metadata track info
			player.trackShoutcast = 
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
			// With no metadata, only the title and source remain and the server info is cleared.
			player.trackTitle = audio.getTitle();
			
			// Reset other track info
			player.trackArtist = "";
			player.trackAlbum = "";
			player.trackYear = "";
			
			// Source
			player.trackSource = audio.getSource();
			
			// No server metadata track info
			player.trackShoutcast = "";
		}
		
		// Finally, generate full info string using above
		player.prepareTrackInfo();
		
		// Show track info
		player.showingTrackInfo = true;
		player.refreshTrackInfo();
		player.showDialog(2);
	}

}
