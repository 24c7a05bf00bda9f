package com.QuariBex;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the cache map of its start intent (extra AUDIO_CACHE) to the app's private file named by
 * FILENAME, and reports SAVED or ERROR by broadcast.
 */
public class AudioCacheSaver extends IntentService
{
    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String fileName = intent.getStringExtra(AudioCacheService.FILENAME_EXTRA);
        AudioCacheMap map = intent.getParcelableExtra("com.QuariBex.extra.AUDIO_CACHE");
        String result = "SAVED";
        try
        {
            // MODE_PRIVATE overwrites the previous file rather than appending to it.
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(openFileOutput(fileName, MODE_PRIVATE)));
            try
            {
                map.writeTo(out);
            }
            finally
            {
                // close flushes the buffer, so a write error can surface here; it still yields
                // ERROR.
                out.close();
            }
        }
        catch (IOException e)
        {
            result = "ERROR";
        }

        // Unlike the loader's broadcast, this one carries no AUDIO_CACHE extra.
        Intent i = new Intent("com.QuariBex.AudioCacheSaver.broadcast." + result);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(AudioCacheService.FILENAME_EXTRA, fileName);
        sendBroadcast(i);
    }
}
