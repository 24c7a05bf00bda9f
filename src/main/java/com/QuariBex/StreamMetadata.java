package com.QuariBex;

/**
 * A live stream's server status, the seven values of a SHOUTcast v1 status page (/7.html):
 * current listeners, status (0 offline), peak, maximum and unique listeners, bitrate, song title.
 */
public final class StreamMetadata {
    /**
     * Its values match a real all-zero status with no title. Callers tell the two apart by
     * identity, never by value.
     */
    private static final StreamMetadata EMPTY = new StreamMetadata(0, 0, 0, 0, 0, 0, "");

    private final int currentListeners;
    private final int status;
    private final int peakListeners;
    private final int maxListeners;
    private final int uniqueListeners;
    private final int bitrate;
    private final String songTitle;

    /**
     * Values are kept as given, with no range check. The song title may be empty.
     */
    StreamMetadata(final int currentListeners, final int status, final int peakListeners, final int maxListeners, final int uniqueListeners, final int bitrate, final String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /** The one shared instance for "no status could be read"; callers compare it by identity. */
    public static StreamMetadata empty() {
        return EMPTY;
    }

    public int getCurrentListeners() {
        return currentListeners;
    }

    /**
     * StreamLoadCallback counts any nonzero value as online.
     */
    public int getStatus() {
        return status;
    }

    public int getPeakListeners() {
        return peakListeners;
    }

    public int getMaxListeners() {
        return maxListeners;
    }

    public int getUniqueListeners() {
        return uniqueListeners;
    }

    /** In kbit/s. */
    public int getBitrate() {
        return bitrate;
    }

    /**
     * Built by StreamInfoTask, this is the rest of the status line after the sixth comma.
     */
    public String getSongTitle() {
        return songTitle;
    }
}
