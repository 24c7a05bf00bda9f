/*
 * When run, scrolls the given view back to the player's saved trackInfoScrollY, with the
 * horizontal offset kept at 0.
 */
package com.QuariBex;

import android.widget.ScrollView;

final class RadioScrollRunnable implements Runnable {
    final Audio53922 player;
    final ScrollView scrollView;

    RadioScrollRunnable(Audio53922 audio, ScrollView scrollview) {
        this.player = audio;
        this.scrollView = scrollview;
    }

    @Override
    public final void run() {
        scrollView.scrollTo(0, player.trackInfoScrollY);
    }
}
