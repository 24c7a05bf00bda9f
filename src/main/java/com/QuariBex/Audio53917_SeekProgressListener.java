/*
 * Seeks the owner's audio service to the seek bar position on user drags and shows that position
 * as the current time.
 */
package com.QuariBex;

import android.widget.SeekBar;

final class Audio53917_SeekProgressListener
    implements android.widget.SeekBar.OnSeekBarChangeListener
{
    Audio53917_SeekProgressListener(Audio53917 audio53917)
    {
        audio = audio53917;
    }

    @Override
    public final void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser)
    {
        // Code-driven progress changes have fromUser false and are skipped, so timed updates never
        // cause a seek.
        if(fromUser && audio.audioService != null)
        {
            // The seek happens only while the owner's playlist is playing; the time text updates
            // either way.
            if(audio.isPlaylistPlaying())
                audio.audioService.seekTo(progress);
            Audio53917.showCurrentTime(audio, Audio53917.formatTime(progress));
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

    final Audio53917 audio;
}
