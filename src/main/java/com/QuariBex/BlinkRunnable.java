package com.QuariBex;

final class BlinkRunnable
    implements Runnable
{
    BlinkRunnable(Audio53917 audio53917)
    {
        audio = audio53917;
    }

    @Override
    public final void run()
    {
        if(audio.currentTimeView != null)
        {
            boolean flag;
            if(audio.blinkShowsTime)
                audio.currentTimeView.setVisibility(0);
            else
                audio.currentTimeView.setVisibility(4);
            // The flag is inverted, so the next run shows the opposite visibility.
            if(!audio.blinkShowsTime)
                flag = true;
            else
                flag = false;
            audio.blinkShowsTime = flag;
        }
    }

    final Audio53917 audio;
}
