package com.QuariBex;

/**
 * Fills in the player's track fields from loaded track info and then shows the info dialog.
 */
final class Audio53996_TrackInfoCallback implements InfoCallback {

	final Audio53996 player;
	final AudioItem item;
	
	Audio53996_TrackInfoCallback(Audio53996 p, AudioItem a) {
		this.player = p;
		this.item = a;
	}
	
	/** Method to call after retrieving information for a new track to play. */
	@Override
	public final void onTrackInfoLoaded(TrackInfo result) {
		// Remove dialog
		player.removeDialog(3);
		// trackInfoItem is cleared together with the dialog, so the lookup no longer counts as in
		// progress.
		player.trackInfoItem = null;
		
		// Title
		player.trackTitle = item.getTitle();
		
		// Result
		if (result != null) {
			// A null result leaves artist, album and year empty so the info string never carries
			// values from an earlier track.
			player.trackArtist = result.getArtist();
			player.trackAlbum = result.getAlbum();
			player.trackYear = result.getYear();
		} else {
			player.trackArtist = "";
			player.trackAlbum = "";
			player.trackYear = "";
		}
		
		// Reset shoutcast metadata
		player.trackShoutcast = "";
		
		// Description
		player.trackDescription = item.getDescription();
		
		// Scroll the info to its top
		player.trackInfoScrollY = 0;
		
		// Show track info
		player.showingTrackInfo = true;
		// showingTrackInfo must be set before the dialog opens.
		player.pendingTask = null;
		// trackShoutcast is always empty on this path, so no stream status text carries over from
		// a stream item.
		player.showDialog(2);
	}
	
}
