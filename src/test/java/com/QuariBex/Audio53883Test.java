/*
 * Drives the Audio53883 screen end to end under Robolectric. A ScreenHost supplies the
 * application, the bound AudioService and the list of other service starts, and JUnit builds a
 * fresh host for each test. open() creates the screen before every test. Each test then acts
 * through the same entry points the platform uses: view clicks, the options menu as the window
 * builds it, row context menus picked by group, and managed dialogs. Between an action and its
 * checks the tests call host.run, idle, play or await. The checks read the service state, views,
 * preferences, toasts, broadcasts and started intents.
 */
package com.QuariBex;

import static com.QuariBex.ScreenHost.dialogText;
import static com.QuariBex.ScreenHost.inGroup;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuBuilder;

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

/** Screen Audio53883 through its own wiring: playlist, playback, modes, track info, ringtone, share, refresh. */
@RunWith(RobolectricTestRunner.class)
public class Audio53883Test {
    /**
     * Base address of the stub server's items, with a trailing slash, so S + "tone.wav" equals the
     * URI the playlist stores for that entry.
     */
    private static final String S = StubRadio.BASE + "/";
    /**
     * JUnit makes a new test instance for each test method, so every test gets its own host,
     * application, service and list of starts.
     */
    private final ScreenHost host = new ScreenHost();
    private final Application app = host.app;
    private final AudioService service = host.service;
    /** Services other than AudioService and the playlist manager that the screen started. */
    private final List<Intent> others = host.others;
    /**
     * Set in open() before each test. The controller drives the lifecycle, as in the pause, stop
     * and destroy before a reopen, while screen is the activity it built.
     */
    private ActivityController<Audio53883> controller;
    private Audio53883 screen;

    /**
     * Runs before every test and passes null as the second argument to host.open, so each test
     * starts from the screen's plain first start.
     */
    @Before public void open() throws Exception {
        controller = host.open(Audio53883.class, null);
        screen = controller.get();
    }

    /**
     * Clicks the view and then runs the host, so the click's effect on the service is there when
     * the caller asserts.
     */
    private void click(int id) throws Exception {
        screen.findViewById(id).performClick();
        host.run();
    }

    /** The options menu as the window builds and prepares it for the screen. */
    private Menu optionsMenu() {
        // The menu is created and then prepared, as the window does for a panel, so items carry
        // the state the prepare step sets, such as which repeat and shuffle entries are checked.
        MenuBuilder menu = new MenuBuilder(screen);
        screen.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        screen.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        return menu;
    }

    /**
     * Builds a fresh options menu for each call, so the item passed in is one the screen has just
     * prepared. Returns whether the screen handled it and runs the host afterwards.
     */
    private boolean menu(int id) throws Exception {
        boolean handled = screen.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, optionsMenu().findItem(id));
        host.run();
        return handled;
    }

    /** The context menu the screen builds for a row, as a long press builds it. */
    private ContextMenuBuilder contextMenu(int position) {
        // Builds the menu for the row at the given position of the screen's own list view.
        return ScreenHost.contextMenu(screen, screen.getListView(), position);
    }

    /**
     * Picks the entry in the given group from a row's context menu. The assertions show the
     * groups: 1 ringtone, 2 notification sound, 3 alarm, 4 share, 6 track info. The host is not
     * run here, so callers run or idle it themselves.
     */
    private void context(int position, int group) {
        screen.onContextItemSelected(inGroup(contextMenu(position), group));
    }

    /**
     * Compares the resource id the indicator's drawable was created from, so tests assert against
     * R.drawable ids and not drawable objects.
     */
    private int indicator(int id) {
        return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Returns View.VISIBLE, INVISIBLE or GONE, for comparison with those constants.
     */
    private int shown(int id) {
        return screen.findViewById(id).getVisibility();
    }

    /**
     * The first open expands the screen's arrays into five rows, one of them taken from list.m3u,
     * and saves them. A second open after destroy loads the same rows back.
     */
    @Test public void playlistIsExpandedFromTheArraysSavedAndLoadedBack() throws Exception {
        assertEquals(0, screen.getSupportActionBar().getSelectedNavigationIndex()); // its own entry in the navigation list
        ListView list = screen.getListView();
        assertEquals(5, list.getAdapter().getCount());
        View row = list.getAdapter().getView(3, null, list);
        assertEquals("A440 tone (from list.m3u)", ((TextView) row.findViewById(R.id.row_title)).getText().toString());
        assertTrue(app.getFileStreamPath("Audio53883_playlist.json").exists());
        assertEquals(PlaylistStatus.SAVED, Audio53883_PlaylistManager.getStatus(app));
        // Destroying the first screen before reopening makes the second one get its rows through
        // the load path, which the PLAYLIST_LOADED broadcast shows.
        controller.pause().stop().destroy();
        host.run();
        Audio53883 again = host.open(Audio53883.class, null).get();
        // The broadcast list also holds the first open's broadcasts, so a match anywhere in it is
        // enough.
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> i.getAction().endsWith("PLAYLIST_LOADED")));
        assertEquals(5, again.getListView().getAdapter().getCount());
        assertEquals(S + "tone.wav", ((AudioItem) again.getListView().getAdapter().getItem(3)).getUri());
    }
    @Test public void playsPausesBlinksSeeksAndMovesOn() throws Exception {
        assertTrue(service.isPlaying()); // a first start plays the first track
        assertEquals("chime.wav", service.getCurrentItem().getUri());
        assertEquals("Chime (asset)", text(R.id.track_title));
        assertEquals(View.GONE, shown(R.id.play));

        // Row 1 is the tagged FLAC. Its 2000 ms length sets the seek bar max to 2000, and "0:02"
        // is what TimeFormatter.format(2000) yields: 2 seconds, no hours, so "%d:%02d" with 0 and
        // 2.
        shadowOf(screen.getListView()).performItemClick(1);
        host.run();
        assertEquals(S + "tagged.flac", service.getCurrentItem().getUri());
        assertEquals("Tagged FLAC", text(R.id.track_title));
        SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertEquals(2000, bar.getMax());
        assertEquals("0:02", text(R.id.time_total));
        // Calling the listener with fromUser true stands for a drag. The seek to 1000 ms reads
        // back from the service and shows as "0:01".
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 1000, true);
        host.idle();
        assertEquals(1000, service.getPosition());
        assertEquals("0:01", text(R.id.time_current));

        click(R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, shown(R.id.play));
        assertEquals(View.GONE, shown(R.id.pause));
        // Each play(500) moves the clock half a second. While paused, the current time hides after
        // the first step and shows again after the second.
        host.play(500);
        assertEquals(View.INVISIBLE, shown(R.id.time_current)); // the time blinks while paused
        host.play(500);
        assertEquals(View.VISIBLE, shown(R.id.time_current));
        // Play after pause goes on with the same FLAC instead of starting over at the first row.
        click(R.id.play);
        assertTrue(service.isPlaying());
        assertEquals(S + "tagged.flac", service.getCurrentItem().getUri());
        host.play(500);
        assertEquals(View.VISIBLE, shown(R.id.time_current)); // and no longer while playing

        // Next from row 1 goes to the live stream at row 2, and previous goes back to the FLAC.
        click(R.id.next);
        assertEquals(S + "live", service.getCurrentItem().getUri());
        assertEquals("Stub Radio (live)", text(R.id.track_title));
        click(R.id.prev);
        assertEquals(S + "tagged.flac", service.getCurrentItem().getUri());
        // Stop is an options menu item, not a button. It resets the current time to "0:00" and
        // shows the play button again.
        assertTrue(menu(R.id.stop));
        assertTrue(service.isStopped());
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(View.VISIBLE, shown(R.id.play));
    }
    /**
     * Menu choices set the service's modes, both indicator images, the stored preference strings
     * and the checked menu items.
     */
    @Test public void repeatAndShuffleFromTheMenuWithIndicatorsKeptInPreferences() throws Exception {
        assertTrue(menu(R.id.repeat_mode_all));
        menu(R.id.shuffle_mode_on);
        assertEquals(RepeatMode.ALL_TRACKS, service.getRepeatMode());
        assertEquals(PlaylistMode.SHUFFLE, service.getPlaylistMode());
        assertEquals(R.drawable.ic_indicator_repeat_all, indicator(R.id.indicator_repeat));
        assertEquals(R.drawable.ic_indicator_shuffle_on, indicator(R.id.indicator_shuffle));
        // The preferences are read from the file named after AudioActivity, where the modes are
        // stored as their enum names.
        SharedPreferences prefs = app.getSharedPreferences("com.QuariBex.AudioActivity", 0);
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        // A freshly built and prepared menu is used, so its checked items come from the screen's
        // own state and not from the items selected above.
        Menu menu = optionsMenu();
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());

        // One click on each indicator moves repeat from ALL_TRACKS to OFF and shuffle from SHUFFLE
        // to SEQUENTIAL. Only the later shuffle toast is read back.
        click(R.id.indicator_repeat_box); // the indicators cycle the modes too
        click(R.id.indicator_shuffle_box);
        assertEquals(RepeatMode.OFF, service.getRepeatMode());
        assertEquals(PlaylistMode.SEQUENTIAL, service.getPlaylistMode());
        assertEquals(R.drawable.ic_indicator_repeat_off, indicator(R.id.indicator_repeat));
        assertEquals("Shuffle is off.", ShadowToast.getTextOfLatestToast());
        assertEquals("OFF", prefs.getString("REPEAT_MODE", null));
    }

    /**
     * Shows track info for the FLAC file and then for the live stream. Then a lookup is cancelled
     * from its progress dialog, and dialog 3 is shown with no item.
     */
    @Test public void trackInfoForAFileAndALiveStreamWithProgressCancelAndError() throws Exception {
        // The retriever shadow answers only for this data source. No album tag is added, which is
        // why the album row ends up GONE.
        DataSource flac = DataSource.toDataSource(S + "tagged.flac");
        ShadowMediaMetadataRetriever.addMetadata(flac, MediaMetadataRetriever.METADATA_KEY_ARTIST, "QuariBex Stub Radio");
        ShadowMediaMetadataRetriever.addMetadata(flac, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        // Group 6 on row 1 opens the progress dialog first. The info dialog follows once
        // showingTrackInfo turns true.
        context(1, 6);
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        host.await(() -> screen.showingTrackInfo);
        AlertDialog info = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Tagged FLAC", dialogText(info, R.id.title_text));
        assertEquals("QuariBex Stub Radio", dialogText(info, R.id.artist_text));
        assertEquals("2024", dialogText(info, R.id.year_text));
        assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());
        assertEquals("A short tagged file on the stub radio server.", dialogText(info, R.id.description_text));
        // The positive button clears showingTrackInfo, as TrackInfoDismissListener does on the
        // launcher screen.
        info.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.idle();
        assertFalse(screen.showingTrackInfo);

        // For the live stream, the title carries the stream's current song after the item title,
        // and the stream details end with the 64 kbit/s bitrate.
        context(2, 6);
        host.await(() -> screen.showingTrackInfo);
        // (Robolectric prepares a managed dialog only when it creates it: the fields it shows are checked)
        assertEquals("Stub Radio (live)\n\nQuariBex Stub Radio - A440 tone", screen.trackInfoTitle);
        assertTrue(screen.trackInfoShoutcast.endsWith(app.getString(R.string.metadata_bitrate, 64)));
        assertEquals("The stub radio server's endless live stream.", screen.trackInfoDescription);
        // Managed dialogs are kept per id, so the same AlertDialog is showing again. Cancelling it
        // clears the flag just as OK did.
        assertTrue(info.isShowing());
        info.cancel();
        host.idle();
        assertFalse(screen.showingTrackInfo);

        // Tasks given to the executor wait in this list instead of running, so the cancel comes
        // before the lookup does anything.
        List<Runnable> held = new ArrayList<Runnable>();
        ShadowPausedAsyncTask.overrideExecutor(held::add); // the lookup waits until its progress dialog is cancelled
        context(1, 6);
        Dialog progress = ShadowDialog.getLatestDialog();
        // Cancelling the progress dialog clears trackInfoTask and closes it. When the held task
        // runs afterwards, the info dialog must not appear.
        progress.cancel();
        host.idle();
        assertNull(screen.trackInfoTask);
        assertFalse(progress.isShowing());
        held.forEach(Runnable::run);
        host.idle();
        assertFalse(screen.showingTrackInfo);

        // Dialog 3 shown directly, with no item chosen, ends in the unable_to_get_track_info toast
        // instead of a lookup.
        screen.showDialog(3); // a lookup with no item
        host.idle();
        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Ringtone and alarm for row 0 start SetRingtoneService twice. The live stream, a device
     * without a phone and missing external storage are refused with toasts.
     */
    @Test public void setsSoundsFromTheContextMenuAndRefusesWhatItCannot() throws Exception {
        TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // A GSM phone type makes the ringtone entry available. Setting PHONE_TYPE_NONE later
        // removes it from newly built menus.
        shadowOf(phone).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        context(0, 1);
        context(0, 3);
        host.run();
        assertEquals(2, others.size());
        Intent ringtone = others.get(0);
        assertEquals(SetRingtoneService.class.getName(), ringtone.getComponent().getClassName());
        assertEquals("chime.wav", ((AudioItem) ringtone.getParcelableExtra("com.QuariBex.SetRingtoneService.AUDIO_ITEM")).getUri());
        // The folder extra is checked as one fixed string naming the screen and its playlist.
        assertEquals("Audio53883/playlist_427888_408968_53883", ringtone.getStringExtra("com.QuariBex.SetRingtoneService.AUDIO_FOLDER"));
        assertEquals(RingtoneManager.TYPE_RINGTONE, ringtone.getIntExtra("com.QuariBex.SetRingtoneService.RINGTONE_TYPE", 0));
        assertEquals(RingtoneManager.TYPE_ALARM, others.get(1).getIntExtra("com.QuariBex.SetRingtoneService.RINGTONE_TYPE", 0));

        context(2, 2);
        assertEquals(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.notification_sound)), ShadowToast.getTextOfLatestToast());
        // This menu is built while the phone type is still GSM. Picking its ringtone entry after
        // the change reaches the screen's own no-phone check and its Wi-Fi toast.
        ContextMenuBuilder withPhone = contextMenu(0);
        shadowOf(phone).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertNull(inGroup(contextMenu(0), 1)); // no ringtone entry without a phone
        screen.onContextItemSelected(inGroup(withPhone, 1));
        assertEquals(app.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
        // The notification sound for row 0 is accepted and becomes the third start. The alarm
        // after storage is removed is refused.
        context(0, 2);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        context(0, 3);
        assertEquals(app.getString(R.string.unable_to_set_no_external_storage, app.getString(R.string.alarm_sound)), ShadowToast.getTextOfLatestToast());
        host.run();
        assertEquals(3, others.size()); // only the notification sound while without a phone
    }

    /**
     * Menu share names the playing track. Row share for the live stream adds its address after the
     * title.
     */
    @Test public void sharesThePlayingTrackAndARow() throws Exception {
        assertTrue(menu(R.id.share));
        Intent share = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(app.getString(R.string.listening_to, "Chime (asset)"), share.getStringExtra(Intent.EXTRA_TEXT));
        context(2, 4);
        share = shadowOf(app).getNextStartedActivity();
        assertEquals(app.getString(R.string.listening_to, "Stub Radio (live) " + S + "live"), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    /**
     * Refresh expands again, giving a second PLAYLIST_EXPANDED after the one from opening.
     * Offline, the status becomes ERROR_EXPANDING while the shown rows stay, tone.wav still at row
     * 3.
     */
    @Test public void refreshExpandsTheListAgainAndKeepsItWhenTheListCantBeFetched() throws Exception {
        refresh();
        assertEquals(5, screen.getListView().getAdapter().getCount());
        assertEquals(2, shadowOf(app).getBroadcastIntents().stream().filter(i -> i.getAction().endsWith("PLAYLIST_EXPANDED")).count());

        ScreenHost.offline(() -> { // the list's server can't be reached
            refresh();
        });
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio53883_PlaylistManager.getStatus(app));
        assertEquals(5, screen.getListView().getAdapter().getCount());
        assertEquals(S + "tone.wav", ((AudioItem) screen.getListView().getAdapter().getItem(3)).getUri());
    }

    /** The refresh action: its spinner runs while the manager expands, whatever the outcome. */
    private void refresh() throws Exception {
        // The same MenuItem is checked before and after host.run, since the spinner is set on and
        // cleared from the item the screen was given.
        MenuItem refresh = optionsMenu().findItem(R.id.refresh);
        assertTrue(screen.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, refresh));
        assertNotNull(refresh.getActionView());
        host.run();
        assertNull(refresh.getActionView());
    }
}
