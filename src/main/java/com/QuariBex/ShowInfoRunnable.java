package com.QuariBex;

/**
 * Opens the info dialog with only the item's title and description, when no extra data is fetched.
 */
final class ShowInfoRunnable implements Runnable {
	final Audio53929 activity;
	final AudioItem item;
	
	ShowInfoRunnable(Audio53929 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.pendingTrackItem = null;
		activity.trackInfoTask = null;
		activity.trackInfoTitle = item.getTitle();
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.getDescription();
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}	
}
