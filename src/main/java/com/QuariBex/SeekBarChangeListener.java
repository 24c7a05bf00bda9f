package com.QuariBex;

import android.widget.SeekBar;

/**
 * Seek-bar callback for the Audio54015 screen. Only user drags are acted on; programmatic
 * setProgress calls arrive with from_user false and are ignored.
 */
final class SeekBarChangeListener implements SeekBar.OnSeekBarChangeListener
{
    final Audio54015 audio;

    SeekBarChangeListener(Audio54015 lAudio)
    {
        this.audio = lAudio;
    }

    @Override
    public final void onProgressChanged(SeekBar seek_bar, int progress, boolean from_user)
    {
        // With no bound service nothing happens, not even a time text update.
        if(from_user && audio.audioService != null)
        {
            // The time text follows the thumb, but the service only seeks when it plays this
            // playlist.
            if(audio.isPlaylistPlaying())
            {
                // Progress is used as a position in getPosition's units, because SeekBarUpdater
                // writes those same values into the bar.
                audio.audioService.seekTo(progress);
            }
            audio.setCurrentTimeText(TimeFormatter.format(progress));
        }
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seek_bar)
    {
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seek_bar)
    {
    }
}
