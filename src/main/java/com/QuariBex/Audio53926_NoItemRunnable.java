package com.QuariBex;

import android.widget.Toast;

/**
 * Closes the progress dialog (3) of the Audio53926 player screen and reports that track info
 * could not be had.
 */
final class Audio53926_NoItemRunnable implements Runnable {
	final Audio53926 player;
	
	/**
	 * removeDialog rather than dismissDialog, so dialog 3 is built anew the next time it is shown.
	 */
	Audio53926_NoItemRunnable(Audio53926 player) {
		this.player = player;
	}

	@Override
	public final void run() {
		player.removeDialog(3);
		Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
