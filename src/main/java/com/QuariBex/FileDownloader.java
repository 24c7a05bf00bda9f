package com.QuariBex;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Downloads one file per start intent (FROM_URI into TO_PATH), one after another on a worker
 * thread, and reports DOWNLOADING, then DOWNLOADED, CANCELLED or ERROR by broadcast. The file is
 * written beside its target and renamed when complete, so a file at TO_PATH is always whole. A CANCEL
 * action stops the download of its FROM_URI.
 */
public class FileDownloader extends IntentService
{
    public static final String CANCEL_ACTION = "com.QuariBex.FileDownloader.action.CANCEL";

    /** Uris asked to stop; read by the worker thread between blocks. */
    private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

    public FileDownloader()
    {
        super("FileDownloader");
    }

    /**
     * A cancel is noted here, on the main thread, because queued behind the download it cancels it
     * would come too late; it is then queued and handled as nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null && CANCEL_ACTION.equals(intent.getAction()))
        {
            // A cancel without FROM_URI adds null, which matches no download with a uri.
            cancelled.add(intent.getStringExtra(AudioCacheService.FILE_FROM_URI_EXTRA));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Cancels were already recorded in onStartCommand, so here they do nothing.
        if (intent == null || CANCEL_ACTION.equals(intent.getAction())) { return; }

        String fromUri = intent.getStringExtra(AudioCacheService.FILE_FROM_URI_EXTRA);
        String toPath = intent.getStringExtra("com.QuariBex.extra.TO_PATH");
        // Not used here. It is passed through unchanged to every broadcast for this download.
        boolean autoplay = intent.getBooleanExtra("com.QuariBex.extra.AUTOPLAY", false);
        // A cancel for an earlier download of the same uri does not stop this one.
        cancelled.remove(fromUri);

        File target = new File(toPath);
        // Without OVERWRITE, an existing target is reported DOWNLOADED at once, with no
        // DOWNLOADING before it.
        if (!intent.getBooleanExtra(AudioCacheService.OVERWRITE_EXTRA, false) && target.exists())
        {
            broadcast("DOWNLOADED", fromUri, toPath, autoplay, null);
            return;
        }

        broadcast("DOWNLOADING", fromUri, toPath, autoplay, null);
        // Data goes to a sibling file, for example x.mp3 into x.mp3.part, so TO_PATH never holds a
        // partial file.
        File part = new File(toPath + ".part");
        HttpURLConnection conn = null;
        try
        {
            conn = (HttpURLConnection) new URL(fromUri).openConnection();
            // 15 s to connect and 30 s between reads. Either timeout throws an IOException and
            // ends in ERROR.
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            String accept = intent.getStringExtra("com.QuariBex.extra.ACCEPT_HEADER");
            if (accept != null) { conn.setRequestProperty("Accept", accept); }

            int code = conn.getResponseCode();
            // Only 200 is accepted. Any other final status, 204 or 206 included, ends in ERROR.
            if (code != HttpURLConnection.HTTP_OK)
            {
                throw new IOException("HTTP " + code + " " + conn.getResponseMessage());
            }
            String type = conn.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.QuariBex.extra.UNACCEPTABLE_MIME_TYPES");
            if (type != null && unacceptable != null)
            {
                for (String t : unacceptable)
                {
                    // This is a prefix match on the lower-cased type, so entries must be lower
                    // case. For example, "text/" rejects "Text/HTML; charset=utf-8".
                    if (type.toLowerCase(Locale.US).startsWith(t)) { throw new IOException("Unacceptable content type " + type); }
                }
            }

            InputStream in = conn.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try
            {
                byte[] buf = new byte[8192];
                // read returns -1 at the end of the stream. An 8192-byte buffer never gives 0.
                for (int n; (n = in.read(buf)) > 0; )
                {
                    // Checked once per block, so a cancel takes effect after at most one more
                    // read. remove also consumes the cancel.
                    if (cancelled.remove(fromUri))
                    {
                        // Closed before the delete. The second close in finally does nothing on an
                        // already closed FileOutputStream.
                        out.close();
                        part.delete();
                        broadcast("CANCELLED", fromUri, toPath, autoplay, null);
                        return;
                    }
                    out.write(buf, 0, n);
                }
            }
            finally
            {
                out.close();
                in.close();
            }
            // If the rename fails, the IOException handler below deletes the .part file.
            if (!part.renameTo(target))
            {
                throw new IOException("Cannot write " + toPath);
            }
            broadcast("DOWNLOADED", fromUri, toPath, autoplay, null);
        }
        catch (IOException e)
        {
            // Any IOException, from the HTTP status to the rename, removes the partial file and
            // reports ERROR with the exception's text.
            part.delete();
            broadcast("ERROR", fromUri, toPath, autoplay, e.toString());
        }
        finally
        {
            // Runs on every path, including the early return on cancel.
            if (conn != null) { conn.disconnect(); }
        }
    }

    private void broadcast(String what, String fromUri, String toPath, boolean autoplay, String errorMessage)
    {
        // The action names the outcome, for example
        // com.QuariBex.FileDownloader.broadcast.DOWNLOADED.
        Intent i = new Intent("com.QuariBex.FileDownloader.broadcast." + what);
        // A receiving filter must declare CATEGORY_DEFAULT, since every category of an intent has
        // to be in the filter.
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(AudioCacheService.FILE_FROM_URI_EXTRA, fromUri);
        i.putExtra("com.QuariBex.extra.TO_PATH", toPath);
        i.putExtra("com.QuariBex.extra.AUTOPLAY", autoplay);
        // The message is present only with ERROR.
        if (errorMessage != null) { i.putExtra(AudioCacheService.ERROR_MESSAGE_EXTRA, errorMessage); }
        sendBroadcast(i);
    }
}
