/*
 * When the dialog is cancelled, stops the player's pending task, clears the pending task and item,
 * and removes dialog 3; it does nothing when no task is pending.
 */
package com.QuariBex;

import android.content.DialogInterface;

final class RadioLoadCancelListener implements DialogInterface.OnCancelListener {
    final Audio53922 player;

    RadioLoadCancelListener(Audio53922 audio) {
        this.player = audio;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        if (player.pendingTask != null) {
            // Passing true lets the running background work be interrupted.
            player.pendingTask.cancel(true);
            Audio53922.clearPendingTask(player);
            Audio53922.clearPendingItem(player);
            player.removeDialog(3);
        }
    }
}
