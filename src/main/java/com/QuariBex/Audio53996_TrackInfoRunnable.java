package com.QuariBex;

/**
 * Shows the info dialog with only the title and description, clearing every other field.
 */
final class Audio53996_TrackInfoRunnable implements Runnable {

	final Audio53996 player;
	final AudioItem item;
	
	Audio53996_TrackInfoRunnable(Audio53996 p, AudioItem a) {
		this.player = p;
		this.item = a;
	}
	
	@Override
	public final void run() {
		// Clears the same pending state as a finished lookup, so a later back press cancels
		// nothing.
		player.removeDialog(3);
		player.trackInfoItem = null;
		player.pendingTask = null;
		
		// Title
		player.trackTitle = item.getTitle();
		// Clearing these fields keeps values from the last track out of the info dialog shown
		// below.
		player.trackArtist = "";
		player.trackAlbum = "";
		player.trackYear = "";
		// Reset shoutcast metadata
		player.trackShoutcast = "";
		// Description
		player.trackDescription = item.getDescription();
		// Scroll the info to its top
		player.trackInfoScrollY = 0;
		// Show track info
		player.showingTrackInfo = true;
		// Opened only after every field above is set.
		player.showDialog(2);
	}
	
}
