/*
 * Removes dialog 3, then shows a long toast reporting that track info could not be retrieved.
 */
package com.QuariBex;

import android.widget.Toast;

final class Audio53996_TrackInfoErrorRunnable implements Runnable {

	final Audio53996 player;
	
	Audio53996_TrackInfoErrorRunnable(Audio53996 p) {
		this.player = p;
	}
	
	@Override
	public final void run() {
		player.removeDialog(3);
		Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
}
