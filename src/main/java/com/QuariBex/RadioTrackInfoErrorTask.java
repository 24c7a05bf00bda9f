/*
 * When run, removes dialog 3 and shows a long toast with the unable_to_get_track_info message.
 */
package com.QuariBex;

import android.widget.Toast;

final class RadioTrackInfoErrorTask implements Runnable {
    final Audio53922 player;

    RadioTrackInfoErrorTask(Audio53922 audio) {
        this.player = audio;
    }

    @Override
    public final void run() {
        player.removeDialog(3);
        Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
