package com.QuariBex;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: where it is (its URI: an asset name relative to the playlist folder,
 * or a URL), what it is called and what kind of entry it is. Parcelable, so it can travel in
 * intents and bundles.
 */
public final class AudioItem implements Parcelable {

	/**
	 * EMPTY has a null type and equals only itself: the identity check in equals comes before the
	 * EMPTY test.
	 */
	private static final AudioItem EMPTY = new AudioItem("", "", "", null);

	private final String uri;
	private final String title;
	private final String description;
	private final PlaylistEntryType type;
	private final String artist;
	private final String album;
	private final String year;
	private final String genre;

	AudioItem(String uri, String title, String description, PlaylistEntryType type) {
		this(uri, title, description, type, "", "", "", "");
	}

	AudioItem(String uri, String title, String description, PlaylistEntryType type,
			String artist, String album, String year, String genre) {
		// text() turns null into "", so equals and hashCode never meet a null string field; only
		// type can be null.
		this.uri = text(uri);
		this.title = text(title);
		this.description = text(description);
		this.type = type;
		this.artist = text(artist);
		this.album = text(album);
		this.year = text(year);
		this.genre = text(genre);
	}

	private static String text(String value) {
		return (value == null) ? "" : value;
	}

	/** The item that is no track: it matches no other item. */
	static AudioItem empty() {
		return EMPTY;
	}

	/** True when both are null or both are the same track. */
	static boolean isSameTrack(AudioItem a, AudioItem b) {
		// isSameTrack(null, x) is false for any non-null x.
		return (a == null) ? (b == null) : a.isSameAs(b);
	}

	String getUri() { return uri; }
	String getTitle() { return title; }
	String getDescription() { return description; }
	PlaylistEntryType getTrackType() { return type; }
	String getArtist() { return artist; }
	String getAlbum() { return album; }
	String getYear() { return year; }
	String getGenre() { return genre; }

	boolean isAsset() {
		return type == PlaylistEntryType.ASSET;
	}

	/** Only whole files on a server can be cached; assets are local and live streams endless. */
	boolean isCacheable() {
		return type == PlaylistEntryType.FILE;
	}

	/** Radio streams show their URI after their title in the now-playing and share texts. */
	boolean isRadioStream() {
		return type == PlaylistEntryType.STREAM;
	}

	boolean isSameAs(AudioItem other) {
		return equals(other);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof AudioItem) || this == EMPTY || o == EMPTY) return false;
		AudioItem other = (AudioItem) o;
		// Type is compared with ==, so two items with null types count as the same kind.
		return uri.equals(other.uri) && title.equals(other.title) && description.equals(other.description)
				&& type == other.type && artist.equals(other.artist) && album.equals(other.album)
				&& year.equals(other.year) && genre.equals(other.genre);
	}

	@Override
	public int hashCode() {
		// Only uri and title are hashed. Equal items share both, so this agrees with equals; items
		// that differ only in other fields share a hash.
		return uri.hashCode() * 31 + title.hashCode();
	}

	@Override
	public String toString() {
		return title + " <" + uri + ">";
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		// A null type travels as a null string and comes back as null; the other fields are never
		// null when written.
		out.writeString(type == null ? null : type.name());
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
		out.writeString(genre);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			String uri = in.readString(), title = in.readString(), description = in.readString();
			String type = in.readString();
			// Java evaluates arguments left to right, so artist, album, year and genre are read in
			// the order writeToParcel wrote them.
			return new AudioItem(uri, title, description, (type == null) ? null : PlaylistEntryType.valueOf(type),
					in.readString(), in.readString(), in.readString(), in.readString());
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
