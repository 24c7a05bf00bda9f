package com.QuariBex;

import android.view.View;

final class VisibilityToggler implements Runnable {
    final Audio53883 audioActivity;

    VisibilityToggler(final Audio53883 audioActivity) {
        this.audioActivity = audioActivity;
    }

    @Override
    public final void run() {
        // Each run flips blinkShowsTime: visible becomes invisible and back again, which makes the
        // current time blink.
        if (this.audioActivity.timeCurrent != null) {
            if (this.audioActivity.blinkShowsTime) {
                this.audioActivity.timeCurrent.setVisibility(View.VISIBLE);
            } else {
                this.audioActivity.timeCurrent.setVisibility(View.INVISIBLE);
            }
            this.audioActivity.blinkShowsTime = !this.audioActivity.blinkShowsTime;
        }
    }
}
