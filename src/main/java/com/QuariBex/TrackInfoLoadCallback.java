package com.QuariBex;

/**
 * Fills in the Audio53926 track info fields from a file's tags and shows the info dialog (2) in
 * place of the progress dialog (3).
 */
final class TrackInfoLoadCallback implements InfoCallback {
	final Audio53926 player;
	final AudioItem item;
	
	TrackInfoLoadCallback(Audio53926 player, AudioItem item) {
		this.player = player;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo info) {
		// The progress dialog goes before the info dialog is shown.
		player.removeDialog(3);
		player.trackInfoItem = null;
		player.trackInfoTitle = item.getTitle();
		// A null info clears artist, album and year rather than keeping old values.
		if (info != null) {
			// Tags the file lacks arrive as null and are stored as null.
			player.trackInfoArtist = info.getArtist();
			player.trackInfoAlbum = info.getAlbum();
			player.trackInfoYear = info.getYear();
		} else {
			player.trackInfoArtist = "";
			player.trackInfoAlbum = "";
			player.trackInfoYear = "";
		}
		// A file has no stream details.
		player.trackInfoShoutcast = "";
		player.trackInfoDescription = item.getDescription();
		player.trackInfoScrollY = 0;
		player.showingTrackInfo = true;
		// Cleared once the result is in, so the lookup no longer counts as running.
		player.trackInfoTask = null;
		// Shown last, once every field it displays has been set.
		player.showDialog(2);
	}
}
