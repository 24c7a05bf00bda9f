package com.QuariBex;

/**
 * Kind of a playlist entry, named in the screens' track_types arrays by the word of each constant:
 * "asset" (a file in the app's assets), "file" (an audio file on a server) and "stream" (a live
 * stream).
 */
enum PlaylistEntryType {
	ASSET("asset"), FILE("file"), STREAM("stream");

	private final String word;

	PlaylistEntryType(String word) {
		this.word = word;
	}

	/** The constant for a track_types word; null for a word that names none. */
	static PlaylistEntryType fromWord(String word) {
		for (PlaylistEntryType type : values()) {
			// Case and surrounding spaces are ignored; a null word is compared as empty.
			if (type.word.equalsIgnoreCase(word == null ? "" : word.trim())) {
				return type;
			}
		}
		return null;
	}

	boolean isLiveStream() {
		return this == STREAM;
	}

	boolean isLocal() {
		// Only ASSET is local; FILE and STREAM are on a server.
		return this == ASSET;
	}
}
