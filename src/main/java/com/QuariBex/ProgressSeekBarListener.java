/*
 * Seeks the audio service as the user drags, but only while the activity plays its current
 * playlist; the time label follows the drag either way. Changes made by code, or made with no
 * service bound, are ignored.
 */
package com.QuariBex;

import android.widget.SeekBar;

final class ProgressSeekBarListener implements SeekBar.OnSeekBarChangeListener {
	final Audio53929 player;
	
	ProgressSeekBarListener(Audio53929 player) {
		this.player = player;
	}
	
	@Override
	public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		if (fromUser && player.audioService != null) {
			if (player.isPlayingCurrentPlaylist())
				player.audioService.seekTo(progress);
			player.setCurrentTime(TimeFormatter.format(progress));
		}
	}

	@Override
	public final void onStartTrackingTouch(SeekBar seekBar) { }

	@Override
	public final void onStopTrackingTouch(SeekBar seekBar) { }
}
