package com.QuariBex;

/**
 * When an asset of the Audio53926 player screen can't be opened for its tags, shows the info
 * dialog (2) with the item's title and description only.
 */
final class ItemErrorRunnable implements Runnable {
	final Audio53926 player;
	final AudioItem item;
	
	ItemErrorRunnable(Audio53926 player, AudioItem item) {
		this.player = player;
		this.item = item;
	}

	@Override
	public final void run() {
		// The progress dialog 3 is removed before the info dialog 2 is shown.
		player.removeDialog(3);
		player.trackInfoItem = null;
		player.trackInfoTask = null;
		player.trackInfoTitle = item.getTitle();
		// The tags are cleared rather than kept from the previous item.
		player.trackInfoArtist = "";
		player.trackInfoAlbum = "";
		player.trackInfoYear = "";
		player.trackInfoShoutcast = "";
		player.trackInfoDescription = item.getDescription();
		// New content starts at the top.
		player.trackInfoScrollY = 0;
		player.showingTrackInfo = true;
		player.showDialog(2);
	}
}
