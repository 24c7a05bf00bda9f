/*
 * Shows one fixed set of audio tracks as a list with play, pause, previous, next, seek, shuffle
 * and repeat controls, and drives a separately running AudioService. onCreate builds the control
 * views and either asks Audio54014_PlaylistManager to load or expand the playlist, or builds it at
 * once from array resources and fills the list. onStart binds to AudioService and registers three
 * broadcast receivers, and onStop undoes both. AudioServiceReceiver keeps the title, seek bar and
 * buttons in step with the player, and PlaylistManagerReceiver installs each loaded or expanded
 * playlist and hands it to the service. Shuffle and repeat modes are stored by name in the
 * "com.QuariBex.AudioActivity" preferences, which every later read of those modes goes back to.
 */
package com.QuariBex;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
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

/**
 * List activity that is also the click listener for the play, pause, previous and next buttons and
 * for the shuffle and repeat indicator boxes, all wired up in onCreate.
 */
public class Audio54014 extends SherlockListActivity
	implements View.OnClickListener {
	
	/**
	 * Lets onPrepareDialog post ShowTrackInfoRunnable or ToastErrorRunnable so they run after the
	 * dialog preparation has returned.
	 */
	private final Handler handler = new Handler();
	/**
	 * Stays -1 until onCreate reads the rotation of the default display.
	 */
	private int displayRotation = -1;
	/**
	 * -1 means not yet chosen; onCreate fills it from ActionBarHelper.getNavigationMode, and it is
	 * then passed to the navigation helpers and to getAppName for share text.
	 */
	int themeType = -1;
	/**
	 * Last text given to setTrackTitle, kept even when the title view is missing; saved as
	 * "StatusText" and compared with the no_track string to decide whether a stopped player blanks
	 * the title.
	 */
	String statusText;
	/**
	 * True only after a fresh start; the first updateList call that finds both a playlist and a
	 * bound service may start track 0 and then clears it, so this happens at most once.
	 */
	boolean needsPlaylistLoad;
	/**
	 * Refreshed from PodcastPreferences at each onStart.
	 */
	private PlayerMode playerType = PlayerMode.STREAM;
	/**
	 * Added to visible list positions in the click and context-menu handlers to turn them into
	 * playlist indexes.
	 */
	private int listOffset;
	/**
	 * ListView scroll state: written in onSaveInstanceState, read back in onRestoreInstanceState,
	 * applied once in onResume and then cleared.
	 */
	private Parcelable listState;
	/**
	 * True from onRetainNonConfigurationInstance until the next onPause.
	 */
	private boolean configRetained;
	private ImageView backgroundImage;
	/**
	 * Title and button views below are looked up lazily; a null field means the next use calls
	 * findViewById again.
	 */
	private TextView trackTitle;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Refresh action of the options menu, or null when the menu dropped it; showRefreshProgress
	 * and hideRefreshProgress swap its action view.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Whether onCreateOptionsMenu keeps the refresh item; set when the playlist is expandable and
	 * carried across instance state.
	 */
	private boolean needRefreshAction;
	/**
	 * Records a request for refresh progress made before the menu item existed, so
	 * onCreateOptionsMenu can show it once the item is found.
	 */
	private boolean progressPending;
	/**
	 * Whether the track resources describe a playlist that the manager service must expand;
	 * decides between loading and building in onCreate and gates saving in onStop and reloading in
	 * onRestart.
	 */
	private boolean playlistExpandable;
	
	/**
	 * Null until bound and set back to null in onDestroy; callers test it before use.
	 */
	AudioService audioService;

	/**
	 * When null, cache work falls back to starting AudioCacheService with an intent instead of
	 * calling it directly.
	 */
	AudioCacheService audioCacheService;
	
	/**
	 * Playlist shown in the list; replaced whenever the playlist manager reports a loaded or
	 * expanded list.
	 */
	Playlist playlist;
	/**
	 * These flags gate the context-menu entries for ringtone, notification sound, alarm sound and
	 * share, and whether the options menu keeps its share action.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * One Toast reused by showToast, so quick repeated mode changes replace the text instead of
	 * queuing new toasts.
	 */
	private Toast toast = null;
	
	private static boolean initialFlag = true;
	
	SeekBar seekBar;
	TextView timeCurrent;
	private TextView timeTotal;

	/**
	 * bindRequested is set before bindService returns, so onStart and playTrack do not bind twice
	 * while a bind is pending; onStop unbinds when either flag is set and clears both.
	 */
	boolean serviceBound = false;
	private boolean bindRequested = false;
	
	private AudioServiceReceiver audioServiceReceiver;
	
	/**
	 * Static, so one helper is shared by all instances of this activity.
	 */
	private static HomeAsUpHelper homeAsUpHelper = new HomeAsUpHelper();
	
	private ServiceConnection playerConnection =
		new Audio54014_PlaybackServiceConnection(this);
	
	private ServiceConnection cacheConnection =
		new Audio54014_CacheServiceConnection(this);
	
	/**
	 * Started when the player pauses and stopped on preparing, playing or stopped, so the current
	 * time blinks only while paused.
	 */
	BlinkTicker blinkTicker =
		new BlinkTicker(new Audio54014_BlinkRunnable(this));
	
	/**
	 * Posted on the seek bar one second after updateSeekBar while the service is playing.
	 */
	Runnable progressRunnable = new Audio54014_ProgressUpdateRunnable(this);

	private SetRingtoneReceiver setRingtoneReceiver;
	
	private PlaylistManagerReceiver playlistManagerReceiver;
	
	/**
	 * Cancelled and dropped in onStop.
	 */
	private Audio54014_CacheRefreshTask refreshTask;
	
	public static class AudioCacheServiceReceiver extends BroadcastReceiver {
		Audio54014 activity;
		
		@Override
		public void onReceive(Context context, Intent intent) {
			Audio54014 activity = this.activity;
		}
	}
	
	/**
	 * Mirrors player broadcasts into the UI; every broadcast is ignored unless the service
	 * currently holds this activity's playlist.
	 */
	public static class AudioServiceReceiver extends BroadcastReceiver {

		final Audio54014 activity;

		public AudioServiceReceiver(final Audio54014 screen) {
			super();
			activity = screen;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			AudioService service;
			
			String action = intent.getAction();
			
			// Without this check a player working on another playlist would overwrite this
			// screen's title and seek bar.
			if (!activity.isPlayingThisPlaylist()) {
				return;
			}
			
			if ("com.QuariBex.broadcast.STATE_CHANGED".equals(action)) {
				String state =
					intent.getStringExtra("com.QuariBex.extra.STATE");
				
				intent.getIntExtra("com.QuariBex.extra.PLAYER_TYPE", 0);
				
				// Enum.valueOf throws on a missing or unknown name, so the state extra has to
				// carry the exact name of a PlayerState constant.
				PlayerState playerState = PlayerState.valueOf(state);
				
				switch (playerState) {
					// Preparing shows the service's now-playing text, switches to the pause button
					// and rewinds the seek bar and time to zero before the track starts.
					case Preparing:
						service = activity.audioService;
						if (service != null) {
							activity.setTrackTitle(
								service.getNowPlayingText());
						}
						
						activity.updatePlayPauseButtons(true);
						activity.stopBlinking();
						
						if (activity.seekBar != null) {
							activity.seekBar.setProgress(0);
						}
						activity.setCurrentTime("0:00");
						break;

					// Stopped rewinds the seek bar, shows the play button and blanks the title
					// unless it already reads "no track".
					case Stopped:
						activity.resetSeekBar();
						activity.updatePlayPauseButtons(false);
						activity.stopBlinking();
						
						if (activity.statusText != null &&
							!activity.statusText.equals(activity.getString(R.string.no_track))) {
							
							activity.setTrackTitle("");
						}
						break;

					// Playing reloads duration and position from the service and, through
					// updateSeekBar, schedules the progress updates.
					case Playing:
						activity.updateSeekBar();
						activity.updatePlayPauseButtons(true);
						activity.stopBlinking();
						break;

					// Paused shows the play button and starts the current-time blink.
					case Paused:
						activity.updatePlayPauseButtons(false);
						activity.startBlinking();
						break;
						
					default:
						break;
				}
				
				// Every state change redraws the rows so the list adapter can show the new state
				// of the current track.
				BaseAdapter adapter =
					(BaseAdapter) activity.getListAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				
			} else if ("com.QuariBex.broadcast.POSITION_CHANGED".equals(action)) {

				// The position extra is used both as seek bar progress and as the time text;
				// updateSeekBar sets the bar's maximum from the service duration, so both are in
				// the same units.
				if (activity.seekBar != null) {
					int currentPosition =
						intent.getIntExtra(
							"com.QuariBex.extra.SEEK_POSITION",
							0);
					activity.seekBar.setProgress(currentPosition);
					activity.setCurrentTime(
						TimeFormatter.format(currentPosition));
				}
				
			} else if ("com.QuariBex.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// A missing or empty text becomes the no_track string; a non-empty text is still
				// blanked when the service is stopped and the title does not already read "no
				// track".
				String status = intent.getStringExtra(
					"com.QuariBex.extra.NOW_PLAYING_TEXT");
				if (status != null && status.length() != 0) {
					// Clear the text of a stopped player unless it already shows "no track".
					if (activity.audioService != null
						&& activity.audioService.getState() == PlayerState.Stopped
						&& activity.statusText != null
						&& !activity.statusText.equals(activity.getString(R.string.no_track))) {
						
						status = "";
					}
				} else {
					status = activity.getString(R.string.no_track);
				}
				
				activity.setTrackTitle(status);

			} else if ("com.QuariBex.broadcast.TRACK_CHANGED".equals(action)) {
			
			} else if ("com.QuariBex.broadcast.ERROR".equals(action)) {
				// Errors replace the title only when the broadcast carries a message.
				String errorMessage =
					intent.getStringExtra("com.QuariBex.extra.ERROR_MESSAGE");
				
				if (errorMessage != null) {
					activity.setTrackTitle(errorMessage);
				}
			}
		}
	}
	
	/**
	 * Reacts to the playlist manager: installs a loaded or expanded list, expands from resources
	 * when nothing could be loaded, and ends the refresh progress after an expand or an expand
	 * error.
	 */
	public static class PlaylistManagerReceiver extends BroadcastReceiver {
	
		final Audio54014 activity;
	
		public PlaylistManagerReceiver(final Audio54014 screen) {
			super();
			activity = screen;
		}
	
		@Override
		public void onReceive(Context context, Intent intent) {
			boolean serviceList = true;
			RepeatMode repeat;
			PlaylistMode playlistMode;
			Playlist managedList;
		
			String action = intent.getAction();
			// serviceList ends false when no service is bound or the service holds a list that
			// does not match this one; it stays true when the service holds no list or a matching
			// one.
			if ("com.QuariBex.Audio54014.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				if (activity.audioService == null || activity.audioService.getPlaylist() != null
					&& !activity.audioService.getPlaylist().matches(activity.playlist)) {
					serviceList = false;
				}
				
				// Modes come from the preferences and overwrite whatever modes the managed list
				// carries, so the user's last choice wins.
				repeat = activity.getRepeatMode();
				playlistMode = activity.getPlaylistMode();
				managedList = Audio54014_PlaylistManager.getPlaylist();
				if (managedList != null) {
					activity.playlist = managedList;
					activity.playlist.setRepeatMode(repeat);
					activity.playlist.setPlaylistMode(playlistMode);

					// Order matters: the service gets the list before the adapter and indicators
					// are refreshed, and savePlaylist then stores it through the manager.
					activity.syncServicePlaylist(activity.playlist);
					activity.updateList(activity.getListView());
					activity.updateIndicators();
					activity.savePlaylist();
					
					// Only when the service had no list or a matching one is it handed this list
					// again and told to refresh.
					if (serviceList) {
						activity.audioService.setPlaylist(activity.playlist);
						activity.audioService.refreshPlaylist();
					}
					
					activity.updateSeekBar();
					
					// A paused service playing this list restarts the blink that a new list would
					// otherwise not show.
					if (activity.audioService != null && activity.isPlayingThisPlaylist() &&
						activity.audioService.getState() == PlayerState.Paused) {
						
						activity.startBlinking();
					}
				}
				
			} else if ("com.QuariBex.Audio54014.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Nothing usable was loaded, so the playlist is rebuilt from the track resources;
				// expandPlaylist also shows the refresh progress.
				activity.expandPlaylist();
				
			} else if ("com.QuariBex.Audio54014.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same rule as for a loaded list: serviceList is false only with no service or
				// with a service holding a different list.
				if (activity.audioService == null || activity.audioService.getPlaylist() != null
					&& !activity.audioService.getPlaylist().matches(activity.playlist)) {
					serviceList = false;
				}
				
				repeat = activity.getRepeatMode();
				playlistMode = activity.getPlaylistMode();
				managedList = Audio54014_PlaylistManager.getPlaylist();
				if (managedList != null) {
					activity.playlist = managedList;
					activity.playlist.setRepeatMode(repeat);
					activity.playlist.setPlaylistMode(playlistMode);

					activity.syncServicePlaylist(activity.playlist);
					activity.updateList(activity.getListView());
					activity.updateIndicators();
					
					if (serviceList) {
						activity.audioService.setPlaylist(activity.playlist);
						activity.audioService.refreshPlaylist();
					}
				}
				
				// Progress ends even when the manager had no playlist to hand back.
				activity.hideRefreshProgress();
				
			} else if ("com.QuariBex.Audio54014.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				
			} else if ("com.QuariBex.Audio54014.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status extra is read under the PlaylistManager key, not the Audio54014
				// broadcast prefix; only ERROR_EXPANDING ends the refresh progress.
				String statusString =
					intent.getStringExtra("com.QuariBex.PlaylistManager.extra.STATUS");
				
				if (statusString != null) {
					PlaylistStatus status =
						PlaylistStatus.valueOf(statusString);
					switch (status) {
						case ERROR_EXPANDING:
							activity.hideRefreshProgress();
							break;
						default:
							break;
					}
				}
			}
		}
	}
	
	/**
	 * Receives the outcome of SetRingtoneService; neither broadcast changes the UI.
	 */
	public static class SetRingtoneReceiver extends BroadcastReceiver {
	
		final Audio54014 activity;
	
		public SetRingtoneReceiver(final Audio54014 screen) {
			super();
			activity = screen;
		}
	
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.QuariBex.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// Currently not displaying an alert for this.
			} else if ("com.QuariBex.SetRingtoneService.ERROR".equals(action)) {
				// Currently not displaying an alert for this.
			}
		}
	}
	
	/**
	 * Builds the "listening to" text for an item, used when sharing. A title of "Song" with artist
	 * "A", no album and year "1999" gives "Song (A, 1999)"; with album "B" as well it gives "Song
	 * (A, B, 1999)". A radio stream also gets its URI appended after a space. An item with no
	 * title falls back to its URI alone, without the details; a null item yields the listening_to
	 * string around an empty text.
	 */
	private String describeItem(final AudioItem item) {
		boolean author= false, title = false, copyright = false;
		String retVal = "";

		if (item != null) {
			retVal = item.getTitle();
			if (retVal == null || retVal.length() == 0) {
				String filename = item.getUri();
				if (filename != null && filename.length() > 0) {
					retVal = item.getUri();
				} else {
					retVal = "";
				}
			} else {
				// Build a longer description from the title plus any
				// artist, album, or year available from the item.
				String itemAuthor = item.getArtist();
				if (itemAuthor != null && itemAuthor.length() > 0) {
					author = true;
				}

				String itemTitle = item.getAlbum();
				if (itemTitle != null && itemTitle.length() > 0) {
					title = true;
				}
				
				String itemCopyright = item.getYear();
				
				if (itemCopyright != null && itemCopyright.length() > 0) {
					copyright = true;
				}
				
				// The parenthesis is opened only when at least one of artist, album or year is
				// present, so a bare title gets no empty "()".
				if (author || title || copyright) {
					String separator = "";
					retVal += " ";
					retVal += "(";
					
					if (author) {
						retVal += itemAuthor;
						separator = ",";
						
						if (title) {
							retVal += separator + " " + itemTitle;
							
							if (copyright) {
								retVal += separator + " " + itemCopyright;
							}
						} else {
							if (copyright) {
								retVal += separator + " " + itemCopyright;
							}
						}
					} else if (title) {
						retVal += itemTitle;
						separator = ",";
						
						if (copyright) {
							retVal += separator + " " + itemCopyright;
						}
					} else if (copyright) {
						retVal += itemCopyright;
					}
							
					retVal += ")";
				}
				
				if (item.isRadioStream()) {
					if (retVal.length() > 0) {
						retVal += " ";
					}
					
					retVal += item.getUri();
				}
			}
		}
		
		String listeningTo =
			getString(R.string.listening_to, retVal);

		return listeningTo;
	}

	/**
	 * Checks, in order, that external storage is mounted, that a playlist exists, that the index
	 * is valid, that the item is not a live stream, and that a ringtone is not being set on a
	 * device without telephony; each failure shows a toast. Otherwise SetRingtoneService gets the
	 * item, the playlist folder and the ringtone type, and reports back through broadcasts that
	 * SetRingtoneReceiver receives.
	 */
	private void setRingtone(final int itemIndex, final int ringtoneType) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				final AudioItem item;
				if (playlist.isValidIndex(itemIndex)) {
					item = playlist.getItem(itemIndex);
				} else {
					item = null;
				}
				
				if (item != null) {
					if (item.getTrackType().isLiveStream()) {
						final String warning =
							getString(R.string.unable_to_set_live_stream,
							ringtoneTypeLabel(ringtoneType));
						Toast.makeText(this, warning, Toast.LENGTH_LONG).show();

					} else if (!isTelephonyAvailable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.QuariBex.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.QuariBex.SetRingtoneService.AUDIO_FOLDER",
							playlist.getFolder());
						intent.putExtra("com.QuariBex.SetRingtoneService.RINGTONE_TYPE",
							ringtoneType);
						startService(intent);
					}
					
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
				}
				
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			
		} else {
			final String warning =
				getString(R.string.unable_to_set_no_external_storage,
				ringtoneTypeLabel(ringtoneType));
			Toast.makeText(this, warning, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Asks the playlist manager to read the saved JSON playlist; maxAge is in milliseconds, and
	 * onCreate passes a day, or 0 while track info is pending, and onRestart passes a day. The
	 * answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist(final long maxAge) {
		Intent intent =
			new Intent("com.QuariBex.Audio54014.PlaylistManager.action.LOAD", null,
			this, Audio54014_PlaylistManager.class);
		intent.putExtra("com.QuariBex.PlaylistManager.extra.FILENAME",
			"Audio54014_playlist.json");
		intent.putExtra(
			"com.QuariBex.PlaylistManager.extra.MAX_AGE_MILLISECS",
			maxAge);

		startService(intent);
	}

	/**
	 * Creates the adapter on first use and afterwards only swaps its playlist, so scroll state and
	 * listeners stay attached to one adapter.
	 */
	private void updateList(final ListView list) {
		if (list != null) {
			
			if (getListAdapter() == null) {
				
				setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio54014));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			
			// getPreferences is this activity's own preference file, separate from
			// "com.QuariBex.AudioActivity"; saveListPosition writes the index and pixel offset
			// read here.
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				int index = prefs.getInt("listIndex", 0);
				int top = prefs.getInt("listTop", 0);
				getListView().setSelectionFromTop(index, top);
			}
			
			// Runs once after a fresh start, and only when both a playlist and a bound service
			// exist; otherwise the flag waits for a later call.
			if (needsPlaylistLoad && playlist != null && audioService != null) {
				boolean listLoadComplete = playlist.matches(audioService.getPlaylist());
				
				// && binds tighter than ||: play when the service is idle, or when it is stopped
				// and does not already hold these tracks.
				if (audioService.isIdle() || 
					audioService.isStopped() && !listLoadComplete) {
					
					playTrack(0);
				}

				needsPlaylistLoad = false;
			}
		}
	}
	
	/**
	 * Any mode other than SHUFFLE shows the shuffle-off icon.
	 */
	private void updateShuffleIndicator(final PlaylistMode mode) {
		ImageView indicator = (ImageView) findViewById(R.id.indicator_shuffle);

		if (indicator != null) {
			switch (mode) {
				case SEQUENTIAL:
					indicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_shuffle_off));
					break;
				case SHUFFLE:
					indicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_shuffle_on));
					break;
				default:
					indicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_shuffle_off));
					break;
			}
		}
	}
	
	/**
	 * Applies a mode to this activity's list and to the service's list, updates the indicator,
	 * stores the mode name and shows the message if one is given. Passing null or "" shows no
	 * toast, as the options menu does.
	 */
	private void setPlaylistMode(final PlaylistMode mode, final String message) {
		Playlist servicePlaylist = null;

		if (playlist != null) {
			playlist.setPlaylistMode(mode);
			
			if (mode == PlaylistMode.SHUFFLE) {
				// Switching to SHUFFLE reshuffles this list right away; switching back to
				// SEQUENTIAL only changes the mode.
				playlist.shuffle();
			}
		}
		
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		
		if (servicePlaylist != null) {
			servicePlaylist.setPlaylistMode(mode);
			
			// Shuffle the service list only if its track order
			// differs from the activity's list.
			if (mode == PlaylistMode.SHUFFLE) {
				boolean differentLists = true;
				if (playlist != null) {
					differentLists = !servicePlaylist.hasSameOrder(playlist);
				}
				
				if (differentLists) {
					servicePlaylist.shuffle();
				}
			}
		}
		
		updateShuffleIndicator(mode);
		
		// commit writes synchronously, so a getPlaylistMode call right after this already sees the
		// new value.
		SharedPreferences prefs = getSharedPreferences("com.QuariBex.AudioActivity",
			Context.MODE_PRIVATE);
		
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}
	
	/**
	 * Unknown values fall back to the repeat-off icon, the same as OFF.
	 */
	private void updateRepeatIndicator(final RepeatMode repeat) {
		ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);

		if (indicator != null) {
			switch (repeat) {
				case OFF:
					indicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_repeat_off));
					break;
				case ONE_TRACK:
					indicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_repeat_one));
					break;
				case ALL_TRACKS:
					indicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_repeat_all));
					break;
				default:
					indicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_repeat_off));
					break;
			}
		}
	}

	/**
	 * Same pattern as setPlaylistMode: service first, then the local list, the indicator, the
	 * preference and an optional toast.
	 */
	private void setRepeatMode(final RepeatMode repeat, final String message) {
	
		if (audioService != null) {
			audioService.setRepeatMode(repeat);
		}
		if (playlist != null) {
			playlist.setRepeatMode(repeat);
		}
		
		updateRepeatIndicator(repeat);
		
		SharedPreferences prefs = getSharedPreferences("com.QuariBex.AudioActivity",
			Context.MODE_PRIVATE);
		
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeat.name());
				editor.commit();
			}
		}
		
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}
	
	/**
	 * Null or empty messages are ignored; the reused toast makes a new message replace the one on
	 * screen.
	 */
	private void showToast(final String message) {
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
	
	/**
	 * Exactly one of play and pause is visible; pause shows only when the player is playing and
	 * the service holds this playlist, so a player busy with another list leaves the play button
	 * here.
	 */
	private void updatePlayPauseButtons(final boolean isPlaying) {
		final boolean thisListIsPlaying = isPlaying && isPlayingThisPlaylist();
		
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (thisListIsPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (thisListIsPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * True only when the cache service is bound, the URI is non-empty and a file exists at the
	 * path the cache service gives for that URI.
	 */
	boolean isFileCached(final String uri) {
		return audioCacheService != null && uri != null && uri.length() > 0
			&& new File(audioCacheService.getFilePath(uri)).exists();
	}

	/**
	 * Makes position the current index, hands the whole list to the service and asks it to play
	 * that index. The item comes from the list adapter, so updateList must already have installed
	 * it. Nothing happens when the adapter returns null for the position or when no service is
	 * bound.
	 */
	void playTrack(final int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		
		final AudioItem item =
			(AudioItem) getListAdapter().getItem(position);

		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.refreshPlaylist();
				// Auto-resume is turned off here, as it is before the pause, stop and reset
				// actions of the context menu.
				audioService.setAutoResume(false);

				final Intent intent = new Intent(audioService.getPlayAction(),
					null, this, audioService.getClass());
				intent.putExtra("com.QuariBex.extra.TRACK_INDEX", position);
				startService(intent);
				
				// Dropping the cached title view makes the next updateSeekBar call reload the
				// title from the service's now-playing text.
				trackTitle = null;

				// With no binding yet, the play intent itself is used to bind; a bound service
				// only needs the seek bar reloaded.
				if (!serviceBound) {
					bindRequested = true;
					bindService(intent, playerConnection,
						Context.BIND_AUTO_CREATE);
				} else {
					updateSeekBar();
				}
			}
		}
	}
	
	// Hands the given playlist to the audio service, keeping the
	// service's current track position where the track lists match.
	private void syncServicePlaylist(final Playlist newList) {
		// With no service list, newList is handed over as it is. A service list that is not
		// identical to the current playlist and does not match newList stops the method, so the
		// service keeps its own list. Otherwise the position is kept when the service's index
		// still points at its current item, else the current item is looked up in newList by item
		// and then by URI; for example a current item now found at index 5 makes 5 the current
		// index of newList. A position of -1 leaves newList's index unchanged.
		if (audioService != null && newList != null) {
			Playlist service = audioService.getPlaylist();
			if (service != null) {
				Playlist.resetShuffle();
				if (!service.isIdenticalTo(playlist)) {
					if (!service.matches(newList)) {
						return;
					}
					
					int pos = service.getCurrentIndex();
					if (pos == -1 || !AudioItem.isSameTrack(service.getItem(pos),
						audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();

						if (item != null) {
							pos = newList.indexOf(item);
							if (pos == -1) {
								pos = newList.indexOfUri(item.getUri());
							}
						} else {
							pos = -1;
						}
					}
					
					if (newList.isValidIndex(pos)) {
						newList.setCurrentIndex(pos);
					}
				}
				
				// The new list takes on the service's player state so its rows show the right play
				// state.
				newList.setPlayerState(audioService.getState());
			}
			
			audioService.setPlaylist(newList);
			audioService.refreshPlaylist();
		}
	}
	
	/**
	 * Looked up lazily and silently skipped when the layout has no total-time view.
	 */
	private void setTotalTime(final String time) {
		if (timeTotal == null) {
			timeTotal = (TextView) findViewById(R.id.time_total);
		}
		
		if (timeTotal != null) {
			timeTotal.setText(time);
		}
	}
	
	/**
	 * Localised name of a ringtone type for toasts; an unknown type throws
	 * IllegalArgumentException.
	 */
	private String ringtoneTypeLabel(final int ringtoneType) {
		final String label;
		switch(ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				label = getString(R.string.ringtone);
				break;
				
			case RingtoneManager.TYPE_NOTIFICATION:
				label = getString(R.string.notification_sound);
				break;
				
			case RingtoneManager.TYPE_ALARM:
				label = getString(R.string.alarm_sound);
				break;
				
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return label;
	}
	
	void setCurrentTime(final String time) {
		if (timeCurrent == null) {
			timeCurrent = (TextView) findViewById(R.id.time_current);
		}
		
		if (timeCurrent != null) {
			timeCurrent.setText(time);
		}
	}
	
	/**
	 * The text is stored in statusText even when no title view exists yet, so onSaveInstanceState
	 * still keeps it.
	 */
	final void setTrackTitle(final String title) {
		statusText = title;
		if (trackTitle == null) {
			trackTitle = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitle != null) {
			trackTitle.setText(title);
		}
	}
	
	/**
	 * Builds an unexpanded playlist skeleton with the current modes, parks it in the manager's
	 * static slot and sends EXPAND with the resource IDs of the track files, titles, descriptions
	 * and types, asking the manager to save the result. The outcome arrives as PLAYLIST_EXPANDED
	 * or an ERROR broadcast, which hide the progress shown here.
	 */
	final void expandPlaylist() {
		Intent playlistIntent = new Intent("com.QuariBex.Audio54014.PlaylistManager.action.EXPAND", 
			null, getApplicationContext(),
			Audio54014_PlaylistManager.class);
		
		Playlist listToExpand = new PlaylistExpander(this)
			.setPath("Audio54014/playlist_427888_408968_54014")
			.setExpandMode(ExpandMode.AUTOMATIC)
			.setPlaylistMode(getPlaylistMode())
			.setRepeatMode(getRepeatMode())
			.setActivityClassName(getClass().getName())
			.build();
		
		if (listToExpand != null) {
			Audio54014_PlaylistManager.setPlaylist(listToExpand);
			playlistIntent.putExtra("com.QuariBex.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio54014_track_files);
			playlistIntent.putExtra("com.QuariBex.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio54014_track_titles);
			playlistIntent.putExtra("com.QuariBex.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio54014_track_descriptions);
			playlistIntent.putExtra("com.QuariBex.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio54014_track_types);
			playlistIntent.putExtra("com.QuariBex.PlaylistManager.extra.FILENAME",
				"Audio54014_playlist.json");
			playlistIntent.putExtra("com.QuariBex.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
			startService(playlistIntent);
			showRefreshProgress();
		} else {
			// If no skeleton could be built, the list is refreshed with whatever playlist is
			// already held.
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			updateList(getListView());
		}
	}
	
	/**
	 * Reads the "REPEAT_MODE" name written by setRepeatMode and falls back to OFF when none is
	 * stored; valueOf throws if the stored text is not a RepeatMode constant name.
	 */
	final RepeatMode getRepeatMode() {
		RepeatMode mode = null;
		SharedPreferences prefs = getSharedPreferences("com.QuariBex.AudioActivity",
			Context.MODE_PRIVATE);
		if (prefs != null) {
			mode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
		}
		
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.getRepeatMode();
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = RepeatMode.OFF;
			}
		}

		return mode;
	}

	/**
	 * Reads the "PLAYLIST_MODE" name written by setPlaylistMode and falls back to SEQUENTIAL when
	 * none is stored; valueOf throws if the stored text is not a PlaylistMode constant name.
	 */
	final PlaylistMode getPlaylistMode() {
		PlaylistMode mode = null;
		SharedPreferences prefs = getSharedPreferences("com.QuariBex.AudioActivity",
			Context.MODE_PRIVATE);
		if (prefs != null) {
			mode = PlaylistMode.valueOf(prefs.getString("PLAYLIST_MODE",
				PlaylistMode.SEQUENTIAL.name()));
		}
		
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.getPlaylistMode();
			} else if (audioService != null) {
				mode = audioService.getPlaylistMode();
			} else {
				mode = PlaylistMode.SEQUENTIAL;
			}
		}
		
		return mode;
	}
	
	/**
	 * Stores the first visible row and its top pixel offset so updateList can scroll back exactly:
	 * a first row scrolled 20 pixels off the top gives index of that row and top -20. The player
	 * state and current track are stored only when a playlist exists.
	 */
	private void saveListPosition() {
		int index = getListView().getFirstVisiblePosition();
		View v = getListView().getChildAt(0);
		// An empty list has no child row, so the offset is 0.
		int top = (v == null) ? 0 : v.getTop();
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt("listIndex", index);
				editor.putInt("listTop", top);
				if (playlist != null) {
					PlayerState state = playlist.getPlayerState();
					editor.putString("playerState", state.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	/**
	 * False when either the service or the playlist is missing; otherwise true only when this
	 * playlist matches the service's list.
	 */
	final boolean isPlayingThisPlaylist() {
		
		boolean retVal = false;
		
		if (audioService != null && playlist != null) {
			Playlist service = audioService.getPlaylist();
			
			retVal = playlist.matches(service);
		}
		
		return retVal;
	}
	
	/**
	 * Does nothing until the current-time view has been found; otherwise it stops the ticker and
	 * forces the time visible.
	 */
	private void stopBlinking() {
		if (blinkTicker != null && timeCurrent != null) {
			blinkTicker.stop();
			timeCurrent.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * A missing telephony manager counts as available; otherwise any phone type other than
	 * PHONE_TYPE_NONE counts.
	 */
	private boolean isTelephonyAvailable() {
		boolean telephonyAvailable = false;
		TelephonyManager telephonyManager =
			(TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		
		if (telephonyManager == null) {
			telephonyAvailable = true;
		} else if (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
			telephonyAvailable = true;
		}
		
		return telephonyAvailable;
	}
	
	/**
	 * Share text comes from the service's now-playing text when it has a track, plus the stream
	 * URI for radio; otherwise from the current playlist item through describeItem; if both yield
	 * nothing, from the app name.
	 */
	private Intent buildShareIntent() {
		String shareText = "";
		
		if (audioService != null && audioService.hasTrack()) {
			final String playbackText = audioService.getNowPlayingText();
			if (playbackText != null && playbackText.length() > 0
				&& !playbackText.equals(getString(R.string.no_track))) {
				
				shareText = getString(R.string.listening_to, playbackText);
			}
			
			AudioItem item = audioService.getCurrentItem();
			if (item != null && item.isRadioStream()) {
				if (shareText.length() > 0) {
					shareText += " ";
				}

				shareText += item.getUri();
			}
			
		} else if (playlist != null && playlist.getCurrentIndex() != -1) {
			shareText = describeItem(playlist.getCurrentItem());
		}
		
		if (shareText.length() == 0) {
			shareText = getString(R.string.listening_to,
				ActionBarHelper.getAppName(this, themeType));
		}
		
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, shareText);
		return intent;
	}
	
	/**
	 * Before the menu exists the request is only recorded; onCreateOptionsMenu calls back here
	 * once refreshMenuItem is set.
	 */
	private void showRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			progressPending = false;
		} else {
			progressPending = true;
		}
	}
	
	/**
	 * Re-finds the seek bar if onStop dropped it, then shows zero progress and "0:00".
	 */
	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}
	
	/**
	 * Also clears a pending request, so a menu created later does not start the progress again.
	 */
	final void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		progressPending = false;
	}
	
	void startBlinking() {
		if (blinkTicker != null) {
			blinkTicker.start();
		}
	}
	
	/**
	 * Both indicators are set from the stored preferences, not from the playlist or the service.
	 */
	void updateIndicators() {
		updateShuffleIndicator(getPlaylistMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/**
	 * Track info state shown by onPrepareDialog and carried through onSaveInstanceState and
	 * onCreate so the dialog survives recreation.
	 */
	int trackInfoScrollY;
	
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	
	// Context menu group IDs.
	static final int CONTEXT_MENU_RINGTONE = 1;
	static final int CONTEXT_MENU_NOTIFICATION_SOUND = 2;
	static final int CONTEXT_MENU_ALARM_SOUND = 3;
	static final int CONTEXT_MENU_SHARE = 4;
	static final int TRACK_INFO = 6;
	static final int PLAY_ALL_AFTER_DOWNLOADING = 11;
	static final int DOWNLOAD_WITHOUT_PLAYING = 12;
	static final int CANCEL_DOWNLOAD_ALL = 13;
	static final int PLAY_ITEM = 14;
	static final int PLAY_ALL = 15;
	static final int PAUSE_ITEM = 16;
	static final int STOP_ITEM = 17;
	static final int RESET_TRACK_POSITION = 18;
	static final int DELETE_FILE = 19;
	
	// Dialog IDs.
	final static int DIALOG_ABOUT = 0;
	final static int DIALOG_TRACK_INFO = 2;
	final static int DIALOG_TRACK_INFO_PROGRESS = 3;
	/**
	 * Inflated in onCreateDialog and filled on each onPrepareDialog call.
	 */
	private View trackInfoView;
	/**
	 * Task started by onPrepareDialog to fetch track info; onDestroy cancels it.
	 */
	TrackInfoTask trackInfoTask;
	AudioItem trackInfoItem;
	boolean showingTrackInfo;
	
	CacheStore cacheStore;
	boolean cacheServiceBound;
	boolean blinkShowsTime = false;
	
	/**
	 * Stop sends the service's stop action. Refresh saves the list position first so updateList
	 * can scroll back after the expanded list arrives. Repeat items are handled only when a
	 * playlist exists, and any item this switch leaves unhandled, the shuffle ones included, goes
	 * on to ActionBarHelper and then the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean handled = false;
		final int itemId = item.getItemId();
		switch (itemId) {
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
				
			case R.id.refresh:
				saveListPosition();
				expandPlaylist();
				handled = true;
				break;
				
			case R.id.share:
				startActivity(buildShareIntent());
				handled = true;
				break;
				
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
				
			// Whatever the state, this item only shows the "no current track" toast.
			case R.id.goto_current_track:
				if (playlist != null) {
					@SuppressWarnings("unused")
					final AudioService service = audioService;
				}
				Toast.makeText(
					this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
				
			default:
				break;
		}

		return handled || ActionBarHelper.handleOptionsItem(this, item)
			|| super.onOptionsItemSelected(item);
	}

	/**
	 * Checks the submenu entry matching the stored modes each time the menu is shown; any shuffle
	 * mode other than SEQUENTIAL checks the shuffle-on entry, and an unknown repeat mode checks
	 * repeat-off.
	 */
	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		final MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
        	final SubMenu subMenu = shuffleMenuItem.getSubMenu();
        	if (subMenu != null) {
        		int shuffleItem = R.id.shuffle_mode_on;
        		PlaylistMode mode = getPlaylistMode();
        		if (mode == PlaylistMode.SEQUENTIAL) {
        			shuffleItem = R.id.shuffle_mode_off;
        		}
        		
        		MenuItem menuItem = subMenu.findItem(shuffleItem);
        		if (menuItem != null) {
        			menuItem.setChecked(true);
        		}
        	}
        }
        
        final MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
        	final SubMenu subMenu = repeatMenuItem.getSubMenu();
        	if (subMenu != null) {
        		final RepeatMode mode = getRepeatMode();
        		int repeatItem;
        		switch (mode) {
        			case OFF:
        				repeatItem = R.id.repeat_mode_off;
        				break;
        			case ONE_TRACK:
        				repeatItem = R.id.repeat_mode_single;
        				break;
        			case ALL_TRACKS:
        				repeatItem = R.id.repeat_mode_all;
        				break;
        			default:
        				repeatItem = R.id.repeat_mode_off;
        				break;
        		}
        		
        		MenuItem menuItem = subMenu.findItem(repeatItem);
        		if (menuItem != null) {
        			menuItem.setChecked(true);
        		}		
        	}
        }
    	return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * Creates the about dialog, the track info dialog around trackInfoView, and an indeterminate
	 * progress dialog whose cancel listener receives this activity; other IDs go to the
	 * superclass.
	 */
	@Override
	protected Dialog onCreateDialog(final int id) {
		final Dialog dialog;
		
		switch (id) {
			case DIALOG_ABOUT:
				dialog = AboutDialog.createDialog(this);
				break;
				
			case DIALOG_TRACK_INFO:
				trackInfoView =
					LayoutInflater.from(this)
						.inflate(R.layout.audio_track_info, null);
				dialog =
					new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok,
							new ClickDismissListener(this))
						.setOnCancelListener(
							new CancelDialogListener(this))
						.create();
				break;
				
			case DIALOG_TRACK_INFO_PROGRESS:
				final ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(
					getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(
					new CancelTaskListener(this));
				break;
				
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		
		return dialog;
	}
	
	/**
	 * For the track info dialog, each of artist, album, year, shoutcast and description shows its
	 * heading, divider and text when the value is non-empty and hides all three otherwise; a
	 * missing title shows the track_has_no_title text instead.
	 */
	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleHeading = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleHeading != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleHeading.setText(trackInfoTitle);
					} else {
						titleHeading.setText(this.getString(R.string.track_has_no_title));
					}
				}
				
				View headingView = trackInfoView.findViewById(R.id.artist_heading);
				View lineView = trackInfoView.findViewById(R.id.artist_line);
				TextView infoTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (infoTextView != null) {
						infoTextView.setText(trackInfoArtist);
						infoTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (infoTextView != null) {
						infoTextView.setVisibility(View.GONE);
					}
				}
				
				headingView = trackInfoView.findViewById(R.id.album_heading);
				lineView = trackInfoView.findViewById(R.id.album_line);
				infoTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
				
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (infoTextView != null) {
						infoTextView.setText(trackInfoAlbum);
						infoTextView.setVisibility(View.VISIBLE);
					}

				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (infoTextView != null) {
						infoTextView.setVisibility(View.GONE);
					}
				}
				
				headingView = trackInfoView.findViewById(R.id.year_heading);
				lineView = trackInfoView.findViewById(R.id.year_line);
				infoTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
				
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (infoTextView != null) {
						infoTextView.setText(trackInfoYear);
						infoTextView.setVisibility(View.VISIBLE);
					}

				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (infoTextView != null) {
						infoTextView.setVisibility(View.GONE);
					}
				}
				
				headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = trackInfoView.findViewById(R.id.shoutcast_line);
				infoTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (infoTextView != null) {
						infoTextView.setText(trackInfoShoutcast);
						infoTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (infoTextView != null) {
						infoTextView.setVisibility(View.GONE);
					}
				}
				
				headingView = trackInfoView.findViewById(R.id.description_heading);
				lineView = trackInfoView.findViewById(R.id.description_line);
				infoTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
				
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
				
					if (infoTextView != null) {
						infoTextView.setText(trackInfoDescription);
						infoTextView.setVisibility(View.VISIBLE);
						
						// The scroll is posted so it runs after the dialog has laid out the
						// description.
						ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Audio54014_ScrollRunnable(this, scrollView));
						}
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (infoTextView != null) {
						infoTextView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == DIALOG_TRACK_INFO_PROGRESS) {
			AudioItem item = trackInfoItem;
			if (item != null) {
				if (item.getTrackType().isLiveStream()) {
					trackInfoItem = item;

					final ShowMetadataCallback showCallback =
						new ShowMetadataCallback(this, item);
					final StreamInfoTask streamTask = new StreamInfoTask(showCallback);
					trackInfoTask = streamTask;
					streamTask.execute(new String[] {item.getUri()});

				} else {

					trackInfoItem = item;

					final ShowTrackInfoCallback showCallback =
						new ShowTrackInfoCallback(this, item);

					if (item.isAsset()) {
						final MetadataRetrieverTask retrieverTask =
							new MetadataRetrieverTask(showCallback);
						trackInfoTask = retrieverTask;
						try {
							String relPath = item.getUri();

							// Asset paths are relative to the playlist folder, or to the fixed
							// folder when no playlist exists: folder
							// "Audio54014/playlist_427888_408968_54014" and URI "a.mp3" give
							// "Audio54014/playlist_427888_408968_54014/a.mp3". An empty folder
							// leaves the URI as it is.
							String relDir = (playlist != null) ? playlist.getFolder() : "Audio54014/playlist_427888_408968_54014";

							if (relDir != null && !"".equals(relDir)) {
								relPath = relDir + "/" + relPath;
							}

							retrieverTask.execute(
								new AssetFileDescriptor[] {getAssets().openFd(relPath)});
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;

							if (handler != null) {
								handler.post(new ShowTrackInfoRunnable(
									this, item));
							}
						}

					} else {
						final LocalInfoTask localTask = new LocalInfoTask(showCallback);
						trackInfoTask = localTask;
						localTask.execute(new String[] { item.getUri() });
					}
				}
			} else {
				// With no item to look up, an error toast is posted instead.
				if (handler != null) {
					handler.post(new ToastErrorRunnable(this));
				}
			}
		}
	}

	/*
	 * Builds the context menu shown when the user presses and holds
	 * an audio item. The item ID of each entry is the list position.
	 */
	@Override
	public void onCreateContextMenu(final ContextMenu menu, final View v,
		final ContextMenu.ContextMenuInfo menuInfo) {

		super.onCreateContextMenu(menu, v, menuInfo);
		
		AdapterView.AdapterContextMenuInfo info =
			(AdapterView.AdapterContextMenuInfo) menuInfo;
		
		// info.position is a visible row; adding listOffset gives the playlist index used for the
		// lookup, while the added items still carry the visible position.
		final int position = info.position + listOffset;
		
		if (playlist != null && playlist.isValidIndex(position)) {
			final AudioItem item = playlist.getItem(position);
			
			if (item != null) {
				menu.setHeaderTitle(item.getTitle());

				menu.add(TRACK_INFO, info.position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
		
			// The ringtone entry also needs telephony, matching the check in setRingtone.
			if (ringtoneEnabled && isTelephonyAvailable()) {
				menu.add(CONTEXT_MENU_RINGTONE, info.position, 0, R.string.audio_context_menu_ringtone);
			}
		
			if (notificationEnabled) {
				menu.add(CONTEXT_MENU_NOTIFICATION_SOUND, info.position, 0, R.string.audio_context_menu_notification_sound);
			}
		
			if (alarmEnabled) {
				menu.add(CONTEXT_MENU_ALARM_SOUND, info.position, 0, R.string.audio_context_menu_alarm_sound);
			}
		
			if (shareEnabled) {
				menu.add(CONTEXT_MENU_SHARE, info.position, 0, R.string.audio_context_menu_share);
			}
		}
	}
	
	/*
	 * Handles a selection from the context menu shown when the user
	 * presses and holds an audio item.
	 */
	@Override
	public boolean onContextItemSelected(final android.view.MenuItem item) {
		boolean result = true;
		// The item ID is the visible row stored by onCreateContextMenu; -1 or an unknown group
		// goes to the superclass.
		int position = item.getItemId();
		final Intent intent;
		
		if (position != -1) {
			position += listOffset;
			
			switch (item.getGroupId()) {
				case CONTEXT_MENU_RINGTONE:
					if (ringtoneEnabled) {
						setRingtone(position, RingtoneManager.TYPE_RINGTONE);
					}
					break;
					
				case CONTEXT_MENU_NOTIFICATION_SOUND:
					if (notificationEnabled) {
						setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
					}
					break;
					
				case CONTEXT_MENU_ALARM_SOUND:
					if (alarmEnabled) {
						setRingtone(position, RingtoneManager.TYPE_ALARM);
					}
					break;
					
				// Builds a plain-text send intent from describeItem for the chosen row, falling
				// back to the app name when that text is empty; toasts report a missing item or
				// playlist.
				case CONTEXT_MENU_SHARE:
					if (shareEnabled) {
						Intent sendIntent = null;

						if (playlist != null) {
							AudioItem playerItem = playlist.getItem(position);
							if (playerItem != null) {
								String shareText = describeItem(playerItem);

								if (shareText.length() == 0) {
									shareText = getString(R.string.listening_to,
										ActionBarHelper.getAppName(this, this.themeType));
								}

								sendIntent = new Intent(Intent.ACTION_SEND);
								sendIntent.setType("text/plain");
								sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
							} else {
								Toast.makeText(
									this, R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
						}
						
						if (sendIntent != null) {
							startActivity(sendIntent);
						}
					}
					break;
					
				// Only records the item and opens the progress dialog; onPrepareDialog then starts
				// the lookup.
				case TRACK_INFO:
					if (playlist != null) {
						AudioItem itemToSearch = playlist.getItem(position);
						if (itemToSearch != null) {
							itemToSearch.getTrackType().isLiveStream();
							trackInfoItem = itemToSearch;
							showDialog(DIALOG_TRACK_INFO_PROGRESS);
						}
					}
					break;

				// Cacheable items that are not live streams are downloaded through the bound cache
				// service when there is one, else by starting AudioCacheService with a DOWNLOAD
				// intent; the third argument of startDownload matches the AUTOPLAY extra, true
				// here and false in the next case.
				case PLAY_ALL_AFTER_DOWNLOADING:
					// Download if necessary, then play.
					if (playlist != null) {
						AudioItem itemToPlay = playlist.getItem(position);
						if (itemToPlay != null) {
							if (itemToPlay.isCacheable()) {
								if (!itemToPlay.getTrackType().isLiveStream()) {
									if (audioCacheService != null) {
										audioCacheService.startDownload(
											itemToPlay.getUri(), false, true);
									} else {
										intent =
										new Intent("com.QuariBex.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(),
											AudioCacheService.class);
										intent.putExtra("com.QuariBex.extra.FROM_URI",
											itemToPlay.getUri());
										intent.putExtra("com.QuariBex.extra.AUTOPLAY", true);
										startService(intent);
									}
								}
							}
						}
					}
					break;

				case DOWNLOAD_WITHOUT_PLAYING:
					// Download if necessary, without playing.
					if (playlist != null) {
						AudioItem itemToPlay = playlist.getItem(position);
						if (itemToPlay != null) {
							if (itemToPlay.isCacheable()) {
								if (!itemToPlay.getTrackType().isLiveStream()) {
									if (audioCacheService != null) {
										audioCacheService.startDownload(
											itemToPlay.getUri(), false, false);
									} else {
										intent =
										new Intent("com.QuariBex.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(),
											AudioCacheService.class);
										intent.putExtra("com.QuariBex.extra.FROM_URI",
											itemToPlay.getUri());
										intent.putExtra("com.QuariBex.extra.AUTOPLAY", false);
										startService(intent);
									}
								}
							}
						}
					}
					break;

				// Cancelling needs a bound cache service; there is no intent fallback.
				case CANCEL_DOWNLOAD_ALL:
					if (playlist != null && audioCacheService != null) {
						AudioItem itemToCancel = playlist.getItem(position);
						if (itemToCancel != null) {
							audioCacheService.cancelDownload(itemToCancel.getUri());
						}
					}
					break;

				case PLAY_ITEM:
					playTrack(position);
					break;

				case PLAY_ALL:
					playTrack(position);
					break;

				// Pause and stop act only when the service holds this playlist and the row is its
				// current track; other rows are ignored.
				case PAUSE_ITEM:
					if (audioService != null && playlist != null) {
						Playlist service = audioService.getPlaylist();

						boolean listLoadComplete =
							playlist.matches(service);
						
						if (listLoadComplete && playlist.isCurrentIndex(position)) {
							audioService.refreshPlaylist();
							audioService.setAutoResume(false);

							intent = new Intent(audioService.getPauseAction(),
								null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;

				case STOP_ITEM:
					if (audioService != null && playlist != null) {
						Playlist service = audioService.getPlaylist();

						boolean listLoadComplete =
							playlist.matches(service);
						
						if (listLoadComplete && playlist.isCurrentIndex(position)) {
							audioService.refreshPlaylist();
							audioService.setAutoResume(false);

							intent = new Intent(audioService.getStopAction(),
								null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;

				// For the playing track the player seeks to zero and the cached progress is reset;
				// for any other row only the cached progress is reset, which needs a bound cache
				// service. The rows are redrawn only when something changed.
				case RESET_TRACK_POSITION:
					boolean updateUI = false;
					if (audioService != null && playlist != null) {
						Playlist service = audioService.getPlaylist();

						boolean listLoadComplete =
							playlist.matches(service);
						
						if (listLoadComplete && playlist.isCurrentIndex(position)) {
							audioService.refreshPlaylist();
							audioService.setAutoResume(false);
							audioService.seekTo(0);
							updateUI = true;

							if (audioCacheService != null) {
								audioCacheService.setProgress(
									playlist.getTrackKey(position), 0);
							}
						} else {
							if (audioCacheService != null) {
								audioCacheService.setProgress(
									playlist.getTrackKey(position), 0);
								updateUI = true;
							}
						}
					}
					
					if (updateUI) {
						BaseAdapter adapter =
							(BaseAdapter) getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					break;

				// Deletes the cached file through the bound service, or by starting
				// AudioCacheService with a DELETE intent.
				case DELETE_FILE:
					// Delete file.
					if (playlist != null) {
						AudioItem itemToDelete = playlist.getItem(position);
						if (itemToDelete != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteCachedFile(itemToDelete.getUri());
							} else {
								intent =
								new Intent("com.QuariBex.AudioCache.action.DELETE",
									null, getApplicationContext(),
									AudioCacheService.class);
								intent.putExtra("com.QuariBex.extra.FROM_URI",
									itemToDelete.getUri());
								startService(intent);
							}
						}
					}
					break;
				
				default:
					result = super.onContextItemSelected(item);
					break;
			}
		} else {
			result = super.onContextItemSelected(item);
		}

		return result;
	}
	
	/**
	 * Negative positions are ignored; any other row starts playing through playTrack.
	 */
	@Override
	protected void onListItemClick(final ListView list, final View listView,
		final int visiblePosition, final long id) {
		
		final int position = visiblePosition + listOffset;

		if (position >= 0) {
			playTrack(position);
		}

		super.onListItemClick(list, listView, visiblePosition, id);
	}

	/**
	 * Play sends the playlist's current index, or 0 when there is no playlist. Previous and next
	 * go to the service when it holds this playlist, otherwise they only move this list's current
	 * index and redraw the rows without starting playback. The shuffle box toggles between
	 * SEQUENTIAL and SHUFFLE, and the repeat box cycles OFF, ONE_TRACK, ALL_TRACKS and back to
	 * OFF, each with a toast.
	 */
	@Override
	public void onClick(final View view) {
		if (view != null) {
			final Intent intent;

			int viewId = view.getId();
			if (viewId == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.refreshPlaylist();
					intent = new Intent(audioService.getPlayAction(), null,
						this, audioService.getClass());
					int index = -1;
					if (playlist != null) {
						index = playlist.getCurrentIndex();
					} else {
						index = 0;
					}
					intent.putExtra("com.QuariBex.extra.TRACK_INDEX", index);
					intent.putExtra("com.QuariBex.extra.PLAYER_TYPE", 0);
					startService(intent);
				}

			} else if (viewId == R.id.pause) {
				if (audioService != null) {
					intent = new Intent(audioService.getPauseAction(),
						null, this, audioService.getClass());
					startService(intent);
				}

			} else if (viewId == R.id.stop) {
				if (audioService != null) {
					intent = new Intent(audioService.getStopAction(), null,
						this, audioService.getClass());
					startService(intent);
				}

			} else if (viewId == R.id.prev) {
				if (isPlayingThisPlaylist()) {
					intent = new Intent(audioService.getPreviousAction(), null,
						this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.moveToPrevious();

					BaseAdapter adapter =
						(BaseAdapter) getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				
			} else if (viewId == R.id.next) {
				if (isPlayingThisPlaylist()) {
					intent = new Intent(audioService.getNextAction(), null,
						this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.moveToNext(NextTrackReason.MANUAL);
					
					BaseAdapter adapter =
						(BaseAdapter) getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (viewId == R.id.indicator_shuffle_box) {
				PlaylistMode mode = getPlaylistMode();

				if (mode == PlaylistMode.SEQUENTIAL) {
					setPlaylistMode(PlaylistMode.SHUFFLE,
						"Shuffle is on.");
				} else {
					setPlaylistMode(PlaylistMode.SEQUENTIAL,
						"Shuffle is off.");
				}
			} else if (viewId == R.id.indicator_repeat_box) {
				final RepeatMode mode = getRepeatMode();
				
				switch (mode) {
					case OFF:
						setRepeatMode(RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(RepeatMode.OFF,
							getString(R.string.repeat_is_off));
						break;
					default:
						break;	
				}
			}
		}
	}
	
	/**
	 * The list position is written to preferences on every pause so updateList can restore it even
	 * after the process is gone.
	 */
	@Override
	protected void onPause() {
		ActivityLifecycleHook.onPause(this);
		super.onPause();
		saveListPosition();
		
		configRetained = false;
	}

	/**
	 * The ListView state is applied in onResume rather than here.
	 */
	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		listState = savedInstanceState.getParcelable("listState");
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (listState != null) {
			getListView().onRestoreInstanceState(listState);
			listState = null;
		}
		ActivityLifecycleHook.onResume(this);
	}

	/**
	 * Marks that the activity is being recreated for a configuration change, until the next
	 * onPause.
	 */
	@Override
	public Object onRetainNonConfigurationInstance() {
		configRetained = true;

		return super.onRetainNonConfigurationInstance();
	}

	/**
	 * Saves the list state and the track info text; the pending item is written only when
	 * non-null, because onCreate uses its presence to tell a lookup that was still running. The
	 * dialog scroll offset is saved only while the dialog is shown.
	 */
	@Override
	public void onSaveInstanceState(final Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		
		listState = getListView().onSaveInstanceState();
		savedInstanceState.putParcelable("listState", listState);
		
		if (trackInfoItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
		ActivityLifecycleHook.onStart(this);

		ActionBarHelper.updateNavigation(getSupportActionBar(), themeType);
		
		// Player mode is re-read at every start.
		playerType = PodcastPreferences.getPlayerMode(this);
		
		// Bind to the audio service and register receivers here;
		// onStop() undoes both.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			
			Intent intent = new Intent("com.QuariBex.audio.action.START", null, this,
				AudioService.class);
			intent.putExtra("com.QuariBex.extra.PLAYER_TYPE", 0);
			
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
				
		// Receivers are created only when the field is null, and onStop clears the fields, so each
		// start registers each receiver exactly once.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.QuariBex.broadcast.STATE_CHANGED");
			filter.addAction("com.QuariBex.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.QuariBex.broadcast.POSITION_CHANGED");
			filter.addAction("com.QuariBex.broadcast.TRACK_CHANGED");
			filter.addAction("com.QuariBex.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			audioServiceReceiver = new AudioServiceReceiver(this);
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}
		
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.QuariBex.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.QuariBex.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			setRingtoneReceiver = new SetRingtoneReceiver(this);
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, filter);
			}
		}
		
		if (playlistManagerReceiver == null) {
			IntentFilter filter =
				new IntentFilter("com.QuariBex.Audio54014.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.QuariBex.Audio54014.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.QuariBex.Audio54014.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.QuariBex.Audio54014.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.QuariBex.Audio54014.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver =
				new PlaylistManagerReceiver(this);
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
			}
		}
		
		// Reloads the seek bar and title, which onStop dropped.
		updateSeekBar();
	}
	
	@Override
	protected void onUserLeaveHint() {
		@SuppressWarnings("unused")
		final AudioService service = audioService;
	}
	
	/**
	 * For expandable playlists the manager's saved status decides what to do: EXPANDED expands the
	 * list again, SAVED reloads the saved file if it is less than a day old.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		
		if (playlistExpandable) {
			ActivityLifecycleHook.onRestart();
					
			PlaylistStatus status = Audio54014_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}
	
	/**
	 * The playlist is saved only when expandable and the manager is not already saving or
	 * expanding. The refresh task, service binding and receivers are released, and the cached
	 * title and seek bar views are dropped so the next start looks them up again.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		
		if (playlistExpandable &&
			!Audio54014_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		
		if (refreshTask != null) {
			refreshTask.cancel(true);
			refreshTask = null;
		}

		if (serviceBound || bindRequested) {
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}
		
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

		trackTitle = null;
		seekBar = null;
		
		hideRefreshProgress();

		ActivityLifecycleHook.onStop(this);
	}
	
	/**
	 * Builds the controls, wires the click listeners and action bar, restores saved track info and
	 * status text, and then gets a playlist: an expandable one is requested from the playlist
	 * manager, a plain one is built at once from the track resources. When the manager is already
	 * loading or expanding, no new request is made.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_list);
		
		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the inflated layout's own view IDs, which the lookups of the play, pause
			// and other controls rely on.
			viewStub.setInflatedId(View.NO_ID);
			View controls = viewStub.inflate();
			if (controls == null) {
				viewStub.setVisibility(View.GONE);
			} else {
				TextView titleView = (TextView) controls.findViewById(R.id.track_title);
				if (titleView != null) {
					try {
						// If ColorParser throws IllegalArgumentException, the title keeps its
						// layout colour.
						titleView.setTextColor(ColorParser.parseColor("#bebebe"));
					} catch (IllegalArgumentException e) {
					
					}
				}
			}
		}
		
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		
		ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}
		
		imageButton = (ImageButton) findViewById(R.id.next);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}

		View indicatorButton = findViewById(R.id.indicator_shuffle_box);
		if (indicatorButton != null) {
			indicatorButton.setOnClickListener(this);
		}
		
		indicatorButton = findViewById(R.id.indicator_repeat_box);
		if (indicatorButton != null) {
			indicatorButton.setOnClickListener(this);
		}

        if (themeType == -1) {
        	themeType = ActionBarHelper.getNavigationMode(this);
        }
        
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
        	ActionBarHelper.setupActionBar(actionBar, false,
        		homeAsUpHelper.shouldUseHomeAsUp(this, "classic"));
        	
        	ActionBarHelper.setupNavigation(this, actionBar, themeType);
        }
		
		final ListView list = getListView();
		registerForContextMenu(list);
		
		backgroundImage = (ImageView) findViewById(R.id.background_image);
		if (backgroundImage != null) {
			ImageLoader.loadImage(backgroundImage, getResources(),
				R.drawable.audio54014_background_image);
		}
		
		View background = findViewById(R.id.background_frosting);
		if (background != null) {
			// ARGB colour: alpha 0x7f makes the grey 0x333333 about half transparent over the
			// background image.
			background.setBackgroundColor(0x7f333333);
		}
		
		// A track info dialog that was showing or still loading when the activity was destroyed
		// makes the playlist load with a maximum age of 0.
		boolean showTrackInfoDialog = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
				showTrackInfoDialog = true;
			} else {
				showTrackInfoDialog = showingTrackInfo;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}			
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Only a fresh start hands the playlist to the player service.
		needsPlaylistLoad = savedInstanceState == null;
		
		// Only when the manager is idle does a new load or build start; a busy manager will still
		// broadcast its result to the receiver registered in onStart.
		if (!Audio54014_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
				R.array.Audio54014_track_types,
				R.array.Audio54014_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				long maxAge = DateUtils.DAY_IN_MILLIS;
				if (showingTrackInfo || showTrackInfoDialog) {
					maxAge = 0L;
				}
				loadPlaylist(maxAge);
			} else {
				// Plain playlists are built in place with the stored modes and shown right away.
				playlist = new PlaylistExpander(this)
					.setPath("Audio54014/playlist_427888_408968_54014")
					.setTrackResources(this,
							R.array.Audio54014_track_files,
							R.array.Audio54014_track_titles,
							R.array.Audio54014_track_descriptions,
							R.array.Audio54014_track_types)
					.setExpandMode(ExpandMode.AUTOMATIC).setPlaylistMode(getPlaylistMode())
					.setRepeatMode(getRepeatMode())
					.setActivityClassName(getClass().getName())
					.build();

				updateList(list);
			}
		} else {
			// While the manager is busy, expandability is worked out again only on a fresh start;
			// a recreated activity keeps the restored value. An expand already in progress shows
			// the refresh progress.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio54014_track_types,
					R.array.Audio54014_track_files);
				needRefreshAction = playlistExpandable;
			}
			
			if (Audio54014_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}

		// Volume keys adjust the music stream while this screen is in front.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		ActivityLifecycleHook.onCreate(this);
		ActivityHelper.init(this);
		
		WindowManager winManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = winManager.getDefaultDisplay();
		
		if (display != null) {
			displayRotation = display.getRotation();
		}
	}
	
	/**
	 * The share provider gets its intent when the menu is created, so its text reflects the player
	 * state at that moment. The refresh item is kept only when needRefreshAction is set, and a
	 * pending progress request is applied as soon as the item is found.
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		final MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		
		if (shareMenuEnabled) {
			final MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				ShareActionProvider provider =
					(ShareActionProvider) shareItem.getActionProvider();
				provider.setShareHistoryFileName("share_history.xml");
				
				Intent intent = buildShareIntent();
				provider.setShareIntent(intent);
			}
		} else {
			menu.removeItem(R.id.share);
		}

		inflater.inflate(R.menu.default_options_menu, menu);
		
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(menu);
    }
	
	@Override
	protected void onActivityResult(final int requestCode,
		final int resultCode, final Intent data) {
	
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		ActivityLifecycleHook.onBackPressed(this);
		super.onBackPressed();
	}

	/**
	 * Cancels any track info task and drops the service, item and background drawable references
	 * held by this activity.
	 */
	@Override
	protected void onDestroy() {
	
		ActivityLifecycleHook.onDestroy(this);
		super.onDestroy();
		
		@SuppressWarnings("unused")
		final AudioService service = audioService;
		
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		
		if (backgroundImage != null) {
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}
	
	/**
	 * Always re-finds the seek bar. It is enabled only when the service holds this playlist; then
	 * its maximum is the service duration, a position of -1 shows 0 and "0:00", a duration of -1
	 * shows "0:00" as total, and a playing service gets progressRunnable posted one second later.
	 * The change listener and the play and pause buttons are refreshed on every call.
	 */
	final void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		
		if (seekBar != null) {
			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
				
					if (trackTitle == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTime(TimeFormatter.format(duration));
					} else {
						setTotalTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				
				seekBar.setOnSeekBarChangeListener(new Audio54014_SeekBarListener(this));
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}
	
	/**
	 * Parks the current playlist in the manager's static slot and asks the manager to write it to
	 * the JSON file; the resulting PLAYLIST_SAVED broadcast changes nothing in the UI.
	 */
	final void savePlaylist() {
		Intent playlistIntent =
			new Intent("com.QuariBex.Audio54014.PlaylistManager.action.SAVE", 
				null, this, Audio54014_PlaylistManager.class);
		playlistIntent.putExtra("com.QuariBex.PlaylistManager.extra.FILENAME",
			"Audio54014_playlist.json");
		Audio54014_PlaylistManager.setPlaylist(playlist);
		startService(playlistIntent);
	}

}
