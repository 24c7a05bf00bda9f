/*
 * Clears the player's showingTrackInfo flag when any button of the dialog this listener is
 * attached to is clicked.
 */
package com.QuariBex;

import android.content.DialogInterface;

final class RadioClickListener implements DialogInterface.OnClickListener {
    final Audio53922 player;

    RadioClickListener(Audio53922 audio) {
        this.player = audio;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        player.showingTrackInfo = false;
    }
}
