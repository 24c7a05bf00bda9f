package com.QuariBex;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, saves and expands a Playlist object on the service's worker thread.
 * Status is reported by broadcast intents.
 * 
 * IMPLEMENTATION NOTES:
 * Refactoring opportunities:
 * A State design pattern could remove some spaghetti logic in onHandleIntent().
 */
public class Audio54015_PlaylistManager extends IntentService
{
  // Actions
  // Load the playlist, only if it is present and not stale
  public static final String ACTION_LOAD =
    "com.QuariBex.Audio54015.PlaylistManager.action.LOAD";
  // Save the current playlist
  public static final String ACTION_SAVE =
    "com.QuariBex.Audio54015.PlaylistManager.action.SAVE";
  //Expand the current playlist and optionally save it afterwards
  public static final String ACTION_EXPAND =
    "com.QuariBex.Audio54015.PlaylistManager.action.EXPAND";
  // Cancel the current operation underway and stop service
  public static final String ACTION_CANCEL =
    "com.QuariBex.Audio54015.PlaylistManager.action.CANCEL";
  // Broadcasts
  // Error broadcast - see intent for details of errors
  private static final String BROADCAST_ERROR =
    "com.QuariBex.Audio54015.PlaylistManager.broadcast.ERROR";
  // Playlist not loaded broadcast - see intent for details of status
  public static final String BROADCAST_PLAYLIST_NOT_LOADED =
    "com.QuariBex.Audio54015.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  // Playlist loaded broadcast - see intent for details
  public static final String BROADCAST_PLAYLIST_LOADED =
    "com.QuariBex.Audio54015.PlaylistManager.broadcast.PLAYLIST_LOADED";
  // Playlist expanded broadcast - see intent for details
  public static final String BROADCAST_PLAYLIST_EXPANDED =
    "com.QuariBex.Audio54015.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  // Playlist saved broadcast - see intent for details
  public static final String BROADCAST_PLAYLIST_SAVED =
    "com.QuariBex.Audio54015.PlaylistManager.broadcast.PLAYLIST_SAVED";
  // Extras
  // Selected file name of playlist
  public static final String EXTRA_FILENAME =
    "com.QuariBex.PlaylistManager.extra.FILENAME";
  // Status of service
  public static final String EXTRA_STATUS =
    "com.QuariBex.PlaylistManager.extra.STATUS";
  public static final String EXTRA_PLAYLIST_ID =
    "com.QuariBex.PlaylistManager.extra.PLAYLIST_ID";
  public static final String EXTRA_FILES_RES_ID =
    "com.QuariBex.PlaylistManager.extra.FILES_RES_ID";
  public static final String EXTRA_TITLES_RES_ID =
    "com.QuariBex.PlaylistManager.extra.TITLES_RES_ID";
  public static final String EXTRA_DESCRIPTIONS_RES_ID =
    "com.QuariBex.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  public static final String EXTRA_TRACK_TYPES_RES_ID =
    "com.QuariBex.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  public static final String EXTRA_SAVE_AFTER_EXPANDING =
    "com.QuariBex.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  
  // Maximum age of a playlist file if it is to be treated as Fresh
  public static final String EXTRA_MAX_AGE_MILLISECS =
    "com.QuariBex.PlaylistManager.extra.MAX_AGE_MILLISECS";
  /**
   * 1000 * 60 * 60 * 24 = 86,400,000 ms. A value of zero or less passed in EXTRA_MAX_AGE_MILLISECS
   * turns off the age check in loadPlaylist.
   */
  public static final long DEFAULT_MAX_AGE_MILLISECS = 1000L * 60L * 60L * 24L;  // One day
  public static final boolean DEFAULT_SAVE_AFTER_EXPANDING = false;
  // Playlist currently held by the service
  private static Playlist playlist;
  // Used when loading and saving playlists
  private volatile PlaylistStore playlistStore;
  // Used when expanding playlists
  private volatile PlaylistExpander playlistExpander;
  // Set to true when the main thread calls onStartCommand to cancel the task
  private volatile boolean cancelled;
  // Current status of the task and backing file
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  /**
   * A constructor is required, and must call the super IntentService(String)
   * constructor with a name for the worker thread.
   */
  public Audio54015_PlaylistManager()
  {
    // The name given here becomes the name of the worker thread.
    super("Audio54015_PlaylistManager");
  }

  /**
   * Returns the current playlist held by the service.
   */
  static Playlist getPlaylist()
  {
    return playlist;
  }

  /**
   * Load the playlist file specified in the input file name from internal
   * storage.
   * Called by onHandleIntent().
   *
   * @return
   * the playlist if the file is Fresh (ie younger than or equal to
   * maxAgeMillisecs), otherwise null
   */
  private Playlist loadPlaylist(String inputFileName,
                                 long maxAgeMillisecs)
  {
    // This local hides the static playlist field. Only a Fresh file makes it non-null, and the
    // caller reads null as "not loaded".
    Playlist playlist = null;
    playlistStore = new PlaylistStore();
    if (playlistStore != null)
    {
      try
      {
        // The time is taken before the load, so the file's age does not include the time spent
        // loading it.
        long currentTimeMillisecs = System.currentTimeMillis();
        playlistStore.load(this, inputFileName);
        // On a cancelled load the status stays LOADING and null is returned; onHandleIntent
        // checks for cancellation before it checks for null. A failed load gives ERROR_LOADING.
        if (!(playlistStore.isCancelled() || playlistStore.isFailed()))
        {
          // If time comparison shows fileAgeMillisecs < 0
          // (ie file timestamp was after current system time)
          // then this is an error, and such files should be treated as if
          // they are Stale, ie there were older than maxAgeMillisecs.
          long fileAgeMillisecs = currentTimeMillisecs - playlistStore.timestamp;
          // Example: maxAge 86,400,000 with age 90,000,000 gives STALE, and a negative age from a
          // file timestamp in the future also gives STALE. Equality still counts as Fresh.
          if (maxAgeMillisecs > 0 &&
              (fileAgeMillisecs < 0 || fileAgeMillisecs > maxAgeMillisecs))
          {
            setStatus(PlaylistStatus.STALE);
          }
          else
          {
            playlist = playlistStore.readPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
          }
        }
        else if (playlistStore.isFailed())
          setStatus(PlaylistStatus.ERROR_LOADING);
      }
      catch (FileNotFoundException e)
      {
        // A missing file is not an error here. It is reported through PLAYLIST_NOT_LOADED with
        // status NOT_FOUND.
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException e)
      {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return (playlist);
  }

  /**
   * Reads the service status from sharedPreferences.
   */
  static PlaylistStatus readStatus(ContextWrapper contextWrapper)
  {
    // Returns UNKNOWN when nothing has been stored. valueOf throws if the stored name is not a
    // PlaylistStatus constant.
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    // This file name has to match the one in setStatus exactly.
    SharedPreferences sharedPreferences =
      contextWrapper.getSharedPreferences("com.QuariBex.Audio54015.PlaylistManager",
                               Context.MODE_PRIVATE);
    if (sharedPreferences != null && sharedPreferences.contains("STATUS"))
    {
      // Read the status from sharedPreferences file
      status =
        PlaylistStatus.valueOf(
          sharedPreferences.getString("STATUS",
                                        PlaylistStatus.UNKNOWN.name()));
    }
    return (status);
  }

  /**
   * Use externally instead of loading from file if playlist has just been
   * expanded/collapsed.
   */
  static void setPlaylist(Playlist playlist)
  {
    Audio54015_PlaylistManager.playlist = playlist;
  }

  /**
   * Save the playlist to file - called by onHandleIntent().
   */
  private void savePlaylist(Playlist playlist, String outputFileName)
  {
    // Make sure the playlist is not null
    if (playlist != null && outputFileName!= null &&
        !"".equals(outputFileName))
    {
      // On every path that does not return early, the method ends with ERROR_SAVING and an error
      // broadcast, including when the playlist or file name is null or empty.
      setStatus(PlaylistStatus.SAVING);
      // Save the playlist
      playlistStore = new PlaylistStore(playlist);
      if (playlistStore != null)
      {
        try
        {
          playlistStore.save(this, outputFileName);
          setStatus(PlaylistStatus.SAVED);
          // Broadcast a Saved action - main thread can take action if required
          Intent broadcastIntent = new Intent();
          broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          broadcastIntent.putExtra(EXTRA_FILENAME, outputFileName);
          sendBroadcast(broadcastIntent);
          // Returning early here is the only way around the error reporting below.
          return;
        }
        catch (IOException e)
        {
          e.printStackTrace();
        }
      }
    }
    // Didn't return, so an error occurred
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(outputFileName, null);
  }

  /**
   * Set the service's current status (used by intent flow, so set in a service
   * variable) and write it to sharedPreferences.
   */
  private void setStatus(PlaylistStatus status)
  {
    this.status = status;
    // Also write it to sharedPreferences for use with UI main thread
    SharedPreferences sharedPreferences =
      getSharedPreferences("com.QuariBex.Audio54015.PlaylistManager",
                               Context.MODE_PRIVATE);
    if (sharedPreferences != null)
    {
      SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
      if (sharedPreferencesEditor != null)
      {
        // Write the status to sharedPreferences file
        sharedPreferencesEditor.putString("STATUS", status.name());
        // commit() is synchronous, so the status is stored before any broadcast that follows, and
        // receivers calling readStatus see the new value.
        sharedPreferencesEditor.commit();
      }
    }
  }

  /**
   * Broadcast any error that may have occurred during loading, saving
   * or expansion.
   * Called by onHandleIntent().
   */
  private void broadcastError(String fileName, String playlistID)
  {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(BROADCAST_ERROR);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    // This sends whatever status was set last, so every caller calls setStatus before calling
    // this.
    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
    if (fileName != null)
      broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
    if (playlistID != null)
      broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
    sendBroadcast(broadcastIntent);
  }
  
  /**
   * Return true if the playlist is in the process of being expanded.
   */
  static boolean isExpanding(ContextWrapper contextWrapper)
  {
    return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
  }

  /**
   * Return true if the playlist is in the process of being loaded or expanded.
   */
  static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
  {
    PlaylistStatus status = readStatus(contextWrapper);
    return (status == PlaylistStatus.LOADING ||
              status == PlaylistStatus.EXPANDING);
  }

  /**
   * Return true if the playlist is in the process of being saved or expanded.
   */
  static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
  {
    PlaylistStatus status = readStatus(contextWrapper);
    return (status == PlaylistStatus.SAVING ||
              status == PlaylistStatus.EXPANDING);
  }

  @Override
  public void onCreate() 
  {
    super.onCreate();
  }

  @Override
  public void onDestroy() 
  {
    // Set running tasks to cancel as appropriate; a save is left to finish
    if (status !=
          PlaylistStatus.SAVING &&
          playlistStore != null &&
        (playlistStore.isPending() ||
          playlistStore.isRunning()))
      playlistStore.state = TaskState.CANCELLED;
    if (playlistExpander != null &&
          (playlistExpander.isPending() ||
            playlistExpander.isRunning()))
      playlistExpander.cancel();

    // Call IntentService.onDestroy
    super.onDestroy();
  }

  /**
   * Load, expand or save the file specified in the intent and broadcast
   * the result.
   */
  @Override
  protected void onHandleIntent(Intent intent) 
  {
    if (intent != null)
    {
      // Processing occurs in the IntentService's background worker thread,
      // no need to launch a separate thread from here
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action))
      {
        // The status is set first so that isLoadingOrExpanding reports true for the whole time the
        // load runs.
        setStatus(PlaylistStatus.LOADING);
        final String inputFileName = intent.getStringExtra(EXTRA_FILENAME);
        long maxAgeMillisecs =
          intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                 DEFAULT_MAX_AGE_MILLISECS);
        if (inputFileName != null && !"".equals(inputFileName))
        {
          Playlist playlist =
            loadPlaylist(inputFileName, maxAgeMillisecs);
          // Check for the cancelled cases first
          if (cancelled ||
          (playlistStore != null && playlistStore.isCancelled()) ||
          (playlistExpander != null && playlistExpander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(inputFileName, null);
          }
          else if (playlist == null)
          {
            // This handles STALE, NOT_FOUND and ERROR_LOADING alike. The receiver tells them apart
            // by EXTRA_STATUS.
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
            broadcastIntent.putExtra(EXTRA_FILENAME, inputFileName);
            sendBroadcast(broadcastIntent);
          }
          else if (playlist != null)
          {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The playlist is stored before the broadcast so that receivers can read it through
            // getPlaylist.
            Audio54015_PlaylistManager.setPlaylist(playlist);
            broadcastIntent.putExtra(EXTRA_FILENAME, inputFileName);
            sendBroadcast(broadcastIntent);
          }
        }
        else
        // File name is null or empty
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(inputFileName, null);
        }
      }
      else if (ACTION_EXPAND.equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        // This snapshot keeps the expansion working on one playlist even if setPlaylist is called
        // from another thread meanwhile.
        final Playlist oldPlaylist = playlist;
        if (oldPlaylist != null)
        {
          final String oldPlaylistID = oldPlaylist.getId();
          // Get extras from the intent
          final int filesResID =
            intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          final int titlesResID =
            intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          final int descriptionsResID =
            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          final int trackTypesResID =
            intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          final String fileName = intent.getStringExtra(EXTRA_FILENAME);
          // A null fileName passes this test, and savePlaylist then fails with ERROR_SAVING.
          boolean saveAfterExpansion =
            (!"".equals(fileName) &&
              intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                                        DEFAULT_SAVE_AFTER_EXPANDING));
          // Expand and save the new playlist
          Playlist newPlaylist = null;
          if (cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, oldPlaylist.getId());
            return;
          }
          else if (oldPlaylist != null)
          {
            Resources resources = getResources();
            if (resources != null)
            {
              playlistExpander =
                new PlaylistExpander(oldPlaylist.getId(),
                                        oldPlaylist.getName());
              if (playlistExpander != null)
              {
                // Do the actual playlist expansion
                String[] files = resources.getStringArray(filesResID);
                String[] titles =
                  resources.getStringArray(titlesResID);
                String[] descriptions =
                  resources.getStringArray(descriptionsResID);
                String[] trackTypes =
                  resources.getStringArray(trackTypesResID);
                newPlaylist =
                playlistExpander.withTracks(oldPlaylist.getTracks())
                               .withTitle(oldPlaylist.getTitle())
                               .withDescription(oldPlaylist.getDescription())
                               .withTrackType(oldPlaylist.getTrackType())
                               .addTracks(files,
                                  titles,
                                  descriptions,
                                  trackTypes)
                              .build();
              }
            }
          }
          
          // Check for the cancelled case first
          if (cancelled || (playlistExpander != null && playlistExpander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, oldPlaylistID);
          }
          else if (newPlaylist == null)
          {
            // Broadcast an error status as we failed to expand the playlist
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, oldPlaylistID);
          }
          else
          // Expanded the playlist
          {
            setStatus(PlaylistStatus.EXPANDED);
            
            if (newPlaylist != null)
            {
              // Broadcast playlist expanded status so main thread can release
              // old playlist memory and acquire the expanded version
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // The new playlist is set before the broadcast, because receivers are expected to
              // swap to it at once.
              Audio54015_PlaylistManager.setPlaylist(newPlaylist);
              broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                                                   newPlaylist.getId());
              sendBroadcast(broadcastIntent);
            }
            
            // This save runs after EXPANDED has been broadcast and then moves the status on to
            // SAVING.
            if (saveAfterExpansion)
              savePlaylist(newPlaylist, fileName);
          }
        }
        else
        // oldPlaylist == null
         {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, null);
          }
      }
      else if (ACTION_SAVE.equals(action))
      {
        // savePlaylist sets SAVING again itself, and fails with ERROR_SAVING if no playlist has
        // been loaded or expanded yet.
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(playlist,
                     intent.getStringExtra(EXTRA_FILENAME));
      }
      else if (ACTION_CANCEL.equals(action))
      {
        // A no-op.  Cancellation is handled in onStartCommand
        // in order to make sure it is handled immediately
      }
    }
  }

  /**
   * Allow the intent service to handle cancellation immediately
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) 
  {
    if (intent != null)
    {
      String action = intent.getAction();
      if (ACTION_CANCEL.equals(action))
      {
        // Set a volatile boolean variable to cancelled so that the
        // intent call in progress (if present) will exit normally
        cancelled = true;
        // Stop anything currently running
        if (playlistStore != null)
          playlistStore.state = TaskState.CANCELLED;
        if (playlistExpander != null)
          playlistExpander.cancel();
        // Now stop the service itself
        stopSelf();
    }
    }
    
    // Call super.onStartCommand, needed to handle all other intents normally
    return super.onStartCommand(intent, flags, startId);
  }
}
