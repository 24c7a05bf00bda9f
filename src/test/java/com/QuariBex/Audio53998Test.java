package com.QuariBex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Environment;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import com.actionbarsherlock.view.MenuItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Jobs J4 to J10 on the Audio53998 screen, driven through its own wiring. */
@RunWith(RobolectricTestRunner.class)
public class Audio53998Test {
    private static final String S = StubRadio.BASE + "/";

    @Test public void playlistIsExpandedFromTheArraysSavedAndLoadedOnTheNextStart() throws Exception {
        AudioScreenDriver host = new AudioScreenDriver(RuntimeEnvironment.getApplication(), "Audio53998");
        ActivityController<Audio53998> first = Robolectric.buildActivity(Audio53998.class).setup();
        host.pump(); // LOAD finds no file, so the screen asks for EXPAND, which saves after expanding
        Audio53998 screen = first.get();
        assertEquals(5, rows(screen).getCount());
        assertEquals("Chime (asset)", title(screen, 0));
        assertEquals("Tagged FLAC (from list.m3u)", title(screen, 4));
        assertTrue(host.app.getFileStreamPath("Audio53998_playlist.json").exists());
        first.pause().stop().destroy();
        host.pump();

        Audio53998 again = Robolectric.buildActivity(Audio53998.class).setup().get();
        host.pump();
        assertEquals(Arrays.asList("NOT_LOADED", "EXPANDED", "SAVED", "SAVED", "LOADED", "SAVED"), host.managerBroadcasts());
        assertEquals(5, rows(again).getCount());
        assertEquals(S + "tone.wav", ((AudioItem) rows(again).getItem(3)).getUri());
    }

    @Test public void boundServicePlaysPausesSeeksAndMovesOn() throws Exception {
        AudioScreenDriver host = new AudioScreenDriver(RuntimeEnvironment.getApplication(), "Audio53998");
        Audio53998 screen = Robolectric.buildActivity(Audio53998.class).setup().get();
        host.pump(); // the first start plays the first track
        assertEquals(PlayerState.Playing, host.service.getState());
        assertEquals("Chime (asset)", text(screen, R.id.track_title));
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());

        shadowOf(screen.getListView()).performItemClick(1);
        host.pump();
        assertEquals(1, host.service.getPlaylist().getCurrentIndex());
        assertEquals("Tagged FLAC", text(screen, R.id.track_title));
        assertEquals("0:02", text(screen, R.id.time_total));

        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1000, true);
        host.pump();
        assertEquals(1000, host.service.getPosition());
        assertEquals("0:01", text(screen, R.id.time_current));

        screen.findViewById(R.id.pause).performClick();
        host.pump();
        assertEquals(PlayerState.Paused, host.service.getState());
        int pausedAt = host.service.getPosition();
        View time = screen.findViewById(R.id.time_current);
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals(View.INVISIBLE, time.getVisibility()); // blinks while paused
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, time.getVisibility());

        screen.findViewById(R.id.play).performClick();
        host.pump();
        assertEquals(PlayerState.Playing, host.service.getState());
        assertTrue(host.service.getPosition() - pausedAt < 100); // resumed where it paused, not from the start
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, time.getVisibility());

        screen.findViewById(R.id.next).performClick();
        host.pump();
        assertEquals("Stub Radio (live)", text(screen, R.id.track_title));
        screen.findViewById(R.id.prev).performClick();
        host.pump();
        assertEquals("Tagged FLAC", text(screen, R.id.track_title));

        shadowOf(screen).clickMenuItem(R.id.stop);
        host.pump();
        assertEquals(PlayerState.Stopped, host.service.getState());
        assertEquals("", text(screen, R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test public void repeatAndShuffleFromTheMenuShowTheirIndicatorsAndAreKept() throws Exception {
        AudioScreenDriver host = new AudioScreenDriver(RuntimeEnvironment.getApplication(), "Audio53998");
        ActivityController<Audio53998> controller = Robolectric.buildActivity(Audio53998.class).setup();
        host.pump();
        Audio53998 screen = controller.get();
        assertEquals(R.drawable.ic_indicator_shuffle_off, indicator(screen, R.id.indicator_shuffle));

        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(PlaylistMode.SHUFFLE, host.service.getPlaylistMode());
        assertEquals(RepeatMode.ALL_TRACKS, host.service.getRepeatMode());
        assertEquals(R.drawable.ic_indicator_shuffle_on, indicator(screen, R.id.indicator_shuffle));
        assertEquals(R.drawable.ic_indicator_repeat_all, indicator(screen, R.id.indicator_repeat));

        screen.findViewById(R.id.indicator_repeat_box).performClick(); // a tap goes on from ALL_TRACKS to OFF
        assertEquals(RepeatMode.OFF, host.service.getRepeatMode());
        assertEquals("Repeat is off.", ShadowToast.getTextOfLatestToast());
        controller.pause().stop().destroy();

        Audio53998 again = Robolectric.buildActivity(Audio53998.class).setup().get();
        host.pump();
        assertEquals(R.drawable.ic_indicator_shuffle_on, indicator(again, R.id.indicator_shuffle));
        assertEquals(R.drawable.ic_indicator_repeat_off, indicator(again, R.id.indicator_repeat));
        assertEquals(PlaylistMode.SHUFFLE, again.playlist.getPlaylistMode());
    }

    @Test public void trackInfoDialogShowsTagsOrStreamStatusAndCanBeCancelled() throws Exception {
        AudioScreenDriver host = new AudioScreenDriver(RuntimeEnvironment.getApplication(), "Audio53998");
        DataSource flac = DataSource.toDataSource(S + "tagged.flac");
        ShadowMediaMetadataRetriever.addMetadata(flac, MediaMetadataRetriever.METADATA_KEY_ARTIST, "QuariBex Stub Radio");
        ShadowMediaMetadataRetriever.addMetadata(flac, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        Audio53998 screen = Robolectric.buildActivity(Audio53998.class).setup().get();
        host.pump();

        screen.onContextItemSelected(AudioScreenDriver.contextItem(screen, 1, 6)); // track info of the file
        assertEquals("Getting track info…", shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage());
        Dialog info = finishLookup(screen);
        assertEquals("Tagged FLAC", text(info, R.id.title_text));
        assertEquals("QuariBex Stub Radio", text(info, R.id.artist_text));
        assertEquals("2024", text(info, R.id.year_text));
        assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());
        assertEquals("A short tagged file on the stub radio server.", text(info, R.id.description_text));
        info.cancel();
        screen.removeDialog(2); // Robolectric prepares a managed dialog only when it creates it, Android on every showDialog

        screen.onContextItemSelected(AudioScreenDriver.contextItem(screen, 2, 6)); // the live stream's server status
        info = finishLookup(screen);
        assertTrue(text(info, R.id.title_text).startsWith("Stub Radio (live)\n\nQuariBex Stub Radio"));
        assertTrue(text(info, R.id.shoutcast_text).startsWith("Online\nListeners: "));
        assertTrue(text(info, R.id.shoutcast_text).endsWith("Bitrate: 64 kbit/s"));
        info.cancel();

        CountDownLatch slowNetwork = new CountDownLatch(1); // holds the lookups' worker until the user gives up
        AsyncTask.SERIAL_EXECUTOR.execute(() -> { try { slowNetwork.await(); } catch (InterruptedException e) { } });
        screen.onContextItemSelected(AudioScreenDriver.contextItem(screen, 1, 6));
        AsyncTask<?, ?, ?> lookup = (AsyncTask<?, ?, ?>) screen.infoTask;
        Dialog progress = ShadowDialog.getLatestDialog();
        progress.cancel(); // back on the progress dialog
        AudioScreenDriver.idle();
        slowNetwork.countDown();
        assertTrue(lookup.isCancelled());
        assertFalse(progress.isShowing());
        assertNull(screen.infoTask);
        assertNull(screen.trackInfoItem);
        assertFalse(screen.showingTrackInfo);

        screen.showDialog(3); // the progress dialog brought back with no track to look up
        AudioScreenDriver.idle();
        assertEquals("Unable to get track info.", ShadowToast.getTextOfLatestToast());
    }

    @Test public void contextMenuSetsSoundsAndRefusesWhatCannotBeSet() throws Exception {
        AudioScreenDriver host = new AudioScreenDriver(RuntimeEnvironment.getApplication(), "Audio53998");
        Robolectric.setupContentProvider(SetRingtoneServiceTest.LegacyMediaStore.class, MediaStore.AUTHORITY);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        TelephonyManager phone = (TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(phone).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        Audio53998 screen = Robolectric.buildActivity(Audio53998.class).setup().get();
        host.pump();

        screen.onContextItemSelected(AudioScreenDriver.contextItem(screen, 0, 3)); // the chime as alarm sound
        host.pump();
        Intent set = host.others.get(0);
        assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
        assertEquals("Audio53998/playlist_427888_408968_53998", set.getStringExtra("com.QuariBex.SetRingtoneService.AUDIO_FOLDER"));
        Robolectric.buildIntentService(SetRingtoneService.class, set).create().handleIntent();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));

        screen.onContextItemSelected(AudioScreenDriver.contextItem(screen, 2, 1)); // the live stream as ringtone
        assertEquals("A live stream can't be set as your ringtone.", ShadowToast.getTextOfLatestToast());

        shadowOf(phone).setPhoneType(TelephonyManager.PHONE_TYPE_NONE); // Wi-Fi only: no ringtone entry
        assertNull(AudioScreenDriver.contextItem(screen, 0, 1));
        assertNotNull(AudioScreenDriver.contextItem(screen, 0, 2));

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        screen.onContextItemSelected(AudioScreenDriver.contextItem(screen, 0, 2));
        assertEquals("Unable to set your notification sound: no external storage is available.", ShadowToast.getTextOfLatestToast());
        host.pump();
        assertEquals(1, host.others.size());
    }

    @Test public void shareCarriesTheTracksText() throws Exception {
        AudioScreenDriver host = new AudioScreenDriver(RuntimeEnvironment.getApplication(), "Audio53998");
        Audio53998 screen = Robolectric.buildActivity(Audio53998.class).setup().get();
        host.pump(); // plays the chime

        screen.onContextItemSelected(AudioScreenDriver.contextItem(screen, 2, 4));
        Intent shared = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals("Listening to Stub Radio (live) " + S + "live", shared.getStringExtra(Intent.EXTRA_TEXT));

        shadowOf(screen).clickMenuItem(R.id.share); // the action bar's share: what plays now
        assertEquals("Listening to Chime (asset)", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test public void refreshExpandsTheListAgainAndAFailureKeepsIt() throws Exception {
        AudioScreenDriver host = new AudioScreenDriver(RuntimeEnvironment.getApplication(), "Audio53998");
        Audio53998 screen = Robolectric.buildActivity(Audio53998.class).setup().get();
        host.pump();
        Playlist before = screen.playlist;
        MenuItem refresh = AudioScreenDriver.optionsMenu(screen).findItem(R.id.refresh);

        shadowOf(screen).clickMenuItem(R.id.refresh);
        assertNotNull(refresh.getActionView()); // the spinner while the manager works
        host.pump();
        assertNull(refresh.getActionView());
        assertNotSame(before, screen.playlist);
        assertEquals(5, rows(screen).getCount());

        ProxySelector saved = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() { // the remote list can't be reached
            @Override public List<Proxy> select(URI uri) {
                return Arrays.asList(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 1)));
            }
            @Override public void connectFailed(URI uri, SocketAddress address, IOException e) { }
        });
        try {
            Playlist shown = screen.playlist;
            shadowOf(screen).clickMenuItem(R.id.refresh);
            host.pump();
            assertEquals("ERROR", host.managerBroadcasts().get(host.managerBroadcasts().size() - 1));
            assertNull(refresh.getActionView());
            assertSame(shown, screen.playlist);
        } finally {
            ProxySelector.setDefault(saved);
        }
    }

    private static Dialog finishLookup(Audio53998 screen) throws Exception {
        ((AsyncTask<?, ?, ?>) screen.infoTask).get(10, TimeUnit.SECONDS);
        AudioScreenDriver.idle();
        assertTrue(screen.showingTrackInfo);
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static int indicator(Audio53998 screen, int id) {
        return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static String text(Audio53998 screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static ListAdapter rows(Audio53998 screen) {
        return screen.getListView().getAdapter();
    }

    private static String title(Audio53998 screen, int row) {
        return ((AudioItem) rows(screen).getItem(row)).getTitle();
    }
}
