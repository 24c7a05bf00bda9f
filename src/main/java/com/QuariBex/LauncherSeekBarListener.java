package com.QuariBex;

import android.widget.SeekBar;

/**
 * Seeks only on user drags; changes made in code, such as progress updates, are ignored.
 */
final class LauncherSeekBarListener implements SeekBar.OnSeekBarChangeListener
{
    final Audio53924 activity;


    LauncherSeekBarListener(Audio53924 a)
    {
        activity = a;
    }


    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
    {
        // fromUser is false for the setProgress calls of LauncherProgressUpdater, so those updates
        // never seek the player back to the position just read.
        if (fromUser && activity.audioService != null)
        {
            // Only the service's playback of this screen's playlist is moved; the time label
            // follows the thumb either way.
            if (activity.isServicePlayingPlaylist())
                activity.audioService.seekTo(progress);
            activity.setCurrentTime(TimeFormatter.format(progress));
        }
    }


    /**
     * Nothing to do at the start or end of a drag; each move already seeks.
     */
    public final void onStartTrackingTouch(SeekBar seekBar)
    {
    }


    public final void onStopTrackingTouch(SeekBar seekBar)
    {
    }
}
