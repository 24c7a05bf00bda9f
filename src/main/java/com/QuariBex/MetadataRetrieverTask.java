/*
 * Background task that reads tag metadata from an asset file descriptor and passes the resulting
 * TrackInfo to an InfoCallback. doInBackground hands its first parameter to extractMetadata, which
 * builds a TrackInfo from title, artist, album, year, duration and genre. A null descriptor or a
 * read error yields TrackInfo.empty(). onPostExecute delivers the result only if the task was not
 * cancelled and a listener is still set, and onCancelled drops the listener.
 */
package com.QuariBex;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

public final class MetadataRetrieverTask extends AsyncTask implements TrackInfoTask {
    private InfoCallback listener;

    public MetadataRetrieverTask(final InfoCallback infoCallback) {
        this.listener = infoCallback;
    }

    private static TrackInfo extractMetadata(final AssetFileDescriptor... params) {
        // Only the first descriptor is read; any others are ignored.
        if (params[0] != null) {
            final MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
            try {
                final AssetFileDescriptor assetFileDescriptor = params[0];
                // Offset and length limit reading to this asset's part of the file rather than the
                // whole file.
                mediaMetadataRetriever.setDataSource(assetFileDescriptor.getFileDescriptor(), assetFileDescriptor.getStartOffset(), assetFileDescriptor.getLength());
                // The artist falls back to the album artist.
                return new MetadataBuilder().setTitle(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE)).setArtist(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST) != null ? mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST) : mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST)).setAlbum(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM)).setYear(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)).setDuration(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)).setGenre(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE)).build();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (RuntimeException e) {
                e.printStackTrace();
            } finally {
                try {
                    // Runs on success and on failure; the IOException that release declares is
                    // caught here so the result still returns.
                    mediaMetadataRetriever.release();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return TrackInfo.empty();
    }

    @Override
    protected final Object doInBackground(final Object[] params) {
        // The first parameter must be an AssetFileDescriptor, or the cast fails on the background
        // thread.
        return extractMetadata((AssetFileDescriptor) params[0]);
    }

    @Override
    protected final void onCancelled() {
        // Clearing the listener means a late onPostExecute finds it null and delivers nothing.
        this.listener = null;
    }

    @Override
    protected final void onPostExecute(final Object result) {
        final TrackInfo trackInfo = (TrackInfo) result;
        // Both checks guard delivery: isCancelled covers a cancel still in progress, and the null
        // check covers a listener already dropped in onCancelled.
        if (!isCancelled() && this.listener != null) {
            this.listener.onTrackInfoLoaded(trackInfo);
        }
    }
}
