package com.QuariBex;

/**
 * Receives the tags a LocalInfoTask or MetadataRetrieverTask read from a file, on the main thread.
 */
public interface InfoCallback {
    /**
     * trackInfo may be null. FileInfoListener treats null as no tags.
     */
    void onTrackInfoLoaded(TrackInfo trackInfo);
}
