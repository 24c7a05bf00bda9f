package com.QuariBex;

final class VisibilityToggler implements Runnable {
    final Audio53883 audioActivity;

    VisibilityToggler(final Audio53883 audioActivity) {
        this.audioActivity = audioActivity;
    }

    @Override
    public final void run() {
        // Each run flips blinkShowsTime: visible (0) becomes invisible (4) and back again, which
        // makes the current time blink.
        if (this.audioActivity.timeCurrent != null) {
            if (this.audioActivity.blinkShowsTime) {
                this.audioActivity.timeCurrent.setVisibility(0);
            } else {
                this.audioActivity.timeCurrent.setVisibility(4);
            }
            final Audio53883 audioActivity = this.audioActivity;
            boolean z = !this.audioActivity.blinkShowsTime;
            audioActivity.blinkShowsTime = z;
        }
    }
}
