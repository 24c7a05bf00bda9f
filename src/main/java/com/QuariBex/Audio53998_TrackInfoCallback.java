package com.QuariBex;

/**
 * Fills in the player's track fields from loaded track info and then shows the info dialog.
 */
final class Audio53998_TrackInfoCallback implements InfoCallback {

	final Audio53998 player;
	final AudioItem item;
	
	/**
	 * The item supplies the title and description. The loaded result supplies only artist, album
	 * and year.
	 */
	Audio53998_TrackInfoCallback(Audio53998 p, AudioItem a) {
		this.player = p;
		this.item = a;
	}
	
	/** Method to call after retrieving information for a new track to play. */
	@Override
	public final void onTrackInfoLoaded(TrackInfo result) {
		// Remove dialog
		player.removeDialog(3);
		// The lookup is finished here, so dialog 3 goes away and the pending item is cleared
		// before the fields are filled.
		player.trackInfoItem = null;
		
		// Title
		player.trackInfoTitle = item.getTitle();
		
		// Result
		if (result != null) {
			// A null result leaves artist, album and year empty so the info dialog never carries
			// values from an earlier track.
			player.trackInfoArtist = result.getArtist();
			player.trackInfoAlbum = result.getAlbum();
			player.trackInfoYear = result.getYear();
		} else {
			player.trackInfoArtist = "";
			player.trackInfoAlbum = "";
			player.trackInfoYear = "";
		}
		
		// Reset shoutcast metadata
		player.trackInfoShoutcast = "";
		
		// Description
		player.trackInfoDescription = item.getDescription();
		
		// Reset the info scroll position
		player.trackInfoScrollY = 0;
		
		// Show track info
		player.showingTrackInfo = true;
		// The fields above and showingTrackInfo must be set before the dialog opens.
		player.infoTask = null;
		// Dialog 2 reads every field set above, so it must stay the last step.
		player.showDialog(2);
	}
	
}
