/*
 * Handles drags on the player's seek bar while the audio service is bound. The service seeks only
 * when this playlist is playing, but the time text always follows the thumb.
 */
package com.QuariBex;

import android.widget.SeekBar;

final class RadioSeekBarListener implements SeekBar.OnSeekBarChangeListener {
    final Audio53922 player;

    RadioSeekBarListener(Audio53922 audio) {
        this.player = audio;
    }

    @Override
    public final void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser) {
        // Programmatic setProgress calls arrive with fromUser false and are ignored.
        if (fromUser && player.audioService != null) {
            if (player.isPlaylistPlaying())
                player.audioService.seekTo(progress);
            Audio53922.showCurrentTime(player, Audio53922.formatTime(progress));
        }
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekbar) {
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekbar) {
    }
}
