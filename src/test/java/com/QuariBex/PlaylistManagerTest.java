/*
 * Runs the per-screen playlist manager IntentServices under Robolectric and checks their results
 * through the managers' static playlist and status accessors and the broadcasts that the shadow
 * application records. Each run is driven by an intent from expand(), load() or a SAVE action and
 * handled synchronously by run(), after a shell playlist set on the manager names the screen's
 * folder and activity. EXPAND reads the screen's resource arrays, fetches .m3u and .pls entries
 * from the stub server and, with SAVE_AFTER_EXPANDING, writes "<screen>_playlist.json", which a
 * later LOAD reads back subject to its maximum age. Broadcasts pile up across a test, so
 * assertions index into the whole list.
 */
package com.QuariBex;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.text.format.DateUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

/** The playlist manager services: expand a screen's arrays (its .m3u and .pls entries too), save, load back; the error and cancel paths. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Prefix of every extra the managers read or put in their broadcasts, for example EXTRA +
     * "STATUS".
     */
    private static final String EXTRA = "com.QuariBex.PlaylistManager.extra.";
    /**
     * Base that every expanded server track's URI is expected to start with.
     */
    private static final String SERVER = StubRadio.BASE + "/";
    private final Application app = RuntimeEnvironment.getApplication();

    @Test public void expandedPlaylistIsSavedAndReadBackByALaterLoad() throws Exception {
        // The .m3u entry is fetched from the stub server during the expansion.
        StubRadio.ensureRunning();
        // Expansion starts from this shell, whose path becomes the expanded playlist's folder, as
        // checked below.
        Audio53883_PlaylistManager.setPlaylist(shell("Audio53883"));
        run(Audio53883_PlaylistManager.class, expand("Audio53883", R.array.Audio53883_track_files, R.array.Audio53883_track_titles,
                R.array.Audio53883_track_descriptions, R.array.Audio53883_track_types));
        Playlist expanded = Audio53883_PlaylistManager.getPlaylist();
        // The .m3u entry became the two tracks it lists (the second one relative to the list), titled by #EXTINF.
        assertEquals(asList("chime.wav", SERVER + "tagged.flac", SERVER + "live", SERVER + "tone.wav", SERVER + "tagged.flac"), uris(expanded));
        // Index 3 is the first of the two list tracks, and its title carries the list's name in
        // parentheses.
        assertEquals("A440 tone (from list.m3u)", expanded.getItem(3).getTitle());
        assertEquals(PlaylistEntryType.FILE, expanded.getItem(4).getTrackType());
        assertTrue(expanded.getItem(0).isAsset());
        assertEquals("Audio53883/playlist_427888_408968_53883", expanded.getFolder());
        // Expanding and then saving sends exactly these two broadcasts, in this order.
        assertEquals(asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts());
        assertEquals(PlaylistStatus.SAVED, Audio53883_PlaylistManager.getStatus(app));

        // Clearing the static playlist means the loaded result can only come from the saved file.
        Audio53883_PlaylistManager.setPlaylist(null);
        // A maximum age of one day accepts the file written moments before.
        run(Audio53883_PlaylistManager.class, load("Audio53883", DateUtils.DAY_IN_MILLIS));
        Playlist loaded = Audio53883_PlaylistManager.getPlaylist();
        // Index 2, because the two expand broadcasts are still recorded.
        assertEquals("PLAYLIST_LOADED", broadcasts().get(2));
        // After a successful load the status reads FRESH, no longer SAVED.
        assertEquals(PlaylistStatus.FRESH, Audio53883_PlaylistManager.getStatus(app));
        assertNotSame(expanded, loaded);
        assertTrue(loaded.matches(expanded));
        assertEquals(expanded.getTracks(), loaded.getTracks());
    }

    @Test public void plsEntryExpandsIntoItsStreams() throws Exception {
        StubRadio.ensureRunning();
        // Expected true for the Audio54014 arrays, whose list.pls entry is expanded below.
        assertTrue(Playlist.isExpandable(app, R.array.Audio54014_track_types, R.array.Audio54014_track_files));
        Audio54014_PlaylistManager.setPlaylist(shell("Audio54014"));
        run(Audio54014_PlaylistManager.class, expand("Audio54014", R.array.Audio54014_track_files, R.array.Audio54014_track_titles,
                R.array.Audio54014_track_descriptions, R.array.Audio54014_track_types));
        Playlist expanded = Audio54014_PlaylistManager.getPlaylist();
        // The .pls entry became one live stream, the second "live" URI; the first comes from an
        // ordinary stream entry.
        assertEquals(asList("chime.wav", SERVER + "tagged.flac", SERVER + "live", SERVER + "live"), uris(expanded));
        AudioItem fromPls = expanded.getItem(3);
        assertEquals("Stub Radio (from list.pls)", fromPls.getTitle());
        assertTrue(fromPls.getTrackType().isLiveStream());
        // Managers name their status getter differently (getStatus, getStoredStatus, readStatus);
        // each is read as the status stored after the run.
        assertEquals(PlaylistStatus.SAVED, Audio54014_PlaylistManager.readStatus(app));
    }

    @Test public void unreachableListIsAnExpandingErrorAndNothingIsSaved() throws Exception {
        // The previous selector is restored in finally so that later tests connect normally.
        ProxySelector saved = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() { // every connection goes to a port where nothing listens
            @Override public List<Proxy> select(URI uri) {
                return asList(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 1)));
            }
            @Override public void connectFailed(URI uri, SocketAddress address, IOException e) {}
        });
        try {
            Playlist shell = shell("Audio53917");
            Audio53917_PlaylistManager.setCurrentPlaylist(shell);
            run(Audio53917_PlaylistManager.class, expand("Audio53917", R.array.Audio53917_track_files, R.array.Audio53917_track_titles,
                    R.array.Audio53917_track_descriptions, R.array.Audio53917_track_types));
            // The failure is expected as one ERROR broadcast carrying ERROR_EXPANDING and the
            // shell's id.
            Intent error = lastBroadcast();
            assertEquals("com.QuariBex.Audio53917.PlaylistManager.broadcast.ERROR", error.getAction());
            assertEquals("ERROR_EXPANDING", error.getStringExtra(EXTRA + "STATUS"));
            assertEquals(shell.getId(), error.getStringExtra(EXTRA + "PLAYLIST_ID"));
            // A single recorded broadcast means no EXPANDED or SAVED came before the error.
            assertEquals(1, broadcasts().size());
            assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio53917_PlaylistManager.getStoredStatus(app));
            // The json file must not exist, so nothing was saved.
            assertFalse(app.getFileStreamPath("Audio53917_playlist.json").exists());
        } finally {
            ProxySelector.setDefault(saved);
        }
    }

    @Test public void missingStaleOrUnreadableFileIsNotLoaded() throws Exception {
        // No file exists yet for Audio53924 in this test, so the first load reports NOT_FOUND.
        run(Audio53924_PlaylistManager.class, load("Audio53924", DateUtils.DAY_IN_MILLIS));
        assertNotLoaded("NOT_FOUND");

        // A playlist built from the path alone is saved, giving the next load a file whose age can
        // be tested.
        Audio53924_PlaylistManager.setPlaylist(new PlaylistExpander("Audio53924/playlist_427888_408968_53924", "").build());
        run(Audio53924_PlaylistManager.class, new Intent("com.QuariBex.Audio53924.PlaylistManager.action.SAVE")
                .putExtra(EXTRA + "FILENAME", "Audio53924_playlist.json"));
        // Sleeping 5 ms makes the file older than the 1 ms maximum age of the next load.
        Thread.sleep(5);
        run(Audio53924_PlaylistManager.class, load("Audio53924", 1L));
        assertNotLoaded("STALE");

        // Overwrites the file with JSON cut off after its first key, so it cannot be parsed.
        try (OutputStream out = app.openFileOutput("Audio53924_playlist.json", Context.MODE_PRIVATE)) {
            out.write("{\"timestamp\":".getBytes("UTF-8"));
        }
        // ERROR_LOADING is expected here, so a broken file is reported as such even with a maximum
        // age of 0 ms.
        run(Audio53924_PlaylistManager.class, load("Audio53924", 0L));
        assertNotLoaded("ERROR_LOADING");
    }

    @Test public void expandAfterACancelIsReportedOnceAsCancelled() {
        // Each manager paired with its shell setter, named setPlaylist or setCurrentPlaylist by
        // manager; the LinkedHashMap keeps the checks in this order.
        Map<Class<? extends IntentService>, Consumer<Playlist>> managers = new LinkedHashMap<>();
        managers.put(Audio53883_PlaylistManager.class, Audio53883_PlaylistManager::setPlaylist);
        managers.put(Audio53917_PlaylistManager.class, Audio53917_PlaylistManager::setCurrentPlaylist);
        managers.put(Audio53921_PlaylistManager.class, Audio53921_PlaylistManager::setCurrentPlaylist);
        managers.put(Audio53922_PlaylistManager.class, Audio53922_PlaylistManager::setPlaylist);
        managers.put(Audio53924_PlaylistManager.class, Audio53924_PlaylistManager::setPlaylist);
        managers.put(Audio53926_PlaylistManager.class, Audio53926_PlaylistManager::setCurrentPlaylist);
        managers.put(Audio53929_PlaylistManager.class, Audio53929_PlaylistManager::setCurrentPlaylist);
        managers.put(Audio53996_PlaylistManager.class, Audio53996_PlaylistManager::setPlaylist);
        managers.put(Audio53998_PlaylistManager.class, Audio53998_PlaylistManager::setPlaylist);
        managers.put(Audio54014_PlaylistManager.class, Audio54014_PlaylistManager::setPlaylist);
        managers.put(Audio54015_PlaylistManager.class, Audio54015_PlaylistManager::setPlaylist);
        for (Map.Entry<Class<? extends IntentService>, Consumer<Playlist>> manager : managers.entrySet()) {
            // The class name without its suffix, for example Audio53883_PlaylistManager gives
            // Audio53883.
            String screen = manager.getKey().getSimpleName().replace("_PlaylistManager", "");
            manager.getValue().accept(shell(screen));
            // Resource ids of 0 are passed; whatever the arrays hold, the expected outcome is the
            // cancel's.
            IntentServiceController<? extends IntentService> service = Robolectric.buildIntentService(manager.getKey(), expand(screen, 0, 0, 0, 0)).create();
            // CANCEL goes through onStartCommand before the queued EXPAND is handled, as a cancel
            // arriving while the job waits would.
            service.get().onStartCommand(new Intent("com.QuariBex." + screen + ".PlaylistManager.action.CANCEL"), 0, 1);
            // Counts the broadcasts beforehand so that only those sent by this expand are checked.
            int before = shadowOf(app).getBroadcastIntents().size();
            service.handleIntent();
            List<Intent> sent = shadowOf(app).getBroadcastIntents();
            // The screen name is the assertion message, so a failure names its manager.
            assertEquals(screen, 1, sent.size() - before);
            assertEquals(screen, "CANCELLED_EXPANDING", sent.get(before).getStringExtra(EXTRA + "STATUS"));
            // The status is also read straight from the manager's shared preferences, under the
            // key STATUS.
            assertEquals(screen, "CANCELLED_EXPANDING", app.getSharedPreferences("com.QuariBex." + screen + ".PlaylistManager", Context.MODE_PRIVATE).getString("STATUS", null));
        }
    }

    /**
     * The last broadcast must be Audio53924's PLAYLIST_NOT_LOADED with the given status, and the
     * stored status must be the PlaylistStatus constant of the same name.
     */
    private void assertNotLoaded(String status) {
        Intent last = lastBroadcast();
        assertEquals("com.QuariBex.Audio53924.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED", last.getAction());
        assertEquals(status, last.getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.valueOf(status), Audio53924_PlaylistManager.getStatus(app));
    }

    /**
     * A minimal playlist for a screen; the id drops the screen name's first five characters, so
     * Audio53883 gives 53883 and the path "Audio53883/playlist_427888_408968_53883".
     */
    private Playlist shell(String screen) {
        String id = screen.substring(5);
        return new PlaylistExpander(app).setPath(screen + "/playlist_427888_408968_" + id).setExpandMode(ExpandMode.AUTOMATIC)
                .setPlaylistMode(PlaylistMode.SEQUENTIAL).setRepeatMode(RepeatMode.OFF)
                .setActivityClassName("com.QuariBex." + screen).build();
    }

    /**
     * EXPAND for a screen's four resource arrays, naming the file "<screen>_playlist.json" and
     * asking for a save afterwards.
     */
    private static Intent expand(String screen, int files, int titles, int descriptions, int types) {
        return new Intent("com.QuariBex." + screen + ".PlaylistManager.action.EXPAND").putExtra(EXTRA + "FILES_RES_ID", files)
                .putExtra(EXTRA + "TITLES_RES_ID", titles).putExtra(EXTRA + "DESCRIPTIONS_RES_ID", descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", types).putExtra(EXTRA + "FILENAME", screen + "_playlist.json")
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    /**
     * LOAD of the same file; maxAgeMillis is the oldest the saved file may be and still load.
     */
    private static Intent load(String screen, long maxAgeMillis) {
        return new Intent("com.QuariBex." + screen + ".PlaylistManager.action.LOAD")
                .putExtra(EXTRA + "FILENAME", screen + "_playlist.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAgeMillis);
    }

    /**
     * Creates the service, handles the one intent synchronously and destroys it, so each call is a
     * complete run.
     */
    private static <T extends IntentService> void run(Class<T> manager, Intent intent) {
        Robolectric.buildIntentService(manager, intent).create().handleIntent().destroy();
    }

    /**
     * Every broadcast recorded since the test began, each cut to the last dot-separated part of
     * its action.
     */
    private List<String> broadcasts() {
        List<String> actions = new ArrayList<String>();
        for (Intent broadcast : shadowOf(app).getBroadcastIntents()) actions.add(broadcast.getAction().substring(broadcast.getAction().lastIndexOf('.') + 1));
        return actions;
    }

    /**
     * Throws if nothing has been broadcast yet.
     */
    private Intent lastBroadcast() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        return sent.get(sent.size() - 1);
    }

    /**
     * Track URIs in playlist order, so whole expansions can be compared as lists.
     */
    private static List<String> uris(Playlist playlist) {
        List<String> uris = new ArrayList<String>();
        for (AudioItem item : playlist.getTracks()) uris.add(item.getUri());
        return uris;
    }
}
