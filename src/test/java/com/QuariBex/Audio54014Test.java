/*
 * Exercises the Audio54014 screen under Robolectric by opening it through a shared ScreenHost and
 * driving it with clicks, options-menu items and context-menu selections, then checking both the
 * views and the host's service. Each test begins from the activity opened in open(), so by then
 * the first start has loaded, expanded and begun playing the playlist. host.ran is compared with
 * lists of step names such as LOAD, EXPAND and PLAY, and host.run, idle, play and await let queued
 * work finish before each assertion. Several tests destroy the controller and open a fresh screen
 * to check that the playlist, the modes and the status written to storage are read back.
 */
package com.QuariBex;

import static com.QuariBex.ScreenHost.dialogText;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.actionbarsherlock.internal.view.menu.MenuWrapper;
import com.actionbarsherlock.view.MenuItem;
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

/** The Audio54014 screen: playlist, playback, modes, track info, sounds, share and refresh, driven through its own wiring. */
@RunWith(RobolectricTestRunner.class)
public class Audio54014Test {
    /**
     * The trailing slash lets expected strings be built as S plus a path, so they line up with the
     * URIs that the playlist entries carry.
     */
    private static final String S = StubRadio.BASE + "/";
    /**
     * JUnit 4 builds a new test instance for each test method, so every test gets its own host and
     * an empty ran list.
     */
    private final ScreenHost host = new ScreenHost();
    private ActivityController<Audio54014> controller;
    private Audio54014 screen;

    /**
     * A null start intent opens the screen without navigation extras; the controller is kept so
     * tests can pause, stop and destroy the screen to exercise its saving.
     */
    @Before public void open() throws Exception {
        controller = host.open(Audio54014.class, null);
        screen = controller.get();
    }

    @Test public void playlistComesFromTheArraysAndIsSavedAndLoadedBack() throws Exception {
        // nothing saved yet: the manager expands the arrays (and the .pls entry) and saves the list
        assertEquals(asList("LOAD", "EXPAND", "PLAY"), host.ran);
        assertEquals(asList("Chime (asset)", "Tagged FLAC", "Stub Radio (live)", "Stub Radio (from list.pls)"),
                ScreenHost.rows(screen.getListView()));
        assertTrue(host.app.getFileStreamPath("Audio54014_playlist.json").exists());

        // Tearing the screen down goes through its own lifecycle, and host.run lets any queued
        // work finish before a second screen reads the file.
        controller.pause().stop().destroy();
        host.run();
        // Selecting navigation item 9 on another page produces the start intent the app itself
        // would send, so the reopened screen's navigation index can be checked.
        Custompage214438 page = Robolectric.buildActivity(Custompage214438.class).setup().get();
        page.getSupportActionBar().setSelectedNavigationItem(9); // opened again from the app's navigation
        host.idle();
        // Clearing ran here means the assertion below sees only the second opening's steps.
        host.ran.clear();
        Audio54014 again = host.open(Audio54014.class, shadowOf(page).getNextStartedActivity()).get();
        assertEquals(9, again.getSupportActionBar().getSelectedNavigationIndex());
        assertEquals(asList("LOAD", "SAVE"), host.ran); // read back from the file, not expanded again
        assertEquals(4, again.getListView().getAdapter().getCount());
        // Index 3 is the entry that came from list.pls; its radio-stream flag has to survive the
        // JSON round trip.
        assertTrue(again.playlist.getItem(3).isRadioStream());
    }

    @Test public void playsPausesBlinksSeeksAndMovesOn() throws Exception {
        assertEquals(PlayerState.Playing, host.service.getState()); // the first start plays the first track
        assertEquals("Chime (asset)", ScreenHost.text(screen, R.id.track_title));
        // While a track plays, the play button is hidden; the stop at the end of this test makes
        // it visible again.
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());

        // Row 1 is the second track, and host.run lets the service switch before its index and the
        // title are read.
        shadowOf(screen.getListView()).performItemClick(1);
        host.run();
        assertEquals(1, host.service.getPlaylist().getCurrentIndex());
        assertEquals("Tagged FLAC", ScreenHost.text(screen, R.id.track_title));
        // 0:02 is the tagged file's length shown as minutes and seconds.
        assertEquals("0:02", ScreenHost.text(screen, R.id.time_total));

        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // A change with fromUser set to true is handled as a seek to 1000 ms, which the
        // current-time view then shows as 0:01.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1000, true);
        host.run();
        assertEquals(1000, host.service.getPosition());
        assertEquals("0:01", ScreenHost.text(screen, R.id.time_current));

        screen.findViewById(R.id.pause).performClick();
        host.run();
        assertEquals(PlayerState.Paused, host.service.getState());
        // The paused position is kept so the resume can be compared with it below.
        int pausedAt = host.service.getPosition();
        View time = screen.findViewById(R.id.time_current);
        // Each 500 ms step flips the current-time view while paused: invisible after the first
        // step, visible again after the second.
        host.play(500);
        assertEquals(View.INVISIBLE, time.getVisibility()); // blinks while paused
        host.play(500);
        assertEquals(View.VISIBLE, time.getVisibility());

        screen.findViewById(R.id.play).performClick();
        host.run();
        assertEquals(PlayerState.Playing, host.service.getState());
        assertTrue(host.service.getPosition() - pausedAt < 100); // resumed where it paused, not from the start
        // Once playback resumes, the blinking stops, so a further 500 ms leaves the view visible.
        host.play(500);
        assertEquals(View.VISIBLE, time.getVisibility());

        // Next from row 1 moves to row 2, the live stream; prev then returns to row 1.
        screen.findViewById(R.id.next).performClick();
        host.run();
        assertEquals("Stub Radio (live)", ScreenHost.text(screen, R.id.track_title));
        screen.findViewById(R.id.prev).performClick();
        host.run();
        assertEquals("Tagged FLAC", ScreenHost.text(screen, R.id.track_title));

        // Stop comes from the options menu, and afterwards the title is cleared and the play
        // button comes back.
        shadowOf(screen).clickMenuItem(R.id.stop);
        host.run();
        assertEquals(PlayerState.Stopped, host.service.getState());
        assertEquals("", ScreenHost.text(screen, R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test public void repeatAndShuffleFromTheMenuShowTheirIndicatorsAndAreKept() throws Exception {
        assertEquals(R.drawable.ic_indicator_shuffle_off, indicator(R.id.indicator_shuffle));
        // No host.run follows these clicks, so the service's modes and both indicators must be
        // updated within the clicks themselves.
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(PlaylistMode.SHUFFLE, host.service.getPlaylistMode());
        assertEquals(RepeatMode.ALL_TRACKS, host.service.getRepeatMode());
        assertEquals(R.drawable.ic_indicator_shuffle_on, indicator(R.id.indicator_shuffle));
        assertEquals(R.drawable.ic_indicator_repeat_all, indicator(R.id.indicator_repeat));

        screen.findViewById(R.id.indicator_repeat_box).performClick(); // a tap goes on from ALL_TRACKS to OFF
        assertEquals(RepeatMode.OFF, host.service.getRepeatMode());
        assertEquals(R.drawable.ic_indicator_repeat_off, indicator(R.id.indicator_repeat));
        // The tap also reports the new repeat mode in a toast.
        assertEquals("Repeat is off.", ShadowToast.getTextOfLatestToast());
        // Destroying the screen stores the modes, and the new screen opened with a null intent
        // reads them back into its own playlist.
        controller.pause().stop().destroy();

        Audio54014 again = host.open(Audio54014.class, null).get(); // reads the modes back
        assertEquals(PlaylistMode.SHUFFLE, again.playlist.getPlaylistMode());
        assertEquals(RepeatMode.OFF, again.playlist.getRepeatMode());
    }

    @Test public void trackInfoForAFileAndALiveStream() throws Exception {
        // The metadata is keyed by data source, so this URI has to be exactly the one the FLAC
        // entry uses for the lookup to find the artist and year.
        DataSource flac = DataSource.toDataSource(S + "tagged.flac");
        ShadowMediaMetadataRetriever.addMetadata(flac, MediaMetadataRetriever.METADATA_KEY_ARTIST, "QuariBex Stub Radio");
        ShadowMediaMetadataRetriever.addMetadata(flac, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        // contextItem(1, 6) is group 6 of row 1's context menu, which starts the track-info lookup
        // behind a progress dialog.
        screen.onContextItemSelected(contextItem(1, 6));
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        // The wait ends when a dialog other than the progress dialog has become the latest one,
        // that is, once the info dialog has replaced it.
        host.await(() -> ShadowDialog.getLatestDialog() != progress);
        assertNull(shadowOf(screen).getDialogById(3)); // the progress dialog is gone
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Tagged FLAC", dialogText(info, R.id.title_text));
        assertEquals("QuariBex Stub Radio", dialogText(info, R.id.artist_text));
        assertEquals("2024", dialogText(info, R.id.year_text));
        // No album was added for this source, so the album line is hidden rather than shown empty.
        assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());
        assertEquals("A short tagged file on the stub radio server.", dialogText(info, R.id.description_text));
        info.cancel();
        host.idle();
        screen.removeDialog(2); // Robolectric prepares a kept dialog only when it creates it, Android on every showDialog

        // Row 2 is the live stream; here the test waits on the screen's showingTrackInfo flag
        // instead of a dialog change.
        screen.onContextItemSelected(contextItem(2, 6));
        host.await(() -> screen.showingTrackInfo);
        info = ShadowDialog.getLatestDialog();
        assertEquals("Stub Radio (live)\n\nQuariBex Stub Radio - A440 tone", dialogText(info, R.id.title_text));
        String server = dialogText(info, R.id.shoutcast_text);
        // The listener figure is left open; only the start and the end of the server text are
        // checked.
        assertTrue(server, server.startsWith("Online\nListeners: "));
        assertTrue(server, server.endsWith("Maximum listeners: 32\nBitrate: 64 kbit/s"));
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
    }

    @Test public void trackInfoLookupCanBeCancelledAndFailsWithAToast() throws Exception {
        List<Runnable> lookups = new ArrayList<Runnable>();
        ShadowPausedAsyncTask.overrideExecutor(lookups::add); // the lookup waits until the dialog is cancelled
        screen.onContextItemSelected(contextItem(2, 6));
        Dialog progress = ShadowDialog.getLatestDialog();
        // Cancelling the progress dialog must clear the pending task and item and remove dialog 3
        // before any lookup has run.
        progress.cancel();
        host.idle();
        assertNull(screen.trackInfoTask);
        assertNull(screen.trackInfoItem);
        assertNull(shadowOf(screen).getDialogById(3));
        // The queued lookups run only now, after the cancel, and their result must not open the
        // info dialog.
        lookups.forEach(Runnable::run);
        host.idle();
        assertEquals(progress, ShadowDialog.getLatestDialog()); // the result never opened the info dialog
        assertFalse(screen.showingTrackInfo);

        // With trackInfoItem already cleared, asking for the progress dialog directly gives a
        // toast instead of a lookup.
        screen.showDialog(3); // no track to look up
        host.idle();
        assertEquals("Unable to get track info.", ShadowToast.getTextOfLatestToast());
    }

    @Test public void setsASoundFromTheContextMenuAndRefusesWhatItCannot() throws Exception {
        TelephonyManager phone = (TelephonyManager) screen.getSystemService(Context.TELEPHONY_SERVICE);
        // A GSM phone type makes the ringtone entry available in the context menu.
        shadowOf(phone).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        ContextMenuBuilder menu = ScreenHost.contextMenu(screen, screen.getListView(), 0);
        assertEquals("Chime (asset)", menu.getHeaderTitle().toString());
        screen.onContextItemSelected(ScreenHost.inGroup(menu, 3)); // the chime as alarm sound
        host.run();
        // The last step recorded is the ringtone service, showing that the alarm choice started
        // it.
        assertEquals("SetRingtoneService", host.ran.get(host.ran.size() - 1));
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));

        // Group 1 on row 2 asks for the live stream as ringtone, which is refused with a toast.
        screen.onContextItemSelected(contextItem(2, 1));
        assertEquals("A live stream can't be set as your ringtone.", ShadowToast.getTextOfLatestToast());

        shadowOf(phone).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertNull(contextItem(0, 1)); // no ringtone entry without a phone
        // This menu was built while the phone type was still GSM, so it keeps its ringtone entry,
        // and choosing it now reaches the no-phone check.
        screen.onContextItemSelected(ScreenHost.inGroup(menu, 1));
        assertEquals("This device has no phone (Wi-Fi only), so a ringtone can't be set.", ShadowToast.getTextOfLatestToast());

        // With storage removed, group 2 (notification sound) is refused before any work starts.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        screen.onContextItemSelected(ScreenHost.inGroup(menu, 2));
        assertEquals("Unable to set your notification sound: no external storage is available.", ShadowToast.getTextOfLatestToast());
        host.run();
        // A count of one shows that none of the refused requests started the ringtone service.
        assertEquals(1, host.ran.stream().filter("SetRingtoneService"::equals).count());
    }

    @Test public void sharesTheTrackPlayingOrTheTrackChosen() throws Exception {
        shadowOf(screen).clickMenuItem(R.id.share); // the action bar's share: what plays now
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The action-bar share sends only the title of the track playing.
        assertEquals("Listening to Chime (asset)", share.getStringExtra(Intent.EXTRA_TEXT));

        // Group 4 on row 2 shares the chosen track, and its text adds the stream URI after the
        // title.
        screen.onContextItemSelected(contextItem(2, 4));
        assertEquals("Listening to Stub Radio (live) " + S + "live", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test public void refreshExpandsTheListAgainAndKeepsItWhenItCannot() throws Exception {
        // The options menu is built on a menu the test holds, so it can keep the refresh item and
        // watch its action view change.
        com.actionbarsherlock.view.Menu options = new MenuWrapper(new MenuBuilder(screen));
        screen.onCreateOptionsMenu(options); // the screen's own options menu, on a menu of the host's
        MenuItem refresh = options.findItem(R.id.refresh);
        Playlist before = screen.playlist;
        host.ran.clear();
        shadowOf(screen).clickMenuItem(R.id.refresh);
        assertNotNull(refresh.getActionView()); // the spinner while the manager works
        host.run();
        // Refresh re-expands the arrays without loading or playing, so EXPAND is the only step
        // recorded.
        assertEquals(asList("EXPAND"), host.ran);
        assertNull(refresh.getActionView());
        // A successful refresh replaces the playlist object instead of editing it in place.
        assertNotSame(before, screen.playlist);
        assertEquals(4, screen.getListView().getAdapter().getCount());

        Playlist shown = screen.playlist;
        // ScreenHost.offline runs the block with the remote list unreachable, so the expansion
        // fails.
        ScreenHost.offline(() -> { // the remote list can't be reached
            shadowOf(screen).clickMenuItem(R.id.refresh);
            host.run();
        });
        // The failure is recorded as a stored status, and the spinner is still taken down.
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio54014_PlaylistManager.readStatus(screen));
        assertNull(refresh.getActionView());
        assertSame(shown, screen.playlist); // the list shown stays
    }

    /**
     * Builds a fresh context menu for the row and returns the item in the given group; it returns
     * null when that group is not offered, as checked with no phone.
     */
    private android.view.MenuItem contextItem(int row, int group) {
        return ScreenHost.inGroup(ScreenHost.contextMenu(screen, screen.getListView(), row), group);
    }

    /**
     * Returns the resource id the indicator's drawable was created from, so the on and off images
     * can be compared by id.
     */
    private int indicator(int id) {
        return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
    }
}
