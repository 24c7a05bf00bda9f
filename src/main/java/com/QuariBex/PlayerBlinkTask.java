/*
 * Each run flips the Audio53921 current-time view between visible and invisible and then inverts
 * blinkShowsTime, so the next run does the opposite. With no time view nothing changes and the
 * flag stays put. The task does not reschedule itself.
 */
package com.QuariBex;

import android.view.View;

final class PlayerBlinkTask implements Runnable {
    final Audio53921 player;

    PlayerBlinkTask(Audio53921 audio) {
        this.player = audio;
    }

    @Override
    public final void run() {
        if (player.currentTimeView != null) {
            if (player.blinkShowsTime)
                player.currentTimeView.setVisibility(View.VISIBLE);
            else
                player.currentTimeView.setVisibility(View.INVISIBLE);
            player.blinkShowsTime = !player.blinkShowsTime;
        }
    }
}
