/*
 * Tests the launcher screen Audio53924 against the real AudioService held by a ScreenHost: a fresh
 * screen is opened before each test, and the test then taps, clicks menu entries or picks context
 * entries and checks the service, the views, toasts, dialogs and broadcasts. Context entries are
 * taken from the menu that a long press on a row builds, so a test can also see whether an entry
 * is offered at all. For a file's track info, the screen's trackInfo fields are read directly,
 * because Robolectric prepares a managed dialog only when it creates it. The spinner check walks
 * the window's view tree for a shown progress bar that is not the seek bar.
 */
package com.QuariBex;

import static com.QuariBex.ScreenHost.dialogText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowToast;

/** The launcher screen Audio53924: its start, playlist, playback, modes, track info, sounds, share and refresh, driven through the activity and the real AudioService. */
@RunWith(RobolectricTestRunner.class)
public class Audio53924Test {
	/**
	 * The stub server's base with a trailing slash; tests append names such as tagged.flac or
	 * live.
	 */
	private static final String S = StubRadio.BASE + "/";
	private final ScreenHost host = new ScreenHost();
	private ActivityController<Audio53924> controller;
	private Audio53924 screen;

	@Before public void start() throws Exception {
		// Every test starts from a newly opened screen with a null intent, so each test's first
		// state is a plain launcher start.
		controller = host.open(Audio53924.class, null);
		screen = controller.get();
	}

	private String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private int visibility(int id) {
		return screen.findViewById(id).getVisibility();
	}

	private String drawable(int id) {
		return drawable(screen, id);
	}

	private static String drawable(Activity activity, int id) {
		int res = shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
		// Turns the ImageView's source resource id back into its entry name, e.g.
		// ic_indicator_repeat_one; the static form also serves a second screen opened in the same
		// test.
		return activity.getResources().getResourceEntryName(res);
	}

	private void click(int id) throws Exception {
		// The host runs after the click, so the service and views have caught up before the caller
		// asserts.
		screen.findViewById(id).performClick();
		host.run();
	}

	/** The list's context menu for a row, as a long press builds it; null item: the group is not offered. */
	private MenuItem contextItem(int position, int group) {
		// position is the row (0 chime, 1 FLAC, 2 live stream) and group is the action; a null
		// return means the screen did not offer that group, which the sounds test uses for the
		// no-phone case.
		return ScreenHost.inGroup(ScreenHost.contextMenu(screen, screen.getListView(), position), group);
	}

	private void choose(MenuItem item) throws Exception {
		screen.onContextItemSelected(item);
		host.run();
	}

	/** A spinner in the action bar (the seek bar is a ProgressBar too). */
	private boolean spinning() {
		// The main looper is idled first so that a pending change to the action bar is applied
		// before the search.
		shadowOf(Looper.getMainLooper()).idle();
		return find(screen.getWindow().getDecorView());
	}

	private static boolean find(View view) {
		// Only a shown ProgressBar that is not a SeekBar counts, so the playback seek bar or a
		// hidden spinner never makes this true.
		if (view instanceof ProgressBar && !(view instanceof SeekBar)) return view.isShown();
		if (!(view instanceof ViewGroup)) return false;
		// Depth-first over the children; it stops at the first match.
		for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) if (find(((ViewGroup) view).getChildAt(i))) return true;
		return false;
	}

	@Test public void launcherOpensWithItsPlaylistAndPlaysTheFirstTrack() {
		ListView list = screen.getListView();
		assertEquals(5, list.getCount());	// the .m3u entry expanded into its two tracks
		assertEquals("Chime (asset)", ((AudioItem) list.getItemAtPosition(0)).getTitle());
		assertEquals("A440 tone (from list.m3u)", ((AudioItem) list.getItemAtPosition(3)).getTitle());
		// The service holds the very playlist object that the screen built.
		assertSame(screen.playlist, host.service.getPlaylist());
		// The first start plays the first track, so pause shows and play is gone.
		assertEquals(PlayerState.Playing, host.service.getState());
		assertEquals("Chime (asset)", text(R.id.track_title));
		assertEquals(View.GONE, visibility(R.id.play));
		assertEquals(View.VISIBLE, visibility(R.id.pause));
	}

	@Test public void playlistIsSavedAndTheNextStartLoadsIt() throws Exception {
		assertTrue(host.app.getFileStreamPath("Audio53924_playlist.json").exists());
		controller.pause().stop();	// saves the playlist again
		host.run();
		shadowOf(host.app).clearBroadcastIntents();
		// A second screen on the same host; its first manager broadcast must be the load from the
		// saved file.
		Audio53924 next = host.open(Audio53924.class, null).get();
		assertEquals("com.QuariBex.Audio53924.PlaylistManager.broadcast.PLAYLIST_LOADED",
				shadowOf(host.app).getBroadcastIntents().get(0).getAction());
		// A different object with matching content, so it was read back, not shared.
		assertTrue(next.playlist != screen.playlist && next.playlist.matches(screen.playlist));
		assertEquals(screen.playlist.getTracks(), next.playlist.getTracks());
		assertEquals(5, next.getListView().getCount());
	}

	@Test public void tappedTrackPlaysPausesSeeksAndMovesOn() throws Exception {
		// Row 1 is the FLAC track.
		shadowOf(screen.getListView()).performItemClick(1);
		host.run();
		assertEquals("Tagged FLAC", host.service.getCurrentItem().getTitle());
		assertEquals(PlayerState.Playing, host.service.getState());
		assertEquals("Tagged FLAC", text(R.id.track_title));
		assertEquals("0:02", text(R.id.time_total));
		SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
		// The bar's maximum is the track length in milliseconds: 2000 for the two-second FLAC.
		assertEquals(2000, seekBar.getMax());

		// a user's drag seeks the service and shows the time
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1200, true);
		host.run();
		// 1200 ms is shown as 0:01, in whole seconds.
		assertEquals(1200, host.service.getPosition());
		assertEquals("0:01", text(R.id.time_current));

		// paused: the play button is back and the current time blinks
		click(R.id.pause);
		assertEquals(PlayerState.Paused, host.service.getState());
		assertEquals(View.VISIBLE, visibility(R.id.play));
		assertEquals(View.GONE, visibility(R.id.pause));
		// Paused, the time flips every 500 ms: hidden after the first step and shown after the
		// second.
		host.play(500);
		assertEquals(View.INVISIBLE, visibility(R.id.time_current));
		host.play(500);
		assertEquals(View.VISIBLE, visibility(R.id.time_current));
		// One more blink step before play, so the check after it shows that playing leaves the
		// time visible whatever phase the blink was in.
		host.play(500);
		click(R.id.play);
		assertEquals(PlayerState.Playing, host.service.getState());
		assertEquals(View.VISIBLE, visibility(R.id.time_current));
		// Another 500 ms while playing leaves the time visible, so the blinking has stopped.
		host.play(500);
		assertEquals(View.VISIBLE, visibility(R.id.time_current));
		assertEquals("0:01", text(R.id.time_current));	// the seek bar's updater runs while playing

		click(R.id.next);
		assertEquals("Stub Radio (live)", text(R.id.track_title));
		click(R.id.prev);
		assertEquals("Tagged FLAC", host.service.getCurrentItem().getTitle());
		// After next then prev the playlist's current index is 1 again, the FLAC row.
		assertEquals(1, screen.playlist.getCurrentIndex());

		// clickMenuItem returns true when the screen handled the item.
		assertTrue(shadowOf(screen).clickMenuItem(R.id.stop));
		host.run();
		assertEquals(PlayerState.Stopped, host.service.getState());
		// Stopping clears the title, resets the time to 0:00 and shows play again.
		assertEquals("", text(R.id.track_title));
		assertEquals("0:00", text(R.id.time_current));
		assertEquals(View.VISIBLE, visibility(R.id.play));
	}

	@Test public void repeatAndShuffleFromTheMenuShowTheirIndicatorsAndAreKept() throws Exception {
		// Both indicators start off.
		assertEquals("ic_indicator_repeat_off", drawable(R.id.indicator_repeat));
		assertEquals("ic_indicator_shuffle_off", drawable(R.id.indicator_shuffle));
		assertTrue(shadowOf(screen).clickMenuItem(R.id.repeat_mode_single));
		shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
		assertEquals("ic_indicator_repeat_one", drawable(R.id.indicator_repeat));
		assertEquals("ic_indicator_shuffle_on", drawable(R.id.indicator_shuffle));
		assertEquals(RepeatMode.ONE_TRACK, host.service.getRepeatMode());
		assertEquals(PlaylistMode.SHUFFLE, host.service.getPlaylistMode());
		click(R.id.indicator_repeat_box);	// the indicator moves on to all tracks
		assertEquals("ic_indicator_repeat_all", drawable(R.id.indicator_repeat));
		// Each box click also shows a toast naming the new mode.
		assertEquals(screen.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
		click(R.id.indicator_shuffle_box);
		// A click on the shuffle box turns shuffle off.
		assertEquals("Shuffle is off.", ShadowToast.getTextOfLatestToast());

		// A second screen reads the stored modes: repeat all from the box click, sequential from
		// shuffle turned off.
		Audio53924 next = host.open(Audio53924.class, null).get();
		assertEquals(RepeatMode.ALL_TRACKS, next.getRepeatMode());
		assertEquals("ic_indicator_repeat_all", drawable(next, R.id.indicator_repeat));
		assertEquals(PlaylistMode.SEQUENTIAL, next.playlist.getPlaylistMode());
	}

	@Test public void trackInfoOfAFileAndOfALiveStream() throws Exception {
		// Group 6 on row 2 asks for the live stream's info; a ProgressDialog shows while it looks.
		screen.onContextItemSelected(contextItem(2, 6));
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		host.await(() -> screen.showingTrackInfo);
		AlertDialog info = (AlertDialog) ShadowDialog.getLatestDialog();
		// The stream's title joins its name and its current song with a blank line between them.
		assertEquals("Stub Radio (live)\n\nQuariBex Stub Radio - A440 tone", dialogText(info, R.id.title_text));
		assertTrue(dialogText(info, R.id.shoutcast_text).startsWith("Online\n"));
		assertTrue(dialogText(info, R.id.shoutcast_text).endsWith("Bitrate: 64 kbit/s"));
		// A stream's info has no artist row.
		assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
		// The positive button dismisses the info, and once the looper runs showingTrackInfo is
		// false again.
		info.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(screen.showingTrackInfo);

		// a file's tags (the host's part: the retriever reads these from the server's file); Robolectric
		// prepares a managed dialog only when it creates it, so the fields behind it are checked
		DataSource file = DataSource.toDataSource(S + "tagged.flac");
		ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ARTIST, "QuariBex Stub Radio");
		ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
		// Row 1, the FLAC file; the lookup reads the tags added above.
		choose(contextItem(1, 6));
		host.await(() -> screen.showingTrackInfo);
		assertEquals("Tagged FLAC", screen.trackInfoTitle);
		assertEquals("QuariBex Stub Radio", screen.trackInfoArtist);
		assertEquals("2024", screen.trackInfoYear);
		// A file has an empty shoutcast text.
		assertEquals("", screen.trackInfoShoutcast);
		ShadowDialog.getLatestDialog().cancel();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(screen.showingTrackInfo);

		// cancelling the lookup: no dialog comes
		choose(contextItem(2, 6));
		// The new lookup's progress dialog; calling its cancel listener is what cancelling it
		// does.
		Dialog progress = ShadowDialog.getLatestDialog();
		shadowOf(progress).getOnCancelListener().onCancel(progress);
		// Cancelling drops the task at once.
		assertNull(screen.trackInfoTask);
		// The sleep lets a lookup that is still running end; after idle no info dialog is flagged,
		// and the progress dialog is still the latest.
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(screen.showingTrackInfo);
		assertSame(progress, ShadowDialog.getLatestDialog());

		// the progress dialog shown again with nothing to look up (e.g. restored) closes with the error toast
		screen.showDialog(3);
		shadowOf(Looper.getMainLooper()).idle();
		// With no item to look up, the prepared progress dialog ends with this toast instead of an
		// info dialog.
		assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
	}

	@Test public void assetTrackInfoGoesOnWhenTheScreenIsRecreatedBeforeItsPlaylistIsLoaded() throws Exception {
		// Row 0 with group 6: the chime asset's info; the screen is then torn down with its saved
		// state.
		screen.onContextItemSelected(contextItem(0, 6));
		Bundle state = new Bundle();
		controller.saveInstanceState(state).pause().stop().destroy();
		// Recreated from the bundle and only started, so its playlist is still being loaded.
		Audio53924 again = Robolectric.buildActivity(Audio53924.class).create(state).start().get();
		assertNull(again.playlist);	// still loading
		again.showDialog(3);	// as the restored progress dialog is prepared again
		// The asset's info still arrives, though the playlist was null when the lookup was
		// restarted.
		host.await(() -> again.showingTrackInfo);
		assertEquals("Chime (asset)", again.trackInfoTitle);
	}

	@Test public void soundsFromTheContextMenuAndTheRefusals() throws Exception {
		// Row 0 with group 3 sets the chime as the alarm sound; the started service is taken out
		// of host.others, so the list is empty at the end only if none of the refusals below
		// started one.
		choose(contextItem(0, 3));
		Intent set = host.others.remove(0);
		assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
		// -1 is returned if the extra is missing; the service is asked for the alarm type.
		assertEquals(RingtoneManager.TYPE_ALARM, set.getIntExtra("com.QuariBex.SetRingtoneService.RINGTONE_TYPE", -1));
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));

		// Group 1 on row 2: a live stream is refused as a ringtone.
		choose(contextItem(2, 1));
		assertEquals("A live stream can't be set as your ringtone.", ShadowToast.getTextOfLatestToast());
		// The ringtone item is taken while the phone type still offers it, then chosen after the
		// phone type is set to none, so the refusal inside the handler is reached.
		MenuItem ringtone = contextItem(0, 1);
		shadowOf((TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		assertNull(contextItem(0, 1));	// no phone: no ringtone entry
		choose(ringtone);
		assertEquals(screen.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		// With storage unmounted, group 2 (notification sound) on the chime is refused with the
		// message formatted with notification sound.
		choose(contextItem(0, 2));
		assertEquals(screen.getString(R.string.unable_to_set_no_external_storage, "notification sound"), ShadowToast.getTextOfLatestToast());
		// None of the refusals started a service.
		assertTrue(host.others.isEmpty());
	}

	@Test public void shareCarriesTheTracksText() throws Exception {
		// Row 2 with group 4 shares the live stream, and its text adds the stream's address.
		choose(contextItem(2, 4));
		Intent send = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("Listening to Stub Radio (live) " + S + "live", send.getStringExtra(Intent.EXTRA_TEXT));
		assertTrue(shadowOf(screen).clickMenuItem(R.id.share));	// the action bar's share: what is playing
		assertEquals("Listening to Chime (asset)", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test public void refreshExpandsTheListAgainAndAnUnreachableListStopsTheSpinner() throws Exception {
		Playlist before = screen.playlist;
		// No spinner shows before a refresh.
		assertFalse(spinning());
		assertTrue(shadowOf(screen).clickMenuItem(R.id.refresh));
		assertTrue(spinning());	// the refresh action's spinner turns while the manager expands
		host.run();
		// Once the host runs, the spinner is gone and a new matching playlist has replaced the old
		// one in both the screen and the service.
		assertFalse(spinning());
		assertTrue(screen.playlist != before && screen.playlist.matches(before));
		assertSame(screen.playlist, host.service.getPlaylist());
		// Five rows again after the expansion.
		assertEquals(5, screen.getListView().getCount());

		before = screen.playlist;
		ScreenHost.offline(() -> {	// every connection goes where nothing listens
			assertTrue(shadowOf(screen).clickMenuItem(R.id.refresh));
			host.run();
		});
		// After a failed refresh the spinner stops and the screen keeps the very same playlist
		// object.
		assertFalse(spinning());
		assertSame(before, screen.playlist);
	}
}
