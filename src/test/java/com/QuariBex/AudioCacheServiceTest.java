/*
 * Tests AudioCacheService by starting it with the same intents the screens build and then running,
 * by hand, each helper service it asks the system to start. runStarted takes the next queued start
 * intent, sends it through a Parcel, and calls the helper's onHandleIntent directly on the test
 * thread before idling the main looper so broadcasts arrive. Assertions read the cache state from
 * the service and from the latest broadcast of each action. The tests cover a download, a repeat
 * request and a delete; a download from a closed port; and saving the cache map to a file and
 * loading it into a new service.
 */
package com.QuariBex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcel;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Caching a track: AudioCacheService started by the intents the screens build, with its helper services. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    static final String TRACK = StubRadio.BASE + "/tone.wav";
    Application app;

    @Before public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // the host's part: mounted external storage, the stub server, AsyncTasks run in line
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Running AsyncTasks on the calling thread lets the service's background work finish
        // before the next assertion.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        StubRadio.ensureRunning();
    }

    /** As the screens build it (e.g. Audio53883, context menu "download"). */
    Intent screenIntent(String action, String uri) {
        Intent i = new Intent(action, null, app, AudioCacheService.class);
        i.putExtra("com.QuariBex.extra.FROM_URI", uri);
        // Only DOWNLOAD actions carry AUTOPLAY set to false; the other actions get just the source
        // URI.
        if (action.endsWith("DOWNLOAD")) i.putExtra("com.QuariBex.extra.AUTOPLAY", false);
        return i;
    }

    /** Runs the service AudioCacheService started last, as the system would, then delivers broadcasts. */
    void runStarted(Class<?> cls) {
        // getNextStartedService removes the intent it returns from the queue, which is why a later
        // null means nothing new was started.
        Intent i = shadowOf(app).getNextStartedService();
        assertEquals(cls.getName(), i.getComponent().getClassName());
        // through a Parcel, as a start intent travels
        Parcel p = Parcel.obtain();
        i.writeToParcel(p, 0);
        p.setDataPosition(0);
        i = Intent.CREATOR.createFromParcel(p);
        p.recycle();
        // The helper's class loader is set so that extras holding its own types can be unpacked.
        i.setExtrasClassLoader(cls.getClassLoader());
        if (cls == FileDownloader.class) Robolectric.buildService(FileDownloader.class).create().get().onHandleIntent(i);
        if (cls == AudioCacheSaver.class) Robolectric.buildService(AudioCacheSaver.class).create().get().onHandleIntent(i);
        if (cls == AudioCacheLoader.class) Robolectric.buildService(AudioCacheLoader.class).create().get().onHandleIntent(i);
        // Idling the main looper delivers the broadcasts posted while the helper ran.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Keeps overwriting found, so it returns the last broadcast with this action, or null if there
     * is none.
     */
    Intent lastBroadcast(String action) {
        Intent found = null;
        for (Intent i : shadowOf(app).getBroadcastIntents()) if (action.equals(i.getAction())) found = i;
        return found;
    }

    @Test public void downloadIntentCachesTrackAndDeleteRemovesIt() throws Exception {
        ServiceController<AudioCacheService> c = Robolectric.buildService(AudioCacheService.class,
                screenIntent(AudioCacheService.DOWNLOAD_ACTION, TRACK)).create().startCommand(0, 1);
        AudioCacheService service = c.get();
        runStarted(FileDownloader.class);

        assertNotNull(lastBroadcast(AudioCacheService.FILE_DOWNLOADING_BROADCAST_ACTION));
        String path = lastBroadcast(AudioCacheService.FILE_DOWNLOADED_BROADCAST_ACTION).getStringExtra("com.QuariBex.extra.TO_PATH");
        assertEquals(CacheState.DOWNLOADED, service.getStatus(TRACK));
        assertTrue(service.hasFile(TRACK));
        assertEquals(path, service.getFilePath(TRACK));
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/media/tone.wav")), Files.readAllBytes(Paths.get(path)));

        // a later download request finds it cached and fetches nothing
        c.withIntent(screenIntent(AudioCacheService.DOWNLOAD_ACTION, TRACK)).startCommand(0, 2);
        assertEquals(path, lastBroadcast("com.QuariBex.AudioCache.broadcast.ALREADY_IN_CACHE").getStringExtra("com.QuariBex.extra.TO_PATH"));
        assertNull(shadowOf(app).getNextStartedService());

        // The delete needs no helper service; idling delivers its broadcast.
        c.withIntent(screenIntent(AudioCacheService.DELETE_ACTION, TRACK)).startCommand(0, 3);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(new File(path).exists());
        assertFalse(service.hasFile(TRACK));
        // After the delete, the status falls back to READY.
        assertEquals(CacheState.READY, service.getStatus(TRACK));
        assertEquals(path, lastBroadcast(AudioCacheService.FILE_DELETED_BROADCAST_ACTION).getStringExtra("com.QuariBex.extra.TO_PATH"));
    }

    @Test public void downloadFromStoppedServerEndsInError() throws Exception {
        // Binding to port 0 gets a free port, and closing the socket at once leaves nothing
        // listening, so the download fails.
        ServerSocket s = new ServerSocket(0);
        String uri = "http://127.0.0.1:" + s.getLocalPort() + "/tone.wav";
        s.close();
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class,
                screenIntent(AudioCacheService.DOWNLOAD_ACTION, uri)).create().startCommand(0, 1).get();
        runStarted(FileDownloader.class);

        assertEquals(CacheState.ERROR, service.getStatus(uri));
        assertFalse(service.hasFile(uri));
        // A path is still given for a URI that was never cached, but no file exists there.
        assertFalse(new File(service.getFilePath(uri)).exists());
        assertTrue(lastBroadcast(AudioCacheService.CACHE_ERROR_BROADCAST_ACTION).getStringExtra(AudioCacheService.FILE_EXTRA).length() > 0);
        assertEquals(CacheState.ERROR.name(), lastBroadcast(AudioCacheService.CACHE_STATUS_CHANGE_BROADCAST_ACTION).getStringExtra(AudioCacheService.STATUS_EXTRA));
    }

    @Test public void cacheMapIsSavedAndLoadedByItsServices() throws Exception {
        ServiceController<AudioCacheService> first = Robolectric.buildService(AudioCacheService.class,
                screenIntent(AudioCacheService.DOWNLOAD_ACTION, TRACK)).create().startCommand(0, 1);
        runStarted(FileDownloader.class);
        String path = first.get().getFilePath(TRACK);

        Intent save = new Intent(AudioCacheService.SAVE_CACHE_ACTION, null, app, AudioCacheService.class);
        // The save names its target file, and AudioCacheSaver is the helper it starts.
        first.withIntent(save.putExtra(AudioCacheService.FILENAME_EXTRA, "Audio53883_cache.dat")).startCommand(0, 2);
        runStarted(AudioCacheSaver.class);
        assertEquals("Audio53883_cache.dat", lastBroadcast(AudioCacheService.CACHE_SAVED_BROADCAST_ACTION).getStringExtra(AudioCacheService.FILENAME_EXTRA));
        // Destroying the first service means the second one starts with an empty map.
        first.destroy();

        Intent load = new Intent(AudioCacheService.LOAD_CACHE_ACTION, null, app, AudioCacheService.class);
        AudioCacheService second = Robolectric.buildService(AudioCacheService.class,
                load.putExtra(AudioCacheService.FILENAME_EXTRA, "Audio53883_cache.dat")).create().startCommand(0, 1).get();
        // Until the loader has run, the second service knows nothing of the cached track.
        assertFalse(second.hasFile(TRACK));
        runStarted(AudioCacheLoader.class);
        assertNotNull(lastBroadcast(AudioCacheService.CACHE_LOADED_BROADCAST_ACTION));
        assertTrue(second.hasFile(TRACK));
        assertEquals(path, second.getFilePath(TRACK));
        assertEquals(CacheState.DOWNLOADED, second.getStatus(TRACK));
    }
}
