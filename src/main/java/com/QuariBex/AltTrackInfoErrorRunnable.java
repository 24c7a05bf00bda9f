package com.QuariBex;

import android.widget.Toast;

final class AltTrackInfoErrorRunnable
    implements Runnable
{
    AltTrackInfoErrorRunnable(Audio53917 audio53917)
    {
        audio = audio53917;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }

    final Audio53917 audio;
}
