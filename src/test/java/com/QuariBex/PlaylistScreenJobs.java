package com.QuariBex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListActivity;
import com.android.internal.view.menu.MenuBuilder;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * The jobs J4-J10 of one audio screen, driven through the screen itself: its playlist manager and
 * the AudioService it binds run for real on the stub radio server's tracks. The test plays the
 * host's part only: it hands each recorded startService to its service and supplies the media
 * info. Audio53926Test and Audio54015Test name the screen, its place in the navigation and the
 * rows its expanded playlist shows.
 */
abstract class PlaylistScreenJobs<A extends SherlockListActivity> {
	static final String LIVE = StubRadio.BASE + "/live";

	final Application app = RuntimeEnvironment.getApplication();
	final Class<A> screen;
	final String id;
	final int navigationIndex;
	final List<String> expandedRows;
	/** Started services that are neither the player nor the playlist manager, in order. */
	final List<Intent> otherServices = new ArrayList<Intent>();
	/** The actions the playlist manager was started with, in order. */
	final List<String> managerActions = new ArrayList<String>();
	AudioService service;
	ActivityController<A> controller;
	A activity;

	PlaylistScreenJobs(Class<A> screen, int navigationIndex, String... expandedRows) {
		this.screen = screen;
		this.id = screen.getSimpleName();
		this.navigationIndex = navigationIndex;
		this.expandedRows = Arrays.asList(expandedRows);
	}

	/** The host's part: media info for every track the screen's arrays (and their lists) name; the bindable player. */
	@Before
	public void host() throws Exception {
		StubRadio.ensureRunning();
		MediaHost.addAsset(app, id + "/playlist_427888_408968_" + id.substring(5) + "/chime.wav");
		MediaHost.addUrl(StubRadio.BASE + "/tagged.flac");
		MediaHost.addUrl(StubRadio.BASE + "/tone.wav");
		MediaHost.addStream(LIVE);
		service = Robolectric.buildService(AudioService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(null));
	}

	@Test
	public void j4PlaylistIsShownFromTheArraysAndSavedAndLoadedByItsManager() {
		Custompage214438 page = Robolectric.buildActivity(Custompage214438.class).setup().get();
		page.getSupportActionBar().setSelectedNavigationItem(navigationIndex);
		pump();
		Intent started = shadowOf(page).getNextStartedActivity();
		assertEquals(screen.getName(), started.getComponent().getClassName());

		open(started);
		// nothing saved yet: the manager expands the arrays (the list entry over HTTP) and saves them
		assertEquals(Arrays.asList("LOAD", "EXPAND"), managerActions);
		assertEquals(expandedRows, rows());
		assertEquals("A short 660 Hz chime bundled with the app.", row(0, R.id.row_description));
		assertTrue(broadcast("PLAYLIST_SAVED"));
		assertTrue(app.getFileStreamPath(id + "_playlist.json").exists());

		controller.pause().stop().destroy();
		managerActions.clear();
		open();
		// the next start reads the saved file back (and writes it again): no expansion
		assertEquals(Arrays.asList("SAVE", "LOAD", "SAVE"), managerActions);
		assertTrue(broadcast("PLAYLIST_LOADED"));
		assertEquals(expandedRows, rows());
	}

	@Test
	public void j5PlaysPausesSeeksAndMovesOnThroughTheBoundService() {
		open();
		// a fresh start plays the first track
		assertEquals(PlayerState.Playing, service.getState());
		assertEquals("Chime (asset)", text(R.id.track_title));

		shadowOf(list()).performItemClick(1);
		pump();
		assertEquals("Tagged FLAC", service.getNowPlayingText());
		assertEquals("Tagged FLAC", text(R.id.track_title));
		assertEquals("0:02", text(R.id.time_total));
		assertEquals(View.GONE, visibility(R.id.play));
		assertEquals(View.VISIBLE, visibility(R.id.pause));
		advance(1000);
		assertEquals("0:01", text(R.id.time_current));
		assertTrue(seekBar().getProgress() >= 1000);

		click(R.id.pause);
		assertEquals(PlayerState.Paused, service.getState());
		assertEquals(View.VISIBLE, visibility(R.id.play));
		assertEquals(View.GONE, visibility(R.id.pause));
		// while paused the current time blinks
		advance(500);
		assertEquals(View.INVISIBLE, visibility(R.id.time_current));
		advance(500);
		assertEquals(View.VISIBLE, visibility(R.id.time_current));

		shadowOf(seekBar()).getOnSeekBarChangeListener().onProgressChanged(seekBar(), 1500, true);
		pump();
		assertEquals(1500, service.getPosition());
		assertEquals("0:01", text(R.id.time_current));

		click(R.id.play);
		assertEquals(PlayerState.Playing, service.getState());
		assertTrue(service.getPosition() >= 1500 && service.getPosition() < 1600);
		advance(300); // the blinking has stopped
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
	public void j6RepeatAndShuffleFromTheMenuShowTheirIndicatorsAndStay() {
		open();
		menu(R.id.repeat_mode_all);
		menu(R.id.shuffle_mode_on);
		assertEquals(RepeatMode.ALL_TRACKS, service.getRepeatMode());
		assertEquals(PlaylistMode.SHUFFLE, service.getPlaylistMode());
		assertEquals(R.drawable.ic_indicator_repeat_all, indicator(R.id.indicator_repeat));
		assertEquals(R.drawable.ic_indicator_shuffle_on, indicator(R.id.indicator_shuffle));
		SharedPreferences prefs = app.getSharedPreferences("com.QuariBex.AudioActivity", Context.MODE_PRIVATE);
		assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
		assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));

		// the indicator cycles on: all tracks, then off
		click(R.id.indicator_repeat_box);
		assertEquals("Repeat is off.", ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.ic_indicator_repeat_off, indicator(R.id.indicator_repeat));
		assertEquals(RepeatMode.OFF, service.getRepeatMode());

		// a new start of the screen keeps the modes
		controller.pause().stop().destroy();
		open();
		assertEquals(R.drawable.ic_indicator_shuffle_on, indicator(R.id.indicator_shuffle));
		MenuBuilder menu = optionsMenu();
		assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(menu.findItem(R.id.repeat_mode_off).isChecked());
	}

	@Test
	public void j7TrackInfoOfAFileAndOfALiveStreamWithCancelAndError() {
		open();
		context(6, 0);
		Dialog info = awaitInfoDialog();
		assertEquals("Chime (asset)", dialogText(info, R.id.title_text));
		assertEquals("A short 660 Hz chime bundled with the app.", dialogText(info, R.id.description_text));
		assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
		((AlertDialog) info).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Robolectric prepares a managed dialog only when it creates it (Android on every
		// showDialog): the host drops it, so the next showDialog prepares it as a device does
		activity.removeDialog(2);

		context(6, 2);
		info = awaitInfoDialog();
		assertTrue(dialogText(info, R.id.title_text).startsWith("Stub Radio (live)"));
		String server = dialogText(info, R.id.shoutcast_text);
		assertTrue(server, server.startsWith("Online") && server.endsWith("Bitrate: 64 kbit/s"));
		info.cancel();

		// cancelling the lookup closes its progress dialog, and no info follows (the host holds
		// the lookup's background work until the user has cancelled)
		List<Runnable> held = new ArrayList<Runnable>();
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		context(6, 1);
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress instanceof ProgressDialog && progress.isShowing());
		progress.cancel();
		pump();
		assertFalse(progress.isShowing());
		for (Runnable work : held) work.run();
		settle();
		assertTrue(ShadowDialog.getLatestDialog() == progress);

		// a lookup without a track reports the error
		activity.showDialog(3);
		pump();
		assertEquals("Unable to get track info.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void j8SetsASoundFromTheContextMenuAndRefusesWhatItCannot() {
		Robolectric.setupContentProvider(SetRingtoneServiceTest.LegacyMediaStore.class, MediaStore.AUTHORITY);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		open();
		context(2, 0);
		Intent set = otherServices.get(otherServices.size() - 1);
		assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
		assertEquals(RingtoneManager.TYPE_NOTIFICATION, set.getIntExtra("com.QuariBex.SetRingtoneService.RINGTONE_TYPE", 0));
		Robolectric.buildIntentService(SetRingtoneService.class, set).create().handleIntent();
		assertEquals("com.QuariBex.SetRingtoneService.RINGTONE_SET", lastBroadcast().getAction());
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));

		int started = otherServices.size();
		context(3, 2);
		assertEquals("A live stream can't be set as your alarm sound.", ShadowToast.getTextOfLatestToast());
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		context(1, 1);
		assertEquals("This device has no phone (Wi-Fi only), so a ringtone can't be set.", ShadowToast.getTextOfLatestToast());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		context(2, 1);
		assertEquals("Unable to set your notification sound: no external storage is available.", ShadowToast.getTextOfLatestToast());
		assertEquals(started, otherServices.size());
	}

	@Test
	public void j9SharesTheTrackFromTheMenuAndTheContextMenu() {
		open();
		menu(R.id.share);
		assertEquals("Listening to Chime (asset)", sharedText());
		// a live stream's link goes along
		context(4, 2);
		assertEquals("Listening to Stub Radio (live) " + LIVE, sharedText());
	}

	@Test
	public void j10RefreshExpandsTheListAgainAndAFailedExpansionKeepsIt() {
		open();
		MenuBuilder menu = optionsMenu();
		managerActions.clear();
		shadowOf(activity).clickMenuItem(R.id.refresh);
		assertNotNull(menu.findItem(R.id.refresh).getActionView());
		pump();
		assertEquals(Arrays.asList("EXPAND"), managerActions);
		assertNull(menu.findItem(R.id.refresh).getActionView());
		assertEquals(expandedRows, rows());

		ProxySelector saved = ProxySelector.getDefault();
		ProxySelector.setDefault(new ProxySelector() { // every connection goes to a port where nothing listens
			@Override public List<Proxy> select(URI uri) {
				return Arrays.asList(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 1)));
			}
			@Override public void connectFailed(URI uri, SocketAddress address, IOException e) {}
		});
		try {
			shadowOf(activity).clickMenuItem(R.id.refresh);
			pump();
		} finally {
			ProxySelector.setDefault(saved);
		}
		assertEquals("ERROR_EXPANDING", lastBroadcast().getStringExtra("com.QuariBex.PlaylistManager.extra.STATUS"));
		assertNull(menu.findItem(R.id.refresh).getActionView());
		assertEquals(expandedRows, rows());
	}

	/** Starts the screen from this intent and lets everything it started run. */
	void open(Intent intent) {
		controller = Robolectric.buildActivity(screen, intent).setup();
		activity = controller.get();
		pump();
	}

	void open() {
		open(new Intent(app, screen));
	}

	/**
	 * Runs the main looper and hands every recorded startService to its service: AudioService
	 * commands to the bound service, the playlist manager's intents to a fresh manager.
	 */
	@SuppressWarnings("unchecked")
	void pump() {
		for (int round = 0; round < 50; round++) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent intent = shadowOf(app).getNextStartedService();
			if (intent == null) return;
			String name = intent.getComponent().getClassName();
			if (name.equals(AudioService.class.getName())) {
				service.onStartCommand(intent, 0, 1);
			} else if (name.equals("com.QuariBex." + id + "_PlaylistManager")) {
				managerActions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
				try {
					Robolectric.buildIntentService((Class<IntentService>) Class.forName(name), intent).create().handleIntent().destroy();
				} catch (ClassNotFoundException e) {
					throw new AssertionError(e);
				}
			} else {
				otherServices.add(intent);
			}
		}
	}

	/** The player's clock moves on. */
	void advance(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		pump();
	}

	/** Lets a background lookup finish and its result reach the main thread. */
	void settle() {
		for (int i = 0; i < 20; i++) {
			try {
				Thread.sleep(25);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	Dialog awaitInfoDialog() {
		for (int i = 0; i < 400; i++) {
			Dialog d = ShadowDialog.getLatestDialog();
			if (d != null && d.isShowing() && !(d instanceof ProgressDialog)) return d;
			settle();
		}
		throw new AssertionError("no track info dialog");
	}

	/** The user picks an item of a row's context menu (group = the action, id = the row). */
	void context(int group, int position) {
		RoboMenuItem item = new RoboMenuItem(position);
		item.setGroupId(group);
		activity.onContextItemSelected(item);
		pump();
	}

	void menu(int id) {
		shadowOf(activity).clickMenuItem(id);
		pump();
	}

	/** The options menu as the action bar builds it, through the screen's own create and prepare. */
	MenuBuilder optionsMenu() {
		MenuBuilder menu = new MenuBuilder(activity);
		activity.onCreateOptionsMenu(menu);
		activity.onPrepareOptionsMenu(menu);
		return menu;
	}

	void click(int id) {
		activity.findViewById(id).performClick();
		pump();
	}

	ListView list() {
		return activity.getListView();
	}

	SeekBar seekBar() {
		return (SeekBar) activity.findViewById(R.id.seekbar);
	}

	String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	int visibility(int id) {
		return activity.findViewById(id).getVisibility();
	}

	int indicator(int id) {
		return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	static String dialogText(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	String row(int position, int id) {
		return ((TextView) list().getAdapter().getView(position, null, list()).findViewById(id)).getText().toString();
	}

	List<String> rows() {
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < list().getAdapter().getCount(); i++) titles.add(row(i, R.id.row_title));
		return titles;
	}

	String sharedText() {
		Intent share = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		return share.getStringExtra(Intent.EXTRA_TEXT);
	}

	Intent lastBroadcast() {
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		return sent.get(sent.size() - 1);
	}

	boolean broadcast(String what) {
		for (Intent i : shadowOf(app).getBroadcastIntents()) {
			if (i.getAction().equals("com.QuariBex." + id + ".PlaylistManager.broadcast." + what)) return true;
		}
		return false;
	}
}
