package com.QuariBex;

/**
 * Shows the info dialog with only the title and description, clearing every other field.
 */
final class Audio53998_TrackInfoRunnable implements Runnable {

	final Audio53998 player;
	final AudioItem item;
	
	Audio53998_TrackInfoRunnable(Audio53998 p, AudioItem a) {
		this.player = p;
		this.item = a;
	}
	
	@Override
	public final void run() {
		player.removeDialog(3);
		player.trackInfoItem = null;
		// Both lookup references are cleared here, the same way the loaded-info callback clears
		// them.
		player.infoTask = null;
		
		// Title
		player.trackInfoTitle = item.getTitle();
		// Clearing these fields keeps values from the last track out of the info dialog shown
		// below.
		player.trackInfoArtist = "";
		player.trackInfoAlbum = "";
		player.trackInfoYear = "";
		// Reset shoutcast metadata
		player.trackInfoShoutcast = "";
		// Description
		player.trackInfoDescription = item.getDescription();
		// Reset the info scroll position
		player.trackInfoScrollY = 0;
		// Show track info
		player.showingTrackInfo = true;
		// Dialog 2 opens only after every field and showingTrackInfo are set, so it never shows a
		// half-filled track.
		player.showDialog(2);
	}
	
}
