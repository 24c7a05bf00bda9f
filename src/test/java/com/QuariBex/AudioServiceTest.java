/*
 * Drives AudioService under Robolectric through its start commands and checks the broadcasts it
 * sends, its player state and the playlist position. Each test binds a fresh service in bind(),
 * registers a receiver that records every service broadcast, and hands the service a four-track
 * playlist whose media info MediaHost has registered with the shadow MediaPlayer. Time moves only
 * when the main looper is idled, so command() and heard() idle it before anything is read, and
 * play() advances its clock to let tracks progress or end.
 */
package com.QuariBex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	/**
	 * The three server tracks: a FLAC and a WAV file whose durations MediaHost reads over HTTP,
	 * and a live stream that has no duration and no end.
	 */
	static final String TONE = StubRadio.BASE + "/tone.wav", FLAC = StubRadio.BASE + "/tagged.flac", LIVE = StubRadio.BASE + "/live";

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Broadcasts received since the last heard() call, in arrival order, each as "ACTION" or
	 * "ACTION extra".
	 */
	private final List<String> heard = new ArrayList<String>();
	private AudioService service;
	private Playlist playlist;

	/**
	 * The stub server must be up before bind(), because MediaHost fetches the two file tracks to
	 * read their durations.
	 */
	@BeforeClass
	public static void radio() throws Exception {
		StubRadio.ensureRunning();
	}

	@Before
	public void bind() throws Exception {
		service = (AudioService) ((ServiceBinder) Robolectric.buildService(AudioService.class).create().get()
				.onBind(new Intent("com.QuariBex.audio.action.START"))).getService();
		IntentFilter filter = new IntentFilter("com.QuariBex.broadcast.STATE_CHANGED");
		// The receiver hears all five service broadcasts; an intent's categories must all appear
		// in the filter, so DEFAULT is added for intents that carry it.
		for (String a : new String[] { "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR" }) {
			filter.addAction("com.QuariBex.broadcast." + a);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String a = intent.getAction().replace("com.QuariBex.broadcast.", "");
				// Keeps each action's one telling extra, so a pause is heard as "STATE_CHANGED
				// Paused"; a missing position shows as -9, and TRACK_CHANGED, which has no extra,
				// is recorded bare.
				String extra = a.equals("STATE_CHANGED") ? intent.getStringExtra("com.QuariBex.extra.STATE")
						: a.equals("POSITION_CHANGED") ? "" + intent.getIntExtra("com.QuariBex.extra.SEEK_POSITION", -9)
						: a.equals("NOW_PLAYING_TEXT_CHANGED") ? intent.getStringExtra("com.QuariBex.extra.NOW_PLAYING_TEXT")
						: a.equals("ERROR") ? intent.getStringExtra("com.QuariBex.extra.ERROR_MESSAGE") : "";
				heard.add(extra.isEmpty() ? a : a + " " + extra);
			}
		}, filter);
		// Index 0 is an asset, 1 and 3 are files over HTTP, and 2 is a live stream; every
		// description is empty.
		playlist = new PlaylistExpander(app).setPath("Audio53924/playlist_427888_408968_53924")
				.addTracks(new String[] { "chime.wav", FLAC, LIVE, TONE }, new String[] { "One", "Two", "Radio", "Three" },
						new String[] { "", "", "", "" }, new String[] { "asset", "file", "stream", "file" })
				.build();
		// Registers media info for each track before the service opens any, so the shadow player
		// has a duration and events for each source.
		MediaHost.addPlaylist(app, playlist);
		service.setPlaylist(playlist);
		service.refreshPlaylist();
	}

	/**
	 * Sends one start command as the system would, then idles the main looper so the broadcasts
	 * and state changes it posts have run before the test checks them; a negative index adds no
	 * TRACK_INDEX extra.
	 */
	private void command(String action, int index) {
		Intent intent = new Intent(action, null, app, service.getClass());
		if (index >= 0) intent.putExtra("com.QuariBex.extra.TRACK_INDEX", index);
		service.onStartCommand(intent, 0, 1);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Idles first, then returns and clears what was heard, so each assertion sees only the
	 * broadcasts since the previous call.
	 */
	private List<String> heard() {
		shadowOf(Looper.getMainLooper()).idle();
		List<String> copy = new ArrayList<String>(heard);
		heard.clear();
		return copy;
	}

	/**
	 * A track plays on only as this clock advances: the shadow player's position and end-of-track
	 * events follow it.
	 */
	private void play(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	@Test
	public void playsPausesSeeksAndMovesOnThroughTheList() {
		assertTrue(service.isIdle());
		command(service.getPlayAction(), 0);
		// Start announces the text and the track change before preparing; no preparation delay is
		// set for the asset, so Playing follows within the same command.
		assertEquals(List.of("NOW_PLAYING_TEXT_CHANGED One", "TRACK_CHANGED", "STATE_CHANGED Preparing", "STATE_CHANGED Playing"), heard());
		assertFalse(service.isIdle());
		assertEquals(500, service.getDuration());	// the asset chime.wav
		assertFalse(service.isStreaming());
		assertEquals(PlayerState.Playing, playlist.getPlayerState());

		play(100);
		command(service.getPauseAction(), -1);
		assertEquals(List.of("STATE_CHANGED Paused"), heard());
		// The position equals the 100 ms played before the pause.
		assertEquals(100, service.getPosition());
		service.seekTo(400);
		assertEquals(List.of("POSITION_CHANGED 400"), heard());
		command(service.getPlayAction(), 0);	// the paused track goes on where it is
		assertEquals(List.of("STATE_CHANGED Playing"), heard());
		assertEquals(400, service.getPosition());

		// Playing from 400 for 100 ms reaches the 500 ms length of chime.wav.
		play(100);	// the end of track One: Two follows by itself
		assertEquals(List.of("NOW_PLAYING_TEXT_CHANGED Two", "TRACK_CHANGED", "STATE_CHANGED Preparing", "STATE_CHANGED Playing"), heard());
		assertEquals(1, playlist.getCurrentIndex());
		// Next from index 1 lands on the live stream at index 2, and Previous brings it back to 1.
		command(service.getNextAction(), -1);
		assertEquals("Radio", service.getNowPlayingText());
		command(service.getPreviousAction(), -1);
		assertEquals(1, playlist.getCurrentIndex());
		assertEquals(FLAC, service.getCurrentItem().getUri());
		// Drops the broadcasts of Next and Previous, which are not checked here.
		heard();

		command(service.getStopAction(), -1);
		assertEquals(List.of("STATE_CHANGED Stopped"), heard());
		// After Stop the service reports no position (-1) and no current track.
		assertEquals(-1, service.getPosition());
		assertFalse(service.hasTrack());
	}

	@Test
	public void repeatsAndShufflesAsSet() {
		// With ONE_TRACK, two seconds of play replay track 3 however often it ends, and the index
		// never moves.
		service.setRepeatMode(RepeatMode.ONE_TRACK);
		command(service.getPlayAction(), 3);
		play(2000);
		assertEquals(3, playlist.getCurrentIndex());
		assertTrue(service.isPlaying());

		service.setRepeatMode(RepeatMode.OFF);	// the end of the list is the end of playback
		play(2000);
		assertEquals(PlayerState.Stopped, service.getState());
		assertEquals(3, playlist.getCurrentIndex());

		service.setRepeatMode(RepeatMode.ALL_TRACKS);	// past the end the list starts again
		playlist.setPlaylistMode(PlaylistMode.SHUFFLE);
		// Index -1 together with a fresh shuffle makes Play start at shuffleOrder[0].
		playlist.setCurrentIndex(-1);
		playlist.shuffle();
		List<Integer> played = new ArrayList<Integer>();
		command(service.getPlayAction(), -1);
		// Four steps cover the whole shuffled list; each file track is ended by playing for its
		// duration, and with ALL_TRACKS the fourth ending wraps back to shuffleOrder[0].
		for (int i = 0; i < 4; i++) {
			played.add(playlist.getCurrentIndex());
			if (playlist.getCurrentIndex() == 2) command(service.getNextAction(), -1);	// the live stream never ends
			else play(service.getDuration());
		}
		// The shuffle order is the sequence the service is expected to follow.
		int[] order = playlist.shuffleOrder;
		assertArrayEquals(new Object[] { order[0], order[1], order[2], order[3] }, played.toArray());
		assertEquals(order[0], playlist.getCurrentIndex());
	}

	@Test
	public void aTrackThatFailsStopsAndTellsWhy() {
		// The shadow player raises an error 300 ms into the FLAC track; the service is expected to
		// stop and put the track's title in its ERROR message.
		ShadowMediaPlayer.getMediaInfo(DataSource.toDataSource(FLAC)).scheduleErrorAtOffset(300, 1, -1004);
		command(service.getPlayAction(), 1);
		// Clears the start broadcasts so that only the failure's broadcasts are compared.
		heard();
		play(300);
		assertEquals(List.of("STATE_CHANGED Stopped", "ERROR Unable to play Two"), heard());
		assertFalse(service.hasTrack());
	}

	@Test
	public void pausedWhilePreparingStaysPausedWhenReady() {
		// Preparing tone.wav takes a second, so the pause arrives while the player is still
		// preparing.
		ShadowMediaPlayer.getMediaInfo(DataSource.toDataSource(TONE)).setPreparationDelay(1000);
		command(service.getPlayAction(), 3);
		command(service.getPauseAction(), -1);
		assertEquals(PlayerState.Preparing, service.getState());
		play(1000);
		assertEquals(PlayerState.Paused, service.getState());
		// Once prepared, the track waits at position 0 instead of playing.
		assertEquals(0, service.getPosition());
		assertTrue(service.isStreaming());
	}

	@Test
	public void theTickerBlinksUntilStopped() {
		final int[] toggles = { 0 };
		// Counts each toggle; the one-element array lets the lambda change it.
		BlinkTicker ticker = new BlinkTicker(() -> toggles[0]++);
		ticker.start();
		ticker.start();	// already blinking: no second beat
		play(1000);
		// Two toggles in one second are expected from a single running beat.
		assertEquals(2, toggles[0]);
		ticker.stop();
		play(1000);
		// After stop() no further toggles arrive.
		assertEquals(2, toggles[0]);
	}
}
