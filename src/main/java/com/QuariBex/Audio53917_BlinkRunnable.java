package com.QuariBex;

final class Audio53917_BlinkRunnable
    implements Runnable
{
    Audio53917_BlinkRunnable(Audio53917 audio53917)
    {
        audio = audio53917;
    }

    @Override
    public final void run()
    {
        if(audio.currentTimeView != null)
        {
            boolean flag;
            if(audio.mediaLoaded)
                audio.currentTimeView.setVisibility(0);
            else
                audio.currentTimeView.setVisibility(4);
            // The flag is inverted, so the next run shows the opposite visibility.
            if(!audio.mediaLoaded)
                flag = true;
            else
                flag = false;
            audio.mediaLoaded = flag;
        }
    }

    final Audio53917 audio;
}
