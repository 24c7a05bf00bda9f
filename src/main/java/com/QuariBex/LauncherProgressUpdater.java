/*
 * Copies the audio service's position into the seek bar and time label. While playing, it reposts
 * the activity's progressUpdater after 1000 ms, so the one-second loop stops by itself once
 * playback stops.
 */
package com.QuariBex;

final class LauncherProgressUpdater implements Runnable
{
    final Audio53924 activity;


    LauncherProgressUpdater(Audio53924 a)
    {
        activity = a;
    }


    public final void run()
    {
        if (activity.audioService != null)
        {
            if (activity.seekBar != null)
            {
                int progress = activity.audioService.getPosition();

                // -1 is taken as no position: the bar is still set to it, but the label shows 0:00
                // instead of a formatted time.
                if (progress != -1)
                {
                    activity.seekBar.setProgress(progress);
                    activity.setCurrentTime(TimeFormatter.format(progress));
                }
                else
                {
                    activity.seekBar.setProgress(progress);
                    activity.setCurrentTime("0:00");
                }

                // Schedule the next update while playing
                if (activity.audioService.isPlaying())
                    activity.seekBar.postDelayed(activity.progressUpdater, 1000);
            }
        }
    }
}
