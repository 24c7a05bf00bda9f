package com.QuariBex;

import android.widget.SeekBar;

/**
 * Only user drags seek the service; changes made by the progress ticker are ignored here.
 */
final class Audio53998_SeekListener implements SeekBar.OnSeekBarChangeListener {

	final Audio53998 player;
	
	Audio53998_SeekListener(Audio53998 p) {
		this.player = p;
	}
	
	/** Called when the progress has been changed. */
	@Override
	public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// If it's come from the user and we're live
		if (fromUser && player.audioService != null) {
			// If playing a file from the playlist
			if (player.isPlayingPlaylist()) {
				// Go there
				player.audioService.seekTo(progress);
			}
			
			// Update current time meter
			player.setCurrentTime(TimeFormatter.format(progress));
		}
	}
	
	/**
	 * Touch start and stop need no handling, because onProgressChanged seeks on every user change
	 * during the drag.
	 */
	@Override
	public final void onStartTrackingTouch(SeekBar seekBar) {
		
	}
	
	@Override
	public final void onStopTrackingTouch(SeekBar seekBar) {
		
	}
	
}
