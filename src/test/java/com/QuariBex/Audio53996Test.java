/*
 * Exercises the Audio53996 activity under Robolectric as a user would, through a ScreenHost whose
 * run(), idle(), play(ms) and await(condition) let queued work finish before each check. The tests
 * cover the playlist saved to and read from a file, playback controls and the seek bar, repeat and
 * shuffle kept in preferences, the track-info lookup including a cancel and a screen recreated
 * mid-lookup, setting sounds, sharing and refresh. The host's ran list gives the order of steps
 * taken, and tests that check it clear it first.
 */
package com.QuariBex;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The Audio53996 screen: playlist, playback, modes, track info, sounds, share and refresh, driven through its own wiring. */
@RunWith(RobolectricTestRunner.class)
public class Audio53996Test {
	/**
	 * Base URL of the stub radio with a trailing slash; tracks are S plus a name, such as S +
	 * "live".
	 */
	private static final String S = StubRadio.BASE + "/";
	private final ScreenHost host = new ScreenHost();
	private ActivityController<Audio53996> controller;
	private Audio53996 screen;

	@Before
	public void open() throws Exception {
		// No start intent is passed; the opening load and first play have already happened when a
		// test body runs.
		controller = host.open(Audio53996.class, null);
		screen = controller.get();
	}

	@Test
	public void playlistComesFromTheArraysAndIsSavedAndLoadedBack() throws Exception {
		// nothing saved yet: the manager expands the arrays (and the .pls entry) and saves the list; the first track plays
		assertEquals(asList("LOAD", "EXPAND", "PLAY"), host.ran);
		assertEquals(asList("Chime (asset)", "Tagged FLAC", "Stub Radio (live)", "Stub Radio (from list.pls)"),
				ScreenHost.rows(screen.getListView()));
		assertTrue(host.service.isPlaying());
		assertEquals("Chime (asset)", ScreenHost.text(screen, R.id.track_title));
		assertTrue(host.app.getFileStreamPath("Audio53996_playlist.json").exists());
		assertEquals(7, screen.getSupportActionBar().getSelectedNavigationIndex());	// its own navigation entry

		// Work left queued by the destroyed screen is run, and ran is cleared, so only the second
		// opening's steps are compared.
		controller.pause().stop().destroy();
		host.run();
		host.ran.clear();
		Audio53996 again = host.open(Audio53996.class, null).get();
		assertEquals(asList("LOAD", "SAVE"), host.ran);	// read back from the file, not expanded again
		assertEquals(4, again.getListView().getAdapter().getCount());
		// Index 3 is the entry expanded from the .pls list, whose URI is the live stream; it
		// survives the round trip through the file.
		assertEquals(S + "live", again.playlist.getItem(3).getUri());
	}

	@Test
	public void playsPausesBlinksSeeksAndMovesOn() throws Exception {
		ListView list = screen.getListView();
		// Row 1 is the tagged FLAC; the host run lets the service switch to it before the controls
		// are read.
		shadowOf(list).performItemClick(1);
		host.run();
		assertTrue(host.service.isPlaying());
		assertEquals("Tagged FLAC", ScreenHost.text(screen, R.id.track_title));
		// 2000 ms of FLAC: the total shows 0:02 and the seek bar's maximum is the duration in
		// milliseconds.
		assertEquals("0:02", ScreenHost.text(screen, R.id.time_total));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
		assertEquals(2000, screen.seekBar.getMax());

		screen.findViewById(R.id.pause).performClick();
		host.run();
		assertEquals(PlayerState.Paused, host.service.getState());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		View time = screen.findViewById(R.id.time_current);
		// Paused, the current time flips each 500 ms: hidden after the first step, shown after the
		// second.
		host.play(500);
		assertEquals(View.INVISIBLE, time.getVisibility());
		host.play(500);
		assertEquals(View.VISIBLE, time.getVisibility());

		// fromUser true makes this count as a drag to 500 ms; service and bar both end there.
		shadowOf(screen.seekBar).getOnSeekBarChangeListener().onProgressChanged(screen.seekBar, 500, true);
		host.idle();
		assertEquals(500, host.service.getPosition());
		assertEquals(500, screen.seekBar.getProgress());

		screen.findViewById(R.id.play).performClick();
		host.run();
		assertTrue(host.service.isPlaying());
		// From 500 ms, another second of play gives a position past 1000 ms, shown as 0:01.
		host.play(1000);
		assertEquals(View.VISIBLE, time.getVisibility());	// no blinking while playing
		assertEquals("0:01", ScreenHost.text(screen, R.id.time_current));	// the seek bar's one-second tick
		assertTrue(screen.seekBar.getProgress() > 1000);

		screen.findViewById(R.id.next).performClick();
		host.run();
		assertEquals("Stub Radio (live)", ScreenHost.text(screen, R.id.track_title));
		assertEquals(2, screen.playlist.getCurrentIndex());
		screen.findViewById(R.id.prev).performClick();
		host.run();
		assertEquals(1, screen.playlist.getCurrentIndex());

		shadowOf(screen).clickMenuItem(R.id.stop);
		host.run();
		assertEquals(PlayerState.Stopped, host.service.getState());
		assertEquals("0:00", ScreenHost.text(screen, R.id.time_current));
		assertEquals("", ScreenHost.text(screen, R.id.track_title));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
	}

	@Test
	public void repeatAndShuffleFromTheMenuAreShownAndKept() throws Exception {
		// Set from the options menu, then checked in the playlist, the indicator icons and the
		// preferences.
		shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
		shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
		assertEquals(RepeatMode.ALL_TRACKS, screen.playlist.getRepeatMode());
		assertEquals(PlaylistMode.SHUFFLE, screen.playlist.getPlaylistMode());
		assertEquals(R.drawable.ic_indicator_repeat_all, drawableOf(R.id.indicator_repeat));
		assertEquals(R.drawable.ic_indicator_shuffle_on, drawableOf(R.id.indicator_shuffle));
		assertEquals("ALL_TRACKS", host.app.getSharedPreferences("com.QuariBex.AudioActivity", 0).getString("REPEAT_MODE", null));

		screen.findViewById(R.id.indicator_repeat_box).performClick();	// the box goes round: all, off
		assertEquals(RepeatMode.OFF, screen.getRepeatMode());
		assertEquals("Repeat is off.", ShadowToast.getTextOfLatestToast());

		// a new screen reads the modes back
		Audio53996 again = host.open(Audio53996.class, null).get();
		assertEquals(PlaylistMode.SHUFFLE, again.playlist.getPlaylistMode());
		assertEquals(RepeatMode.OFF, again.playlist.getRepeatMode());
	}

	@Test
	public void trackInfoForALiveStreamAndAFile() throws Exception {
		// Group 6 on row 2 asks for track info on the live stream; the progress dialog shows
		// first.
		screen.onContextItemSelected(ScreenHost.inGroup(ScreenHost.contextMenu(screen, screen.getListView(), 2), 6));
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		host.await(() -> ShadowDialog.getLatestDialog() != progress);
		assertNull(shadowOf(screen).getDialogById(3));	// the progress dialog is gone
		Dialog info = ShadowDialog.getLatestDialog();
		// A live stream's title is its entry name, a blank line, then the title the server sends.
		assertEquals("Stub Radio (live)\n\nQuariBex Stub Radio - A440 tone", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
		String server = ((TextView) info.findViewById(R.id.shoutcast_text)).getText().toString();
		// The listener count can change, so only the fixed ends of the server text are checked.
		assertTrue(server, server.startsWith("Online\nListeners: "));
		assertTrue(server, server.endsWith("Maximum listeners: 32\nBitrate: 64 kbit/s"));
		assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
		info.dismiss();

		String flac = S + "tagged.flac";
		// Artist and year are registered for the FLAC's URI so the metadata retriever returns
		// them.
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(flac), MediaMetadataRetriever.METADATA_KEY_ARTIST, "QuariBex Stub Radio");
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(flac), MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
		screen.onContextItemSelected(ScreenHost.inGroup(ScreenHost.contextMenu(screen, screen.getListView(), 1), 6));
		host.await(() -> ShadowDialog.getLatestDialog() == info);
		assertTrue(info.isShowing());
		// Robolectric shows a kept dialog again without onPrepareDialog, so the fields it fills are read here
		assertEquals("Tagged FLAC", screen.trackTitle);
		assertEquals("QuariBex Stub Radio", screen.trackArtist);
		assertEquals("2024", screen.trackYear);
		assertEquals("", screen.trackShoutcast);
		assertEquals("A short tagged file on the stub radio server.", screen.trackDescription);
	}

	/**
	 * Checks that a lookup survives the screen being recreated: state is saved while the progress
	 * dialog is up, and the new screen prepares that dialog before it has a playlist.
	 */
	@Test
	public void assetTrackInfoGoesOnWhenTheScreenIsRecreatedBeforeItsPlaylistIsLoaded() throws Exception {
		// Group 6 on row 0 asks for the chime's track info, so the state below is saved
		// mid-lookup.
		screen.onContextItemSelected(ScreenHost.inGroup(ScreenHost.contextMenu(screen, screen.getListView(), 0), 6));
		Bundle state = new Bundle();
		controller.saveInstanceState(state).pause().stop().destroy();
		// Built straight from the saved Bundle and only created and started, not through the host,
		// so nothing has loaded its playlist yet.
		Audio53996 again = Robolectric.buildActivity(Audio53996.class).create(state).start().get();
		assertNull(again.playlist);	// still loading
		again.showDialog(3);	// as the restored progress dialog is prepared again
		// The title shows the restored screen found the chime although its playlist was still
		// null.
		host.await(() -> again.showingTrackInfo);
		assertEquals("Chime (asset)", again.trackTitle);
	}

	@Test
	public void trackInfoLookupCanBeCancelledAndFailsWithAToast() throws Exception {
		List<Runnable> lookups = new ArrayList<Runnable>();
		ShadowPausedAsyncTask.overrideExecutor(lookups::add);	// the lookup waits until the dialog is cancelled
		// The lookup for the live stream is only queued; it has not run when the dialog is
		// cancelled.
		screen.onContextItemSelected(ScreenHost.inGroup(ScreenHost.contextMenu(screen, screen.getListView(), 2), 6));
		Dialog progress = ShadowDialog.getLatestDialog();
		// Cancelling must clear pendingTask and trackInfoItem and remove the progress dialog
		// before the held lookup is run.
		progress.cancel();
		host.idle();
		assertNull(screen.pendingTask);
		assertNull(screen.trackInfoItem);
		assertNull(shadowOf(screen).getDialogById(3));
		lookups.forEach(Runnable::run);
		host.idle();
		assertEquals(progress, ShadowDialog.getLatestDialog());	// the result never opened the info dialog
		assertFalse(screen.showingTrackInfo);

		screen.showDialog(3);	// no track to look up
		host.idle();
		assertEquals("Unable to get track info.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void setsASoundFromTheContextMenuAndRefusesWhatItCannot() throws Exception {
		ListView list = screen.getListView();
		ContextMenuBuilder menu = ScreenHost.contextMenu(screen, list, 0);
		assertEquals("Chime (asset)", menu.getHeaderTitle().toString());
		// Group 3 on row 0 sets the chime as alarm sound; the ringtone service is the last step
		// and the alarm default is then set.
		screen.onContextItemSelected(ScreenHost.inGroup(menu, 3));
		host.run();
		assertEquals("SetRingtoneService", host.ran.get(host.ran.size() - 1));
		assertTrue(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM) != null);

		screen.onContextItemSelected(ScreenHost.inGroup(ScreenHost.contextMenu(screen, list, 2), 1));
		assertEquals("A live stream can't be set as your ringtone.", ShadowToast.getTextOfLatestToast());

		// Once the phone type is none, a newly built menu lacks the ringtone entry, while the item
		// from the earlier menu is still answered with a toast.
		shadowOf((android.telephony.TelephonyManager) screen.getSystemService(android.content.Context.TELEPHONY_SERVICE))
				.setPhoneType(android.telephony.TelephonyManager.PHONE_TYPE_NONE);
		assertNull(ScreenHost.inGroup(ScreenHost.contextMenu(screen, list, 0), 1));	// no ringtone entry
		screen.onContextItemSelected(ScreenHost.inGroup(menu, 1));
		assertEquals("This device has no phone (Wi-Fi only), so a ringtone can't be set.", ShadowToast.getTextOfLatestToast());

		// With storage removed, group 2, the notification sound, is refused; the final count shows
		// the service ran once, for the alarm only.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		screen.onContextItemSelected(ScreenHost.inGroup(menu, 2));
		assertEquals("Unable to set your notification sound: no external storage is available.", ShadowToast.getTextOfLatestToast());
		host.run();
		assertEquals(1, host.ran.stream().filter("SetRingtoneService"::equals).count());
	}

	@Test
	public void sharesTheTrackPlayingOrTheTrackChosen() throws Exception {
		shadowOf(screen.getListView()).performItemClick(0);
		host.run();
		shadowOf(screen).clickMenuItem(R.id.share);
		Intent share = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("Listening to Chime (asset)", share.getStringExtra(Intent.EXTRA_TEXT));

		// Group 4 on the live stream shares its name then its URI; the chime's share has only the
		// name.
		screen.onContextItemSelected(ScreenHost.inGroup(ScreenHost.contextMenu(screen, screen.getListView(), 2), 4));
		assertEquals("Listening to Stub Radio (live) " + S + "live", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void refreshExpandsTheListAgainAndKeepsItWhenItCannot() throws Exception {
		host.ran.clear();
		shadowOf(screen).clickMenuItem(R.id.refresh);
		host.run();
		assertEquals(asList("EXPAND"), host.ran);
		assertEquals(4, screen.getListView().getAdapter().getCount());

		Playlist shown = screen.playlist;
		ScreenHost.offline(() -> {	// the remote list can't be reached
			shadowOf(screen).clickMenuItem(R.id.refresh);
			host.run();
		});
		// The failure is recorded in the manager's status, while the screen keeps its list and
		// four rows.
		assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio53996_PlaylistManager.getStatus(screen));
		assertEquals(shown, screen.playlist);	// the list shown stays
		assertEquals(4, screen.getListView().getAdapter().getCount());
	}

	private int drawableOf(int id) {
		return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
	}
}
