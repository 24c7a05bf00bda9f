/*
 * Clears showingTrackInfo when any dialog button is clicked, whichever one it is, just as the
 * cancel listener does on cancel.
 */
package com.QuariBex;

import android.content.DialogInterface;

final class PlayerClickListener implements DialogInterface.OnClickListener {
    final Audio53921 player;

    PlayerClickListener(Audio53921 audio) {
        this.player = audio;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        player.showingTrackInfo = false;
    }
}
