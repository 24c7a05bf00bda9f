package com.QuariBex;

import android.widget.SeekBar;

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
    public final void onProgressChanged(SeekBar arg0, int progress, boolean fromuser)
    {
        // Only react to changes made by the user
        if (fromuser &&  activity.audioService != null)
        {
            // Only seek when this playlist is the one being played
            if (activity.isPlayingThisPlaylist())
                activity.audioService.seekTo(progress);

            String time = TimeFormatter.format(progress);
            activity.setCurrentTime(time);
        }
    }
    

    public final void onStartTrackingTouch(SeekBar sbar)
    {
    }


    public final void onStopTrackingTouch(SeekBar sbar)
    {
    }
    
}
