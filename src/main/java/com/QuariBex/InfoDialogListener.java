/*
 * Fills the activity's track-info fields from looked-up track info for one item, then removes
 * dialog 3 and shows dialog 2. A null result blanks artist, album and year. Stream text is always
 * cleared, and the pending item and task are reset.
 */
package com.QuariBex;

final class InfoDialogListener implements InfoCallback {
	final Audio53929 activity;
	final AudioItem item;
	
	InfoDialogListener(Audio53929 activity, AudioItem item) {
		this.activity = activity;	
		this.item = item;
	}	

	@Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
		activity.removeDialog(3);
		activity.pendingTrackItem = null;
		activity.trackInfoTitle = item.getTitle();
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.getArtist();
			activity.trackInfoAlbum = trackInfo.getAlbum();
			activity.trackInfoYear = trackInfo.getYear();
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.getDescription();
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.trackInfoTask = null;
		activity.showDialog(2);
    }
    
}
