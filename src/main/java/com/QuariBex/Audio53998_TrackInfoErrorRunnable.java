/*
 * Removes dialog 3 and then shows a long toast telling the user the track info could not be
 * retrieved.
 */
package com.QuariBex;

import android.widget.Toast;

final class Audio53998_TrackInfoErrorRunnable implements Runnable {

	final Audio53998 player;
	
	Audio53998_TrackInfoErrorRunnable(Audio53998 p) {
		this.player = p;
	}
	
	@Override
	public final void run() {
		player.removeDialog(3);
		Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
}
