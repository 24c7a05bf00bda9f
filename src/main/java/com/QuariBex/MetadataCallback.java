package com.QuariBex;

/**
 * Receives the status a StreamInfoTask read from a live stream's server, on the main thread;
 * StreamMetadata.empty() when it could not be read.
 */
public interface MetadataCallback {
    /**
     * Compare with StreamMetadata.empty() to tell a failed read from real data.
     */
    void onMetadataLoaded(StreamMetadata streamMetadata);
}
