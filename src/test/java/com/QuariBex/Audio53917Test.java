/*
 * Tests the Audio53917 screen under Robolectric through a fresh ScreenHost per test, and each test
 * calls open() itself. Tests act through list clicks, menu items clicked on the activity shadow,
 * and context picks built as RoboMenuItem with a group and a row id. Some also use managed dialogs
 * shown or cancelled directly. After acting they let the host run, idle, play or await before
 * checking. The checks read the bound AudioService, the screen's views and fields, toasts, started
 * activities, and the playlist manager's broadcasts compared by the name after the MANAGER prefix.
 */
package com.QuariBex;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.telephony.TelephonyManager;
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

/** Screen Audio53917 driven through its own wiring: its playlist manager, the bound AudioService, menus and dialogs. */
@RunWith(RobolectricTestRunner.class)
public class Audio53917Test {
	/**
	 * The playlist's rows 1 and 2, as the tests' clicks and context picks on those rows show.
	 */
	static final String FLAC = StubRadio.BASE + "/tagged.flac", LIVE = StubRadio.BASE + "/live";
	/**
	 * Action prefix of the playlist manager's broadcasts. managerBroadcasts keeps only these,
	 * named by what follows the prefix, in the order sent.
	 */
	static final String MANAGER = "com.QuariBex.Audio53917.PlaylistManager.broadcast.";

	private final ScreenHost host = new ScreenHost();
	private final Application app = host.app;
	private final AudioService service = host.service;
	private ActivityController<Audio53917> controller;
	private Audio53917 screen;

	/** Opens the screen; the host hands every service start to its service, as the system would. */
	private void open() throws Exception {
		// Replaces both controller and screen on each call, so a test can open twice to see what
		// survives a destroy.
		controller = host.open(Audio53917.class, null);
		screen = controller.get();
	}

	/**
	 * The cast is unchecked: a wrong view type fails only where the caller uses the result.
	 */
	@SuppressWarnings("unchecked")
	private <T extends View> T view(int id) {
		return (T) screen.findViewById(id);
	}

	private String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	/**
	 * Builds the row's view straight from the adapter, so the title can be read whether or not the
	 * list has laid out that row.
	 */
	private String rowTitle(int position) {
		ListView list = screen.getListView();
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.row_title)).getText().toString();
	}

	/** Picks an entry of a row's context menu: the group says which, the item id is the row. */
	private void context(int group, int row) throws Exception {
		// The item id is the row position the screen acts on, and the group chooses the action.
		// The host is run afterwards, unlike a direct onContextItemSelected call.
		RoboMenuItem item = new RoboMenuItem(row);
		item.setGroupId(group);
		screen.onContextItemSelected(item);
		host.run();
	}

	/**
	 * Compares the resource id the drawable was created from, so checks use R.drawable ids.
	 */
	private int drawableOf(int id) {
		return shadowOf(((ImageView) view(id)).getDrawable()).getCreatedFromResId();
	}

	/** The screen's refresh action (ActionBarSherlock's menu, which Robolectric's activity shadow doesn't keep). */
	private com.actionbarsherlock.view.MenuItem refreshItem() throws ReflectiveOperationException {
		// Reads the private refreshMenuItem field by reflection, so this name must be kept in step
		// with the screen's field.
		java.lang.reflect.Field field = Audio53917.class.getDeclaredField("refreshMenuItem");
		field.setAccessible(true);
		return (com.actionbarsherlock.view.MenuItem) field.get(screen);
	}

	private List<String> managerBroadcasts() {
		return host.broadcasts(MANAGER);
	}

	/**
	 * The first open broadcasts not loaded, expanded and saved, in that order. The second open
	 * after destroy starts with loaded and never expands.
	 */
	@Test
	public void playlistComesFromTheArraysThroughItsManagerAndIsLoadedBack() throws Exception {
		open();
		assertEquals(asList("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), managerBroadcasts());
		assertEquals(4, screen.getListAdapter().getCount());
		assertEquals("Chime (asset)", rowTitle(0));
		assertEquals("Stub Radio (from list.pls)", rowTitle(3));	// the .pls entry, expanded by the manager
		assertTrue(app.getFileStreamPath("Audio53917_playlist.json").exists());

		controller.pause().stop().destroy();
		host.run();	// saved again on stop
		shadowOf(app).clearBroadcastIntents();
		// Clearing the manager's current playlist keeps the second open from reusing the list left
		// by the first one.
		Audio53917_PlaylistManager.setCurrentPlaylist(null);
		open();	// a second start reads the saved file instead of expanding again
		assertEquals("PLAYLIST_LOADED", managerBroadcasts().get(0));
		assertFalse(managerBroadcasts().contains("PLAYLIST_EXPANDED"));
		assertEquals(4, screen.getListAdapter().getCount());
		assertEquals("Stub Radio (from list.pls)", rowTitle(3));
	}

	@Test
	public void tappedTrackPlaysThroughTheBoundServiceWithItsControls() throws Exception {
		open();
		assertEquals("Chime (asset)", service.getNowPlayingText());	// a first start plays the first track
		ListView list = screen.getListView();
		// Position 1 with id 1 is the FLAC row. Its 2000 ms length shows as "0:02".
		list.performItemClick(null, 1, 1);
		host.run();
		assertTrue(service.isPlaying());
		assertEquals(FLAC, service.getCurrentItem().getUri());
		assertEquals("Tagged FLAC", text(R.id.track_title));
		assertEquals("0:02", text(R.id.time_total));
		assertEquals(View.GONE, view(R.id.play).getVisibility());

		view(R.id.pause).performClick();
		host.run();
		// Pausing shows the play button. The current time then hides and shows in 500 ms steps.
		assertEquals(PlayerState.Paused, service.getState());
		assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
		TextView time = view(R.id.time_current);
		host.play(500);
		assertEquals(View.INVISIBLE, time.getVisibility());	// the current time blinks while paused
		host.play(500);
		assertEquals(View.VISIBLE, time.getVisibility());

		SeekBar seekBar = view(R.id.seekbar);
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1000, true);
		host.idle();
		assertEquals(1000, service.getPosition());
		assertEquals("0:01", time.getText().toString());

		view(R.id.play).performClick();
		host.run();
		assertTrue(service.isPlaying());
		// The check uses >= because playback may have moved past the seek point by the time it is
		// read.
		assertTrue(service.getPosition() >= 1000);	// goes on from where it was put
		host.play(500);
		assertEquals(View.VISIBLE, time.getVisibility());
		view(R.id.next).performClick();
		host.run();
		assertEquals(LIVE, service.getCurrentItem().getUri());
		assertEquals("Stub Radio (live)", text(R.id.track_title));
		view(R.id.prev).performClick();
		host.run();
		assertEquals(FLAC, service.getCurrentItem().getUri());

		// Stop from the options menu resets the current time to "0:00" and shows the play button.
		shadowOf(screen).clickMenuItem(R.id.stop);
		host.run();
		assertEquals(PlayerState.Stopped, service.getState());
		assertEquals("0:00", time.getText().toString());
		assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
	}

	@Test
	public void repeatAndShuffleFromTheMenuShowAndAreKept() throws Exception {
		open();
		shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
		shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
		assertEquals(PlaylistMode.SHUFFLE, service.getPlaylistMode());
		assertEquals(RepeatMode.ALL_TRACKS, service.getRepeatMode());
		assertEquals(R.drawable.ic_indicator_shuffle_on, drawableOf(R.id.indicator_shuffle));
		assertEquals(R.drawable.ic_indicator_repeat_all, drawableOf(R.id.indicator_repeat));

		view(R.id.indicator_repeat_box).performClick();	// the indicator cycles on: all tracks -> off
		assertEquals("Repeat is off.", ShadowToast.getTextOfLatestToast());
		assertEquals(RepeatMode.OFF, service.getRepeatMode());
		assertEquals(R.drawable.ic_indicator_repeat_off, drawableOf(R.id.indicator_repeat));

		// After destroy, the new screen reads the modes back: shuffle on from the menu, and repeat
		// off from the indicator click.
		controller.pause().stop().destroy();
		open();	// kept in the preferences
		assertEquals(R.drawable.ic_indicator_shuffle_on, drawableOf(R.id.indicator_shuffle));
		assertEquals(R.drawable.ic_indicator_repeat_off, drawableOf(R.id.indicator_repeat));
		assertEquals(PlaylistMode.SHUFFLE, screen.playlist.getPlaylistMode());
	}

	@Test
	public void trackInfoForAFileAndForALiveStream() throws Exception {
		DataSource flac = DataSource.toDataSource(FLAC);	// the host's part: the file's tags
		// These two tags are the ones the info dialog later shows as artist and year. No album is
		// added, so the album row is GONE.
		ShadowMediaMetadataRetriever.addMetadata(flac, 2, "QuariBex Stub Radio");
		ShadowMediaMetadataRetriever.addMetadata(flac, 8, "2024");
		open();
		// Group 6 on row 1 looks up the FLAC file, and pendingTask becoming null marks the end of
		// the lookup.
		context(6, 1);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());	// the progress dialog while it looks
		host.await(() -> screen.pendingTask == null);
		Dialog info = ShadowDialog.getLatestDialog();
		assertEquals("Tagged FLAC", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
		assertEquals("QuariBex Stub Radio", ((TextView) info.findViewById(R.id.artist_text)).getText().toString());
		assertEquals("2024", ((TextView) info.findViewById(R.id.year_text)).getText().toString());
		assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());
		assertEquals("A short tagged file on the stub radio server.", ((TextView) info.findViewById(R.id.description_text)).getText().toString());
		info.cancel();
		host.idle();
		assertFalse(screen.showingTrackInfo);
		screen.removeDialog(2);	// Robolectric's showDialog prepares only a new dialog; Android prepares it each time

		// The live stream's info ends its title with the now-playing text and starts its stream
		// line with its state. It has no artist row.
		context(6, 2);
		host.await(() -> screen.pendingTask == null);
		info = ShadowDialog.getLatestDialog();
		String shoutcast = ((TextView) info.findViewById(R.id.shoutcast_text)).getText().toString();
		assertTrue(shoutcast, shoutcast.startsWith("Online"));
		assertTrue(shoutcast, shoutcast.contains("Bitrate: 64 kbit/s"));
		assertTrue(((TextView) info.findViewById(R.id.title_text)).getText().toString().endsWith("QuariBex Stub Radio - A440 tone"));
		assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
	}

	/**
	 * Starts a lookup for the asset at row 0, then saves and destroys the screen. The recreated
	 * screen has no playlist yet but still completes the lookup once dialog 3 is shown.
	 */
	@Test
	public void assetInfoGoesOnWhenTheScreenIsRecreatedBeforeItsPlaylistIsLoaded() throws Exception {
		open();
		RoboMenuItem item = new RoboMenuItem(0);
		item.setGroupId(6);
		screen.onContextItemSelected(item);
		Bundle state = new Bundle();
		controller.saveInstanceState(state).pause().stop().destroy();
		Audio53917 again = Robolectric.buildActivity(Audio53917.class).create(state).start().get();
		assertNull(again.playlist);	// still loading
		again.showDialog(3);	// as the restored progress dialog is prepared again
		host.await(() -> again.showingTrackInfo);
		assertEquals("Chime (asset)", again.trackInfoTitle);
	}

	/**
	 * Cancelling the live stream lookup clears pendingTask and pendingItem at once. Afterwards the
	 * progress dialog stays the latest dialog, so no info dialog followed.
	 */
	@Test
	public void cancelledLookupShowsNothingAndAMissingItemGivesTheErrorToast() throws Exception {
		open();
		context(6, 2);
		Dialog progress = ShadowDialog.getLatestDialog();
		progress.cancel();
		assertNull(screen.pendingTask);
		assertNull(screen.pendingItem);
		// The sleep gives the lookup's background work time to end, so idle would deliver a result
		// if the cancel had not stopped it.
		Thread.sleep(300);
		host.idle();
		assertFalse(screen.showingTrackInfo);
		assertEquals(progress, ShadowDialog.getLatestDialog());

		screen.showDialog(3);	// dialog 3 prepared without an item, as after a restart mid-lookup
		host.idle();
		assertEquals("Unable to get track info.", ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Refuses the live stream as ringtone, an alarm without external storage and a ringtone
	 * without a phone, each with its toast. The chime is then set as notification sound.
	 */
	@Test
	public void setAsSoundFromTheContextMenuAndItsRefusals() throws Exception {
		open();
		context(1, 2);
		assertEquals("A live stream can't be set as your ringtone.", ShadowToast.getTextOfLatestToast());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		context(3, 0);
		assertEquals("Unable to set your alarm sound: no external storage is available.", ShadowToast.getTextOfLatestToast());
		// Storage is mounted again, so only the phone type decides the next ringtone case.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		context(1, 0);
		assertEquals("This device has no phone (Wi-Fi only), so a ringtone can't be set.", ShadowToast.getTextOfLatestToast());

		// context() runs the host, so SetRingtoneService has finished by the time the last
		// broadcast and the default notification URI are read.
		context(2, 0);	// the chime as notification sound, through SetRingtoneService
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		assertEquals("com.QuariBex.SetRingtoneService.RINGTONE_SET", sent.get(sent.size() - 1).getAction());
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
	}

	/**
	 * Menu share names the playing chime. Row share for the live stream adds its address after the
	 * title.
	 */
	@Test
	public void shareCarriesTheTracksText() throws Exception {
		open();
		shadowOf(screen).clickMenuItem(R.id.share);
		Intent share = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("Listening to Chime (asset)", share.getStringExtra(Intent.EXTRA_TEXT));

		context(4, 2);	// a live stream's text names its address
		share = shadowOf(screen).getNextStartedActivity();
		assertEquals("Listening to Stub Radio (live) " + LIVE, share.getStringExtra(Intent.EXTRA_TEXT));
	}

	/**
	 * A refresh while online broadcasts expanded then saved. Offline, only ERROR is broadcast, the
	 * spinner is cleared and the four rows stay.
	 */
	@Test
	public void refreshExpandsAgainAndAnUnreachableListEndsTheSpinner() throws Exception {
		open();
		shadowOf(app).clearBroadcastIntents();
		shadowOf(screen).clickMenuItem(R.id.refresh);
		host.run();
		assertEquals(asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), managerBroadcasts());
		assertEquals(4, screen.getListAdapter().getCount());

		ScreenHost.offline(() -> {	// every connection goes where nothing listens
			shadowOf(app).clearBroadcastIntents();
			shadowOf(screen).clickMenuItem(R.id.refresh);
			assertNotNull(refreshItem().getActionView());	// turning
			host.run();
		});
		// No expanded or saved broadcast follows the failure, so the saved playlist is not
		// replaced.
		assertEquals(asList("ERROR"), managerBroadcasts());
		assertNull(refreshItem().getActionView());
		assertEquals(4, screen.getListAdapter().getCount());	// the list shown stays
	}
}
