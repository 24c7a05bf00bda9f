/*
 * Turns user drags of the seek bar into seeks on the owner's audio service and shows the dragged
 * position as the current time.
 */
package com.QuariBex;

import android.widget.SeekBar;

final class Audio53883_SeekProgressListener
    implements android.widget.SeekBar.OnSeekBarChangeListener
{
    Audio53883_SeekProgressListener(Audio53883 audio53883)
    {
        audio = audio53883;
    }

    @Override
    public final void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser)
    {
        // Changes made by code (fromUser false) are ignored, so programmatic setProgress calls
        // never seek the player.
        if(fromUser && audio.audioService != null)
        {
            if(audio.isPlayingPlaylist())
                audio.audioService.seekTo(progress);
            // The time text follows the drag even when the owner's playlist is not the one
            // playing, though no seek happens then.
            Audio53883.showTimeCurrent(audio, Audio53883.formatTime(progress));
        }
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekbar)
    {
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekbar)
    {
    }

    final Audio53883 audio;
}
