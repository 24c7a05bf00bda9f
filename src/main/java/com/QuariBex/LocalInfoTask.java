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
        // A new retriever per call, released in finally on both the success and the failure path.
        final MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
        try {
            // The form with headers takes http(s) URLs as well as file paths.
            mediaMetadataRetriever.setDataSource(params[0], new HashMap<String, String>());
            // Same keys as MetadataRetrieverTask: the artist falls back to the album artist.
            return new MetadataBuilder().setTitle(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE)).setArtist(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST) != null ? mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST) : mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST)).setAlbum(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM)).setYear(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)).setDuration(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)).setGenre(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE)).build();
        } catch (RuntimeException e) {
            // Runtime errors from setDataSource or extraction, such as an unreadable or
            // unsupported file, fall through to TrackInfo.empty().
            e.printStackTrace();
        } finally {
            try {
                // release() declares IOException on newer API levels, hence the inner catch.
                mediaMetadataRetriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached only after an exception; the try block returns on success.
        return TrackInfo.empty();
    }

    @Override
    protected void onCancelled() {
        // Dropping the listener keeps a late result from reaching it after cancellation.
        this.listener = null;
    }

    @Override
    protected void onPostExecute(final TrackInfo trackInfo) {
        // The listener is dropped in onCancelled, so it is null-checked as well as the cancelled
        // flag.
        if (!isCancelled() && this.listener != null) {
            this.listener.onTrackInfoLoaded(trackInfo);
        }
    }
}
