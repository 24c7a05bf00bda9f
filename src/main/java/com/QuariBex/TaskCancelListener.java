/*
 * On dialog cancel, cancels any running track-info task, clears it and its pending item, then
 * removes dialog 3. With no task, nothing happens, including the dialog removal.
 */
package com.QuariBex;

import android.content.DialogInterface;

final class TaskCancelListener implements DialogInterface.OnCancelListener {
	final Audio53929 player;
	
	TaskCancelListener(Audio53929 player) {
		this.player = player;
	}

	@Override
	public final void onCancel(DialogInterface dialog) {
		if (player.trackInfoTask != null) {
			player.trackInfoTask.cancel(true);
			player.trackInfoTask = null;
			player.pendingTrackItem = null;
			player.removeDialog(3);
		}
	}
}
