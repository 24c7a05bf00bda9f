/*
 * Runs playlist load, save and expand jobs on a background worker thread. It keeps the current
 * playlist in one static field, records the job status in SharedPreferences, and reports results
 * by broadcast. onHandleIntent picks the job from the intent action: LOAD goes through
 * loadPlaylist, SAVE goes through savePlaylist, and EXPAND builds a new playlist from four
 * string-array resources and can then save it. CANCEL is handled in onStartCommand on the main
 * thread before the intent is queued. It sets a flag and cancels the current store or expander,
 * and the worker checks for that after each job step. The static status helpers let other
 * components read the saved status without binding to the service.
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

public class Audio53996_PlaylistManager extends IntentService {
	/**
	 * Shared by every instance. SAVE and EXPAND read it, and it is replaced only after a
	 * successful load or expansion.
	 */
	private static Playlist playlist;
	/**
	 * In-memory copy of the last status. broadcastError and the not-loaded broadcast put its name
	 * in their extras, so setStatus must run before they are sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * The latest store, replaced by each load and each save. It is volatile because onStartCommand
	 * on the main thread marks it cancelled while the worker thread is using it.
	 */
	private volatile PlaylistStore store;
	private volatile PlaylistExpander expander;
	/**
	 * Set by a CANCEL intent and never cleared here, so later LOAD or EXPAND intents handled by
	 * this instance also report as cancelled.
	 */
	private volatile boolean cancelled;
	
	static Playlist getPlaylist() {
		return playlist;
	}

	static void setPlaylist(Playlist playlist) {
		Audio53996_PlaylistManager.playlist = playlist;
	}

	/**
	 * Reads the persisted status name and returns UNKNOWN when none is stored. valueOf throws
	 * IllegalArgumentException if the stored text is not a constant of the enum.
	 */
	static PlaylistStatus getStatus(ContextWrapper wrapper) {
		SharedPreferences preferences;
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		preferences = wrapper.getSharedPreferences("com.QuariBex.Audio53996.PlaylistManager", Context.MODE_PRIVATE);
		
		if (preferences != null) {
			if (preferences.contains("STATUS")) {
				status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return status;
	}

	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = Audio53996_PlaylistManager.getStatus(wrapper);
		
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = Audio53996_PlaylistManager.getStatus(wrapper);
		
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper wrapper) {
		return (Audio53996_PlaylistManager.getStatus(wrapper) == PlaylistStatus.EXPANDING);
	}

	/**
	 * The name passed to super becomes the name of the worker thread.
	 */
	public Audio53996_PlaylistManager() {
		super("Audio53996_PlaylistManager");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if ("com.QuariBex.Audio53996.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
				this.cancelled = true;
				
				if (store != null) {
					store.state = TaskState.CANCELLED;
				}
				
				if (expander != null) {
					expander.cancel();
				}
				
				// Asks the system to stop the service, which leads to onDestroy.
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A running save is left to finish.
		if (status != PlaylistStatus.SAVING) {
			if (store != null) {
				if (store.isPending() || store.isRunning()) {
					store.state = TaskState.CANCELLED;
				}
			}
		}
		
		// Unlike the store, the expander is cancelled whatever the status is.
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();

			if ("com.QuariBex.Audio53996.PlaylistManager.action.LOAD".equals(action)) {
				Intent broadcastIntent;

				// LOADING is persisted first, so isLoadingOrExpanding reports true for the whole
				// load.
				setStatus(PlaylistStatus.LOADING);
				
				String filename = intent.getStringExtra("com.QuariBex.PlaylistManager.extra.FILENAME");
				// Defaults to one day. A value of zero or less turns off the age check in
				// loadPlaylist.
				long max_age_millisecs = intent.getLongExtra("com.QuariBex.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

				if ((filename == null) || ("".equals(filename))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					// Returns null for every outcome except a fresh read, and the reason is left
					// in status.
					Playlist load_playlist = loadPlaylist(filename, max_age_millisecs);
					
					// The cancel checks come before the null check, so a cancellation wins even if
					// a playlist was read.
					if (cancelled || ((store != null) && store.isCancelled()) || ((expander != null) && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (load_playlist != null) {
						if (load_playlist != null) {
							broadcastIntent= new Intent();
							broadcastIntent.setAction("com.QuariBex.Audio53996.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

							setPlaylist(load_playlist);
							broadcastIntent.putExtra("com.QuariBex.PlaylistManager.extra.FILENAME", filename);

							sendBroadcast(broadcastIntent);
						}
					} else {
						broadcastIntent= new Intent();
						broadcastIntent.setAction("com.QuariBex.Audio53996.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// The status tells receivers why nothing loaded, for example STALE or
						// NOT_FOUND.
						broadcastIntent.putExtra("com.QuariBex.PlaylistManager.extra.STATUS", status.name());
						broadcastIntent.putExtra("com.QuariBex.PlaylistManager.extra.FILENAME", filename);
						
						sendBroadcast(broadcastIntent);
					}
				}
			} else if ("com.QuariBex.Audio53996.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				// Writes whatever playlist the static field holds at this moment.
				savePlaylist(playlist, intent.getStringExtra("com.QuariBex.PlaylistManager.extra.FILENAME"));
			} else if ("com.QuariBex.Audio53996.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// Local snapshot of the static playlist, so a setPlaylist call elsewhere cannot
				// change the source in the middle of the expansion.
				Playlist compressed = playlist;
				Playlist expanded = null;
				
				if (compressed == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				
				String compressed_id = compressed.getId();
				
				// Each extra names a string-array resource, and the four arrays go to addTracks
				// together.
				int filesResID = intent.getIntExtra("com.QuariBex.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesResID = intent.getIntExtra("com.QuariBex.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionsResID = intent.getIntExtra("com.QuariBex.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesResID = intent.getIntExtra("com.QuariBex.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String filename = intent.getStringExtra("com.QuariBex.PlaylistManager.extra.FILENAME");
				boolean saveAfter = false;
				
				// A null filename passes this test, and savePlaylist later turns it into
				// ERROR_SAVING.
				if (!("".equals(filename))) {
					saveAfter = intent.getBooleanExtra("com.QuariBex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				}
				
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, compressed_id);
					return;
				} else if (compressed != null) {
					Resources resources = getResources();
					
					if (resources != null) {
						// The expander is stored in the field before it is built, so a CANCEL
						// arriving during the build can reach it.
						expander = new PlaylistExpander(compressed.getId(), compressed.getName());
						
						if (expander != null) {
							String[] files = resources.getStringArray(filesResID);
							String[] titles = resources.getStringArray(titlesResID);
							String[] descriptions = resources.getStringArray(descriptionsResID);
							String[] trackTypes = resources.getStringArray(trackTypesResID);
							
							expanded = expander.withDescription(compressed.getDescription()).withCreationDate(compressed.getCreationDate()).withModificationDate(compressed.getModificationDate()).addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				
				// Checked again after the build, because the cancel may have arrived while the
				// tracks were being added.
				if (cancelled || ((expander != null) && (expander.isCancelled()))) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, compressed_id);
				} else if (expanded != null) {
					setStatus(PlaylistStatus.EXPANDED);
					
					if (expanded != null) {
						Intent broadcastIntent= new Intent();
						broadcastIntent.setAction("com.QuariBex.Audio53996.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// The expanded playlist replaces the compressed one, so a later SAVE
						// writes the expanded form.
						setPlaylist(expanded);
						broadcastIntent.putExtra("com.QuariBex.PlaylistManager.extra.PLAYLIST_ID", expanded.getId());

						sendBroadcast(broadcastIntent);
					}
					
					// Runs after the expanded broadcast, so status moves from EXPANDED to SAVING
					// and then to SAVED or ERROR_SAVING.
					if (saveAfter) {
						savePlaylist(expanded, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, compressed_id);
				}
			} else if ("com.QuariBex.Audio53996.PlaylistManager.action.CANCEL".equals(action)) {
				;
			}
		}
	}

	/**
	 * The status name is always attached. The filename and playlist id are added only when they
	 * are not null.
	 */
	private void broadcastError(String filename, String playlist_id) {
		Intent broadcastIntent= new Intent();
		broadcastIntent.setAction("com.QuariBex.Audio53996.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

		broadcastIntent.putExtra("com.QuariBex.PlaylistManager.extra.STATUS", status.name());
		
		if (filename != null) {
			broadcastIntent.putExtra("com.QuariBex.PlaylistManager.extra.FILENAME", filename);
		}
		
		if (playlist_id != null) {
			broadcastIntent.putExtra("com.QuariBex.PlaylistManager.extra.PLAYLIST_ID", playlist_id);
		}
		
		sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Staleness example with the one-day default of 86,400,000 ms: a timestamp 90,000,000 ms
	 * before now gives age 90,000,000, which is over the limit, so the status is STALE. A
	 * timestamp later than now gives a negative age, which also counts as STALE.
	 */
	private Playlist loadPlaylist(String filename, long max_age_millisecs) { 
		Playlist loadedPlaylist = null;
		long now;
		
		store = new PlaylistStore();
		
		if (store != null) {
			try {
				// Captured before load, so the time the read takes does not count toward the age.
				now = System.currentTimeMillis();
				store.load(this, filename);
				
				// A cancelled load keeps the LOADING status, and onHandleIntent reports it through
				// store.isCancelled.
				if (store.isCancelled()) {
					;
				} else if (store.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				} else {
					long age = now - store.timestamp;
					
					if ((max_age_millisecs > 0) && ((age < 0) || (age > max_age_millisecs))) {
						// status = stale
						setStatus(PlaylistStatus.STALE);
					} else {
						loadedPlaylist = store.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return loadedPlaylist;
	}

	/**
	 * A null playlist, null filename or empty filename skips the write and falls through to
	 * ERROR_SAVING. A write that throws IOException ends the same way, and only a successful write
	 * returns early.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist == null) || (filename == null) || ("".equals(filename))) {
			;
		} else {
			setStatus(PlaylistStatus.SAVING);
			store = new PlaylistStore(playlist);
			
			if (store != null) {
				try {
					store.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					
					Intent broadcastIntent= new Intent();
					broadcastIntent.setAction("com.QuariBex.Audio53996.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

					broadcastIntent.putExtra("com.QuariBex.PlaylistManager.extra.FILENAME", filename);
					
					sendBroadcast(broadcastIntent);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * The field is set before the preferences write so that broadcasts sent next carry the new
	 * value. commit writes synchronously, so getStatus sees the change at once.
	 */
	private void setStatus(PlaylistStatus status) {
		SharedPreferences preferences;
		SharedPreferences.Editor editor;
		
		this.status = status;

		preferences = getSharedPreferences("com.QuariBex.Audio53996.PlaylistManager", Context.MODE_PRIVATE);

		if (preferences != null) {
			editor = preferences.edit();

			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
}
