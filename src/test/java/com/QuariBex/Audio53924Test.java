package com.QuariBex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The launcher screen Audio53924: J1 and J4 to J10, driven through the activity and the real AudioService. */
@RunWith(RobolectricTestRunner.class)
public class Audio53924Test {
	private static final String S = StubRadio.BASE + "/";
	private ScreenHost host;
	private ActivityController<Audio53924> controller;
	private Audio53924 screen;

	@Before public void start() throws Exception {
		host = new ScreenHost();
		controller = Robolectric.buildActivity(Audio53924.class).setup();
		screen = controller.get();
		host.settle();
	}

	private String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private int visibility(int id) {
		return screen.findViewById(id).getVisibility();
	}

	private String drawable(int id) {
		int res = shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
		return screen.getResources().getResourceEntryName(res);
	}

	private void click(int id) throws Exception {
		screen.findViewById(id).performClick();
		host.settle();
	}

	private void idleFor(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	@Test public void launcherOpensWithItsPlaylistAndPlaysTheFirstTrack() {
		ListView list = screen.getListView();
		assertEquals(5, list.getCount());	// the .m3u entry expanded into its two tracks
		assertEquals("Chime (asset)", ((AudioItem) list.getItemAtPosition(0)).getTitle());
		assertEquals("A440 tone (from list.m3u)", ((AudioItem) list.getItemAtPosition(3)).getTitle());
		assertSame(screen.playlist, host.audio.getPlaylist());
		assertEquals(PlayerState.Playing, host.audio.getState());
		assertEquals("Chime (asset)", text(R.id.track_title));
		assertEquals(View.GONE, visibility(R.id.play));
		assertEquals(View.VISIBLE, visibility(R.id.pause));
	}

	@Test public void playlistIsSavedAndTheNextStartLoadsIt() throws Exception {
		assertTrue(host.app.getFileStreamPath("Audio53924_playlist.json").exists());
		controller.pause().stop();	// saves the playlist again
		host.settle();
		shadowOf(host.app).clearBroadcastIntents();
		Audio53924 next = Robolectric.buildActivity(Audio53924.class).setup().get();
		host.settle();
		assertEquals("com.QuariBex.Audio53924.PlaylistManager.broadcast.PLAYLIST_LOADED",
				shadowOf(host.app).getBroadcastIntents().get(0).getAction());
		assertTrue(next.playlist != screen.playlist && next.playlist.matches(screen.playlist));
		assertEquals(screen.playlist.getTracks(), next.playlist.getTracks());
		assertEquals(5, next.getListView().getCount());
	}

	@Test public void tappedTrackPlaysPausesSeeksAndMovesOn() throws Exception {
		shadowOf(screen.getListView()).performItemClick(1);
		host.settle();
		assertEquals("Tagged FLAC", host.audio.getCurrentItem().getTitle());
		assertEquals(PlayerState.Playing, host.audio.getState());
		assertEquals("Tagged FLAC", text(R.id.track_title));
		assertEquals("0:02", text(R.id.time_total));
		SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
		assertEquals(2000, seekBar.getMax());

		// a user's drag seeks the service and shows the time
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1200, true);
		host.settle();
		assertEquals(1200, host.audio.getPosition());
		assertEquals("0:01", text(R.id.time_current));

		// paused: the play button is back and the current time blinks
		click(R.id.pause);
		assertEquals(PlayerState.Paused, host.audio.getState());
		assertEquals(View.VISIBLE, visibility(R.id.play));
		assertEquals(View.GONE, visibility(R.id.pause));
		idleFor(500);
		assertEquals(View.INVISIBLE, visibility(R.id.time_current));
		idleFor(500);
		assertEquals(View.VISIBLE, visibility(R.id.time_current));
		idleFor(500);
		click(R.id.play);
		assertEquals(PlayerState.Playing, host.audio.getState());
		assertEquals(View.VISIBLE, visibility(R.id.time_current));
		idleFor(500);
		assertEquals(View.VISIBLE, visibility(R.id.time_current));
		assertEquals("0:01", text(R.id.time_current));	// the seek bar's updater runs while playing

		click(R.id.next);
		assertEquals("Stub Radio (live)", text(R.id.track_title));
		click(R.id.prev);
		assertEquals("Tagged FLAC", host.audio.getCurrentItem().getTitle());
		assertEquals(1, screen.playlist.getCurrentIndex());

		screen.onOptionsItemSelected(new com.actionbarsherlock.internal.view.menu.ActionMenuItem(screen, 0, R.id.stop, 0, 0, ""));
		host.settle();
		assertEquals(PlayerState.Stopped, host.audio.getState());
		assertEquals("", text(R.id.track_title));
		assertEquals("0:00", text(R.id.time_current));
		assertEquals(View.VISIBLE, visibility(R.id.play));
	}
}
