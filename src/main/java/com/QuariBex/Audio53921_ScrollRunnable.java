/*
 * Scrolls the track-info view back to the player's saved vertical offset, with horizontal offset
 * 0; trackInfoScrollY is read when run, not when constructed.
 */
package com.QuariBex;

import android.widget.ScrollView;

final class Audio53921_ScrollRunnable implements Runnable {
    final Audio53921 player;
    final ScrollView scrollView;

    Audio53921_ScrollRunnable(Audio53921 audio, ScrollView scrollview) {
        this.player = audio;
        this.scrollView = scrollview;
    }

    @Override
    public final void run() {
        scrollView.scrollTo(0, player.trackInfoScrollY);
    }
}
