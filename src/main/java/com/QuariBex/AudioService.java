package com.QuariBex;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.text.TextUtils;

import java.io.IOException;

/**
 * Plays the playlist a screen hands it (setPlaylist) with a MediaPlayer: asset files of the
 * playlist's folder, files over HTTP and live streams. The screens bind it (action START) to read
 * its state and send it commands with startService, under the get...Action() strings (PLAY
 * carries the track's index). When a track ends it moves on as the playlist's repeat mode and
 * play order say. Every change is broadcast for the screens' AudioServiceReceivers.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	private static final String ACTION_PLAY = "com.QuariBex.audio.action.PLAY";
	private static final String ACTION_PAUSE = "com.QuariBex.audio.action.PAUSE";
	private static final String ACTION_STOP = "com.QuariBex.audio.action.STOP";
	private static final String ACTION_NEXT = "com.QuariBex.audio.action.NEXT";
	private static final String ACTION_PREVIOUS = "com.QuariBex.audio.action.PREVIOUS";

	private static final String BROADCAST_STATE_CHANGED = "com.QuariBex.broadcast.STATE_CHANGED";
	private static final String BROADCAST_POSITION_CHANGED = "com.QuariBex.broadcast.POSITION_CHANGED";
	private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.QuariBex.broadcast.NOW_PLAYING_TEXT_CHANGED";
	private static final String BROADCAST_TRACK_CHANGED = "com.QuariBex.broadcast.TRACK_CHANGED";
	private static final String BROADCAST_ERROR = "com.QuariBex.broadcast.ERROR";

	private static final String EXTRA_TRACK_INDEX = "com.QuariBex.extra.TRACK_INDEX";
	private static final String EXTRA_PLAYER_TYPE = "com.QuariBex.extra.PLAYER_TYPE";
	private static final String EXTRA_STATE = "com.QuariBex.extra.STATE";
	private static final String EXTRA_SEEK_POSITION = "com.QuariBex.extra.SEEK_POSITION";
	private static final String EXTRA_NOW_PLAYING_TEXT = "com.QuariBex.extra.NOW_PLAYING_TEXT";
	private static final String EXTRA_ERROR_MESSAGE = "com.QuariBex.extra.ERROR_MESSAGE";

	private final ServiceBinder binder = new ServiceBinder(this);

	private Playlist playlist;
	private MediaPlayer player;
	/** The track last loaded into the player; null until the first one. */
	private AudioItem currentItem;
	private PlayerState state = PlayerState.Stopped;
	private String nowPlayingText = "";
	/** PLAYER_TYPE of the last PLAY intent, given back in STATE_CHANGED. */
	private int playerType;
	/** True until the service loads its first track. */
	private boolean idle = true;
	/** Whether the track being prepared starts by itself once it is ready. */
	private boolean autoResume;
	/** Set by a screen after binding; nothing here reads it back. */
	private boolean playingPlaylist;

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent, or an unknown action, does nothing.
		String action = intent != null ? intent.getAction() : null;
		if (ACTION_PLAY.equals(action)) {
			// Without PLAYER_TYPE, the type of the previous PLAY is kept.
			playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
			// Without TRACK_INDEX, the playlist's current index is used.
			play(intent.getIntExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : -1));
		} else if (ACTION_PAUSE.equals(action)) {
			pause();
		} else if (ACTION_STOP.equals(action)) {
			stop();
		} else if (ACTION_NEXT.equals(action)) {
			// -1: nothing to move to, the current track goes on
			if (playlist != null) playTrack(playlist.moveToNext(NextTrackReason.MANUAL));
		} else if (ACTION_PREVIOUS.equals(action)) {
			if (playlist != null) playTrack(playlist.moveToPrevious());
		}
		// The system does not restart this service with a null intent after killing it.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		releasePlayer();
		super.onDestroy();
	}

	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}

	public String getPreviousAction() {
		return ACTION_PREVIOUS;
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	/** The service plays this very instance from now on (the screens adopt it and compare it). */
	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	/** Brings the playlist the service holds in step with the player: its player state. */
	public void refreshPlaylist() {
		if (playlist != null) playlist.setPlayerState(state);
	}

	public void setPlayingPlaylist(boolean playingPlaylist) {
		this.playingPlaylist = playingPlaylist;
	}

	/** false: a track still being prepared is not started when it is ready (the user took over). */
	public void setAutoResume(boolean autoResume) {
		this.autoResume = autoResume;
	}

	public PlayerState getState() {
		return state;
	}

	public boolean isPlaying() {
		return state == PlayerState.Playing;
	}

	public boolean isPaused() {
		return state == PlayerState.Paused;
	}

	public boolean isStopped() {
		return state == PlayerState.Stopped;
	}

	/** Nothing has been played since the service started. */
	public boolean isIdle() {
		return idle;
	}

	/** A track is loaded (playing or paused): position and duration can be had. */
	public boolean hasTrack() {
		return state == PlayerState.Playing || state == PlayerState.Paused;
	}

	/** The current track comes over the network, not from the app's assets. */
	public boolean isStreaming() {
		return currentItem != null && !currentItem.isAsset();
	}

	/** Milliseconds into the track, -1 when no track is loaded. */
	public int getPosition() {
		// Playing and Paused are set only while a prepared player is held, so player is non-null
		// here.
		return hasTrack() ? player.getCurrentPosition() : -1;
	}

	/** Length of the track in milliseconds, -1 when unknown (no track loaded, or a live stream). */
	public int getDuration() {
		return hasTrack() ? player.getDuration() : -1;
	}

	public void seekTo(int position) {
		if (hasTrack()) {
			player.seekTo(position);
			Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
			intent.putExtra(EXTRA_SEEK_POSITION, position);
			sendBroadcast(intent);
		}
	}

	public String getNowPlayingText() {
		return nowPlayingText;
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public PlaylistMode getPlaylistMode() {
		return playlist != null ? playlist.getPlaylistMode() : PlaylistMode.SEQUENTIAL;
	}

	public RepeatMode getRepeatMode() {
		return playlist != null ? playlist.getRepeatMode() : RepeatMode.OFF;
	}

	public void setRepeatMode(RepeatMode repeatMode) {
		if (playlist != null) playlist.setRepeatMode(repeatMode);
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// autoResume is false only when a pause came during preparation. The track then waits in
		// Paused, and a later PLAY at the same index starts it through play().
		if (autoResume) {
			mp.start();
			setState(PlayerState.Playing);
		} else {
			setState(PlayerState.Paused);
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// -1 means the repeat mode and play order give no next track, so playback stops.
		int next = playlist != null ? playlist.moveToNext(NextTrackReason.COMPLETION) : -1;
		if (next != -1) {
			playTrack(next);
		} else {
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		fail();
		// Returning true marks the error as handled, so MediaPlayer does not call onCompletion
		// afterwards.
		return true;
	}

	/** A paused track at this index resumes; any other index is loaded afresh. */
	private void play(int index) {
		if (playlist == null) return;
		// no current track yet: the first one in play order
		if (!playlist.isValidIndex(index)) index = playlist.moveToNext(NextTrackReason.MANUAL);
		// Resuming requires the paused track to still be the one at that index; after setPlaylist
		// it may not be.
		if (state == PlayerState.Paused && playlist.isValidIndex(index)
				&& AudioItem.isSameTrack(currentItem, playlist.getItem(index))) {
			playlist.setCurrentIndex(index);
			player.start();
			setState(PlayerState.Playing);
		} else {
			playTrack(index);
		}
	}

	private void playTrack(int index) {
		if (playlist == null || !playlist.isValidIndex(index)) return;
		// Only one player exists at a time; the old one is released before the new one is built.
		releasePlayer();
		playlist.setCurrentIndex(index);
		currentItem = playlist.getItem(index);
		idle = false;
		// Each new track starts by itself once prepared, unless a pause arrives while it is
		// preparing.
		autoResume = true;
		String title = currentItem.getTitle();
		setNowPlayingText(TextUtils.isEmpty(title) ? currentItem.getUri() : title);
		// TRACK_CHANGED goes out before preparing, so screens see the new track while it loads.
		sendBroadcast(new Intent(BROADCAST_TRACK_CHANGED));

		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try {
			if (currentItem.isAsset()) {
				String folder = playlist.getFolder();
				// Folder "music" and uri "a.mp3" give "music/a.mp3"; an empty folder gives
				// "a.mp3".
				String path = TextUtils.isEmpty(folder) ? currentItem.getUri() : folder + "/" + currentItem.getUri();
				AssetFileDescriptor afd = getAssets().openFd(path);
				try {
					player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				} finally {
					// setDataSource keeps its own reference to the descriptor, so it can be closed
					// as soon as the call returns.
					afd.close();
				}
			} else {
				player.setDataSource(currentItem.getUri());
			}
			// Preparing is set before prepareAsync, so a pause that arrives before onPrepared sees
			// it.
			setState(PlayerState.Preparing);
			player.prepareAsync();
		} catch (IOException | RuntimeException e) {
			fail();
		}
	}

	private void pause() {
		if (state == PlayerState.Playing) {
			player.pause();
			setState(PlayerState.Paused);
		} else if (state == PlayerState.Preparing) {
			// A player still preparing can't be paused; only its automatic start is cancelled.
			autoResume = false;
		}
	}

	private void stop() {
		// Stopping when already stopped sends no broadcast.
		if (state != PlayerState.Stopped) {
			releasePlayer();
			setState(PlayerState.Stopped);
		}
	}

	/** The track can't be played: the service stops and tells why (after the Stopped state). */
	private void fail() {
		releasePlayer();
		setState(PlayerState.Stopped);
		Intent intent = new Intent(BROADCAST_ERROR);
		// nowPlayingText was set in playTrack before preparing, so the message names the track
		// that failed.
		intent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.unable_to_play, nowPlayingText));
		sendBroadcast(intent);
	}

	private void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
		}
	}

	private void setState(PlayerState newState) {
		state = newState;
		// The playlist's copy of the state follows every change. STATE_CHANGED carries the state
		// by enum name, plus the player type.
		if (playlist != null) playlist.setPlayerState(newState);
		Intent intent = new Intent(BROADCAST_STATE_CHANGED);
		intent.putExtra(EXTRA_STATE, newState.name());
		intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
		sendBroadcast(intent);
	}

	private void setNowPlayingText(String text) {
		// A new track with the same text as the last one sends no broadcast.
		if (!text.equals(nowPlayingText)) {
			nowPlayingText = text;
			Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
			intent.putExtra(EXTRA_NOW_PLAYING_TEXT, text);
			sendBroadcast(intent);
		}
	}
}
