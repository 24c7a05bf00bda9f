/*
 * Removes dialog 3 and shows a long toast with the unable-to-get-track-info message.
 */
package com.QuariBex;

import android.widget.Toast;

final class Audio53929_TrackInfoErrorRunnable implements Runnable {
	final Audio53929 activity;
	
	Audio53929_TrackInfoErrorRunnable(Audio53929 activity) {
		this.activity = activity;
	}
	
	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
