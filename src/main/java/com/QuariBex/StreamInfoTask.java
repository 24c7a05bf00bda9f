package com.QuariBex;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's server status off the main thread and hands it to the listener unless the
 * task was cancelled. The status comes from the SHOUTcast v1 page /7.html on the stream's own
 * scheme, host and port; any failure delivers StreamMetadata.empty().
 */
public class StreamInfoTask extends AsyncTask<String, Void, StreamMetadata> implements TrackInfoTask {
    /**
     * Not final because onCancelled() sets it to null, and onPostExecute() checks for that.
     */
    private MetadataCallback listener;

    public StreamInfoTask(final MetadataCallback metadataCallback) {
        this.listener = metadataCallback;
    }

    /**
     * Runs on a worker thread and never throws. Any IOException or RuntimeException, a missing
     * params[0] included, ends in StreamMetadata.empty().
     */
    @Override
    protected StreamMetadata doInBackground(final String... params) {
        HttpURLConnection connection = null;
        try {
            final URL stream = new URL(params[0]);
            // Only scheme, host and port carry over, so the stream's own path and query are
            // dropped. A URL without a port gives getPort() -1, which URL takes as the scheme's
            // default port.
            connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").openConnection();
            // A SHOUTcast v1 server answers with the stream itself unless the client looks like a
            // browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            final StringBuilder page = new StringBuilder();
            final BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            try {
                for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                    // Lines are joined with no separator, so a status split over two lines reads
                    // as one.
                    page.append(line);
                }
            } finally {
                reader.close();
            }
            // Inside the HTML: current,status,peak,max,unique,bitrate,title (the title may hold commas).
            final String[] values = page.toString().replaceAll("<[^>]*>", "").trim().split(",", 7);
            // For example "<body>12,1,40,100,9,64,Artist - Song</body>" gives 12 current, status
            // 1, peak 40, max 100, 9 unique, 64 kbit/s and "Artist - Song". Only the six numbers
            // are trimmed.
            return new StreamMetadata(Integer.parseInt(values[0].trim()), Integer.parseInt(values[1].trim()), Integer.parseInt(values[2].trim()), Integer.parseInt(values[3].trim()), Integer.parseInt(values[4].trim()), Integer.parseInt(values[5].trim()), values[6]);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (RuntimeException e) {
            // A page that is not a status line: too few values or one that is not a number.
            e.printStackTrace();
        } finally {
            if (connection != null) {
                // This runs on every path, the normal return included, so no connection is left
                // open.
                connection.disconnect();
            }
        }
        return StreamMetadata.empty();
    }

    @Override
    protected void onCancelled() {
        // Dropping the listener keeps a late result from reaching it after cancellation.
        this.listener = null;
    }

    @Override
    protected void onPostExecute(final StreamMetadata streamMetadata) {
        if (!isCancelled() && this.listener != null) {
            this.listener.onMetadataLoaded(streamMetadata);
        }
    }
}
