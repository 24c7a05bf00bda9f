/*
 * Runs when metadata for one item arrives. It removes dialog 3, writes trackTitle, trackShoutcast
 * and the other track fields, then sets showingTrackInfo and shows dialog 2. trackInfoItem and
 * pendingTask are cleared so that a new request is not held up.
 */
package com.QuariBex;

/**
 * Same as Audio53929_MetadataDialogListener, but writes the track fields of Audio53996.
 */
final class Audio53996_MetadataDialogListener implements MetadataCallback {
	final Audio53996 activity;
	final AudioItem item;
	
	Audio53996_MetadataDialogListener(Audio53996 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onMetadataLoaded(StreamMetadata metaData) {
		activity.removeDialog(3);
		activity.trackInfoItem = null;
		// Null or the shared empty instance, checked by reference, gives just the item's title and
		// an empty stream block.
		if (metaData != null && metaData != StreamMetadata.empty()) {
			final String newLine = System.getProperty("line.separator");
			// Example: item "Radio" and song "Tune" give "Radio", an empty line, then "Tune"; an
			// empty song title leaves "Radio" alone.
			if (metaData.getSongTitle().length() > 0)
				activity.trackTitle = item.getTitle() + newLine + newLine + metaData.getSongTitle();
			else
				activity.trackTitle = item.getTitle();
			
			final StringBuilder msg = new StringBuilder();
			// The status line reads online for any nonzero status, offline for 0.
			msg.append(metaData.getStatus() != 0 ? activity.getString(R.string.metadata_status_online) : activity.getString(R.string.metadata_status_offline));
			msg.append(newLine);
			msg.append(activity.getString(R.string.metadata_current_listeners, metaData.getCurrentListeners(), metaData.getUniqueListeners()));
			msg.append(newLine);
			msg.append(activity.getString(R.string.metadata_peak_listeners, metaData.getPeakListeners()));	
			msg.append(newLine);
			msg.append(activity.getString(R.string.metadata_max_listeners, metaData.getMaxListeners()));
			msg.append(newLine);
			msg.append(activity.getString(R.string.metadata_bitrate, metaData.getBitrate()));
			activity.trackShoutcast = msg.toString();
		} else {
			activity.trackTitle = item.getTitle();
			activity.trackShoutcast = "";
		}
		// These stay blank on both paths; only the item's own description is filled.
		activity.trackArtist = "";
		activity.trackAlbum = "";
		activity.trackYear = "";
		activity.trackDescription = item.getDescription();
		// Reset so the dialog opens scrolled to the top.
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.pendingTask = null;
		activity.showDialog(2);
	}	
}
