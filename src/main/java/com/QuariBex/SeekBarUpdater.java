package com.QuariBex;

/**
 * Updates the seek bar and elapsed time of the Audio54015 screen, and reposts itself every 1000 ms
 * while playing.
 */
final class SeekBarUpdater implements Runnable
{
    final Audio54015 audio;

    SeekBarUpdater(Audio54015 lAudio)
    {
        this.audio = lAudio;
    }

    @Override
    public final void run()
    {
        // With no service or no seek bar it returns without reposting, which ends the update loop.
        if(audio.audioService != null && audio.seekBar != null)
        {
            int player_position = audio.audioService.getPosition();

            // A position of -1 shows "0:00", but it is still passed to setProgress.
            audio.seekBar.setProgress(player_position);
            if(player_position != -1)
            {
                audio.setCurrentTimeText(TimeFormatter.format(player_position));
            }
            else
            {
                audio.setCurrentTimeText("0:00");
            }

            // Schedule the next update while playing.
            if(audio.audioService.isPlaying())
            {
                // Posts audio.seekBarUpdater rather than this, so the loop continues with whatever
                // that field holds.
                audio.seekBar.postDelayed(audio.seekBarUpdater, 1000);
            }
        }
    }
}
