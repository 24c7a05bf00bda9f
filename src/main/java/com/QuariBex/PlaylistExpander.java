package com.QuariBex;

import android.content.Context;
import android.content.res.Resources;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;

/**
 * Builds Playlists. A screen builds its list straight from its resource arrays, or an empty shell
 * for its playlist manager (new PlaylistExpander(Context)...build()); the manager, on its worker
 * thread, rebuilds the shell with the tracks of the arrays (new PlaylistExpander(id, name)...), and
 * expands every .m3u or .pls entry on a server into the tracks it lists. cancel() may be called
 * from another thread while build() runs.
 */
final class PlaylistExpander {

	/**
	 * 15000 ms, used for both the connect and the read timeout of each fetch.
	 */
	private static final int TIMEOUT_MILLIS = 15000;

	/**
	 * Volatile so a cancel() from another thread is seen by the build loop.
	 */
	private volatile TaskState state = TaskState.PENDING;
	private final List<String[]> rows = new ArrayList<String[]>();	// file, title, description, type
	private final List<AudioItem> tracks = new ArrayList<AudioItem>();
	private String id;
	private String name = "";
	private String title = "";
	private String description = "";
	private long creationDate;
	private long modificationDate;
	private PlaylistEntryType trackType;
	private String activityClassName = "";
	private ExpandMode expandMode = ExpandMode.AUTOMATIC;
	private PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
	private RepeatMode repeatMode = RepeatMode.OFF;
	private int currentTrack = -1;

	/**
	 * The context is not kept; an expander made this way has no path, so build() returns null
	 * until setPath is called.
	 */
	PlaylistExpander(Context context) {
	}

	PlaylistExpander(String id, String name) {
		this.id = id;
		this.name = name;
	}

	/** A .m3u or .pls file, by the name's extension (query and fragment ignored). */
	static boolean isPlaylistFile(String file) {
		if (file == null) return false;
		// Example: "list.PLS?id=1" becomes "list.pls", which counts as a playlist file.
		String path = file.replaceFirst("[?#].*$", "").toLowerCase(Locale.US);
		return path.endsWith(".m3u") || path.endsWith(".pls");
	}

	PlaylistExpander setPath(String path) {
		this.id = path;
		return this;
	}

	PlaylistExpander setTrackResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
		Resources resources = context.getResources();
		return addTracks(resources.getStringArray(filesRes), resources.getStringArray(titlesRes),
				resources.getStringArray(descriptionsRes), resources.getStringArray(typesRes));
	}

	/** Rows of the four parallel arrays; arrays of different lengths make build() fail. */
	PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
		if ((files.length != titles.length) || (files.length != descriptions.length) || (files.length != types.length)) {
			// A null row marks the length mismatch; build() fails when it reaches it.
			rows.add(null);
		} else {
			for (int i = 0; i < files.length; i++) {
				rows.add(new String[] { files[i], titles[i], descriptions[i], types[i] });
			}
		}
		return this;
	}

	PlaylistExpander withTracks(List<AudioItem> tracks) {
		// Tracks given here come first, before any rows from the arrays.
		this.tracks.addAll(tracks);
		return this;
	}

	PlaylistExpander withTitle(String title) {
		this.title = title;
		return this;
	}

	PlaylistExpander withDescription(String description) {
		this.description = description;
		return this;
	}

	PlaylistExpander withCreationDate(long date) {
		this.creationDate = date;
		return this;
	}

	PlaylistExpander withModificationDate(long date) {
		this.modificationDate = date;
		return this;
	}

	PlaylistExpander withTrackType(PlaylistEntryType type) {
		this.trackType = type;
		return this;
	}

	PlaylistExpander setCurrentTrack(int index) {
		this.currentTrack = index;
		return this;
	}

	PlaylistExpander setExpandMode(ExpandMode mode) {
		this.expandMode = mode;
		return this;
	}

	PlaylistExpander setPlaylistMode(PlaylistMode mode) {
		this.playlistMode = mode;
		return this;
	}

	PlaylistExpander setRepeatMode(RepeatMode mode) {
		this.repeatMode = mode;
		return this;
	}

	PlaylistExpander setActivityClassName(String className) {
		this.activityClassName = className;
		return this;
	}

	boolean isPending() { return state == TaskState.PENDING; }
	boolean isRunning() { return state == TaskState.RUNNING; }
	boolean isCancelled() { return state == TaskState.CANCELLED; }

	/**
	 * Only sets the flag; build() stops before its next row and returns null. A fetch already
	 * running is not interrupted and may take until its timeout.
	 */
	void cancel() {
		state = TaskState.CANCELLED;
	}

	/**
	 * The playlist, or null when it has no path, a row is malformed or names no known track type,
	 * an expandable entry can't be fetched or lists no track, or the expander was cancelled.
	 */
	Playlist build() {
		// An expander cancelled before build() stays cancelled, reads no row and returns null.
		if (state == TaskState.PENDING) state = TaskState.RUNNING;
		List<AudioItem> items = new ArrayList<AudioItem>(tracks);
		// No path fails the build before any row is read.
		boolean ok = (id != null) && (id.length() > 0);
		for (int i = 0; ok && (i < rows.size()) && !isCancelled(); i++) {
			String[] row = rows.get(i);
			PlaylistEntryType type = (row == null) ? null : PlaylistEntryType.fromWord(row[3]);
			if (type == null) {
				ok = false;
			} else if (Playlist.isExpandableEntry(type, row[0])) {
				ok = expandEntry(row, type, items);
			} else {
				items.add(new AudioItem(row[0], row[1], row[2], type));
			}
		}
		// Cancellation takes precedence over failure: null is returned without setting FAILED.
		if (isCancelled()) return null;
		if (!ok) {
			state = TaskState.FAILED;
			return null;
		}
		Playlist playlist = new Playlist(id, items);
		playlist.name = name;
		playlist.title = title;
		playlist.description = description;
		playlist.creationDate = creationDate;
		playlist.modificationDate = modificationDate;
		playlist.trackType = trackType;
		playlist.activityClassName = activityClassName;
		playlist.expandMode = expandMode;
		playlist.setPlaylistMode(playlistMode);
		playlist.setRepeatMode(repeatMode);
		// An out-of-range current track leaves the playlist at -1, e.g. 5 on a list of 3.
		if (playlist.isValidIndex(currentTrack)) playlist.setCurrentIndex(currentTrack);
		state = TaskState.DONE;
		return playlist;
	}

	/** Fetches a .m3u or .pls entry and adds the tracks it lists, of the entry's type. */
	private boolean expandEntry(String[] row, PlaylistEntryType type, List<AudioItem> items) {
		try {
			URL url = new URL(row[0]);
			String text = fetch(url);
			// The type comes from the URL path, so a query string does not hide a .pls extension.
			boolean pls = url.getPath().toLowerCase(Locale.US).endsWith(".pls");
			List<String[]> entries = pls ? parsePls(text) : parseM3u(text);
			// A list with no tracks fails the whole build, not just this entry.
			if (entries.isEmpty()) return false;
			for (String[] entry : entries) {
				// An entry without its own title takes the row's title; all entries share the
				// row's description.
				String entryTitle = (entry[1] != null && entry[1].length() > 0) ? entry[1] : row[1];
				// A relative location resolves against the list's URL, e.g. "a.mp3" in
				// ".../radio/list.m3u" gives ".../radio/a.mp3". A bad location throws
				// MalformedURLException, an IOException, and fails the entry.
				items.add(new AudioItem(new URL(url, entry[0]).toString(), entryTitle, row[2], type));
			}
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	private static String fetch(URL url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		connection.setConnectTimeout(TIMEOUT_MILLIS);
		connection.setReadTimeout(TIMEOUT_MILLIS);
		try {
			// Any status other than 200 fails the fetch.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
			// Decoded as UTF-8 whatever charset the server declares.
			return out.toString("UTF-8");
		} finally {
			// Runs on every path, including the HTTP error above.
			connection.disconnect();
		}
	}

	/** {location, title} pairs of a .m3u: each non-comment line, titled by the #EXTINF before it. */
	static List<String[]> parseM3u(String text) {
		List<String[]> entries = new ArrayList<String[]>();
		String pendingTitle = null;
		// Splits on LF or CRLF line ends.
		for (String line : text.split("\r?\n")) {
			line = line.trim();
			if (line.startsWith("#EXTINF:")) {
				int comma = line.indexOf(',');
				// The title is the text after the first comma, e.g. "#EXTINF:123,Artist - Song"
				// gives "Artist - Song"; with no comma there is none.
				pendingTitle = (comma == -1) ? null : line.substring(comma + 1).trim();
			} else if ((line.length() > 0) && !line.startsWith("#")) {
				entries.add(new String[] { line, pendingTitle });
				// A title applies only to the next location line.
				pendingTitle = null;
			}
		}
		return entries;
	}

	/** {location, title} pairs of a .pls: FileN with its TitleN, in the order of N. */
	static List<String[]> parsePls(String text) {
		// Sorted by number, so File2 comes before File10, unlike a sort as text.
		TreeMap<Integer, String[]> byNumber = new TreeMap<Integer, String[]>();
		for (String line : text.split("\r?\n")) {
			String[] pair = line.trim().split("=", 2);
			String key = pair[0].trim().toLowerCase(Locale.US);
			// Keys ignore case; lines without "=" and other keys such as NumberOfEntries are
			// skipped.
			if ((pair.length < 2) || !key.matches("(file|title)\\d+")) continue;
			boolean isFile = key.startsWith("file");
			// The digits after "file" (4 characters) or "title" (5 characters), e.g. "title12"
			// gives 12.
			Integer number = Integer.valueOf(key.substring(isFile ? 4 : 5));
			String[] entry = byNumber.get(number);
			if (entry == null) byNumber.put(number, entry = new String[2]);
			// A repeated key overwrites the earlier value.
			entry[isFile ? 0 : 1] = pair[1].trim();
		}
		List<String[]> entries = new ArrayList<String[]>();
		for (String[] entry : byNumber.values()) {
			// A title with no matching FileN is dropped.
			if (entry[0] != null) entries.add(entry);
		}
		return entries;
	}
}
