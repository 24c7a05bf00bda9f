/*
 * Clears showingTrackInfo when the dialog it is attached to is cancelled, for example by the back
 * key, so the player no longer treats track info as open.
 */
package com.QuariBex;

import android.content.DialogInterface;

final class PlayerCancelListener implements DialogInterface.OnCancelListener {
    final Audio53921 player;

    PlayerCancelListener(Audio53921 audio) {
        this.player = audio;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        player.showingTrackInfo = false;
    }
}
