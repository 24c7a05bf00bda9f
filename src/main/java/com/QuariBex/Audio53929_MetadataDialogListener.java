/*
 * Receives stream metadata for one item, fills the activity's track-info fields from it, then
 * removes dialog 3 and shows dialog 2. pendingTrackItem and trackInfoTask are cleared so that a
 * new request can start.
 */
package com.QuariBex;

final class Audio53929_MetadataDialogListener implements MetadataCallback {
	final Audio53929 activity;
	final AudioItem item;
	
	Audio53929_MetadataDialogListener(Audio53929 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onMetadataLoaded(StreamMetadata metaData) {
		activity.removeDialog(3);
		activity.pendingTrackItem = null;
		// A null result or the shared empty instance, compared by reference, falls back to the
		// item's title with no stream text.
		if (metaData != null && metaData != StreamMetadata.empty()) {
			final String newLine = System.getProperty("line.separator");
			// Example: item "Radio" with song "Tune" gives "Radio", a blank line, then "Tune".
			if (metaData.getSongTitle().length() > 0)
				activity.trackInfoTitle = item.getTitle() + newLine + newLine + metaData.getSongTitle();
			else
				activity.trackInfoTitle = item.getTitle();
			
			final StringBuilder msg = new StringBuilder();
			// Any nonzero status counts as online.
			msg.append(metaData.getStatus() != 0 ? activity.getString(R.string.metadata_status_online) : activity.getString(R.string.metadata_status_offline));
			msg.append(newLine);
			msg.append(activity.getString(R.string.metadata_current_listeners, metaData.getCurrentListeners(), metaData.getUniqueListeners()));
			msg.append(newLine);
			msg.append(activity.getString(R.string.metadata_peak_listeners, metaData.getPeakListeners()));	
			msg.append(newLine);
			msg.append(activity.getString(R.string.metadata_max_listeners, metaData.getMaxListeners()));
			msg.append(newLine);
			msg.append(activity.getString(R.string.metadata_bitrate, metaData.getBitrate()));
			activity.trackInfoShoutcast = msg.toString();
		} else {
			activity.trackInfoTitle = item.getTitle();
			activity.trackInfoShoutcast = "";
		}
		// Artist, album and year are blanked on both paths; only the item's description is kept.
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoDescription = item.getDescription();
		// The scroll position resets so the new text opens at the top.
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.trackInfoTask = null;
		activity.showDialog(2);
	}	
}
