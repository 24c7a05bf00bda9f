/*
 * Each setter stores one raw string and returns this same builder, so LocalInfoTask chains all six
 * calls in one expression ending in build(). Nothing is parsed or checked here, and a tag the
 * retriever lacks stays null.
 */
package com.QuariBex;

/**
 * Collects the tags MediaMetadataRetriever reports into a TrackInfo.
 */
public final class MetadataBuilder {
    private String title;
    private String artist;
    private String album;
    private String year;
    private String duration;
    private String genre;

    public MetadataBuilder setTitle(final String title) {
        this.title = title;
        return this;
    }

    public MetadataBuilder setArtist(final String artist) {
        this.artist = artist;
        return this;
    }

    public MetadataBuilder setAlbum(final String album) {
        this.album = album;
        return this;
    }

    public MetadataBuilder setYear(final String year) {
        this.year = year;
        return this;
    }

    /** The duration in milliseconds, as MediaMetadataRetriever writes it. */
    public MetadataBuilder setDuration(final String duration) {
        this.duration = duration;
        return this;
    }

    public MetadataBuilder setGenre(final String genre) {
        this.genre = genre;
        return this;
    }

    public TrackInfo build() {
        // Arguments go in the constructor's order: title, artist, album, year, duration, genre.
        // Each call makes a new TrackInfo from the current values.
        return new TrackInfo(title, artist, album, year, duration, genre);
    }
}
