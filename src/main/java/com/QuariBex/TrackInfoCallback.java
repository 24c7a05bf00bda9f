package com.QuariBex;

/**
 * Fills in the player's track fields from loaded track info and then shows the info dialog.
 */
final class TrackInfoCallback implements InfoCallback {

	final Audio53996 player;
	final AudioItem audio;
	
	TrackInfoCallback(Audio53996 p, AudioItem a) {
		this.player = p;
		this.audio = a;
	}
	
	/** Method to call after retrieving information for a new track to play. */
	@Override
	public final void onTrackInfoLoaded(TrackInfo result) {
		// Remove dialog
		player.removeDialog(3);
		player.hideRefreshProgress();
		
		// Title
		player.trackTitle = audio.getTitle();
		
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
		
		// Source
		player.trackSource = audio.getSource();
		
		// Create info string
		player.prepareTrackInfo();
		
		// Show track info
		player.showingTrackInfo = true;
		// The fields above must be set before prepareTrackInfo, and showingTrackInfo must be set
		// before the dialog opens.
		player.refreshTrackInfo();
		player.showDialog(2);
	}
	
}
