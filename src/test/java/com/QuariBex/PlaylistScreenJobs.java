package com.QuariBex;

import static com.QuariBex.ScreenHost.dialogText;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListActivity;
import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuBuilder;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * The tests of one audio screen, driven through the screen itself: its playlist manager and
 * the AudioService it binds run for real (ScreenHost) on the stub radio server's tracks.
 * Audio53926Test and Audio54015Test name the screen, its place in the navigation and the rows its
 * expanded playlist shows.
 */
abstract class PlaylistScreenJobs<A extends SherlockListActivity> {
	static final String LIVE = StubRadio.BASE + "/live";

	final ScreenHost host = new ScreenHost();
	final Class<A> screen;
	final String id;
	final int navigationIndex;
	final List<String> expandedRows;
	ActivityController<A> controller;
	A activity;

	PlaylistScreenJobs(Class<A> screen, int navigationIndex, String... expandedRows) {
		this.screen = screen;
		this.id = screen.getSimpleName();
		this.navigationIndex = navigationIndex;
		this.expandedRows = asList(expandedRows);
	}

	@Test
	public void playlistIsShownFromTheArraysAndSavedAndLoadedByItsManager() throws Exception {
		Custompage214438 page = Robolectric.buildActivity(Custompage214438.class).setup().get();
		page.getSupportActionBar().setSelectedNavigationItem(navigationIndex);
		host.run();
		Intent started = shadowOf(page).getNextStartedActivity();
		assertEquals(screen.getName(), started.getComponent().getClassName());

		host.ran.clear();
		open(started);
		// nothing saved yet: the manager expands the arrays (the list entry over HTTP) and saves
		// them; a fresh start then plays the first track
		assertEquals(asList("LOAD", "EXPAND", "PLAY"), host.ran);
		assertEquals(expandedRows, ScreenHost.rows(list()));
		assertEquals("A short 660 Hz chime bundled with the app.", row(0, R.id.row_description));
		assertTrue(app().getFileStreamPath(id + "_playlist.json").exists());
		assertEquals(navigationIndex, activity.getSupportActionBar().getSelectedNavigationIndex()); // its own entry

		controller.pause().stop().destroy();
		host.ran.clear();
		open(new Intent(app(), screen));
		// the next start reads the saved file back (and writes it again): no expansion
		assertEquals(asList("SAVE", "LOAD", "SAVE"), host.ran);
		assertEquals("PLAYLIST_LOADED", managerBroadcasts().get(managerBroadcasts().size() - 2));
		assertEquals(expandedRows, ScreenHost.rows(list()));
	}

	@Test
	public void playsPausesSeeksAndMovesOnThroughTheBoundService() throws Exception {
		open();
		AudioService service = host.service;
		assertEquals(PlayerState.Playing, service.getState());
		assertEquals("Chime (asset)", text(R.id.track_title));

		shadowOf(list()).performItemClick(1);
		host.run();
		assertEquals("Tagged FLAC", service.getNowPlayingText());
		assertEquals("Tagged FLAC", text(R.id.track_title));
		assertEquals("0:02", text(R.id.time_total));
		assertEquals(View.GONE, visibility(R.id.play));
		assertEquals(View.VISIBLE, visibility(R.id.pause));
		host.play(1000);
		assertEquals("0:01", text(R.id.time_current));
		assertTrue(seekBar().getProgress() >= 1000);

		click(R.id.pause);
		assertEquals(PlayerState.Paused, service.getState());
		assertEquals(View.VISIBLE, visibility(R.id.play));
		assertEquals(View.GONE, visibility(R.id.pause));
		// while paused the current time blinks
		host.play(500);
		assertEquals(View.INVISIBLE, visibility(R.id.time_current));
		host.play(500);
		assertEquals(View.VISIBLE, visibility(R.id.time_current));

		shadowOf(seekBar()).getOnSeekBarChangeListener().onProgressChanged(seekBar(), 1500, true);
		host.run();
		assertEquals(1500, service.getPosition());
		assertEquals("0:01", text(R.id.time_current));

		click(R.id.play);
		assertEquals(PlayerState.Playing, service.getState());
		assertTrue(service.getPosition() >= 1500 && service.getPosition() < 1600);
		host.play(300); // the blinking has stopped
		assertEquals(View.VISIBLE, visibility(R.id.time_current));

		click(R.id.next);
		assertEquals("Stub Radio (live)", text(R.id.track_title));
		assertEquals(LIVE, service.getCurrentItem().getUri());
		click(R.id.prev);
		assertEquals("Tagged FLAC", text(R.id.track_title));

		menu(R.id.stop);
		assertEquals(PlayerState.Stopped, service.getState());
		assertEquals("", text(R.id.track_title));
		assertEquals("0:00", text(R.id.time_current));
		assertEquals(View.VISIBLE, visibility(R.id.play));
	}

	@Test
	public void repeatAndShuffleFromTheMenuShowTheirIndicatorsAndStay() throws Exception {
		open();
		menu(R.id.repeat_mode_all);
		menu(R.id.shuffle_mode_on);
		assertEquals(RepeatMode.ALL_TRACKS, host.service.getRepeatMode());
		assertEquals(PlaylistMode.SHUFFLE, host.service.getPlaylistMode());
		assertEquals(R.drawable.ic_indicator_repeat_all, indicator(R.id.indicator_repeat));
		assertEquals(R.drawable.ic_indicator_shuffle_on, indicator(R.id.indicator_shuffle));
		SharedPreferences prefs = app().getSharedPreferences("com.QuariBex.AudioActivity", Context.MODE_PRIVATE);
		assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
		assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));

		// the indicator cycles on: all tracks, then off
		click(R.id.indicator_repeat_box);
		assertEquals("Repeat is off.", ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.ic_indicator_repeat_off, indicator(R.id.indicator_repeat));
		assertEquals(RepeatMode.OFF, host.service.getRepeatMode());

		// a new start of the screen keeps the modes
		controller.pause().stop().destroy();
		open();
		assertEquals(R.drawable.ic_indicator_shuffle_on, indicator(R.id.indicator_shuffle));
		MenuBuilder menu = optionsMenu();
		assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(menu.findItem(R.id.repeat_mode_off).isChecked());
	}

	@Test
	public void trackInfoOfAFileAndOfALiveStreamWithCancelAndError() throws Exception {
		open();
		context(0, 6);
		Dialog info = awaitInfoDialog();
		assertEquals("Chime (asset)", dialogText(info, R.id.title_text));
		assertEquals("A short 660 Hz chime bundled with the app.", dialogText(info, R.id.description_text));
		assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
		((AlertDialog) info).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Robolectric prepares a managed dialog only when it creates it (Android on every
		// showDialog): the host drops it, so the next showDialog prepares it as a device does
		activity.removeDialog(2);

		context(2, 6);
		info = awaitInfoDialog();
		assertTrue(dialogText(info, R.id.title_text).startsWith("Stub Radio (live)"));
		String server = dialogText(info, R.id.shoutcast_text);
		assertTrue(server, server.startsWith("Online") && server.endsWith("Bitrate: 64 kbit/s"));
		info.cancel();

		// cancelling the lookup closes its progress dialog, and no info follows (the host holds
		// the lookup's background work until the user has cancelled)
		List<Runnable> held = new ArrayList<Runnable>();
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		context(1, 6);
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress instanceof ProgressDialog && progress.isShowing());
		progress.cancel();
		host.run();
		assertFalse(progress.isShowing());
		for (Runnable work : held) work.run();
		host.run();
		assertTrue(ShadowDialog.getLatestDialog() == progress);

		// a lookup without a track reports the error
		activity.showDialog(3);
		host.run();
		assertEquals("Unable to get track info.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void setsASoundFromTheContextMenuAndRefusesWhatItCannot() throws Exception {
		open();
		ContextMenuBuilder chime = ScreenHost.contextMenu(activity, list(), 0);
		assertEquals("Chime (asset)", chime.getHeaderTitle().toString());
		activity.onContextItemSelected(ScreenHost.inGroup(chime, 2));
		host.run();
		assertEquals("SetRingtoneService", host.ran.get(host.ran.size() - 1));
		assertEquals("com.QuariBex.SetRingtoneService.RINGTONE_SET", lastBroadcast().getAction());
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app(), RingtoneManager.TYPE_NOTIFICATION));

		context(2, 3);
		assertEquals("A live stream can't be set as your alarm sound.", ShadowToast.getTextOfLatestToast());
		shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		assertNull(ScreenHost.inGroup(ScreenHost.contextMenu(activity, list(), 0), 1)); // no ringtone entry
		activity.onContextItemSelected(ScreenHost.inGroup(chime, 1));
		assertEquals("This device has no phone (Wi-Fi only), so a ringtone can't be set.", ShadowToast.getTextOfLatestToast());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		activity.onContextItemSelected(ScreenHost.inGroup(chime, 2));
		assertEquals("Unable to set your notification sound: no external storage is available.", ShadowToast.getTextOfLatestToast());
		host.run();
		assertEquals(1, host.ran.stream().filter("SetRingtoneService"::equals).count());
	}

	@Test
	public void sharesTheTrackFromTheMenuAndTheContextMenu() throws Exception {
		open();
		menu(R.id.share);
		assertEquals("Listening to Chime (asset)", sharedText());
		// a live stream's link goes along
		context(2, 4);
		assertEquals("Listening to Stub Radio (live) " + LIVE, sharedText());
	}

	@Test
	public void refreshExpandsTheListAgainAndAFailedExpansionKeepsIt() throws Exception {
		open();
		MenuBuilder menu = optionsMenu();
		host.ran.clear();
		shadowOf(activity).clickMenuItem(R.id.refresh);
		assertNotNull(menu.findItem(R.id.refresh).getActionView());
		host.run();
		assertEquals(asList("EXPAND"), host.ran);
		assertNull(menu.findItem(R.id.refresh).getActionView());
		assertEquals(expandedRows, ScreenHost.rows(list()));

		ScreenHost.offline(() -> { // every connection goes to a port where nothing listens
			shadowOf(activity).clickMenuItem(R.id.refresh);
			host.run();
		});
		assertEquals("ERROR_EXPANDING", lastBroadcast().getStringExtra("com.QuariBex.PlaylistManager.extra.STATUS"));
		assertNull(menu.findItem(R.id.refresh).getActionView());
		assertEquals(expandedRows, ScreenHost.rows(list()));
	}

	/** Starts the screen from this intent and runs what it starts. */
	void open(Intent intent) throws Exception {
		controller = host.open(screen, intent);
		activity = controller.get();
	}

	void open() throws Exception {
		open(new Intent(app(), screen));
	}

	android.app.Application app() {
		return host.app;
	}

	/** The user picks the item of this group in the context menu the screen builds for the row. */
	void context(int position, int group) throws Exception {
		activity.onContextItemSelected(ScreenHost.inGroup(ScreenHost.contextMenu(activity, list(), position), group));
		host.run();
	}

	void menu(int id) throws Exception {
		shadowOf(activity).clickMenuItem(id);
		host.run();
	}

	/** The options menu as the action bar builds it, through the screen's own create and prepare. */
	MenuBuilder optionsMenu() {
		MenuBuilder menu = new MenuBuilder(activity);
		activity.onCreateOptionsMenu(menu);
		activity.onPrepareOptionsMenu(menu);
		return menu;
	}

	void click(int id) throws Exception {
		activity.findViewById(id).performClick();
		host.run();
	}

	Dialog awaitInfoDialog() throws Exception {
		host.await(() -> {
			Dialog d = ShadowDialog.getLatestDialog();
			return d != null && d.isShowing() && !(d instanceof ProgressDialog);
		});
		return ShadowDialog.getLatestDialog();
	}

	ListView list() {
		return activity.getListView();
	}

	SeekBar seekBar() {
		return (SeekBar) activity.findViewById(R.id.seekbar);
	}

	String text(int id) {
		return ScreenHost.text(activity, id);
	}

	int visibility(int id) {
		return activity.findViewById(id).getVisibility();
	}

	int indicator(int id) {
		return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	String row(int position, int id) {
		return ((TextView) list().getAdapter().getView(position, null, list()).findViewById(id)).getText().toString();
	}

	String sharedText() {
		Intent share = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		return share.getStringExtra(Intent.EXTRA_TEXT);
	}

	Intent lastBroadcast() {
		List<Intent> sent = shadowOf(app()).getBroadcastIntents();
		return sent.get(sent.size() - 1);
	}

	/** What the screen's playlist manager broadcast, in order, without the prefix. */
	List<String> managerBroadcasts() {
		return host.broadcasts("com.QuariBex." + id + ".PlaylistManager.broadcast.");
	}
}
