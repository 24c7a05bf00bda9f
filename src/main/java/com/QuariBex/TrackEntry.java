/*
 * Mutable record of a title, artist, album, genre and a list of tracks, tied to the
 * PlaylistExpander that owns it. The four strings start as empty strings and the list starts empty
 * rather than null.
 */
package com.QuariBex;

import java.util.ArrayList;
import java.util.List;

final class TrackEntry {
    final PlaylistExpander owner;
    String title;
    String artist;
    String album;
    String genre;
    List tracks;

    private TrackEntry(final PlaylistExpander expander) {
        this.owner = expander;
        this.title = "";
        this.artist = "";
        this.album = "";
        this.genre = "";
        this.tracks = new ArrayList();
    }

    /**
     * The byte argument is ignored; it only selects this package-level constructor.
     */
    TrackEntry(final PlaylistExpander expander, final byte marker) {
        this(expander);
    }
}
