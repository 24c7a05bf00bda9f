/*
 * Copies the playback service's position into the seek bar and the current-time label. It then
 * reposts itself on the seek bar every 1000 ms while playing, so updates stop once playback stops.
 */
package com.QuariBex;

final class Audio54014_ProgressUpdateRunnable implements Runnable
{
    final Audio54014 activity;


    Audio54014_ProgressUpdateRunnable(Audio54014 a)
    {
        activity = a;
    }


    public final void run()
    {
        // With no bound service or no seek bar, nothing is updated and no repost is made, which
        // ends the update loop.
        if (activity.audioService != null)
        {
            if (activity.seekBar != null)
            {
                // Set the progress and update the time current/left values in view
                int progress = activity.audioService.getPosition();

                // A position of -1 still goes to the seek bar, but the label shows 0:00 instead of
                // a formatted time. Any other position is shown through TimeFormatter.format.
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
                    activity.seekBar.postDelayed(activity.progressRunnable, 1000);
            }
        }
    }

}
