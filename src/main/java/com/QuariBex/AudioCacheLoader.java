package com.QuariBex;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads the cache map from the app's private file named by FILENAME and reports it in a LOADED
 * broadcast (extra AUDIO_CACHE), or ERROR when the file can't be read. A file never saved yet
 * holds an empty cache.
 */
public class AudioCacheLoader extends IntentService
{
    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String fileName = intent.getStringExtra(AudioCacheService.FILENAME_EXTRA);
        File file = getFileStreamPath(fileName);
        // map stays null only when reading fails; null picks the ERROR action and leaves out the
        // AUDIO_CACHE extra.
        AudioCacheMap map = null;
        try
        {
            // A file not saved yet is no error: it yields an empty map and a LOADED broadcast.
            if (file.exists())
            {
                DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
                try
                {
                    map = AudioCacheMap.readFrom(in);
                }
                finally
                {
                    in.close();
                }
            }
            else
            {
                map = new AudioCacheMap();
            }
        }
        catch (IOException | IllegalArgumentException e)
        {
            // unreadable, cut short, or naming an unknown state
        }

        Intent i = new Intent("com.QuariBex.AudioCacheLoader.broadcast." + (map != null ? "LOADED" : "ERROR"));
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // Both outcomes carry the file name back, so a receiver can tell which cache file the
        // result is for.
        i.putExtra(AudioCacheService.FILENAME_EXTRA, fileName);
        if (map != null) { i.putExtra("com.QuariBex.extra.AUDIO_CACHE", map); }
        sendBroadcast(i);
    }
}
