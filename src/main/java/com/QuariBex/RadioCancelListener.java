/*
 * Clears the player's showingTrackInfo flag whenever the dialog this listener is attached to is
 * cancelled.
 */
package com.QuariBex;

import android.content.DialogInterface;

final class RadioCancelListener implements DialogInterface.OnCancelListener {
    final Audio53922 player;

    RadioCancelListener(Audio53922 audio) {
        this.player = audio;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        player.showingTrackInfo = false;
    }
}
