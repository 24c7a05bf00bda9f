/*
 * Copies the playback service's position into the seek bar and time text. While the service is
 * playing it posts audio.seekUpdater again after 1000 ms, so updates stop on their own once
 * playback stops or pauses.
 */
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
            int position = audio.audioService.getPosition();
            // A position of -1 still goes to the seek bar unchanged, but the time text shows 0:00.
            if(position != -1)
            {
                audio.seekBar.setProgress(position);
                Audio53917.showCurrentTime(audio, Audio53917.formatTime(position));
            } else
            {
                audio.seekBar.setProgress(position);
                Audio53917.showCurrentTime(audio, "0:00");
            }
            if(audio.audioService.isPlaying())
                audio.seekBar.postDelayed(audio.seekUpdater, 1000L);
        } else
        {
            Audio53917.isPositionLoggingEnabled();
            return;
        }
    }

    final Audio53917 audio;
}
