/*
 * Tests that run SetRingtoneService on one start intent against LegacyMediaStore, which is
 * installed before each test. Each test then checks three things: the last insert recorded by
 * ShadowContentResolver, the default sound URI RingtoneManager reports, and the last broadcast
 * action. For a successful run the copied file's bytes are also compared with the source. The
 * cases are an asset set as ringtone, notification and alarm sound, a file fetched from a local
 * HTTP server, and a missing asset.
 */
package com.QuariBex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

/** SetRingtoneService copies a track, adds it to the media store and makes it the default sound. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The host's media store as the app's target level (20) has it: rows name their file in
     * _data. (Robolectric's own fake is the API 29+ store, which refuses _data.)
     */
    public static class LegacyMediaStore extends ContentProvider {
        /**
         * Pre-incremented, so the first insert gets id 1, the next 2, and so on. checkDefault
         * relies on that numbering.
         */
        private long lastId;
        @Override public boolean onCreate() { return true; }
        /**
         * Nothing is stored: the store only hands back the next id, appended to the URI it was
         * given.
         */
        @Override public Uri insert(Uri uri, ContentValues values) { return ContentUris.withAppendedId(uri, ++lastId); }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * Installing the store before each test gives the service a provider that accepts _data.
     */
    @Before
    public void installMediaStore() {
        Robolectric.setupContentProvider(LegacyMediaStore.class, MediaStore.AUTHORITY);
    }

    /** Runs the service on one start intent, as startService from a screen's context menu would. */
    private void setSound(AudioItem item, String folder, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class)
                .putExtra("com.QuariBex.SetRingtoneService.AUDIO_ITEM", item)
                .putExtra("com.QuariBex.SetRingtoneService.AUDIO_FOLDER", folder)
                .putExtra("com.QuariBex.SetRingtoneService.RINGTONE_TYPE", type);
        // handleIntent runs the service's work synchronously on the test thread, so all its
        // results are visible once setSound returns.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
    }

    /**
     * Returns the action of the newest broadcast, and fails with an exception if nothing has been
     * broadcast yet.
     */
    private String lastBroadcast() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        return sent.get(sent.size() - 1).getAction();
    }

    /** The media store row the service inserted last, and that the default for {@code type} names it. */
    private ContentValues checkDefault(int type, String flag) throws Exception {
        List<ShadowContentResolver.InsertStatement> inserts = shadowOf(app.getContentResolver()).getInsertStatements();
        // Requires at least one insert. Only the newest insert is checked, because each call to
        // setSound adds one.
        ShadowContentResolver.InsertStatement insert = inserts.get(inserts.size() - 1);
        assertEquals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, insert.getUri());
        ContentValues row = insert.getContentValues();
        // The flag column for the requested sound type must be set to true.
        assertEquals(true, row.getAsBoolean(flag));
        assertEquals("audio/x-wav", row.getAsString(MediaStore.MediaColumns.MIME_TYPE));
        // the row the store handed back (LegacyMediaStore numbers rows 1, 2, ...)
        assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, inserts.size()),
                RingtoneManager.getActualDefaultRingtoneUri(app, type));
        assertEquals("com.QuariBex.SetRingtoneService.RINGTONE_SET", lastBroadcast());
        // The row is returned so that callers can check the title and the copied file that _data
        // names.
        return row;
    }

    private static byte[] read(InputStream in) throws Exception {
        // The try-with-resources block closes the asset stream even if reading fails.
        try (InputStream stream = in) {
            return stream.readAllBytes();
        }
    }

    @Test
    public void assetTrackBecomesRingtoneNotificationAndAlarmSound() throws Exception {
        byte[] tone = read(app.getAssets().open("tone.wav"));
        // types and flags pair up by index: ringtone goes with IS_RINGTONE, notification with
        // IS_NOTIFICATION, and alarm with IS_ALARM.
        int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };
        String[] flags = { MediaStore.Audio.Media.IS_RINGTONE, MediaStore.Audio.Media.IS_NOTIFICATION, MediaStore.Audio.Media.IS_ALARM };
        for (int i = 0; i < types.length; i++) {
            // Each round inserts one more row, so checkDefault expects ids 1, 2 and 3 in turn.
            setSound(new AudioItem("tone.wav", "Tone", "", PlaylistEntryType.ASSET), "", types[i]);
            ContentValues row = checkDefault(types[i], flags[i]);
            assertEquals("Tone", row.getAsString(MediaStore.MediaColumns.TITLE));
            // _data names the copy the service wrote, and its bytes must equal the bundled asset.
            File copy = new File(row.getAsString(MediaStore.MediaColumns.DATA));
            assertArrayEquals(tone, Files.readAllBytes(copy.toPath()));
        }
        // setting the alarm left the ringtone (row 1) alone
        assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 1),
                RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void remoteTrackIsFetchedOverHttp() throws Exception {
        byte[] tone = read(app.getAssets().open("tone.wav"));
        // Port 0 lets the system pick a free port, and the URL then reads the real port from
        // getAddress().
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/media/beep.wav", exchange -> {
            // The declared length equals the body size, and closing the body ends the exchange.
            exchange.sendResponseHeaders(200, tone.length);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(tone);
            }
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/media/beep.wav";
            setSound(new AudioItem(url, "", "", PlaylistEntryType.FILE), "", RingtoneManager.TYPE_NOTIFICATION);
        } finally {
            // The server can stop right away because setSound has already finished. The finally
            // block stops it even if the service throws.
            server.stop(0);
        }
        ContentValues row = checkDefault(RingtoneManager.TYPE_NOTIFICATION, MediaStore.Audio.Media.IS_NOTIFICATION);
        File copy = new File(row.getAsString(MediaStore.MediaColumns.DATA));
        // The copy takes its name from the last path segment of the URL.
        assertEquals("beep.wav", copy.getName());
        assertArrayEquals(tone, Files.readAllBytes(copy.toPath()));
    }

    @Test
    public void missingFileBroadcastsErrorAndSetsNothing() {
        setSound(new AudioItem("gone.wav", "Gone", "", PlaylistEntryType.ASSET), "", RingtoneManager.TYPE_RINGTONE);
        assertEquals("com.QuariBex.SetRingtoneService.ERROR", lastBroadcast());
        // An empty insert list shows that no row reached the media store. With nothing set earlier
        // in this test, the default ringtone stays null.
        assertTrue(shadowOf(app.getContentResolver()).getInsertStatements().isEmpty());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }
}
