/*
 * Runnable that moves the Audio53883 seek bar and current-time label to the service's playback
 * position. While the service reports playing, it posts the screen's seekUpdater on the seek bar
 * to run 1000 ms later, so the refresh goes on each second until playback stops.
 */
package com.QuariBex;

final class ProgressUpdater implements Runnable {
    final Audio53883 audioActivity;

    ProgressUpdater(final Audio53883 audioActivity) {
        this.audioActivity = audioActivity;
    }

    @Override
    public final void run() {
        if (this.audioActivity.audioService != null) {
            if (this.audioActivity.seekBar != null) {
                final int position = this.audioActivity.audioService.getPosition();
                // A position of -1 still goes to the seek bar, but the label shows "0:00" instead
                // of a formatted time.
                if (position != -1) {
                    this.audioActivity.seekBar.setProgress(position);
                    Audio53883.showTimeCurrent(this.audioActivity, Audio53883.formatTime(position));
                } else {
                    this.audioActivity.seekBar.setProgress(position);
                    Audio53883.showTimeCurrent(this.audioActivity, "0:00");
                }
                if (this.audioActivity.audioService.isPlaying()) {
                    this.audioActivity.seekBar.postDelayed(this.audioActivity.seekUpdater, 1000);
                    return;
                }
                return;
            }
            // With no seek bar, only isPlaybackAnimated is called and nothing is posted again.
            Audio53883.isPlaybackAnimated();
        }
    }
}
