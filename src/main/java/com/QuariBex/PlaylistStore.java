/*
 * Holds one Playlist and a save time, and moves both to and from a JSON object holding every
 * field, the tracks and the shuffle order. save() stamps the time and writes toJson's text over
 * the file. load() reads the whole file, and then fromJson builds a new Playlist, which
 * readPlaylist hands back. Each call sets state to RUNNING, then to DONE, or to FAILED on a JSON
 * or enum-name error.
 */
package com.QuariBex;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist's JSON file in the app's internal storage, read and written on a playlist manager's
 * worker thread. The manager may set state to CANCELLED from its main thread while a load runs.
 */
final class PlaylistStore {

	/**
	 * load and save set this to RUNNING on entry, so only a cancel made after load starts has
	 * effect.
	 */
	volatile TaskState state = TaskState.PENDING;
	/**
	 * Set by save() before writing and by load() from the file's "timestamp" key.
	 */
	long timestamp;		// When the file was saved, in ms since the epoch.
	private Playlist playlist;

	PlaylistStore() {
	}

	PlaylistStore(Playlist playlist) {
		this.playlist = playlist;
	}

	boolean isPending() { return state == TaskState.PENDING; }
	boolean isRunning() { return state == TaskState.RUNNING; }
	boolean isCancelled() { return state == TaskState.CANCELLED; }
	boolean isFailed() { return state == TaskState.FAILED; }

	/** Reads the file; FileNotFoundException when there is none, IOException when it can't be read or parsed. */
	void load(Context context, String filename) throws IOException {
		state = TaskState.RUNNING;
		InputStream in = context.openFileInput(filename);
		ByteArrayOutputStream text = new ByteArrayOutputStream();
		try {
			byte[] buffer = new byte[4096];
			// Cancel is checked between 4096-byte reads; the partial text is then dropped by the
			// early return below, leaving the playlist unchanged.
			for (int n; ((n = in.read(buffer)) != -1) && !isCancelled(); ) text.write(buffer, 0, n);
		} finally {
			in.close();
		}
		if (isCancelled()) return;
		try {
			JSONObject json = new JSONObject(text.toString("UTF-8"));
			timestamp = json.getLong("timestamp");
			playlist = fromJson(json);
		} catch (JSONException | IllegalArgumentException e) {
			state = TaskState.FAILED;
			throw new IOException("Malformed playlist file " + filename, e);
		}
		// A cancel that arrives after parsing keeps the new playlist but leaves state CANCELLED.
		if (!isCancelled()) state = TaskState.DONE;
	}

	/** The playlist read by load(). */
	Playlist readPlaylist(Context context) {
		return playlist;
	}

	void save(Context context, String filename) throws IOException {
		state = TaskState.RUNNING;
		timestamp = System.currentTimeMillis();
		String text;
		try {
			text = toJson(playlist).put("timestamp", timestamp).toString(1);
		} catch (JSONException e) {
			state = TaskState.FAILED;
			throw new IOException("Playlist can't be written as JSON", e);
		}
		// MODE_PRIVATE replaces any earlier file of that name. An IOException from opening or
		// writing leaves state RUNNING.
		OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
		try {
			out.write(text.getBytes("UTF-8"));
		} finally {
			out.close();
		}
		state = TaskState.DONE;
	}

	private static JSONObject toJson(Playlist playlist) throws JSONException {
		JSONArray tracks = new JSONArray();
		for (AudioItem item : playlist.items) {
			tracks.put(new JSONObject().put("uri", item.getUri()).put("title", item.getTitle())
					.put("description", item.getDescription()).put("type", item.getTrackType().name())
					.put("artist", item.getArtist()).put("album", item.getAlbum())
					.put("year", item.getYear()).put("genre", item.getGenre()));
		}
		JSONArray order = new JSONArray();
		// A playlist never shuffled writes an empty array, which fromJson reads back as no shuffle
		// order.
		if (playlist.shuffleOrder != null) {
			for (int index : playlist.shuffleOrder) order.put(index);
		}
		// A null trackType is put as null, which removes the key. isNull is true for a missing
		// key, so fromJson reads it back as null.
		return new JSONObject().put("id", playlist.getId()).put("name", playlist.getName())
				.put("title", playlist.getTitle()).put("description", playlist.getDescription())
				.put("creationDate", playlist.getCreationDate()).put("modificationDate", playlist.getModificationDate())
				.put("trackType", (playlist.getTrackType() == null) ? null : playlist.getTrackType().name())
				.put("activityClassName", playlist.activityClassName).put("expandMode", playlist.expandMode.name())
				.put("playlistMode", playlist.getPlaylistMode().name()).put("repeatMode", playlist.getRepeatMode().name())
				.put("currentIndex", playlist.getCurrentIndex()).put("shuffleOrder", order).put("tracks", tracks);
	}

	private static Playlist fromJson(JSONObject json) throws JSONException {
		JSONArray tracks = json.getJSONArray("tracks");
		List<AudioItem> items = new ArrayList<AudioItem>();
		for (int i = 0; i < tracks.length(); i++) {
			JSONObject track = tracks.getJSONObject(i);
			// Every track key must be present. The type is an enum name such as FILE, not the
			// lowercase track_types word.
			items.add(new AudioItem(track.getString("uri"), track.getString("title"), track.getString("description"),
					PlaylistEntryType.valueOf(track.getString("type")), track.getString("artist"),
					track.getString("album"), track.getString("year"), track.getString("genre")));
		}
		Playlist playlist = new Playlist(json.getString("id"), items);
		playlist.name = json.getString("name");
		playlist.title = json.getString("title");
		playlist.description = json.getString("description");
		playlist.creationDate = json.getLong("creationDate");
		playlist.modificationDate = json.getLong("modificationDate");
		playlist.trackType = json.isNull("trackType") ? null : PlaylistEntryType.valueOf(json.getString("trackType"));
		playlist.activityClassName = json.getString("activityClassName");
		playlist.expandMode = ExpandMode.valueOf(json.getString("expandMode"));
		playlist.setPlaylistMode(PlaylistMode.valueOf(json.getString("playlistMode")));
		playlist.setRepeatMode(RepeatMode.valueOf(json.getString("repeatMode")));
		playlist.setCurrentIndex(json.getInt("currentIndex"));
		JSONArray order = json.getJSONArray("shuffleOrder");
		// An order is kept only if it has one entry per track. For example, 5 tracks with a stored
		// order of 4 leave shuffleOrder null, and Playlist shuffles anew on first use in SHUFFLE
		// mode.
		if ((order.length() > 0) && (order.length() == items.size())) {
			playlist.shuffleOrder = new int[order.length()];
			for (int i = 0; i < order.length(); i++) playlist.shuffleOrder[i] = order.getInt(i);
		}
		return playlist;
	}
}
