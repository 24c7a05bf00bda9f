/*
 * Turns user drags on the seek bar into seeks on the audio service and keeps the time label in
 * step with the thumb.
 */
package com.QuariBex;

import android.widget.SeekBar;

final class AudioSeekBarListener implements SeekBar.OnSeekBarChangeListener {
	final Audio53926 player;
	
	AudioSeekBarListener(Audio53926 player) {	
		this.player = player;
	}

	@Override
	public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Skips progress set by code, as well as any drag made while no service is bound.
		if (fromUser && player.audioService != null) {
			// Seeks only while the player plays its own playlist; otherwise only the label moves.
			if (player.isPlayingPlaylist())
				player.audioService.seekTo(progress);
			player.setCurrentTime(TimeFormatter.format(progress));
		}
	}

	@Override
	public final void onStartTrackingTouch(SeekBar seekBar) { }

	@Override
	public final void onStopTrackingTouch(SeekBar seekBar) { }
}
