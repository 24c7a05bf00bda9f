package com.QuariBex;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads tag metadata from a file path or URL off the main thread and hands it to the listener
 * unless the task was cancelled. A file that cannot be read gives TrackInfo.empty().
 */
public class LocalInfoTask extends AsyncTask<String, Void, TrackInfo> implements TrackInfoTask {
    private InfoCallback listener;

    public LocalInfoTask(final InfoCallback infoCallback) {
        this.listener = infoCallback;
    }

    @Override
    protected TrackInfo doInBackground(final String... params) {
        final MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
        try {
            // The form with headers takes http(s) URLs as well as file paths.
            mediaMetadataRetriever.setDataSource(params[0], new HashMap<String, String>());
            // Same keys as MetadataRetrieverTask: 7 title, 2 artist (else 13 album artist),
            // 1 album, 8 year, 9 duration, 6 genre.
            return new MetadataBuilder().setTitle(mediaMetadataRetriever.extractMetadata(7)).setArtist(mediaMetadataRetriever.extractMetadata(2) != null ? mediaMetadataRetriever.extractMetadata(2) : mediaMetadataRetriever.extractMetadata(13)).setAlbum(mediaMetadataRetriever.extractMetadata(1)).setYear(mediaMetadataRetriever.extractMetadata(8)).setDuration(mediaMetadataRetriever.extractMetadata(9)).setGenre(mediaMetadataRetriever.extractMetadata(6)).build();
        } catch (RuntimeException e) {
            e.printStackTrace();
        } finally {
            try {
                mediaMetadataRetriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return TrackInfo.empty();
    }

    @Override
    protected void onCancelled() {
        // Dropping the listener keeps a late result from reaching it after cancellation.
        this.listener = null;
    }

    @Override
    protected void onPostExecute(final TrackInfo trackInfo) {
        if (!isCancelled() && this.listener != null) {
            this.listener.onTrackInfoLoaded(trackInfo);
        }
    }
}
