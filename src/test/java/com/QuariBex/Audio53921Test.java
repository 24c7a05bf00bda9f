/*
 * Drives screen Audio53921 under Robolectric through a ScreenHost that supplies the application
 * and the AudioService the screen binds to, opens the activity and runs its queued work. Each test
 * acts on the screen with taps, menu clicks or context entries, and then checks the service, the
 * views, toasts, dialogs or the playlist manager's broadcasts. Before it asserts, each action is
 * followed by a host call (run, idle, play or await) so that the work the action queued gets done.
 * Manager broadcasts come back from the host as the part after the MANAGER prefix, so a test can
 * compare the exact sequence of steps, such as PLAYLIST_NOT_LOADED, PLAYLIST_EXPANDED,
 * PLAYLIST_SAVED. Context entries are built as RoboMenuItems whose group picks the action and
 * whose id picks the row.
 */
package com.QuariBex;

import static com.QuariBex.ScreenHost.dialogText;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Screen Audio53921 driven through its own wiring (Audio53917Test's approach, renumbered): its manager, the bound AudioService, its helpers. */
@RunWith(RobolectricTestRunner.class)
public class Audio53921Test {
	/**
	 * FLAC is a two-second file (its total time reads 0:02) and LIVE is an endless stream, both on
	 * StubRadio's server; tests compare them with the service's current item URI.
	 */
	static final String FLAC = StubRadio.BASE + "/tagged.flac", LIVE = StubRadio.BASE + "/live";
	/**
	 * The prefix of the manager's broadcast actions; managerBroadcasts hands it to the host, which
	 * yields only the rest of each matching action, e.g. PLAYLIST_SAVED.
	 */
	static final String MANAGER = "com.QuariBex.Audio53921.PlaylistManager.broadcast.";

	/**
	 * Each test instance gets its own host; app and service come from it, so the screen opened
	 * later binds to the same service that the assertions read.
	 */
	private final ScreenHost host = new ScreenHost();
	private final Application app = host.app;
	private final AudioService service = host.service;
	/**
	 * Kept so a test can take the screen through pause, stop and destroy before it opens a fresh
	 * instance.
	 */
	private ActivityController<Audio53921> controller;
	private Audio53921 screen;

	/** Opens the screen with the given intent; the host delivers the services it starts. */
	private void open(Intent intent) throws Exception {
		controller = host.open(Audio53921.class, intent);
		// screen is replaced on every open, so after a reopen the helpers read the new instance.
		screen = controller.get();
	}

	private void open() throws Exception {
		// A null intent starts the screen plainly, not from the navigation.
		open(null);
	}

	/**
	 * The unchecked cast lets a caller assign the view to the type it expects; a wrong type fails
	 * with ClassCastException at the call site.
	 */
	@SuppressWarnings("unchecked")
	private <T extends View> T view(int id) {
		return (T) screen.findViewById(id);
	}

	private String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	private String rowTitle(int position) {
		ListView list = screen.getListView();
		// Builds the row view afresh through the adapter with no convert view, so it also works
		// for rows that are not on screen; positions count from 0.
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.row_title)).getText().toString();
	}

	/** Picks an entry of a row's context menu: the group says which, the item id is the row. */
	private void context(int group, int row) throws Exception {
		// The item id carries the row, e.g. context(6, 1) asks for group 6 on row 1, the FLAC
		// track.
		RoboMenuItem item = new RoboMenuItem(row);
		item.setGroupId(group);
		screen.onContextItemSelected(item);
		// Runs the host so that the work the entry starts, such as a service or a lookup, is under
		// way before the caller asserts.
		host.run();
	}

	private int drawableOf(int id) {
		// Robolectric records the resource id that a drawable was created from, so the indicators
		// can be compared with R.drawable ids.
		return shadowOf(((ImageView) view(id)).getDrawable()).getCreatedFromResId();
	}

	/** The screen's refresh action (ActionBarSherlock's menu, which Robolectric's activity shadow doesn't keep). */
	private com.actionbarsherlock.view.MenuItem refreshItem() throws ReflectiveOperationException {
		// The field is private, so it is read by reflection; renaming it in Audio53921 makes this
		// throw NoSuchFieldException.
		java.lang.reflect.Field field = Audio53921.class.getDeclaredField("refreshMenuItem");
		field.setAccessible(true);
		return (com.actionbarsherlock.view.MenuItem) field.get(screen);
	}

	private List<String> managerBroadcasts() {
		return host.broadcasts(MANAGER);
	}

	@Test
	public void openedFromTheNavigationItShowsItsPlaylistAndLoadsItBack() throws Exception {
		// The navigation page is built through setup so its action bar's navigation list exists
		// before an entry is picked.
		Custompage214438 page = Robolectric.buildActivity(Custompage214438.class).setup().get();
		host.idle();
		page.getSupportActionBar().setSelectedNavigationItem(2);	// the "Audio 53921" entry
		host.idle();
		// Picking the entry only records the started intent; the test opens that intent itself, so
		// the screen's own navigation index can be checked.
		Intent started = shadowOf(page).getNextStartedActivity();
		assertEquals(Audio53921.class.getName(), started.getComponent().getClassName());
		open(started);
		assertEquals(2, screen.getSupportActionBar().getSelectedNavigationIndex());
		// A first start finds no saved playlist, so the manager expands the list and then saves
		// it, in that order.
		assertEquals(asList("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), managerBroadcasts());
		// Five rows: three plain entries and the two tracks expanded from list.m3u.
		assertEquals(5, screen.getListAdapter().getCount());
		assertEquals("Chime (asset)", rowTitle(0));
		assertEquals("A440 tone (from list.m3u)", rowTitle(3));	// the .m3u entry, expanded by the manager
		assertEquals("Tagged FLAC (from list.m3u)", rowTitle(4));
		assertTrue(app.getFileStreamPath("Audio53921_playlist.json").exists());

		controller.pause().stop().destroy();
		host.run();
		shadowOf(app).clearBroadcastIntents();
		// With broadcasts cleared and the manager's static playlist set to null, the saved file is
		// the only source for the next open.
		Audio53921_PlaylistManager.setCurrentPlaylist(null);
		open();	// a second start reads the saved file instead of expanding again
		assertEquals("PLAYLIST_LOADED", managerBroadcasts().get(0));
		assertFalse(managerBroadcasts().contains("PLAYLIST_EXPANDED"));
		assertEquals(5, screen.getListAdapter().getCount());
		assertEquals("A440 tone (from list.m3u)", rowTitle(3));
	}

	@Test
	public void tappedTrackPlaysThroughTheBoundServiceWithItsControls() throws Exception {
		open();
		assertEquals("Chime (asset)", service.getNowPlayingText());	// Audio53921_PlayerServiceConnection plays the first track on a first start
		// Position 1 is the FLAC row; the id argument matches it.
		screen.getListView().performItemClick(null, 1, 1);
		host.run();
		assertTrue(service.isPlaying());
		assertEquals(FLAC, service.getCurrentItem().getUri());
		assertEquals("Tagged FLAC", text(R.id.track_title));
		// Two seconds of FLAC shows as 0:02.
		assertEquals("0:02", text(R.id.time_total));
		host.play(1500);	// PlayerProgressUpdater moves the bar and the time on each second
		int progress = ((SeekBar) view(R.id.seekbar)).getProgress();
		// After 1500 ms of play the bar, in milliseconds, sits between one tick (1000) and the
		// elapsed time; the message shows the value if it fails.
		assertTrue("" + progress, progress >= 1000 && progress <= 1500);
		// Times show in whole seconds, so a position between 1000 and 1500 ms reads 0:01.
		assertEquals("0:01", text(R.id.time_current));

		view(R.id.pause).performClick();
		host.run();
		assertEquals(PlayerState.Paused, service.getState());
		assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
		TextView time = view(R.id.time_current);
		// Two 500 ms steps: the time hides after the first and is back after the second.
		host.play(500);
		assertEquals(View.INVISIBLE, time.getVisibility());	// PlayerBlinkTask blinks the time while paused
		host.play(500);
		assertEquals(View.VISIBLE, time.getVisibility());

		SeekBar seekBar = view(R.id.seekbar);
		// Calling the listener with fromUser true stands for a drag; the screen seeks the service
		// to 500 ms, which shows as 0:00.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 500, true);
		host.idle();
		assertEquals(500, service.getPosition());
		assertEquals("0:00", time.getText().toString());

		view(R.id.play).performClick();
		host.run();
		assertTrue(service.isPlaying());
		assertTrue(service.getPosition() >= 500);	// goes on from where it was put
		view(R.id.next).performClick();
		host.run();
		// next goes from row 1 to row 2, the live stream, and prev goes back to the FLAC.
		assertEquals(LIVE, service.getCurrentItem().getUri());
		assertEquals("Stub Radio (live)", text(R.id.track_title));
		view(R.id.prev).performClick();
		host.run();
		assertEquals(FLAC, service.getCurrentItem().getUri());

		// Stop is a menu entry; afterwards the service is stopped and the current time reads 0:00.
		shadowOf(screen).clickMenuItem(R.id.stop);
		host.run();
		assertEquals(PlayerState.Stopped, service.getState());
		assertEquals("0:00", time.getText().toString());
	}

	@Test
	public void repeatAndShuffleFromTheMenuShowAndAreKept() throws Exception {
		open();
		shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
		shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
		// Both modes reach the service and the indicators at once, without a host run.
		assertEquals(PlaylistMode.SHUFFLE, service.getPlaylistMode());
		assertEquals(RepeatMode.ONE_TRACK, service.getRepeatMode());
		assertEquals(R.drawable.ic_indicator_shuffle_on, drawableOf(R.id.indicator_shuffle));
		assertEquals(R.drawable.ic_indicator_repeat_one, drawableOf(R.id.indicator_repeat));

		// The screen is destroyed and a new one is opened; its indicators and the playlist's mode
		// must come back from the stored values.
		controller.pause().stop().destroy();
		open();	// kept in the preferences
		assertEquals(R.drawable.ic_indicator_shuffle_on, drawableOf(R.id.indicator_shuffle));
		assertEquals(R.drawable.ic_indicator_repeat_one, drawableOf(R.id.indicator_repeat));
		assertEquals(PlaylistMode.SHUFFLE, screen.playlist.getPlaylistMode());
	}

	@Test
	public void trackInfoForAFileAndALiveStreamItsCancelAndTheErrorToast() throws Exception {
		DataSource flac = DataSource.toDataSource(FLAC);	// the host's part: the file's tags
		// These keys feed the artist and year rows that are asserted below.
		ShadowMediaMetadataRetriever.addMetadata(flac, 2, "QuariBex Stub Radio");
		ShadowMediaMetadataRetriever.addMetadata(flac, 8, "2024");
		open();
		// Group 6 on row 1 asks for the FLAC's track info; a progress dialog shows first.
		context(6, 1);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());	// the progress dialog while it looks
		// await polls until the lookup has cleared pendingTask, after which the latest dialog is
		// the info dialog.
		host.await(() -> screen.pendingTask == null);
		Dialog info = ShadowDialog.getLatestDialog();
		assertEquals("Tagged FLAC", dialogText(info, R.id.title_text));
		assertEquals("QuariBex Stub Radio", dialogText(info, R.id.artist_text));
		assertEquals("2024", dialogText(info, R.id.year_text));	// TrackInfoListener fills the year row with the year
		assertEquals("A short tagged file on the stub radio server.", dialogText(info, R.id.description_text));
		info.cancel();
		host.idle();
		// Cancelling the info dialog resets showingTrackInfo.
		assertFalse(screen.showingTrackInfo);
		screen.removeDialog(2);	// Robolectric's showDialog prepares only a new dialog; Android prepares it each time

		context(6, 2);
		ShadowDialog.getLatestDialog().cancel();	// cancelled while it looks: nothing is shown
		// Cancelling the progress dialog clears both the task and the item at once.
		assertNull(screen.pendingTask);
		assertNull(screen.pendingItem);
		// The sleep gives a lookup that is still running time to end; idle then delivers anything
		// it posted, and showingTrackInfo must stay false.
		Thread.sleep(300);
		host.idle();
		assertFalse(screen.showingTrackInfo);

		context(6, 2);
		host.await(() -> screen.pendingTask == null);
		info = ShadowDialog.getLatestDialog();
		// A live stream fills the shoutcast row, which starts with Online, and its title ends with
		// the stream's current song.
		String shoutcast = dialogText(info, R.id.shoutcast_text);
		assertTrue(shoutcast, shoutcast.startsWith("Online"));
		assertTrue(dialogText(info, R.id.title_text).endsWith("QuariBex Stub Radio - A440 tone"));
		assertEquals("The stub radio server's endless live stream.", dialogText(info, R.id.description_text));

		screen.showDialog(3);	// dialog 3 prepared without an item, as after a restart mid-lookup
		host.idle();
		assertEquals("Unable to get track info.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void setAsSoundFromTheContextMenuAndItsRefusals() throws Exception {
		open();
		// Group 3 on row 2, the live stream, is the alarm entry, and a stream is refused.
		context(3, 2);
		assertEquals("A live stream can't be set as your alarm sound.", ShadowToast.getTextOfLatestToast());
		// With storage unmounted, group 2 (notification sound) on the chime is refused with a
		// toast.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		context(2, 0);
		assertEquals("Unable to set your notification sound: no external storage is available.", ShadowToast.getTextOfLatestToast());
		// Storage is mounted again so that the ringtone case below is not refused.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

		context(1, 0);	// the chime as ringtone, through SetRingtoneService
		host.idle();
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		// The service's last broadcast tells that the ringtone was set, and the system's default
		// ringtone URI is now set.
		assertEquals("com.QuariBex.SetRingtoneService.RINGTONE_SET", sent.get(sent.size() - 1).getAction());
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
	}

	@Test
	public void shareCarriesTheTracksText() throws Exception {
		open();
		// The menu's share sends what is playing: the chime, which the first start played.
		shadowOf(screen).clickMenuItem(R.id.share);
		Intent share = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("Listening to Chime (asset)", share.getStringExtra(Intent.EXTRA_TEXT));

		context(4, 2);	// a live stream's text names its address
		share = shadowOf(screen).getNextStartedActivity();
		assertEquals("Listening to Stub Radio (live) " + LIVE, share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void refreshExpandsAgainAndAnUnreachableListEndsTheSpinner() throws Exception {
		open();
		// Clears the start's broadcasts so that only the refresh's broadcasts are compared.
		shadowOf(app).clearBroadcastIntents();
		shadowOf(screen).clickMenuItem(R.id.refresh);
		host.run();
		// A refresh expands and saves again, with no load step.
		assertEquals(asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), managerBroadcasts());
		assertEquals(5, screen.getListAdapter().getCount());

		ScreenHost.offline(() -> {	// every connection goes where nothing listens
			shadowOf(app).clearBroadcastIntents();
			shadowOf(screen).clickMenuItem(R.id.refresh);
			assertNotNull(refreshItem().getActionView());	// turning
			// Running the host inside offline makes the expansion fail there.
			host.run();
		});
		// The failed expansion sends only ERROR; the spinner's action view is removed and the rows
		// already shown are kept.
		assertEquals(asList("ERROR"), managerBroadcasts());
		assertNull(refreshItem().getActionView());
		assertEquals(5, screen.getListAdapter().getCount());	// the list shown stays
	}
}
