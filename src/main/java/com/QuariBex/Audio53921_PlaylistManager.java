/*
 * Handles playlist load, expand and save requests in turn on an IntentService worker thread and
 * announces each result by broadcast. A LOAD reads a file through PlaylistStore, treats it as
 * stale when it is older than a maximum age, and on success places it in a static field. An EXPAND
 * rebuilds that static playlist through PlaylistExpander with tracks from four string-array
 * resources and may save it afterwards; a SAVE writes the static playlist to a named file. Every
 * step records a PlaylistStatus both in a field and in private SharedPreferences, so static
 * helpers can read the state from any context and error broadcasts can include it. CANCEL is acted
 * on in onStartCommand on the main thread, which sets a volatile flag and cancels the current
 * store or expander that the worker checks after each long step.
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

/**
 * The worker thread takes queued intents one at a time, so load, expand and save never run
 * together within an instance, while onStartCommand and onDestroy run on the main thread against
 * the same fields.
 */
public class Audio53921_PlaylistManager extends IntentService {
	
	/**
	 * Holds the last value given to setStatus; it is read on the main thread by onDestroy, hence
	 * volatile, and broadcastError sends its name in the STATUS extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced by a new store on each load or save, so it points at the latest file task; the main
	 * thread uses it to mark that task cancelled.
	 */
	private volatile PlaylistStore storage;		// Only created on demand.
	private volatile PlaylistExpander expander;	// Only created on demand.

	/**
	 * Shared between instances and with broadcast receivers: LOAD and EXPAND set it on success,
	 * while EXPAND and SAVE take it as input, so either one before a successful load ends in an
	 * error.
	 */
	private volatile static Playlist currentPlaylist;

	// Flag set when the cancel action is retrieved.
	private volatile boolean cancelled;

    /**
     * The name passed to super is used for the worker thread.
     */
    public Audio53921_PlaylistManager() {
		super("Audio53921_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() { return currentPlaylist; }

	// Final immediate load state values : Fresh / Not Found / Error Loading / Stale
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {

		// Only a load that is neither cancelled nor failed and within maxAgeMillis yields a
		// playlist; all other paths return null with the reason left in status.
		long currentTimeMillis, fileAgeMillis;
		Playlist loadedPlaylist = null;

		// Create the store only when a load task is requested.
		storage = new PlaylistStore();
		if (storage != null) {
			try {
				// Captured before load, so reading time is not counted in the file's age.
				currentTimeMillis = System.currentTimeMillis();

				storage.load(this, filename);
				// A store that is cancelled but not failed sets no status here, so status stays
				// LOADING until onHandleIntent changes it to CANCELLED_LOADING.
				if ((storage.isCancelled() == false) && (storage.isFailed() == false)) {
					// With the one-day default (86,400,000 ms), a file stamped 90,000,000 ms ago
					// exceeds the limit and is marked STALE without being read. A future timestamp
					// gives a negative age and is also STALE, and a maxAgeMillis of 0 or less
					// turns the check off.
					fileAgeMillis = (currentTimeMillis - storage.timestamp);

					// If a max age was requested, compares with the file timestamp.
					if ((maxAgeMillis > 0L) && ((fileAgeMillis < 0L) || (fileAgeMillis > maxAgeMillis)))
						setStatus(PlaylistStatus.STALE);
					else {
						loadedPlaylist = storage.readPlaylist(this);
						// Final "success" state.
						setStatus(PlaylistStatus.FRESH);
					}
				}
				else if (storage.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException fileNotFoundE) {
				// This catch comes before the one for its superclass IOException, so a missing
				// file yields NOT_FOUND instead of ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioE) {
				ioE.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return (loadedPlaylist);
	}

	/**
	 * Returns the status that setStatus persisted, letting any ContextWrapper query it without a
	 * service instance; it returns UNKNOWN when nothing is stored yet. The stored text must be a
	 * PlaylistStatus name, or valueOf throws IllegalArgumentException.
	 */
	static PlaylistStatus getStoredStatus(ContextWrapper wrapper) {

		PlaylistStatus resultStatus = PlaylistStatus.UNKNOWN;
		// Has to match the preferences name in setStatus, or reads and writes would use different
		// files.
		String key = "com.QuariBex.Audio53921.PlaylistManager";
		SharedPreferences preferences;

		// Preferences are only stored in private mode.
		preferences = wrapper.getSharedPreferences(key, Context.MODE_PRIVATE);
		if (preferences != null) {
			if (preferences.contains("STATUS")) {
				resultStatus = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}

		return resultStatus;
	}

	/**
	 * LOAD and EXPAND also call this with their result, and whatever is set here is what later
	 * EXPAND and SAVE requests work on.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	// States : Saving / Saved / Error Saving
	private void savePlaylist(Playlist playlist, String filename) {

		Intent broadcastIntent;

		// With no playlist, or a null or empty filename, no store is made and ERROR_SAVING is
		// reported with the given filename.
		if ((playlist != null) && (filename != null) && ("".equals(filename) == false)) {
			setStatus(PlaylistStatus.SAVING);

			// The new store wraps the playlist to write and replaces any earlier load store, so
			// CANCEL or onDestroy now act on this one.
			storage = new PlaylistStore(playlist);
			if (storage != null) {
				try {
					// SAVED follows only if save returns normally; an IOException jumps to the
					// catch and sends ERROR instead of PLAYLIST_SAVED.
					storage.save(this, filename);

					// Final "success" state.
					setStatus(PlaylistStatus.SAVED);

					broadcastIntent = new Intent();
					broadcastIntent.setAction("com.QuariBex.Audio53921.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.QuariBex.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(broadcastIntent);
				}
				catch (IOException ioE) {
					ioE.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
		else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Sets the in-memory status and persists its name through commit, which writes synchronously,
	 * so an immediate getStoredStatus sees it; the result of commit is not checked.
	 */
	private void setStatus(PlaylistStatus state) {

		// Must match the preferences name read in getStoredStatus.
		String key = "com.QuariBex.Audio53921.PlaylistManager";
		SharedPreferences.Editor editor;
		SharedPreferences preferences;

		this.status = state;		// For local use.

		// Stores the status in the private preferences.
		preferences = getSharedPreferences(key, Context.MODE_PRIVATE);
		if (preferences != null) {
			editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS", this.status.name());
				editor.commit();
			}
		}
	}

	// If this method is called, a local status should be set before.
	private void broadcastError(String filename, String playlistId) {

		// Filename and playlist id are added only when non-null, so receivers must handle either
		// extra missing.
		Intent broadcastIntent = new Intent();

		broadcastIntent.setAction("com.QuariBex.Audio53921.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

		broadcastIntent.putExtra("com.QuariBex.PlaylistManager.extra.STATUS", this.status.name());

		if (filename != null) {
			broadcastIntent.putExtra("com.QuariBex.PlaylistManager.extra.FILENAME", filename);
		}

		if (playlistId != null) {
			broadcastIntent.putExtra("com.QuariBex.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}

		sendBroadcast(broadcastIntent);
	}

	/**
	 * These helpers go through the persisted status, so they report the last setStatus call of any
	 * instance, and the value persists after the service stops until it is next changed.
	 */
	static boolean isExpanding(ContextWrapper wrapper) {

		return (getStoredStatus(wrapper) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {

		PlaylistStatus storedStatus = getStoredStatus(wrapper);

		return ((storedStatus == PlaylistStatus.LOADING) || (storedStatus == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper wrapper) {

		PlaylistStatus storedStatus = getStoredStatus(wrapper);

		return ((storedStatus == PlaylistStatus.SAVING) || (storedStatus == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// Not using an AsyncTask for load and save transactions, an explicit interrupt must be requested :
		if ((this.status != PlaylistStatus.SAVING) && (this.storage != null)) {
			// Because of the SAVING test above, a write in progress is not disturbed; only a
			// pending or running store is set to CANCELLED, which the worker reads through
			// storage.isCancelled().
			if (this.storage.isPending() || this.storage.isRunning()) {
				this.storage.state = TaskState.CANCELLED;
			}
		}
		// Explicit interrupt is performed by calling PlaylistExpander.cancel().
		if ((this.expander != null) && (this.expander.isPending() || this.expander.isRunning())) {
			this.expander.cancel();
		}

		// Runs after the cancel flags are set, so the worker can observe them before IntentService
		// quits its looper.
		super.onDestroy();
	}

	// Supports Intents to load / expand / save / cancel playlist data.
	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {
			// Chooses a branch by action string; a null intent or an unrecognised action does
			// nothing, and CANCEL returns at once because onStartCommand handled it.
			final String action = intent.getAction();
			String filename, playlistId, autoSaveFilename;
			Intent broadcastIntent;
			Playlist playlist = null;
			long maxAgeMillis;

			if ("com.QuariBex.Audio53921.PlaylistManager.action.LOAD".equals(action)) {
				// Persisting LOADING first makes isLoadingOrExpanding return true during the read.
				setStatus(PlaylistStatus.LOADING);

				filename = intent.getStringExtra("com.QuariBex.PlaylistManager.extra.FILENAME");
				// When the extra is absent the limit is one day (DateUtils.DAY_IN_MILLIS,
				// 86,400,000 ms); a value of 0 or below disables the age check.
				maxAgeMillis = intent.getLongExtra("com.QuariBex.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				if ((filename != null) && ("".equals(filename) == false)) {
					playlist = loadPlaylist(filename, maxAgeMillis);

					// A cancel from any source takes precedence over the result, even a loaded
					// playlist; because the expander field is kept, a cancelled earlier EXPAND in
					// this instance also counts.
					if (this.cancelled || ((storage != null) && (storage.isCancelled())) || ((expander != null) && (expander.isCancelled()))) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null) {
						if (playlist != null) {
							broadcastIntent = new Intent();
							broadcastIntent.setAction("com.QuariBex.Audio53921.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// The playlist is shared with the receivers through a static field.
							setCurrentPlaylist(playlist);

							broadcastIntent.putExtra("com.QuariBex.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcastIntent);
						}
					}
					else {
						// Without a cancel, a null result means STALE, NOT_FOUND or ERROR_LOADING,
						// and that status travels in the STATUS extra of PLAYLIST_NOT_LOADED
						// rather than as an ERROR broadcast.
						broadcastIntent = new Intent();
						broadcastIntent.setAction("com.QuariBex.Audio53921.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

						broadcastIntent.putExtra("com.QuariBex.PlaylistManager.extra.STATUS", this.status.name());
						broadcastIntent.putExtra("com.QuariBex.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(broadcastIntent);
					}
				}
				else {
					// A null or empty filename becomes ERROR_LOADING without a store being
					// created.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if ("com.QuariBex.Audio53921.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Uses the playlist a previous LOAD, EXPAND or setCurrentPlaylist left in the
				// static field; if there is none it fails immediately with ERROR_EXPANDING and no
				// id.
				playlist = getCurrentPlaylist();
				if (playlist != null) {
					// Used to return the playlist id in broadcasts, if an error is detected.
					playlistId = playlist.getId();
					// Each id defaults to 0, which is not a valid resource id, so all four must be
					// sent or getStringArray throws Resources.NotFoundException.
					int playListFilesResId = intent.getIntExtra("com.QuariBex.PlaylistManager.extra.FILES_RES_ID", 0);
					int playListTitlesResId = intent.getIntExtra("com.QuariBex.PlaylistManager.extra.TITLES_RES_ID", 0);
					int playListDescriptionsResId = intent.getIntExtra("com.QuariBex.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.QuariBex.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					autoSaveFilename = intent.getStringExtra("com.QuariBex.PlaylistManager.extra.FILENAME");
					// Since "".equals(null) is false, a missing filename still turns on auto-save
					// when SAVE_AFTER_EXPANDING is true, and savePlaylist then reports
					// ERROR_SAVING.
					boolean performAutoSave = (("".equals(autoSaveFilename) == false) && (intent.getBooleanExtra("com.QuariBex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) == true));

					// Stops if a cancel was requested.
					if (this.cancelled) {
						// Tested before any resources are read, so an earlier cancel avoids all
						// the work.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.getId());
						playlist = null;
						return;
					}

					else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// Assigned to the field before building, so the main thread can call
							// cancel() on it from onStartCommand or onDestroy while build() runs.
							this.expander = new PlaylistExpander(playlist.getId(), playlist.getName());
							if (expander != null) {
								String[] filesArray = resources.getStringArray(playListFilesResId);
								String[] titlesArray = resources.getStringArray(playListTitlesResId);
								String[] descriptionsArray = resources.getStringArray(playListDescriptionsResId);
								String[] trackTypesArray = resources.getStringArray(trackTypesResId);

								// Copies title, creation date, description and modification date
								// from the current playlist, adds the tracks from the four arrays,
								// and takes the playlist returned by build() as the new local
								// value.
								playlist = expander.withTitle(playlist.getTitle()).withCreationDate(playlist.getCreationDate()).withDescription(playlist.getDescription()).withModificationDate(playlist.getModificationDate()).addTracks(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
							}
							else {
								playlist = null;
							}
						}
						else {
							playlist = null;
						}
					}

					// A cancel may have come from onStartCommand() or onDestroy() while the
					// expander was being created or build() was running.
					if (this.cancelled || ((expander != null) && (expander.isCancelled()))) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						// Sends the id captured before expanding, since playlist may be null here.
						broadcastError(null, playlistId);
					}
					else if (playlist != null) {
						// EXPANDED is persisted before broadcasting; when auto-saving, the status
						// continues to SAVING and then SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);

						if (playlist != null) {
							broadcastIntent = new Intent();
							broadcastIntent.setAction("com.QuariBex.Audio53921.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// The playlist is shared with the receivers through a static field.
							setCurrentPlaylist(playlist);

							// Only the id is sent; receivers fetch the playlist through
							// getCurrentPlaylist, set just above.
							broadcastIntent.putExtra("com.QuariBex.PlaylistManager.extra.PLAYLIST_ID", playlist.getId());
							sendBroadcast(broadcastIntent);
						}

						if (performAutoSave) {
							savePlaylist(playlist, autoSaveFilename);
						}
					}
					else {
						// Reached when the resources or the expander were null, or build()
						// returned null.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("com.QuariBex.Audio53921.PlaylistManager.action.SAVE".equals(action)) {
				// SAVING is stored before savePlaylist checks its arguments; a missing current
				// playlist or filename turns it into ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);

				// Writes whatever the static field holds now, which is the latest successful LOAD
				// or EXPAND result, or the value given to setCurrentPlaylist.
				savePlaylist(Audio53921_PlaylistManager.getCurrentPlaylist(), intent.getStringExtra("com.QuariBex.PlaylistManager.extra.FILENAME"));
			}
			else if ("com.QuariBex.Audio53921.PlaylistManager.action.CANCEL".equals(action)) {
				// Already handled in onStartCommand().
				return;
			}
		}
	}

	// Handles the cancel request before the intent is queued for the worker thread.
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null) {
			final String action = intent.getAction();
			if ("com.QuariBex.Audio53921.PlaylistManager.action.CANCEL".equals(action)) {

				// Set on the main thread before the CANCEL intent is queued, so a LOAD or EXPAND
				// already running sees it at its next check. Nothing resets it, so any later LOAD
				// or EXPAND in this instance is also reported as cancelled.
				this.cancelled = true;

				if (this.storage != null) {
					this.storage.state = TaskState.CANCELLED;
				}

				if (this.expander != null) {
					this.expander.cancel();
				}

				// stopSelf without an id stops the service even if intents remain queued, leading
				// to onDestroy.
				this.stopSelf();
			}
		}

		// The CANCEL intent is still queued by super, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

}
