package com.QuariBex;

final class Audio53917_ProgressUpdateRunnable
    implements Runnable
{
    Audio53917_ProgressUpdateRunnable(Audio53917 audio53917)
    {
        audio = audio53917;
    }

    @Override
    public final void run()
    {
        if(audio.audioService == null)
            return;
        if(audio.seekBar != null)
        {
            int i = audio.audioService.getPosition();
            // A position of -1 shows "0:00" instead of a formatted time.
            if(i != -1)
            {
                audio.seekBar.setProgress(i);
                Audio53917.showCurrentTime(audio, Audio53917.formatTime(i));
            } else
            {
                audio.seekBar.setProgress(i);
                Audio53917.showCurrentTime(audio, "0:00");
            }
            if(audio.audioService.isPlaying())
                audio.seekBar.postDelayed(audio.seekUpdater, 1000L);
        } else
        {
            // With no seek bar the updates stop, because there is nothing to draw.
            Audio53917.isPositionLoggingEnabled();
            return;
        }
    }

    final Audio53917 audio;
}
