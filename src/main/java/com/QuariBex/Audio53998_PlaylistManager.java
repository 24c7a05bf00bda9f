/*
 * Runs playlist load, save and expand jobs on a background worker thread. It keeps the current
 * playlist in a static field, saves the status under its own preferences name, and announces
 * results with its own broadcast actions. onHandleIntent chooses the job by action: loading runs
 * through loadPlaylist, saving through savePlaylist, and expansion builds a playlist from four
 * string-array resources and may save it afterwards. onStartCommand handles CANCEL on the main
 * thread, flagging it and cancelling the active store or expander, and the worker checks for this
 * after each job step.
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

public class Audio53998_PlaylistManager extends IntentService {
	/**
	 * Shared by all instances. It is replaced only by a successful load or expansion, and SAVE and
	 * EXPAND read it.
	 */
	private static Playlist playlist;
	/**
	 * Holds the last status so that broadcasts can include its name, so setStatus has to be called
	 * before they are sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Volatile because the main thread may cancel it through onStartCommand while the worker
	 * thread loads or saves with it.
	 */
	private volatile PlaylistStore store;
	private volatile PlaylistExpander expander;
	/**
	 * Never reset once a CANCEL sets it, so any LOAD or EXPAND handled later by this instance ends
	 * as cancelled.
	 */
	private volatile boolean cancelled;
	
	static Playlist getPlaylist() {
		return playlist;
	}

	static void setPlaylist(Playlist playlist) {
		Audio53998_PlaylistManager.playlist = playlist;
	}

	/**
	 * Gives UNKNOWN when no status is stored. A stored name that is not an enum constant makes
	 * valueOf throw.
	 */
	static PlaylistStatus getStatus(ContextWrapper wrapper) {
		SharedPreferences preferences;
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		preferences = wrapper.getSharedPreferences("com.QuariBex.Audio53998.PlaylistManager", Context.MODE_PRIVATE);
		
		if (preferences != null) {
			if (preferences.contains("STATUS")) {
				status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return status;
	}

	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = Audio53998_PlaylistManager.getStatus(wrapper);
		
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = Audio53998_PlaylistManager.getStatus(wrapper);
		
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper wrapper) {
		return (Audio53998_PlaylistManager.getStatus(wrapper) == PlaylistStatus.EXPANDING);
	}

	public Audio53998_PlaylistManager() {
		super("Audio53998_PlaylistManager");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if ("com.QuariBex.Audio53998.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
				this.cancelled = true;
				
				if (store != null) {
					store.state = TaskState.CANCELLED;
				}
				
				if (expander != null) {
					expander.cancel();
				}
				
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
		
		// The expander is cancelled even during a save, while the store is spared.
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

			if ("com.QuariBex.Audio53998.PlaylistManager.action.LOAD".equals(action)) {
				Intent broadcastIntent;

				setStatus(PlaylistStatus.LOADING);
				
				String filename = intent.getStringExtra("com.QuariBex.PlaylistManager.extra.FILENAME");
				// A one-day default. Zero or a negative value makes every successfully read file
				// count as fresh.
				long max_age_millisecs = intent.getLongExtra("com.QuariBex.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

				if ((filename == null) || ("".equals(filename))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist load_playlist = loadPlaylist(filename, max_age_millisecs);
					
					// Checking for cancellation first means a cancelled load is reported even if a
					// playlist came back.
					if (cancelled || ((store != null) && store.isCancelled()) || ((expander != null) && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (load_playlist != null) {
						if (load_playlist != null) {
							broadcastIntent= new Intent();
							broadcastIntent.setAction("com.QuariBex.Audio53998.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

							setPlaylist(load_playlist);
							broadcastIntent.putExtra("com.QuariBex.PlaylistManager.extra.FILENAME", filename);

							sendBroadcast(broadcastIntent);
						}
					} else {
						broadcastIntent= new Intent();
						broadcastIntent.setAction("com.QuariBex.Audio53998.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// Receivers learn the cause, such as STALE, NOT_FOUND or ERROR_LOADING.
						broadcastIntent.putExtra("com.QuariBex.PlaylistManager.extra.STATUS", status.name());
						broadcastIntent.putExtra("com.QuariBex.PlaylistManager.extra.FILENAME", filename);
						
						sendBroadcast(broadcastIntent);
					}
				}
			} else if ("com.QuariBex.Audio53998.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				savePlaylist(playlist, intent.getStringExtra("com.QuariBex.PlaylistManager.extra.FILENAME"));
			} else if ("com.QuariBex.Audio53998.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// Taken once, so a setPlaylist call during the expansion does not change the
				// source being expanded.
				Playlist compressed = playlist;
				Playlist expanded = null;
				
				if (compressed == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				
				String compressed_id = compressed.getId();
				
				int filesResID = intent.getIntExtra("com.QuariBex.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesResID = intent.getIntExtra("com.QuariBex.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionsResID = intent.getIntExtra("com.QuariBex.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesResID = intent.getIntExtra("com.QuariBex.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String filename = intent.getStringExtra("com.QuariBex.PlaylistManager.extra.FILENAME");
				boolean saveAfter = false;
				
				// A missing filename extra still reads the flag, and savePlaylist later rejects it
				// with ERROR_SAVING.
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
						// Assigned before the build starts so that onStartCommand can cancel a
						// build in progress.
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
				
				// A second check catches a cancel that came in while addTracks or build was
				// running.
				if (cancelled || ((expander != null) && (expander.isCancelled()))) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, compressed_id);
				} else if (expanded != null) {
					setStatus(PlaylistStatus.EXPANDED);
					
					if (expanded != null) {
						Intent broadcastIntent= new Intent();
						broadcastIntent.setAction("com.QuariBex.Audio53998.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// A later SAVE stores this expanded playlist, not the compressed one.
						setPlaylist(expanded);
						broadcastIntent.putExtra("com.QuariBex.PlaylistManager.extra.PLAYLIST_ID", expanded.getId());

						sendBroadcast(broadcastIntent);
					}
					
					// The save happens only after the expanded broadcast, so receivers see
					// EXPANDED before SAVING.
					if (saveAfter) {
						savePlaylist(expanded, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, compressed_id);
				}
			} else if ("com.QuariBex.Audio53998.PlaylistManager.action.CANCEL".equals(action)) {
				;
			}
		}
	}

	/**
	 * Always carries the status name, plus the filename or playlist id when it is given.
	 */
	private void broadcastError(String filename, String playlist_id) {
		Intent broadcastIntent= new Intent();
		broadcastIntent.setAction("com.QuariBex.Audio53998.PlaylistManager.broadcast.ERROR");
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
	 * With the one-day limit of 86,400,000 ms, a file saved 3,600,000 ms ago has age 3,600,000 and
	 * is read as FRESH. A file saved 100,000,000 ms ago is STALE, and so is one with a future
	 * timestamp, which gives a negative age.
	 */
	private Playlist loadPlaylist(String filename, long max_age_millisecs) { 
		Playlist loadedPlaylist = null;
		long now;
		
		store = new PlaylistStore();
		
		if (store != null) {
			try {
				now = System.currentTimeMillis();
				store.load(this, filename);
				
				// No status change here. The caller sees the cancellation through
				// store.isCancelled and sets CANCELLED_LOADING.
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
	 * A successful write sends PLAYLIST_SAVED and returns. Bad arguments or an IOException both
	 * end in ERROR_SAVING with an error broadcast.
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
					broadcastIntent.setAction("com.QuariBex.Audio53998.PlaylistManager.broadcast.PLAYLIST_SAVED");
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
	 * The field is updated first, and the synchronous commit means getStatus called right
	 * afterwards returns the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		SharedPreferences preferences;
		SharedPreferences.Editor editor;
		
		this.status = status;

		preferences = getSharedPreferences("com.QuariBex.Audio53998.PlaylistManager", Context.MODE_PRIVATE);

		if (preferences != null) {
			editor = preferences.edit();

			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
}
