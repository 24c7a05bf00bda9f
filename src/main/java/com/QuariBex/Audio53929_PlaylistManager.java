/*
 * Keeps one shared playlist that the IntentService worker thread loads from a file, expands from
 * resource arrays and saves back. Every result is announced by broadcast, and the status name is
 * also persisted in a private SharedPreferences file for the static polling helpers.
 * onHandleIntent dispatches on the action. LOAD goes through PlaylistStore and publishes a fresh
 * file into the static currentPlaylist, and EXPAND builds a replacement via PlaylistExpander with
 * an optional save afterward. SAVE writes currentPlaylist. onStartCommand handles CANCEL on the
 * main thread, which is why shared fields are volatile and rechecked after each long step.
 */
package com.QuariBex;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio53929_PlaylistManager extends IntentService {

    /**
     * Shared across instances and callers. LOAD and EXPAND replace it on success, and EXPAND and
     * SAVE take it as input.
     */
    private static Playlist currentPlaylist;
    /**
     * These task references are assigned on the worker thread and read by onStartCommand and
     * onDestroy on the main thread, hence volatile.
     */
    private volatile PlaylistStore playlistStore;
    private volatile PlaylistExpander playlistExpander;
    /**
     * Only ever set to true by CANCEL, with no reset, so all intents this instance handles
     * afterward are treated as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Last status passed to setStatus. Error and NOT_LOADED broadcasts copy its name, so the
     * status must be set before sending.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio53929_PlaylistManager() {
        super("Audio53929_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * With no STATUS key stored, the result is UNKNOWN. A stored string that names no constant
     * makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = context.getSharedPreferences(
            "com.QuariBex.Audio53929.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            if (sharedPreferences.contains("STATUS")) {
                status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", status.name()));
            }
        }
        return status;
    }

    /**
     * Reads the persisted value, which holds until the next setStatus, so it reflects the last
     * written status rather than live worker activity.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * The field is updated before the preference is written, so a following broadcast already
     * carries the new name. commit writes synchronously, and its result is discarded.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sharedPreferences = getSharedPreferences(
            "com.QuariBex.Audio53929.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {

            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns null unless the file loads and is fresh. A failed store gives ERROR_LOADING; when the
     * store reports cancelled, no status is set here, and the caller reports the cancel.
     */
    private Playlist loadPlaylist(String internalFilename, long maxDurationMillis) {
        Playlist playlist = null;
        playlistStore = new PlaylistStore();
        if (playlistStore != null) {
            try {
                // The clock is read before load so reading time is excluded from the age. Example:
                // a limit of 86,400,000 ms and a timestamp 3,600,000 ms old gives age 3,600,000,
                // which is within the limit, so the playlist is read and FRESH set.
                long now = System.currentTimeMillis();
                playlistStore.load(this, internalFilename);
                if (!playlistStore.isCancelled() && !playlistStore.isFailed()) {
                    long age = now - playlistStore.timestamp;
                    // A limit of zero or less accepts any age. A negative age, from a timestamp
                    // later than now, is treated as stale.
                    if (maxDurationMillis <= 0 || (age >= 0 && age <= maxDurationMillis)) {
                        playlist = playlistStore.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (playlistStore.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * A null playlist, a null filename or an empty filename gives ERROR_SAVING and an error
     * broadcast with no write. A valid call sets SAVING again, so onDestroy will not cancel the
     * store during the write.
     */
    private void savePlaylist(Playlist playlist, String internalFilename) {
        if (playlist == null || internalFilename == null || "".equals(internalFilename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(internalFilename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Overwrites the store reference left by loading; cancellation in onStartCommand and
            // onDestroy now targets this save.
            playlistStore = new PlaylistStore(playlist);
            if (playlistStore != null) {
                try {
                    playlistStore.save(this, internalFilename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.QuariBex.Audio53929.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.QuariBex.PlaylistManager.extra.FILENAME", internalFilename);
                    sendBroadcast(broadcastIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(internalFilename, null);
                }
            }
        }
    }

    /**
     * The STATUS extra copies the current status, so callers set the error status beforehand.
     * FILENAME and PLAYLIST_ID appear only when non-null.
     */
    private void broadcastError(String internalFilename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.QuariBex.Audio53929.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.QuariBex.PlaylistManager.extra.STATUS", status.name());
        if (internalFilename != null) {
            broadcastIntent.putExtra("com.QuariBex.PlaylistManager.extra.FILENAME", internalFilename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra("com.QuariBex.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(broadcastIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // The store is not cancelled while SAVING, so an in-progress write is left to finish. Each
        // task is otherwise cancelled only while pending or running.
        if (status != PlaylistStatus.SAVING && playlistStore != null && (playlistStore.isPending() || playlistStore.isRunning())) {
            playlistStore.state = TaskState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Handles one queued intent at a time on the worker thread. Each branch first sets LOADING,
     * EXPANDING or SAVING so pollers can see work in progress.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.QuariBex.Audio53929.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.QuariBex.PlaylistManager.extra.FILENAME");
                // Without the extra, the age limit is one day, DateUtils.DAY_IN_MILLIS.
                final long maxAge = intent.getLongExtra("com.QuariBex.PlaylistManager.extra.MAX_AGE_MILLISECS",
                    DateUtils.DAY_IN_MILLIS
                );
                // An absent or empty filename ends with ERROR_LOADING before any file access.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist playlist = loadPlaylist(filename, maxAge);
                    // A cancel flagged during loading overrides the status loadPlaylist set. The
                    // expander check includes an expander kept from an earlier EXPAND on this
                    // instance.
                    if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                final Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction("com.QuariBex.Audio53929.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Published before sending, so receivers calling
                                // getCurrentPlaylist get the loaded playlist.
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra("com.QuariBex.PlaylistManager.extra.FILENAME", filename);
                                sendBroadcast(broadcastIntent);
                            }
                        } else {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.QuariBex.Audio53929.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status is NOT_FOUND, STALE or ERROR_LOADING.
                            broadcastIntent.putExtra("com.QuariBex.PlaylistManager.extra.STATUS", status.name());
                            broadcastIntent.putExtra("com.QuariBex.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(broadcastIntent);
                        }
                    }
                }
            } else if ("com.QuariBex.Audio53929.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Local copy, so a concurrent setCurrentPlaylist cannot swap the input
                // mid-expansion.
                final Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    final String playlistId = playlist.getId();
                    // A missing resource-ID extra gives 0, and Resources.getStringArray throws
                    // Resources.NotFoundException for it.
                    final int filesResId = intent.getIntExtra("com.QuariBex.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.QuariBex.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.QuariBex.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.QuariBex.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.QuariBex.PlaylistManager.extra.FILENAME");
                    // Only an empty string is excluded here. A null filename with the flag set
                    // still makes save true, and savePlaylist later reports ERROR_SAVING after
                    // PLAYLIST_EXPANDED is sent.
                    final boolean save = !"".equals(filename) && intent.getBooleanExtra("com.QuariBex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    Playlist expandedPlaylist = null;
                    // A cancel already received stops the expansion before any resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.getId());
                        return;
                    } else if (playlist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // Starts from the current id and name, carries over the description,
                            // then adds tracks from four parallel arrays.
                            playlistExpander = new PlaylistExpander(playlist.getId(), playlist.getName());
                            if (playlistExpander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expandedPlaylist = playlistExpander
                                .withDescription(playlist.getDescription())
                                .addTracks(files, titles, descriptions, trackTypes)
                                .build();
                            }
                        }
                    }
                    // A cancel raised during build takes priority over a built playlist, leaving
                    // currentPlaylist unchanged.
                    if (cancelled || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expandedPlaylist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.QuariBex.Audio53929.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before the broadcast so receivers read the expanded
                            // playlist.
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra("com.QuariBex.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.getId());
                            sendBroadcast(broadcastIntent);
                        }
                        // The save happens after PLAYLIST_EXPANDED, so receivers see that first
                        // and then PLAYLIST_SAVED or ERROR.
                        if (save) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // No current playlist means no id, so the error broadcast has no FILENAME or
                    // PLAYLIST_ID.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.QuariBex.Audio53929.PlaylistManager.action.SAVE".equals(action)) {
                // Uses currentPlaylist as it stands; null, or a missing filename, leads to
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra("com.QuariBex.PlaylistManager.extra.FILENAME"));
            } else if ("com.QuariBex.Audio53929.PlaylistManager.action.CANCEL".equals(action)) {
                // Taken care of in onStartCommand
            }
        }
    }

    /**
     * Called on the main thread before queuing, so CANCEL flags the instance and stops running
     * tasks at once. The intent still goes to super, is queued, and is then ignored by
     * onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if ("com.QuariBex.Audio53929.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
                cancelled = true;
                if (playlistStore != null) {
                    playlistStore.state = TaskState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
