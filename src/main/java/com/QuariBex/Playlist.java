package com.QuariBex;

import android.content.Context;
import android.content.res.Resources;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * A screen's list of tracks, with the current track, the play order (sequential or a shuffled
 * order), the repeat mode and a copy of the player's state. getItem(i) always follows the order
 * the list shows; only the play order is shuffled. Built by PlaylistExpander, read back by
 * PlaylistStore.
 */
public final class Playlist {

	/**
	 * Static and shared by all playlists; resetShuffle() replaces it.
	 */
	private static Random shuffleRandom = new Random();

	final String id;		// The playlist path, e.g. "Audio53917/playlist_427888_408968_53917".
	final List<AudioItem> items;
	String name = "";
	String title = "";
	String description = "";
	long creationDate;
	long modificationDate;
	PlaylistEntryType trackType;
	String activityClassName = "";
	ExpandMode expandMode = ExpandMode.AUTOMATIC;
	private PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
	private RepeatMode repeatMode = RepeatMode.OFF;
	private PlayerState playerState = PlayerState.Stopped;
	/**
	 * -1 means no current track; setCurrentIndex stores any value unchecked, and getCurrentItem
	 * returns null for one out of range.
	 */
	private int currentIndex = -1;
	int[] shuffleOrder;		// Indexes of items in shuffled play order; null until first shuffled.

	Playlist(String id, List<AudioItem> items) {
		this.id = id;
		// Copied, so later changes to the caller's list do not reach this playlist.
		this.items = new ArrayList<AudioItem>(items);
	}

	/**
	 * True when some row of the arrays is an expandable entry (a .m3u or .pls file on a server),
	 * which only the playlist manager can expand into tracks.
	 */
	static boolean isExpandable(Context context, int typesRes, int filesRes) {
		Resources resources = context.getResources();
		String[] types = resources.getStringArray(typesRes);
		String[] files = resources.getStringArray(filesRes);
		// Only rows present in both arrays are checked; extra entries of the longer array are
		// ignored.
		for (int i = 0; i < Math.min(types.length, files.length); i++) {
			if (isExpandableEntry(PlaylistEntryType.fromWord(types[i]), files[i])) {
				return true;
			}
		}
		return false;
	}

	static boolean isExpandableEntry(PlaylistEntryType type, String file) {
		// A null type from an unknown word never expands, and asset entries never do, whatever the
		// file name.
		return (type != null) && !type.isLocal() && PlaylistExpander.isPlaylistFile(file);
	}

	/** Starts a new random source for the shuffle orders made from now on. */
	static void resetShuffle() {
		shuffleRandom = new Random();
	}

	int size() { return items.size(); }

	boolean isValidIndex(int index) {
		return (index >= 0) && (index < items.size());
	}

	AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	/** The URI of the item at index, or null. */
	String getTrackKey(int index) {
		return isValidIndex(index) ? items.get(index).getUri() : null;
	}

	int getCurrentIndex() { return currentIndex; }

	void setCurrentIndex(int index) {
		currentIndex = index;
	}

	boolean isCurrentIndex(int index) {
		// -1 never counts as current, even while currentIndex is -1.
		return (index != -1) && (index == currentIndex);
	}

	AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	int indexOf(AudioItem item) {
		return items.indexOf(item);
	}

	int indexOfUri(String uri) {
		for (int i = 0; i < items.size(); i++) {
			// First match by URI; a duplicate after it is never found.
			if (items.get(i).getUri().equals(uri)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Moves to the next track in play order and returns its index. When a track ended with repeat
	 * ONE_TRACK the same track is next; past the last track the list wraps only with ALL_TRACKS.
	 * Returns -1, leaving the current index, when there is no next track.
	 */
	int moveToNext(NextTrackReason reason) {
		// An empty list returns -1 and changes nothing.
		if (items.isEmpty()) return -1;
		// Only a finished track repeats; a manual skip under ONE_TRACK still moves on.
		if ((reason == NextTrackReason.COMPLETION) && (repeatMode == RepeatMode.ONE_TRACK) && isValidIndex(currentIndex)) {
			return currentIndex;
		}
		int[] order = playOrder();
		// With no current track positionOf gives -1, so position 0, the first track in play order.
		// Example: 3 items, sequential, current 2 gives position 3, past the end: -1 unless
		// ALL_TRACKS, which wraps to 0.
		int position = positionOf(currentIndex) + 1;
		if (position >= order.length) {
			if (repeatMode != RepeatMode.ALL_TRACKS) return -1;
			position = 0;
		}
		currentIndex = order[position];
		return currentIndex;
	}

	/** Moves to the previous track in play order; before the first it wraps only with ALL_TRACKS. */
	int moveToPrevious() {
		if (items.isEmpty()) return -1;
		int[] order = playOrder();
		int position = positionOf(currentIndex);
		// No current track: start at the first track of the play order.
		if (position == -1) {
			position = 0;
		} else if (position == 0) {
			if (repeatMode != RepeatMode.ALL_TRACKS) return -1;
			position = order.length - 1;
		} else {
			position--;
		}
		currentIndex = order[position];
		return currentIndex;
	}

	/**
	 * Linear search; -1 when the index is not in the order, e.g. for -1 itself.
	 */
	private int positionOf(int index) {
		int[] order = playOrder();
		for (int i = 0; i < order.length; i++) {
			if (order[i] == index) return i;
		}
		return -1;
	}

	/** A playlist set to SHUFFLE that was never shuffled gets its shuffled order on first use. */
	private int[] playOrder() {
		// The sequential order is rebuilt on every call, so its length follows the item count.
		if (playlistMode != PlaylistMode.SHUFFLE) return identityOrder();
		if (shuffleOrder == null) shuffle();
		return shuffleOrder;
	}

	private int[] identityOrder() {
		int[] order = new int[items.size()];
		for (int i = 0; i < order.length; i++) order[i] = i;
		return order;
	}

	/** Makes a new shuffled play order that starts with the current track, if there is one. */
	void shuffle() {
		List<Integer> order = new ArrayList<Integer>();
		for (int i = 0; i < items.size(); i++) {
			// The current track is left out here so it can be put first.
			if (i != currentIndex) order.add(i);
		}
		Collections.shuffle(order, shuffleRandom);
		// Example: 4 items, current 2: the others 0, 1, 3 are shuffled, e.g. to 3, 0, 1, giving 2,
		// 3, 0, 1. With no valid current track all items are shuffled.
		if (isValidIndex(currentIndex)) order.add(0, currentIndex);
		shuffleOrder = new int[order.size()];
		for (int i = 0; i < shuffleOrder.length; i++) shuffleOrder[i] = order.get(i);
	}

	PlaylistMode getPlaylistMode() { return playlistMode; }

	void setPlaylistMode(PlaylistMode mode) {
		// Changing the mode keeps any existing shuffleOrder; shuffle() makes a new one.
		playlistMode = mode;
	}

	RepeatMode getRepeatMode() { return repeatMode; }

	void setRepeatMode(RepeatMode mode) {
		repeatMode = mode;
	}

	PlayerState getPlayerState() { return playerState; }

	void setPlayerState(PlayerState state) {
		playerState = state;
	}

	/** Assets of this playlist live in the folder named by its path. */
	String getFolder() { return id; }

	/** Same playlist: the same path, even in another instance (e.g. read back from its file). */
	boolean matches(Playlist other) {
		// Playlists without a path never match, not even themselves.
		return (other != null) && (id != null) && id.equals(other.id);
	}

	boolean isIdenticalTo(Playlist other) {
		// Reference identity, stricter than matches().
		return this == other;
	}

	/** Same items, played in the same order. */
	boolean hasSameOrder(Playlist other) {
		// May create the shuffle order of either playlist when it is in SHUFFLE mode and has none
		// yet.
		return (other != null) && items.equals(other.items) && Arrays.equals(playOrder(), other.playOrder());
	}

	String getId() { return id; }
	String getName() { return name; }
	String getTitle() { return title; }
	String getDescription() { return description; }
	long getCreationDate() { return creationDate; }
	long getModificationDate() { return modificationDate; }
	PlaylistEntryType getTrackType() { return trackType; }

	List<AudioItem> getTracks() {
		// A copy; changes to it do not affect the playlist.
		return new ArrayList<AudioItem>(items);
	}
}
