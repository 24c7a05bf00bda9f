package com.QuariBex;

import android.widget.SeekBar;

/**
 * Seeks the playback service when the user drags the bar, and keeps the elapsed-time text in step.
 */
final class Audio54014_SeekBarListener implements SeekBar.OnSeekBarChangeListener
{
    final Audio54014 activity;


    Audio54014_SeekBarListener(Audio54014 a)
    {
        activity = a;
    }


    /**
     * Only user drags update the time text. Programmatic progress updates are ignored.
     */
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
    {
        // Only react to changes made by the user
        if (fromUser &&  activity.audioService != null)
        {
            // Only seek when this playlist is the one being played
            if (activity.isPlayingThisPlaylist())
                activity.audioService.seekTo(progress);

            // The time text follows the drag even when no seek happens because another playlist is
            // playing.
            activity.setCurrentTime(TimeFormatter.format(progress));
        }
    }
    

    /**
     * Touch start and stop need no handling, because each user change already seeks in
     * onProgressChanged.
     */
    public final void onStartTrackingTouch(SeekBar sbar)
    {
    }


    public final void onStopTrackingTouch(SeekBar sbar)
    {
    }
    
}
