package com.QuariBex;

import android.os.Environment;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.Enumeration;

/**
 * Checks of what the audio cache may do now. They need no Context, since AudioCacheService and the
 * cache refresh tasks call them statically.
 */
final class ConnectionInfo
{
    private ConnectionInfo() { }

    /** The external storage, which holds the cache folder, is mounted for reading and writing. */
    static boolean isStorageReady()
    {
        // A read-only mount fails this check, since the cache folder has to be written.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** A network other than loopback is up, so a queued download may start. */
    static boolean isDownloadAllowed()
    {
        try
        {
            Enumeration<NetworkInterface> all = NetworkInterface.getNetworkInterfaces();
            // getNetworkInterfaces returns null when the device has no interfaces. That counts as
            // offline.
            for (NetworkInterface ni : all != null ? Collections.list(all) : Collections.<NetworkInterface>emptyList())
            {
                // Any up, non-loopback interface counts, whether or not it actually reaches the
                // server.
                if (ni.isUp() && !ni.isLoopback()) { return true; }
            }
        }
        catch (SocketException e)
        {
            // no interfaces to be had: offline
        }
        return false;
    }
}
