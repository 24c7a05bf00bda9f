package com.QuariBex;

/**
 * The tags of one audio file, as MetadataBuilder collects them. A tag the file lacks is null.
 */
public final class TrackInfo {
    /**
     * Each tag here is "", unlike a tag the file lacks, which is null. Code reading this instance
     * needs no null check.
     */
    private static final TrackInfo EMPTY = new TrackInfo("", "", "", "", "", "");

    private final String title;
    private final String artist;
    private final String album;
    private final String year;
    private final String duration;
    private final String genre;

    /**
     * Every value is kept as given, null included.
     */
    TrackInfo(final String title, final String artist, final String album, final String year, final String duration, final String genre) {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.year = year;
        this.duration = duration;
        this.genre = genre;
    }

    /** The shared result of a lookup that read nothing: every tag is "". */
    public static TrackInfo empty() {
        return EMPTY;
    }

    public String getArtist() {
        return artist;
    }

    public String getAlbum() {
        return album;
    }

    public String getYear() {
        return year;
    }

    public String getGenre() {
        return genre;
    }
}
