package com.QuariBex;

import android.widget.Toast;

final class Audio53917_TrackInfoErrorRunnable
    implements Runnable
{
    Audio53917_TrackInfoErrorRunnable(Audio53917 audio53917)
    {
        audio = audio53917;
    }

    @Override
    public final void run()
    {
        // Dialog 3 is removed, not just dismissed, so it is built again the next time it is shown.
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio53917 audio;
}
