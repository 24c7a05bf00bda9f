package com.QuariBex;

/**
 * Opens the info dialog with only the item's title and URL, when no extra data is fetched.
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
		activity.dismissProgressDialog();
		activity.dismissTask();
		activity.trackInfoTitle = item.getTitle();
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoUrl = item.getUrl();
		activity.setTrackInfoMessage();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}	
}
