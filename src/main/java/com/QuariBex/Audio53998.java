/*
 * A list screen for one bundled audio playlist that drives a separately running audio service.
 * onCreate builds the playlist straight from resource arrays, or, when the playlist is expandable,
 * asks a playlist manager service to load a saved copy; the manager's broadcasts then deliver it,
 * and a failed load falls back to a fresh expansion. onStart binds the audio service and registers
 * the three receivers that keep the controls in step, and onStop unregisters and unbinds them, so
 * most methods check audioService for null before use. Playback commands reach the service as
 * start intents after the service is given this activity's playlist, while shuffle and repeat
 * modes are stored in shared preferences and read back from there.
 */
package com.QuariBex;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.actionbarsherlock.widget.ShareActionProvider;

import java.io.File;
import java.io.IOException;

public class Audio53998 extends SherlockListActivity implements View.OnClickListener {

	private PlayerMode playerType = PlayerMode.STREAM;
	
	/**
	 * Action bar navigation mode; -1 means not read yet, so onCreate fetches it once per instance.
	 */
	int themeStyle = -1;
	
	/**
	 * Single file name used by load, expand and save, so the manager reads back exactly what it
	 * last wrote.
	 */
	private static final String EXPANDED_PLAYLIST_FILE = "Audio53998_playlist.json";
	
	/**
	 * Shared by all instances; asked in onCreate whether the action bar shows home-as-up.
	 */
	private static HomeAsUpHelper themeHelper = new HomeAsUpHelper();
	
	// Dialog ids
	private static final int ABOUT_DIALOG = 0;
	/**
	 * TRACK_INFO_DIALOG displays gathered tags; GET_TRACK_INFO_DIALOG is the progress dialog whose
	 * preparation starts the tag lookup.
	 */
	private static final int TRACK_INFO_DIALOG = 2;
	private static final int GET_TRACK_INFO_DIALOG = 3;
	
	// Context menu group ids
	private static final int RINGTONE_ID = 1;
	private static final int NOTIFICATION_SOUND_ID = 2;
	private static final int ALARM_SOUND_ID = 3;
	private static final int SHARE_TRACK = 4;
	private static final int TRACK_INFO_ID = 6;
	private static final int CACHE_TRACK_ID = 11;
	private static final int DOWNLOAD_ONLY_ID = 12;
	private static final int UNCACHE_TRACK_ID = 13;
	private static final int PLAY_LATER_ID = 14;
	private static final int PLAY_NOW_ID = 15;
	private static final int PAUSE_TRACK_ID = 16;
	private static final int STOP_TRACK_ID = 17;
	private static final int REFRESH_DURATION_ID = 18;
	private static final int DELETE_TRACK_ID = 19;
	
	private ImageView backgroundImage;
	private View trackInfoView;
	boolean blinkShowsTime = false;
	
	private TextView trackTitle;
	private TextView timeTotal;
	SeekBar seekBar;
	TextView timeCurrent;
	/**
	 * Last text passed to setTrackTitle, saved across recreation and compared with the no-track
	 * string by the receivers.
	 */
	String statusText;
	
	private ImageButton playButton;
	private ImageButton pauseButton;
	
	private Audio53998$PlaylistManagerReceiver playlistManagerReceiver;
	private Audio53998$SetRingtoneReceiver setRingtoneReceiver;	
	
	private Toast toast = null;
	
	Playlist playlist;
	/**
	 * True only on a fresh start; updateListAdapter may then start track 0 once and clears it.
	 */
	boolean needsSync;				// do we need to sync with the player?
	
	/**
	 * Posted on the seek bar one second out whenever updateSeekBar finds the service playing.
	 */
	Runnable progressUpdater = new Audio53998_ProgressUpdateRunnable(this);
	boolean serviceBound = false;
	/**
	 * Marks a bindService call not yet matched by an unbind, so onStart never binds twice and
	 * onStop unbinds a bind whose connection has not completed.
	 */
	private boolean bindingPending = false;
	
	boolean cacheServiceBound;
	
	/**
	 * List scroll state captured by onRestoreInstanceState and applied once in onResume, then
	 * cleared.
	 */
	private Parcelable listState;
	
	/**
	 * Added to a list position to give a playlist index; onListItemClick treats a negative sum as
	 * a row that is not a track.
	 */
	private int positionOffset;
	
	private boolean configChanging;
	
	/**
	 * Switches for the context menu entries and the share action provider; all start enabled.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;

	/**
	 * Cancelled and dropped in onStop if present.
	 */
	private CacheSyncTask fetchTask;
	CacheStore cacheStore;
	
    AudioService audioService;
    private ServiceConnection playerConnection = new Audio53998_PlayerServiceConnection(this);
	private Audio53998$AudioServiceReceiver audioServiceReceiver;
	
	AudioCacheService audioCacheService;
	private ServiceConnection cacheConnection = new Audio53998_CacheServiceConnection(this);
	
    /**
     * Blinks the elapsed-time view while paused; the receivers start and stop it as the player
     * state changes.
     */
    BlinkTicker blinkTicker = new BlinkTicker(new Audio53998_BlinkRunnable(this));
	
	private int rotation = -1;
		
	/**
	 * Action bar refresh item, held only while needRefreshAction is true so showRefreshProgress
	 * can swap in a spinner view.
	 */
	private MenuItem refreshItem;
	
	private static boolean firstRunDone = true;
	/**
	 * Remembers a spinner request made before the options menu existed; onCreateOptionsMenu shows
	 * it once the refresh item exists. Saved across recreation.
	 */
	private boolean progressPending;
	private boolean needRefreshAction;				// true if the playlist is expandable, and action bar refresh button should be shown
	
	private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";	
	private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";	
	
	private static final String LIST_STATE = "listState";
	
	private static final String STATUS_TEXT = "StatusText";
	private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	
	boolean showingTrackInfo;
	
	// Contents of the track info dialog, kept across configuration changes
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	
	/**
	 * Result of Playlist.isExpandable; decides whether onStop saves the playlist and onRestart
	 * refreshes it from the manager.
	 */
	private boolean playlistExpandable;
	
	/**
	 * Scroll offset of the track info dialog, saved and restored through the instance state.
	 */
	int trackInfoScrollY;
	
	final private Handler handler = new Handler();
	
	/**
	 * Track whose info is requested; set when the track info entry is picked, cleared if its asset
	 * cannot be opened and in onDestroy, and saved so a rotation during the lookup still reopens
	 * the dialog.
	 */
	AudioItem trackInfoItem;
	
	/**
	 * Running tag lookup, cancelled in onDestroy.
	 */
	TrackInfoTask infoTask;

	@Override
	public void onBackPressed() {
		ActivityLifecycleHook.onBackPressed(this);
		
		super.onBackPressed();
	}

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
    	// Row n maps to track n plus positionOffset; only non-negative results start playback.
    	final int trackIndex = position + positionOffset;
    	
		// If it's a real track, handle a click
		if (trackIndex >= 0) {
			playTrack(trackIndex);
		}

		super.onListItemClick(l, v, position, id);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_list);

		// Inflate the optional music controls stub
		ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
		
		// The controls come from a ViewStub and exist only after inflate; without the stub in the
		// layout, every control lookup below returns null and is skipped.
		if (musicControls != null) {
			musicControls.setLayoutResource(R.layout.music_controls);	
			// NO_ID keeps the inflated root's own id instead of replacing it with one from the
			// stub.
			musicControls.setInflatedId(View.NO_ID);
			
			View inflated = musicControls.inflate();

			if (inflated == null) {
				musicControls.setVisibility(View.GONE);
			}
			else {
				TextView titleView = (TextView)inflated.findViewById(R.id.track_title);
				
				// Set the title text color explicitly
				if (titleView != null) {
					// A color string that does not parse leaves the theme's text color in place.
					try {
						titleView.setTextColor(ColorParser.parseColor("#bebebe"));
					}
					catch (IllegalArgumentException e) { }
				}
			}
		}
		
		// The null checks let the lookups be skipped when the fields are already set.
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}		
		
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);

		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton)findViewById(R.id.next);

		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}		

		View shuffleIndicator = findViewById(R.id.indicator_shuffle_box);
		
		if (shuffleIndicator != null) {
			shuffleIndicator.setOnClickListener(this);
		}
		
		View repeatIndicator = findViewById(R.id.indicator_repeat_box);
		
		if (repeatIndicator != null) {
			repeatIndicator.setOnClickListener(this);
		}
		
		if (themeStyle == -1) themeStyle = ActionBarHelper.getNavigationMode(this);
		
		// Configure the ActionBar
		ActionBar actionBar = getSupportActionBar();
		
		if (actionBar != null) {
			ActionBarHelper.setupActionBar(actionBar, false, themeHelper.shouldUseHomeAsUp(this, "classic"));
			ActionBarHelper.setupNavigation(this, actionBar, themeStyle);
		}
		
		final ListView listView = getListView();
		// Long-presses on list rows open the per-track menu built in onCreateContextMenu.
		registerForContextMenu(listView);
	    
		backgroundImage = (ImageView)findViewById(R.id.background_image);
		
        if (backgroundImage != null) {
        	ImageLoader.loadImage(backgroundImage, getResources(), R.drawable.audio53998_background_image);
        }
        
	    View backgroundFrosting = (View)findViewById(R.id.background_frosting);
	    
	    if (backgroundFrosting != null) {
	    	backgroundFrosting.setBackgroundColor(0x7f333333);
	    }
	    
	    boolean showingInfo = false;
	    
	    if (savedInstanceState != null) {
	    	showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
	    	trackInfoItem = (AudioItem)savedInstanceState.getParcelable(GETTING_TRACK_INFO);
	    	
	    	// At time of rotation, we may just have started getting track info
	    	showingInfo = trackInfoItem != null ? true : showingTrackInfo;

	    	trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
	    	trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
	    	trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
	    	trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
	    	trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
	    	trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
	    	
	    	trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
	    	
	    	// Restoring writes statusText back through setTrackTitle so the label is right before
	    	// any broadcast arrives.
	    	statusText = savedInstanceState.getString(STATUS_TEXT);
	    	
	    	if (statusText != null) {
	    		setTrackTitle(statusText);
	    	}
	    	
	    	progressPending = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
	    	needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);	    	
	    	playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
	    }
		
		// Starting new activity or revisiting old one
		needsSync = savedInstanceState == null;	

		// In this branch no playlist is built here; playlist stays null until a manager broadcast
		// supplies it after onStart registers the receiver.
		if (Audio53998_PlaylistManager.isLoadingOrExpanding(this)) {
			// Let the playlist manager finish, its broadcast is handled later
	    	if (savedInstanceState == null) {
	    		// Expandability is computed only on a fresh start; after recreation the saved
	    		// flags are kept.
	    		playlistExpandable = Playlist.isExpandable(
	    			this,    // audioActivity
					R.array.Audio53998_track_types,
					R.array.Audio53998_track_files
				);

	    		needRefreshAction = playlistExpandable;		    		
	    	}
			
	    	// Only an expansion shows the spinner, not a plain load; the refresh item does not
	    	// exist yet, so this only sets progressPending.
	    	if (Audio53998_PlaylistManager.isExpanding(this)) {
	    		showRefreshProgress();
	    	}
		}
		else {
			playlistExpandable = Playlist.isExpandable(
				this,    // audioActivity
				R.array.Audio53998_track_types,
				R.array.Audio53998_track_files
			);

			// When the track info dialog was open or being filled, the age limit passed below
			// drops to 0 instead of one day.
			if (playlistExpandable) {
				// Expandable playlist might be on the file system from a previous expansion
				needRefreshAction = true;
				// Accept a saved playlist up to one day old
				loadPlaylist(!showingTrackInfo && !showingInfo ? DateUtils.DAY_IN_MILLIS : 0L);
			}
			else {
				// A non-expandable playlist is built synchronously from the four resource arrays,
				// with the modes read from preferences, and shown at once.
				playlist = new PlaylistExpander(this)
					.setPath("Audio53998/playlist_427888_408968_53998")
					.setTrackResources(                        
						this,    // playlistSource
						R.array.Audio53998_track_files,
						R.array.Audio53998_track_titles,
						R.array.Audio53998_track_descriptions,
						R.array.Audio53998_track_types
					)
					.setExpandMode(ExpandMode.AUTOMATIC)
					.setPlaylistMode(getPlaylistMode())
					.setRepeatMode(getRepeatMode())
					.setActivityClassName(getClass().getName())
					.build();
				
				updateListAdapter(listView);
			}
		}
		
	    // Hardware volume keys adjust the music stream while this screen is in front.
	    setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		ActivityLifecycleHook.onCreate(this);
		ActivityHelper.init(this);		
		
		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		
		if (display != null) {
			rotation = display.getRotation();
		}
	}

	/**
	 * Loads the saved playlist without expanding it. maxAgeMilliSecs is the
	 * maximum age in milliseconds of a saved playlist that will be accepted.
	 * 
	 * @param maxAgeMilliSecs
	 */
	private void loadPlaylist(long maxAgeMilliSecs) {
		// The outcome returns as a broadcast to the playlist manager receiver, not through a
		// return value.
		Intent intent = new Intent("com.QuariBex.Audio53998.PlaylistManager.action.LOAD", null, this, Audio53998_PlaylistManager.class);
		intent.putExtra("com.QuariBex.PlaylistManager.extra.FILENAME", EXPANDED_PLAYLIST_FILE);
		intent.putExtra("com.QuariBex.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
		startService(intent);
	}
	
	/**
	 * Creates the adapter the first time and afterwards swaps the playlist into the existing one,
	 * then restores the saved scroll position. On a fresh start with the service present it may
	 * start track 0, then clears needsSync so later calls skip that step.
	 */
	void updateListAdapter(ListView lv) {
		if (lv != null) {
			if (getListAdapter() == null) {
				setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio53998));
			}
			else {
				PlaylistAdapter adapter = ((PlaylistAdapter)getListAdapter());
				
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			
			// Restore the saved list scroll position
			
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			
			if (prefs != null) {
				// Values written by savePlaybackPosition; with nothing stored, 0 and 0 scroll to
				// the top.
				int listIndex = prefs.getInt("listIndex", 0);
				int listTop = prefs.getInt("listTop", 0);
				
				getListView().setSelectionFromTop(listIndex, listTop);	
			}
			
			if (needsSync && playlist != null && audioService != null) {
				boolean playingPlaylist = playlist.matches(audioService.getPlaylist());
				
				// && binds tighter than ||: an idle service always starts track 0, a stopped one
				// only when it holds a different playlist.
				if (audioService.isIdle() || audioService.isStopped() && !playingPlaylist) {
					playTrack(0);
				}
				
				needsSync = false;
			}
		}
	}
	
	// Aligns the given playlist with the service's current track and hands it to the service
	void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist serviceTrackList = audioService.getPlaylist();
			
			if (serviceTrackList != null) {
				// A new shuffle source is set up before comparing.
				Playlist.resetShuffle();
				
				// When the service's list differs from the activity's current one but matches the
				// new one, the service's current track is located in the new list so playback
				// keeps its place.
				if (!serviceTrackList.isIdenticalTo(playlist)) {
					// A service list unrelated to the new playlist is left alone and nothing is
					// handed over.
					if (!serviceTrackList.matches(newPlaylist)) {
						return;
					}
					
					int currentTrackIndex = serviceTrackList.getCurrentIndex();
					
					// The service's own index is trusted only while it still points at the item
					// being played; otherwise the new list is searched by item, then by URI.
					// Example: service index 3 holding a different track than the current item
					// triggers the search.
					if (currentTrackIndex == -1 || !AudioItem.isSameTrack(serviceTrackList.getItem(currentTrackIndex), audioService.getCurrentItem())) {
						AudioItem currentTrack = audioService.getCurrentItem();
						
						if (currentTrack != null) {
							currentTrackIndex = newPlaylist.indexOf(currentTrack);
							
							if (currentTrackIndex == -1) {
								currentTrackIndex = newPlaylist.indexOfUri(currentTrack.getUri());
							}
						}
						else {
							currentTrackIndex = -1;
						}
					}
					
					// Only an index the new playlist accepts as valid is applied; otherwise its
					// current index stays as it was.
					if (newPlaylist.isValidIndex(currentTrackIndex)) {
						newPlaylist.setCurrentIndex(currentTrackIndex);
					}
				}
				
				// Copied whenever the service had a playlist, so the new list reports the
				// service's current player state.
				newPlaylist.setPlayerState(audioService.getState());
			}
			
			// Also reached when the service had no playlist at all, in which case the new list is
			// handed over without alignment.
			audioService.setPlaylist(newPlaylist);
			audioService.refreshPlaylist();
		}
	}

	void updateShuffleIndicator(PlaylistMode mode) {
		ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);

		if (shuffleIndicator != null) {
			// Only SHUFFLE shows the on icon; every other mode shows off.
			switch (mode) {
				case SEQUENTIAL:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
					break;
				case SHUFFLE:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
					break;
				default:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
					break;				
			}
		}
	}
	
	/**
	 * Applies the mode to both the activity's list and the service's list, shuffling each when
	 * turning shuffle on, updates the icon, stores the mode where getPlaylistMode reads it, and
	 * toasts a non-empty message.
	 */
	private void setPlaylistMode(PlaylistMode mode, String message) {
		// Could be null if this is the very first run  
		if (playlist != null) {
			playlist.setPlaylistMode(mode);
			
			if (mode == PlaylistMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		
		Playlist audioServicePlaylist = null;
		
		if (audioService != null) {
			audioServicePlaylist = audioService.getPlaylist();
		}
		
		if (audioServicePlaylist != null) {
			audioServicePlaylist.setPlaylistMode(mode);  // ditto
			
			if (mode == PlaylistMode.SHUFFLE) {
				// only shuffle audioServicePlaylist in case it is *NOT* the same
				// as the activity playlist
				if (playlist == null || !audioServicePlaylist.hasSameOrder(playlist)) {
					audioServicePlaylist.shuffle();
				}
			}
		}
		
		updateShuffleIndicator(mode);
		
		SharedPreferences prefs = getSharedPreferences("com.QuariBex.AudioActivity", MODE_PRIVATE);
		
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				// commit writes before returning, and getPlaylistMode reads this key on every
				// later call.
				editor.commit();
			}
		}
		
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	void updateRepeatIndicator(RepeatMode mode) {
		ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);

		if (repeatIndicator != null) {
			switch (mode) {
				case OFF:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
					break;
				case ONE_TRACK:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
					break;
				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
					break;
				default:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
					break;
			}
		}
	}

	/**
	 * Same pattern as setPlaylistMode, except the service takes the repeat mode directly rather
	 * than through its playlist.
	 */
	private void setRepeatMode(RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		
		if (playlist != null) {
			playlist.setRepeatMode(mode);
		}
		
		updateRepeatIndicator(mode);
		
		SharedPreferences prefs = getSharedPreferences("com.QuariBex.AudioActivity", MODE_PRIVATE);
		
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		
		if (message != null && message.length() > 0) {
			showToast(message);
		}	
	}

	/**
	 * Reuses one Toast so rapid mode changes replace the shown text instead of queueing separate
	 * toasts.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}
	
	void updatePlayPauseButtons(boolean playing) {
		// The pause button shows only when playing is true and the service holds this activity's
		// playlist; in every other case the play button shows.
		boolean playingPlaylist = playing && isPlayingPlaylist();
		
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		
		if (playButton != null) {
			if (playingPlaylist) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		
		if (pauseButton != null) {
			if (playingPlaylist) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		ActivityLifecycleHook.onStart(this);
		
		ActionBarHelper.updateNavigation(getSupportActionBar(), themeStyle);
		
		playerType = PodcastPreferences.getPlayerMode(this);
		
		// Binding happens once per start; bindingPending stays true until onStop unbinds, even
		// before the connection completes.
		if (!serviceBound && !bindingPending) {  
			bindingPending = true;
			
			Intent intent = new Intent("com.QuariBex.audio.action.START", null, this, AudioService.class);			
			intent.putExtra("com.QuariBex.extra.PLAYER_TYPE", 0);
			
			bindService(intent, playerConnection, BIND_AUTO_CREATE);            
		}
		
		// Each receiver is created and registered only after onStop has cleared it, so repeated
		// starts never register one twice.
		if (audioServiceReceiver == null) {
	        IntentFilter filter = new IntentFilter("com.QuariBex.broadcast.STATE_CHANGED");
	        filter.addAction("com.QuariBex.broadcast.NOW_PLAYING_TEXT_CHANGED");
	        filter.addAction("com.QuariBex.broadcast.POSITION_CHANGED");
	        filter.addAction("com.QuariBex.broadcast.TRACK_CHANGED");
	        filter.addAction("com.QuariBex.broadcast.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	        
			audioServiceReceiver = new Audio53998$AudioServiceReceiver(this);
			
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}
		
		if (setRingtoneReceiver == null) {
	        IntentFilter filter = new IntentFilter("com.QuariBex.SetRingtoneService.RINGTONE_SET");
	        filter.addAction("com.QuariBex.SetRingtoneService.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	        
			setRingtoneReceiver = new Audio53998$SetRingtoneReceiver(this);
			
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, filter);
			}
		}
		
		if (playlistManagerReceiver == null) {
	        IntentFilter filter = new IntentFilter("com.QuariBex.Audio53998.PlaylistManager.broadcast.PLAYLIST_LOADED");
	        filter.addAction("com.QuariBex.Audio53998.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	        filter.addAction("com.QuariBex.Audio53998.PlaylistManager.broadcast.PLAYLIST_SAVED");
	        filter.addAction("com.QuariBex.Audio53998.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	        filter.addAction("com.QuariBex.Audio53998.PlaylistManager.broadcast.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	        
			playlistManagerReceiver = new Audio53998$PlaylistManagerReceiver(this);
			
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
			}
		}  
		
		// With no service yet, isPlayingPlaylist is false and the seek bar is just disabled.
		updateSeekBar();
	}

	@Override
	protected void onPause() {
		ActivityLifecycleHook.onPause(this);
		
		super.onPause();
		
		// Saved on every pause so updateListAdapter can restore the scroll position later.
		savePlaybackPosition();
		configChanging = false;
	}

	/**
	 * Stores the first visible row and its pixel offset from the list top, plus the playlist's
	 * state and current index, in this activity's private preferences. Example: row 12 starting 30
	 * px above the top gives listIndex 12 and listTop -30, which setSelectionFromTop reproduces.
	 */
	private void savePlaybackPosition() {
		int listIndex = getListView().getFirstVisiblePosition();
		View viewAtIndex = getListView().getChildAt(0);
		// With no rows laid out there is no child 0, so the offset defaults to 0.
		int listTop = viewAtIndex == null ? 0 : viewAtIndex.getTop();
		
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			
			if (editor != null) {
				editor.putInt("listIndex", listIndex);
				editor.putInt("listTop", listTop);
				
				if (playlist != null) {
					editor.putString("playerState", playlist.getPlayerState().name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				
				editor.commit();
			}
		}
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Applied here, after onRestoreInstanceState, then cleared so a later resume without new
		// saved state keeps the current scroll.
		if (listState != null) {
			getListView().onRestoreInstanceState(listState);
			listState = null;
		}
				
		ActivityLifecycleHook.onResume(this);
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		
		// Coming back from stopped, an expandable playlist is refreshed from the manager: EXPANDED
		// triggers a new expansion, SAVED reloads the file up to one day old, and other statuses
		// leave the list as is.
		if (playlistExpandable) {
			ActivityLifecycleHook.onRestart();
			
			PlaylistStatus status = Audio53998_PlaylistManager.getStatus(this);
			
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == TRACK_INFO_DIALOG) {
			// trackInfoView exists only after onCreateDialog has built the track info dialog.
			if (showingTrackInfo && trackInfoView != null) {
		    	// Make sure to set TextViews' contents no matter what, because
		    	// if not then old info will remain when a new dialog comes up
	    		// with unknown info
				
			    TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
			    
			    if (titleText != null) { 
			    	if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
				    	titleText.setText(trackInfoTitle);
				    }
				    else {
				    	titleText.setText(getString(R.string.track_has_no_title));
				    }
			    }
			    
			    // Each field here follows one rule: a non-empty value shows its header, divider
			    // and text; otherwise all three are hidden.
			    View artistHeader = trackInfoView.findViewById(R.id.artist_heading);
			    View artistDivider = trackInfoView.findViewById(R.id.artist_line);
			    TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
			    
			    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
			    	if (artistHeader != null) artistHeader.setVisibility(View.VISIBLE);
			    	if (artistDivider != null) artistDivider.setVisibility(View.VISIBLE);
			    	
			    	if (artistText != null) {
					    artistText.setText(trackInfoArtist);
					    artistText.setVisibility(View.VISIBLE);
			    	}
			    }
			    else {
			    	if (artistHeader != null) artistHeader.setVisibility(View.GONE);
			    	if (artistDivider != null) artistDivider.setVisibility(View.GONE);
			    	if (artistText != null) artistText.setVisibility(View.GONE);
			    }
			    
			    View albumHeader = trackInfoView.findViewById(R.id.album_heading);
			    View albumDivider = trackInfoView.findViewById(R.id.album_line);
			    TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);

			    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
			    	if (albumHeader != null) albumHeader.setVisibility(View.VISIBLE);
			    	if (albumDivider != null) albumDivider.setVisibility(View.VISIBLE);

			    	if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
			    	}
				}
				else {
			    	if (albumHeader != null) albumHeader.setVisibility(View.GONE);
			    	if (albumDivider != null) albumDivider.setVisibility(View.GONE);
			    	if (albumText != null) albumText.setVisibility(View.GONE);
				}
			    
			    View yearHeader = trackInfoView.findViewById(R.id.year_heading);
			    View yearDivider = trackInfoView.findViewById(R.id.year_line);
			    TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
			    
			    if (trackInfoYear != null && trackInfoYear.length() > 0) {
			    	if (yearHeader != null) yearHeader.setVisibility(View.VISIBLE);
			    	if (yearDivider != null) yearDivider.setVisibility(View.VISIBLE);
			    	
			    	if (yearText != null) {
					    yearText.setText(trackInfoYear);
					    yearText.setVisibility(View.VISIBLE);
			    	}
			    }
			    else {
			    	if (yearHeader != null) yearHeader.setVisibility(View.GONE);
			    	if (yearDivider != null) yearDivider.setVisibility(View.GONE);
			    	if (yearText != null) yearText.setVisibility(View.GONE);
			    }
			    
			    View shoutcastHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
			    View shoutcastDivider = trackInfoView.findViewById(R.id.shoutcast_line);
			    TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

			    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
			    	if (shoutcastHeader != null) shoutcastHeader.setVisibility(View.VISIBLE);
			    	if (shoutcastDivider != null) shoutcastDivider.setVisibility(View.VISIBLE);

			    	if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
			    	}
				}
				else {
			    	if (shoutcastHeader != null) shoutcastHeader.setVisibility(View.GONE);
			    	if (shoutcastDivider != null) shoutcastDivider.setVisibility(View.GONE);
			    	if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
				}

			    View descriptionHeader = trackInfoView.findViewById(R.id.description_heading);
			    View descriptionDivider = trackInfoView.findViewById(R.id.description_line);
			    TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);

			    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
			    	if (descriptionHeader != null) descriptionHeader.setVisibility(View.VISIBLE);
			    	if (descriptionDivider != null) descriptionDivider.setVisibility(View.VISIBLE);
	
			    	if (descriptionText != null) {
			    		descriptionText.setText(trackInfoDescription);						
						descriptionText.setVisibility(View.VISIBLE);
						
						// Content setting of description requires some adjustment
						
						final ScrollView sv = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						
						if (sv != null) {
							// Posted to the scroll view's queue so it runs after this pass, once
							// the description text is set.
							sv.post(new Audio53998_ScrollRunnable(this, sv));
						}
			    	}
			    }
			    else {
			    	if (descriptionHeader != null) descriptionHeader.setVisibility(View.GONE);
			    	if (descriptionDivider != null) descriptionDivider.setVisibility(View.GONE);
			    	if (descriptionText != null) descriptionText.setVisibility(View.GONE);
			    }
			}				
		}
		else if (id == GET_TRACK_INFO_DIALOG) {
			final AudioItem item = trackInfoItem;
		    
			// Preparing the progress dialog starts the lookup: live streams are queried by URI,
			// bundled assets through a file descriptor, other items by URI, each reporting to a
			// callback bound to this activity and item.
			if (item != null) {
				if (item.getTrackType().isLiveStream()) {
					// Make this available to onCancel();
					trackInfoItem = item;
					
					StreamMetadataCallback callback = new StreamMetadataCallback(this, item);	
					// Save it so it can be cancelled in onDestroy()
					infoTask = new StreamInfoTask(callback);
					((StreamInfoTask)infoTask).execute(item.getUri());
				}
				else {
					// Make this available to onCancel();
					trackInfoItem = item;
						
					Audio53998_TrackInfoCallback callback = new Audio53998_TrackInfoCallback(this, item);
					
					if (item.isAsset()) {
						// Read the tags through an AssetFileDescriptor
						
						infoTask = new MetadataRetrieverTask(callback);
						
						AssetFileDescriptor afd = null;
						
						try {
							String path = item.getUri();
							// Asset paths are relative to the playlist folder, with the bundled
							// playlist path when no playlist is loaded. Example: folder F and URI
							// a.mp3 give F/a.mp3; a null or empty folder leaves the URI as given.
							String assetFolder = (playlist != null) ? playlist.getFolder() : "Audio53998/playlist_427888_408968_53998";
							
							if (assetFolder != null && !"".equals(assetFolder)) {
								path = assetFolder + "/" + path;
							}

							afd = getAssets().openFd(path);
							
						    // Open as asset and extract tags
						    ((MetadataRetrieverTask)infoTask).execute(afd);	 
						}
						catch (IOException e) {
							// If the asset cannot be opened, the task and item are dropped and the
							// outcome is handled by a posted runnable rather than inside this
							// callback.
							e.printStackTrace();
							infoTask = null;
							trackInfoItem = null;
							
							if (handler != null) {
								handler.post(new Audio53998_TrackInfoRunnable(this, item));
							}
						}
					}
					else {
						infoTask = new LocalInfoTask(callback);
						((LocalInfoTask)infoTask).execute(item.getUri());
					}
				}
			}
			else if (handler != null) {
				// With no item to look up, an error runnable is posted instead.
				handler.post(new Audio53998_TrackInfoErrorRunnable(this));
			}
		}
	}	
	
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch(id) {
       		// The view is kept in trackInfoView so onPrepareDialog can refill it each time; a
       		// managed dialog is created once per id and reused.
       		case TRACK_INFO_DIALOG:
            	LayoutInflater inflater = LayoutInflater.from(this);
            	trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
        		
     			// Build the dialog
            	dialog = new AlertDialog.Builder(this)
	            	.setTitle(R.string.track_info_dialog_title)
	    			.setView(trackInfoView)
	                .setPositiveButton(android.R.string.ok, new Audio53998_DialogClickListener(this))
	                .setOnCancelListener(new Audio53998_DialogCancelListener(this))
	                .create();
   				break;

       		case GET_TRACK_INFO_DIALOG:
            	// Indeterminate because the lookup reports no progress; cancelling the dialog is
            	// reported to its cancel listener.
            	dialog = new ProgressDialog(this);
            	((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
            	((ProgressDialog) dialog).setIndeterminate(true);
            	
            	((ProgressDialog) dialog).setOnCancelListener(new Audio53998_CancelLoadListener(this));
            	break;
            	
       		case ABOUT_DIALOG:
       			dialog = AboutDialog.createDialog(this);
       			break;
       			
           default:
            	dialog = super.onCreateDialog(id);
            	break;
        }
        
        return dialog;
    }

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);    	

		// Same key as LIST_STATE; held until onResume applies it.
		listState = savedInstanceState.getParcelable("listState");
	}    
	
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        
		// Also kept in the field, though only the bundle copy survives recreation.
		listState = getListView().onSaveInstanceState();
		
		outState.putParcelable(LIST_STATE, listState);
		
		// Present only while a track info lookup is pending; onCreate treats its presence as the
		// dialog being open.
		if (trackInfoItem != null) {
    		outState.putParcelable(GETTING_TRACK_INFO, trackInfoItem);
		}
		
		outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
		
		if (showingTrackInfo && trackInfoView != null) {
	    	// Save here because activity may get destroyed
	    	View scrollView = trackInfoView.findViewById(R.id.scrollview);
	    	
	    	if (scrollView != null) {
	    		// Read here because the dialog view does not outlive the activity; onCreate gets
	    		// the offset back from the bundle.
	    		trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
	    	}		    	
	    }
		
		outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
		
        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, progressPending);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);	
        outState.putString(STATUS_TEXT, statusText);
    }  
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
	    
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
		// info.position is the long-pressed row; a menu appears only when that row maps to a valid
		// track.
		int trackIndex = info.position + positionOffset;
		
	    // Only valid track positions get a context menu
	    if (playlist != null && playlist.isValidIndex(trackIndex)) {
	    	AudioItem item = playlist.getItem(trackIndex);
	    	
	    	if (item != null) {
	    		menu.setHeaderTitle(item.getTitle());
	    		// Each item's group id names the action and its item id carries the row position,
	    		// which onContextItemSelected turns back into a track index.
	    		menu.add(TRACK_INFO_ID, info.position, 0, R.string.audio_context_menu_track_info);
	    	}
	    	else {
	    		menu.setHeaderTitle(R.string.audio_context_menu_title);
	    	}
	    	
	    	// The ringtone entry needs a phone radio; hasTelephony counts a missing
	    	// TelephonyManager as present.
	    	if (ringtoneEnabled && hasTelephony()) {
	    		menu.add(RINGTONE_ID, info.position, 0, R.string.audio_context_menu_ringtone);
	    	}
	    	
	    	if (notificationEnabled) {
	    		menu.add(NOTIFICATION_SOUND_ID, info.position, 0, R.string.audio_context_menu_notification_sound);
	    	}
	    	
	        if (alarmEnabled) {
	        	menu.add(ALARM_SOUND_ID, info.position, 0, R.string.audio_context_menu_alarm_sound);
	        }
	    	
	        if (shareEnabled) {
	        	menu.add(SHARE_TRACK, info.position, 0, R.string.audio_context_menu_share);
	        }
	    }
	}

	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean handled = true;

		// The item id is the row position set in onCreateContextMenu; an id of -1 goes straight to
		// the superclass.
		int position = item.getItemId();
		
		if (position != -1) {
			int trackIndex = position + positionOffset;
			
			switch (item.getGroupId()) {
				case PLAY_LATER_ID:
					playTrack(trackIndex);
					break;
					
				case PLAY_NOW_ID:
					playTrack(trackIndex);
					break;
					
				// Pause and stop act only when the service plays this playlist and the chosen row
				// is its current track, and auto-resume is turned off first.
				case PAUSE_TRACK_ID:
					if (audioService != null && playlist != null
							&& playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
						audioService.refreshPlaylist();
						audioService.setAutoResume(false);
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
					break;
					
				case STOP_TRACK_ID:
					if (audioService != null && playlist != null
							&& playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
						audioService.refreshPlaylist();
						audioService.setAutoResume(false);
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
					break;
					
				case CACHE_TRACK_ID:
					if (playlist != null) {
						AudioItem cacheItem = playlist.getItem(trackIndex);
						
						// Only cacheable, non-live tracks are fetched, through the bound cache
						// service or, when unbound, by a start intent; the intent asks for
						// autoplay here and not for download-only.
						if (cacheItem != null && cacheItem.isCacheable() && !cacheItem.getTrackType().isLiveStream()) {
							// Use the cache service directly if it is bound
							if (audioCacheService != null) {  
								audioCacheService.startDownload(cacheItem.getUri(), false, true);
							}
							else {
								Intent intent = new Intent("com.QuariBex.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.QuariBex.extra.FROM_URI", cacheItem.getUri());
								intent.putExtra("com.QuariBex.extra.AUTOPLAY", true);
			 					startService(intent);
							}
						}
					}					
					break;
					
				case DOWNLOAD_ONLY_ID:
					if (playlist != null) {
						AudioItem cacheItem = playlist.getItem(trackIndex);
						
						if (cacheItem != null && cacheItem.isCacheable() && !cacheItem.getTrackType().isLiveStream()) {
							// Use the cache service directly if it is bound
							if (audioCacheService != null) {
								audioCacheService.startDownload(cacheItem.getUri(), false, false);
							}
							else {
								Intent intent = new Intent("com.QuariBex.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.QuariBex.extra.FROM_URI", cacheItem.getUri());
								intent.putExtra("com.QuariBex.extra.AUTOPLAY", false);
			 					startService(intent);
							}
						}
					}					
					break;
					
				case UNCACHE_TRACK_ID:
					if (playlist != null) {
						if (audioCacheService != null) {
							AudioItem removeItem = playlist.getItem(trackIndex);
							
							if (removeItem != null) {
								audioCacheService.cancelDownload(removeItem.getUri());
							}
						}
					}					
					break;
				
				case REFRESH_DURATION_ID:
					// For the current track of this playlist the service seeks to 0 and the cache
					// service's stored progress, if bound, resets to 0; for other tracks only the
					// stored progress resets.
					if (audioService != null && playlist != null) {
						boolean modified;
						
						if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
							audioService.refreshPlaylist();
							audioService.setAutoResume(false);		
							audioService.seekTo(0);
							
							if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getTrackKey(trackIndex), 0);
							}
							
							modified = true;
						}
						else if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getTrackKey(trackIndex), 0);
							modified = true;
						}
						else {
							modified = false;
						}
					
						// try to avoid updating adapter unless we actually modified the playlist
						if (modified) {
							BaseAdapter adapter = (BaseAdapter)getListAdapter();
							
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
					
				case DELETE_TRACK_ID:
					if (playlist != null) {
						AudioItem deleteItem = playlist.getItem(trackIndex);
						
						if (deleteItem != null) {
							if (audioCacheService != null) {
								// Deletion goes to the bound cache service, else to a start intent
								// carrying the URI.
								audioCacheService.deleteCachedFile(deleteItem.getUri());
							}
							else {
								Intent intent = new Intent("com.QuariBex.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.QuariBex.extra.FROM_URI", deleteItem.getUri());
								startService(intent);
							}
						}
					}
					break;
					
				case TRACK_INFO_ID:
					if (playlist != null) {
						AudioItem infoItem = playlist.getItem(trackIndex);
						
						if (infoItem != null) {
							infoItem.getTrackType().isLiveStream();
							
							// Stored before showDialog so preparing the progress dialog finds the
							// item and starts the lookup.
							trackInfoItem = infoItem;
							showDialog(GET_TRACK_INFO_DIALOG);
						}
					}					
					break;				
					
				case RINGTONE_ID:
					// Each type is checked again here, so a disabled type is ignored even if its
					// entry was shown.
					if (ringtoneEnabled) setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;

					
				case NOTIFICATION_SOUND_ID:
					if (notificationEnabled) setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case ALARM_SOUND_ID:
					if (alarmEnabled) setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					break;

				case SHARE_TRACK:
					if (shareEnabled) {
						Intent share = null;
						
						if (playlist != null) {
							AudioItem nextItem = playlist.getItem(trackIndex);
							
							if (nextItem != null) {
								// The chosen track's description is sent as a plain-text
								// ACTION_SEND intent.
								String statusText = buildNowPlayingText(nextItem);
								
								if (statusText.length() == 0) {
									statusText = getString(
										R.string.listening_to, 
										ActionBarHelper.getAppName(this, themeStyle)
									);
								}
								
								share = new Intent(Intent.ACTION_SEND);
								share.setType("text/plain");
								share.putExtra(Intent.EXTRA_TEXT, statusText);
							}
							else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}						
						}
						else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						
						if (share != null) {
							startActivity(share);
						}
					}
					break;

				default:
					handled = super.onContextItemSelected(item);
					break;
	  	}
	  }
	  else {
		  handled = super.onContextItemSelected(item);
	  }
	  
	  return handled;
	}	
	
	 @Override
	public boolean onPrepareOptionsMenu(Menu menu) {
	    // Checks the submenu entries that match the stored modes before each display; any mode
	    // other than SEQUENTIAL checks shuffle on, and unknown repeat modes check off.
	    MenuItem sortModeItem = menu.findItem(R.id.shuffle_mode);
	    
	    if (sortModeItem != null) {
	    	SubMenu sortSubMenu = sortModeItem.getSubMenu();
	    	
	    	if (sortSubMenu != null) {
	    		MenuItem checkedMode = sortSubMenu.findItem(getPlaylistMode() == PlaylistMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
	    								
	    		if (checkedMode != null) {
	    			checkedMode.setChecked(true);
	    		}
	    	}
	    }
	    
	    MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
	    
	    if (repeatModeItem != null) {
	    	SubMenu repeatSubMenu = repeatModeItem.getSubMenu();
	    	
	    	if (repeatSubMenu != null) {
	    		RepeatMode mode = getRepeatMode();
	    		int repeatMode = R.id.repeat_mode_off;
	    		
	    		switch (mode) {
	    			case OFF:
	    				repeatMode = R.id.repeat_mode_off; break;
	    			case ONE_TRACK:
	    				repeatMode = R.id.repeat_mode_single; break;
	    			case ALL_TRACKS:
	    				repeatMode = R.id.repeat_mode_all; break;
	    			default:
	    				repeatMode = R.id.repeat_mode_off; break;
	    		}
	    		
	    		MenuItem checkedMode = repeatSubMenu.findItem(repeatMode);
	    								
	    		if (checkedMode != null) {
	    			checkedMode.setChecked(true);
	    		}
	    	}
	    }	    
	    
	    return super.onPrepareOptionsMenu(menu);
	}   
	 
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = this.getSupportMenuInflater();
	    inflater.inflate(R.menu.audio_list_options_menu, menu);

	    // The provider gets the share intent built now, so its text reflects the track playing
	    // when the menu was created.
	    if (shareMenuEnabled) {
	        MenuItem shareItem = menu.findItem(R.id.share);
	        
	        if (shareItem != null) {
		        ShareActionProvider share = (ShareActionProvider)shareItem.getActionProvider();
		        // The share history file and intent are set on the provider; it is taken without a
		        // null check.
		        share.setShareHistoryFileName("share_history.xml");
		        
		        share.setShareIntent(createShareIntent());
	        } 
	    }
	    else {
	    	// Remove this or item will appear on ActionBar
	    	menu.removeItem(R.id.share);
	    }
    
	    inflater.inflate(R.menu.default_options_menu, menu);	   
	    
	    // The refresh item exists only for expandable playlists; a spinner requested earlier
	    // through progressPending is shown now that refreshItem is set.
	    if (needRefreshAction) {
		    refreshItem = menu.findItem(R.id.refresh);
		    
		    if (progressPending) {
		    	showRefreshProgress();
		    }
	    }
	    else {
	    	refreshItem = null;
	    	menu.removeItem(R.id.refresh);
	    }

	    return super.onCreateOptionsMenu(menu);
	}		
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		
		// handled stays false for the shuffle entries and for repeat entries without a playlist,
		// so those also reach ActionBarHelper and the superclass.
		switch (item.getItemId()) {
			case R.id.shuffle_mode_on:
				setPlaylistMode(PlaylistMode.SHUFFLE, null);
				break;
				
			case R.id.shuffle_mode_off:
				setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
				break;

			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(RepeatMode.OFF, null);
					handled = true;
				}
				break;
				
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;	    				

			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
				
			case R.id.goto_current_track:
				if (playlist != null) {
					AudioService service = audioService;
				}
				
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;	    				
				
		    case R.id.refresh:
		    	// Remember the list position before the playlist is rebuilt
		    	savePlaybackPosition();
		    	
		    	// Starts a fresh expansion; the result arrives as a PLAYLIST_EXPANDED broadcast.
		    	expandPlaylist();
		    	
		    	handled = true;
		    	break;
		    	
			case R.id.share:
				startActivity(createShareIntent());
				handled = true;
				break;
				
		    case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
	        	
		    	handled = true;
		        break;
		}
		                                
		// Unhandled items go to the action bar helper first, then to the superclass.
		return handled || ActionBarHelper.handleOptionsItem(this, item) || super.onOptionsItemSelected(item);
	}	
	
	@Override
	protected void onStop() {
		super.onStop();
		
		if (playlistExpandable) {
			// Save the playlist unless the manager is already saving or expanding it
			if (!Audio53998_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}
		
		if (fetchTask != null) {
			fetchTask.cancel(true);
			fetchTask = null;
		}
		
		// Unbinds both a completed and a pending bind, matching onStart's single bind.
		if (serviceBound || bindingPending) {
			unbindService(playerConnection);
			serviceBound = false;
			bindingPending = false;
		}
		
        // Receivers are unregistered and nulled so the next onStart registers fresh ones.
        if (audioServiceReceiver != null) {
       		unregisterReceiver(audioServiceReceiver);
       		audioServiceReceiver = null;
        }
        
        if (setRingtoneReceiver != null) {
       		unregisterReceiver(setRingtoneReceiver);
       		setRingtoneReceiver = null;
        }    
        
        if (playlistManagerReceiver != null) {
       		unregisterReceiver(playlistManagerReceiver);
       		playlistManagerReceiver = null;
        }  
        
       	// Dropping the cached views makes the setters look them up again; updateSeekBar takes a
       	// null trackTitle as its cue to reload the title from the service.
       	trackTitle = null;           
        seekBar = null;
       	
    	// Clears the spinner and progressPending so a restart does not show a stale spinner.
    	hideRefreshProgress();
    	
    	ActivityLifecycleHook.onStop(this);
	}
	
	@Override
	protected void onDestroy() {
		ActivityLifecycleHook.onDestroy(this);
		
		super.onDestroy();

		// Stops a running tag lookup so it does not keep working after the activity is gone.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		
		trackInfoItem = null;
		
		audioService = null;
		
		if (backgroundImage != null) {
			// Detaching the drawables lets the background image be released with the activity.
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}
    
    @Override
    public Object onRetainNonConfigurationInstance() {
    	configChanging = true;
    	
    	return super.onRetainNonConfigurationInstance();
    }
    
    @Override
    protected void onUserLeaveHint() {
    	AudioService service = audioService;
    }
	
	void playTrack(int playIndex) {
		// Always make the service's playlist equal to the UI's playlist copy
		if (playlist != null) {
			playlist.setCurrentIndex(playIndex);
		}
		
		// playIndex is used as an adapter row, the same as a track index while positionOffset is
		// 0.
		AudioItem item = (AudioItem)getListAdapter().getItem(playIndex);
		
		if (item != null && audioService != null) {
			// The service gets this activity's playlist with its current index already set,
			// auto-resume off, and a play intent naming the index.
			audioService.setPlaylist(playlist);
			audioService.refreshPlaylist();
			audioService.setAutoResume(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.QuariBex.extra.TRACK_INDEX", playIndex);
            startService(intent);
            
            // Nulling the cached title view makes the next updateSeekBar refill the title from the
            // service.
            trackTitle = null;
		
			// When the service is not bound yet, the same play intent is used for binding.
			if (!serviceBound) {  
				bindingPending = true;
				
				bindService(intent, playerConnection, BIND_AUTO_CREATE);
			}
			else {
        		updateSeekBar();
			}
		}
	}
	
	/**
	 * Builds the share text from the service's now-playing text when it has a track, skipping the
	 * no-track string and adding the URI for radio streams; otherwise from the playlist's current
	 * item; and if still empty, a listening-to line naming the app.
	 */
	private Intent createShareIntent() {
		String statusText = "";
		
		if ((audioService != null) && audioService.hasTrack()) {
			String trackTitle = audioService.getNowPlayingText();
			
			if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
				statusText = getString(R.string.listening_to, trackTitle);
			}
			
			AudioItem audioItem = audioService.getCurrentItem();
			
			if (audioItem != null && audioItem.isRadioStream()) {
				if (statusText.length() > 0) {
					statusText += " ";
				}

				statusText += audioItem.getUri();
			}
		}
		else {
			if (playlist != null && playlist.getCurrentIndex() != -1) {
				statusText = buildNowPlayingText(playlist.getCurrentItem());
			}	
		}
		
		if (statusText.length() == 0) {
			statusText = getString(
				R.string.listening_to, 
				ActionBarHelper.getAppName(this, themeStyle)
			);
		}
		
		Intent share = new Intent(Intent.ACTION_SEND);
		share.setType("text/plain");
		share.putExtra(Intent.EXTRA_TEXT, statusText);
		
		return share;
	}
	
	private void showRefreshProgress() {
		if (refreshItem != null) {
			refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
			progressPending = false;
		}
		else {
			progressPending = true;
		}		
	}
	
	final void hideRefreshProgress() {
		if (refreshItem != null) {
			refreshItem.setActionView(null);
		}
		
		progressPending = false;
	}
	
	/**
	 * Formats a title followed by artist, album and year in parentheses, leaving out missing parts
	 * with commas only between present ones, adds the URI for radio streams, and falls back to the
	 * URI when there is no title; the result is always wrapped in the listening_to string.
	 * Example: title T, no artist, album A, year Y gives T (A, Y).
	 */
	private String buildNowPlayingText(AudioItem item) {
		String statusText = "";
		
		if (item != null) {
			String trackTitle = item.getTitle();
			
			if (trackTitle != null && trackTitle.length() > 0) {
				String artist = item.getArtist();
				String album = item.getAlbum();
				String year = item.getYear();
				
				boolean artistAvailable = artist != null && artist.length() > 0;
				boolean albumAvailable = album != null && album.length() > 0;
				boolean yearAvailable = year != null && year.length() > 0;
				
				if (artistAvailable || albumAvailable || yearAvailable) { 
					StringBuilder sb = new StringBuilder();
					
					sb.append(trackTitle);	
					sb.append(" (");
					
					if (artistAvailable) {
						sb.append(artist);
						
						if (albumAvailable) {
							sb.append(", ");
							sb.append(album);
						}
						
						if (yearAvailable) {
							sb.append(", ");
							sb.append(year);
						}
					}
					else if (albumAvailable) {
						sb.append(album);

						if (yearAvailable) {
							sb.append(", ");
							sb.append(year);
						}
					}
					else if (yearAvailable) {
						sb.append(year);
					}
					
					sb.append(")");					
			
					statusText = sb.toString();
				}
				else {
					statusText = trackTitle;
				}
				
				if (item.isRadioStream()) {
					if (statusText.length() > 0) {
						statusText += " ";
					}

					statusText += item.getUri();
				}
			}
			else {
				String fileName = item.getUri();
				
				if (fileName != null && fileName.length() > 0) {
					statusText = item.getUri();
				}
			}
		}
		
		return getString(
			R.string.listening_to, 
			statusText
		);	
	}
	
	/**
	 * Maps a RingtoneManager type to its display string; any other type throws, so callers pass
	 * only the three types used by the menu.
	 */
	private String ringtoneTypeName(int type) {
		String printableName = "";
		
   		switch (type) {
   			case RingtoneManager.TYPE_RINGTONE:
   				printableName = getString(R.string.ringtone);
   				break;
   		
   			case RingtoneManager.TYPE_NOTIFICATION:
   				printableName = getString(R.string.notification_sound);
   				break;
   		
   			case RingtoneManager.TYPE_ALARM:
   				printableName = getString(R.string.alarm_sound);
   				break;
   		
   			default:
   				throw new IllegalArgumentException("Invalid type: " + type);
   		}
   		
   		return printableName;
	}
	
	/**
	 * Records the text in statusText even when no title view exists, so it is saved and restored
	 * across recreation.
	 */
	final void setTrackTitle(String text) {
		statusText = text;
		
		if (trackTitle == null) {
			trackTitle = (TextView)findViewById(R.id.track_title);
		}
		
		if (trackTitle != null) {  
			trackTitle.setText(text);
		}
	}
	
	void setCurrentTime(String time) {
		if (timeCurrent == null) {
			timeCurrent = (TextView)findViewById(R.id.time_current);
		}

		if (timeCurrent != null) {
			timeCurrent.setText(time);
		}
	}	
	
	private void setTotalTime(String time) {
		if (timeTotal == null) {
			timeTotal = (TextView)findViewById(R.id.time_total);
		}

		if (timeTotal != null) {
			timeTotal.setText(time);
		}
	}		
	
	@Override
	public void onClick(View view) {
		
		if (view != null) {
			
			
			switch (view.getId()) {
				// Play first hands the service this activity's playlist, then asks for its current
				// index, or 0 without a playlist.
				case R.id.play:
					
					if (audioService != null) {
						audioService.setPlaylist(playlist);
						audioService.refreshPlaylist();

						Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
						intent.putExtra(
							"com.QuariBex.extra.TRACK_INDEX", 
							playlist != null ? playlist.getCurrentIndex() : 0		
						);
						
						intent.putExtra("com.QuariBex.extra.PLAYER_TYPE", 0);
						startService(intent);
					}
					break;
					
				case R.id.pause:
					if (audioService != null) {
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
					break;
					
				case R.id.stop:
					if (audioService != null) {
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
					break;
					
				// When the service plays another playlist, prev and next only move this list's
				// current index and redraw, so the next Play starts from there.
				case R.id.prev:
					if (isPlayingPlaylist()) {
						startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
					}
					else {
						if (playlist != null) {
							playlist.moveToPrevious();
							
							BaseAdapter adapter = (BaseAdapter)getListAdapter();
							
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
						else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
					}
					break;
					
				case R.id.next:
					if (isPlayingPlaylist()) {
						startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
					}
					else {
						if (playlist != null) {
							playlist.moveToNext(NextTrackReason.MANUAL);
							
							BaseAdapter adapter = (BaseAdapter)getListAdapter();
							
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
						else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
					}
					break;
					
				case R.id.indicator_shuffle_box:
					// Shuffle toggles between the two modes; any non-sequential mode turns it off.
					if (getPlaylistMode() == PlaylistMode.SEQUENTIAL) {
						setPlaylistMode(PlaylistMode.SHUFFLE, "Shuffle is on.");	
					}
					else {
						setPlaylistMode(PlaylistMode.SEQUENTIAL, "Shuffle is off.");
					}
					break;

				case R.id.indicator_repeat_box:
					RepeatMode repeatMode = getRepeatMode();
					
				    // Repeat cycles off, one track, all tracks, then back to off.
				    switch (repeatMode) {
				        case OFF:
				        	setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
				        	break;
				        	
				        case ONE_TRACK:
				        	setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
				        	break;

				        case ALL_TRACKS:
				        	setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
				        	break;

				        default:
				        	break;
					}
					break;

				default:
					break;
			}
		}
	}
	
	/**
	 * True only when both exist and the activity's playlist matches the service's; the receivers
	 * rely on it to ignore broadcasts for other playlists.
	 */
	final boolean isPlayingPlaylist() {
		return (audioService != null && playlist != null) 
			? playlist.matches(audioService.getPlaylist())
			: false;
	}
	
	// True if the given track has a cached file on the file system
	boolean isCached(String path) {
		// Asks the cache service for the file path, so the answer is false whenever the cache
		// service is not bound.
		return audioCacheService != null && path != null && path.length() > 0
			&& new File(audioCacheService.getFilePath(path)).exists();
	}
	
    private boolean hasTelephony() {
    	TelephonyManager telephony = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
       	// A missing TelephonyManager counts as telephony; only a reported phone type of none
       	// returns false.
       	return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }	
	
	// Also used by the broadcast receivers
	final RepeatMode getRepeatMode() {
    	// The stored preference wins, defaulting to OFF when unset, and valueOf throws on a stored
    	// name that is not a RepeatMode. Because valueOf never returns null, the fallbacks below
    	// run only when the preferences object is null.
    	RepeatMode repeatMode = null;
    	
    	SharedPreferences prefs = getSharedPreferences("com.QuariBex.AudioActivity", MODE_PRIVATE);
    	
    	if (prefs != null) {
    		repeatMode = RepeatMode.valueOf(
    				prefs.getString("REPEAT_MODE", RepeatMode.OFF.name())
    			);
    	}
    	
    	if (repeatMode == null) {
    		if (playlist != null) {
    			repeatMode = playlist.getRepeatMode();
    		}
    		else if (audioService != null) {
    			repeatMode = audioService.getRepeatMode();
    		}
    		else {
    			repeatMode = RepeatMode.OFF;
    		}
    	}		
    	
    	return repeatMode;
	}

	// Also used by the broadcast receivers
	final PlaylistMode getPlaylistMode() {
    	// Same lookup as getRepeatMode, with SEQUENTIAL as the stored default and the final
    	// fallback.
    	PlaylistMode playlistMode = null;
    	
    	SharedPreferences prefs = getSharedPreferences("com.QuariBex.AudioActivity", MODE_PRIVATE);
    	
    	if (prefs != null) {
    		playlistMode = PlaylistMode.valueOf(
    				prefs.getString("PLAYLIST_MODE", PlaylistMode.SEQUENTIAL.name())
    			);
    	}
    	
    	if (playlistMode == null) {
    		if (playlist != null) {
    			playlistMode = playlist.getPlaylistMode();
    		}
    		else if (audioService != null) {
    			playlistMode = audioService.getPlaylistMode();
    		}
    		else {
    			playlistMode = PlaylistMode.SEQUENTIAL;
    		}
    	}		
    	
    	return playlistMode;
	}
	
	/**
	 * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
	 * track is not a live stream and, for the ringtone type, that a phone radio exists; each
	 * failure shows its own toast, and only when all pass does the ringtone service get the item,
	 * its folder and the type.
	 */
	private void setAsRingtone(final int trackIndex, final int type) {
        String status = Environment.getExternalStorageState();
        
        if (Environment.MEDIA_MOUNTED.equals(status)) {
			if (playlist != null) {
				AudioItem item = null;
				
				if (playlist.isValidIndex(trackIndex)) {
					item = playlist.getItem(trackIndex);
				}
				
				if (item != null) {
					if (item.getTrackType().isLiveStream()) {
						Toast.makeText(this, 
							getString(
								R.string.unable_to_set_live_stream, 
								ringtoneTypeName(type)
							), Toast.LENGTH_LONG).show();
					}
					else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.QuariBex.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.QuariBex.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
						intent.putExtra("com.QuariBex.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();			
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();			
			}
	    }
	    else {
	    	Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();			
	    }
	}
	
	/**
	 * Looks the bar up on every call. With the service playing this playlist it enables the bar,
	 * sets its maximum to the track duration, fills position and total time with 0:00 when the
	 * service reports -1, reattaches the seek listener and syncs the buttons; otherwise it only
	 * disables the bar.
	 */
	final void updateSeekBar() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		
		if (seekBar != null) {
			if (audioService != null && isPlayingPlaylist()) {
				seekBar.setEnabled(true);

				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					
					// A null title view means the title was reset by onStop or playTrack, so it is
					// refilled from the service.
					if (trackTitle == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					
					final int currentPosition = audioService.getPosition();
					
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTime(TimeFormatter.format(currentPosition));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					
					final int duration = audioService.getDuration();
					
					if (duration != -1) {
						setTotalTime(TimeFormatter.format(duration));
					}
					else {
						setTotalTime("0:00");
					}
					
					if (audioService.isPlaying()) {
						// The first progress refresh is posted one second out, and only while the
						// service is playing.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else {
					seekBar.setProgress(0);
				}
		
				seekBar.setOnSeekBarChangeListener(
					new Audio53998_SeekListener(this)
				);
				
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else {
				seekBar.setEnabled(false);
			}
		}
	}	

	/**
	 * Hands a playlist built without track resources to the manager's static holder, then starts
	 * expansion with the four resource arrays and asks for the result to be saved to the shared
	 * file; the spinner stays until PLAYLIST_EXPANDED or an expansion error arrives.
	 */
	final void expandPlaylist() {
		Intent intent = new Intent("com.QuariBex.Audio53998.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio53998_PlaylistManager.class);
		
		Playlist livePlaylist = new PlaylistExpander(this)
			.setPath("Audio53998/playlist_427888_408968_53998")
			.setExpandMode(ExpandMode.AUTOMATIC)
			.setPlaylistMode(getPlaylistMode())
			.setRepeatMode(getRepeatMode())
			.setActivityClassName(getClass().getName())
			.build();
		
		if (livePlaylist != null) {
			Audio53998_PlaylistManager.setPlaylist(livePlaylist);
			
			intent.putExtra("com.QuariBex.PlaylistManager.extra.FILES_RES_ID", R.array.Audio53998_track_files);
			intent.putExtra("com.QuariBex.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio53998_track_titles);
			intent.putExtra("com.QuariBex.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio53998_track_descriptions);
			intent.putExtra("com.QuariBex.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio53998_track_types);
			intent.putExtra("com.QuariBex.PlaylistManager.extra.FILENAME", EXPANDED_PLAYLIST_FILE);
			intent.putExtra("com.QuariBex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
	
			startService(intent);
		
			showRefreshProgress();
		}
		else {
			// If the builder returns null, the current playlist is shown again and no spinner
			// starts.
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();

			updateListAdapter(getListView()); // restore previous playlist
			
		}
	}
	
	/**
	 * The manager reads the playlist from its static holder, so setPlaylist has to run before
	 * startService.
	 */
	final void savePlaylist() {
		Intent intent = new Intent("com.QuariBex.Audio53998.PlaylistManager.action.SAVE", null, this, Audio53998_PlaylistManager.class);
        intent.putExtra("com.QuariBex.PlaylistManager.extra.FILENAME", EXPANDED_PLAYLIST_FILE);
        Audio53998_PlaylistManager.setPlaylist(playlist);
		startService(intent);
	}
	
}
