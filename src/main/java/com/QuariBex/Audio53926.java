/*
 * Shows a bundled playlist in a list activity with play, pause, previous, next, shuffle, repeat
 * and a seek bar, and drives playback through a bound AudioService. The playlist is either built
 * directly from resource arrays or, when it is expandable, loaded, expanded and saved by the
 * Audio53926_PlaylistManager service. That service's results come back as broadcasts to
 * PlaylistManagerReceiver, and applyPlaylist passes them on to the audio service.
 * AudioServiceReceiver turns player broadcasts into seek bar, time, title and button updates, but
 * only while the service plays the same playlist the list shows. Shuffle and repeat choices live
 * in the shared preferences file "com.QuariBex.AudioActivity", and list scroll position lives in
 * the activity's own preferences. onStart binds the service and registers the three receivers;
 * onStop saves an expandable playlist, unbinds and unregisters, so the receivers exist only
 * between those two calls.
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
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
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

public class Audio53926 extends SherlockListActivity implements View.OnClickListener {
	/**
	 * Shared by every instance; onCreate asks it whether the action bar should use the home-as-up
	 * button for the "classic" style.
	 */
	static private HomeAsUpHelper themeHelper = new HomeAsUpHelper();
	
	// Dialog IDs
	private static final int DIALOG_ABOUT = 0;
	/**
	 * Dialog ids for showDialog: onCreateDialog builds the dialog once per id, and onPrepareDialog
	 * refills it each time it is shown.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 milliseconds, sent as the max-age extra on playlist loads;
	 * onCreate sends 0 instead when track info has to be restored.
	 */
	private static final long ONE_DAY = 24 * 60 * 60 * 1000;
	
	/**
	 * Scroll offset of the track info dialog's scroll view. It is written to the saved state only
	 * while that dialog is showing, and onCreate reads it back with a default of 0.
	 */
	int trackInfoScrollY;
	
	/**
	 * Stays -1 until onCreate records the rotation of the default display.
	 */
	private int lastRotation = -1;
	
	// Track info dialog
	boolean showingTrackInfo;
	/**
	 * Cancelled and cleared in onStop whenever it is set.
	 */
	private Audio53926_CacheRefreshTask loadTask;
	/**
	 * Inflated by onCreateDialog for DIALOG_TRACK_INFO; onPrepareDialog fills its rows, and
	 * onSaveInstanceState reads its scroll position.
	 */
	private View trackInfoView;
	/**
	 * These track info texts survive recreation through the saved state. A null or empty value
	 * hides that section's heading, divider line and text in onPrepareDialog.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched, set by the track info context action before the
	 * progress dialog is shown. It is parcelled under "GettingTrackInfo", and a non-null value
	 * after a restore makes onCreate load the playlist with max age 0.
	 */
	AudioItem trackInfoItem;
	CacheStore cacheStore;
	/**
	 * The running info task, so onDestroy can cancel it.
	 */
	TrackInfoTask trackInfoTask;
	
	/**
	 * Chooses the playlist source: true means the PlaylistManager service loads, expands and saves
	 * it; false means onCreate builds it directly. It is kept in the saved state.
	 */
	private boolean playlistIsExpandable;
	/**
	 * List scroll state that is captured on save, restored in onRestoreInstanceState, applied once
	 * in onResume and then cleared.
	 */
	private Parcelable listState;
	/**
	 * Set only when the options menu keeps its refresh item. Null means a spinner request must
	 * wait in refreshSpinnerPending until the menu exists.
	 */
	private MenuItem refreshMenuItem;
	private boolean refreshSpinnerPending;
	/**
	 * The refresh item stays in the options menu only while this is true.
	 */
	private boolean needsRefreshAction;
	/**
	 * True only for a fresh create, without saved state. The first bindListAdapter call that has
	 * both a playlist and a service may start track 0, and then clears it.
	 */
	boolean initialLoad;
	/**
	 * Added to list positions to turn them into playlist indices, in the context menu, in context
	 * actions and in list clicks.
	 */
	private int listOffset;
	/**
	 * Set in onRetainNonConfigurationInstance and cleared in the next onPause.
	 */
	private boolean retainingInstance;
	
	/**
	 * -1 means not read yet; onCreate fills it once from ActionBarHelper.
	 */
	int themeId = -1;
	
	/**
	 * The playlist the list shows. It may differ from the service's playlist, and
	 * isPlayingPlaylist compares the two.
	 */
	Playlist playlist;
	/**
	 * Re-read from PodcastPreferences on each onStart.
	 */
	private PlayerMode playerType = PlayerMode.STREAM;
	
	/**
	 * Null until the service connection supplies it and again after onDestroy, so the code here
	 * checks it before each use.
	 */
	AudioService audioService;
	/**
	 * Each receiver is registered in onStart only when its field is null, and unregistered and
	 * nulled in onStop. Null therefore means not registered.
	 */
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * A single toast is reused, so a new message replaces the text of the one on screen instead of
	 * queuing behind it.
	 */
	private Toast toast = null;
	
	boolean cacheServiceBound;
	/**
	 * bindRequested is set as soon as bindService is called, so onStart does not bind twice before
	 * the connection reports back. onStop unbinds when either flag is set.
	 */
	boolean serviceBound = false;
	private boolean bindRequested = false;
	/**
	 * When this is null, the download and delete context actions send intents to AudioCacheService
	 * instead of calling it.
	 */
	AudioCacheService audioCacheService;
	
	// Context menu support
	private boolean ringtoneEnabled = true;
	/**
	 * These flags gate both the context menu entries and their handlers in onContextItemSelected.
	 * shareMenuEnabled separately keeps or removes the share action in the options menu.
	 */
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	
	boolean blinkShowsTime = false;
	/**
	 * Error runnables from onPrepareDialog are posted here, so they run after dialog preparation
	 * has returned.
	 */
	private final Handler handler = new Handler();
	private ServiceConnection audioConnection = new AudioConnection(this);
	private ServiceConnection cacheConnection = new CacheConnection(this);
	
	// Playback buttons
	private ImageButton playButton;
	/**
	 * Only one of the play and pause buttons is visible at a time; updatePlayPauseButtons switches
	 * them.
	 */
	private ImageButton pauseButton;
	
	// Playback progress
	SeekBar seekBar;
	TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	BlinkTicker blinkTicker = new BlinkTicker(new Audio53926_BlinkRunnable(this));
	/**
	 * Posted one second later by updateProgress while the service is playing.
	 */
	Runnable progressRunnable = new ProgressRunnable(this);
	/**
	 * Last text given to setTrackTitle. It is kept even when the title view is missing, so it can
	 * be saved and restored.
	 */
	String statusText;
	
	/**
	 * onDestroy clears its drawables and drops the reference.
	 */
	private ImageView backgroundImage;
	
	/**
	 * Builds the share text for one item. It uses the title, then a parenthesised list of
	 * whichever of artist, album and genre are non-empty, then the URI for radio streams, and
	 * wraps the result in the listening_to string. For example, title "Song" with album "A" and
	 * genre "G" but no artist gives "Song (A, G)". A radio stream titled "X" with URI "u" gives "X
	 * u".
	 */
	private String describeItem(AudioItem trackItem) {
		String trackName = "";
		if (trackItem != null) {
			trackName = trackItem.getTitle();
			// With no title, only the URI is used (empty if that is missing too), and artist,
			// album and genre are ignored.
			if (trackName == null || trackName.length() <= 0) {
				trackName = trackItem.getUri();
				if (trackName != null && trackName.length() > 0) {
					trackName = trackItem.getUri();
				} else {
					trackName = "";
				}
			} else {
				String artist = trackItem.getArtist();
				String album = trackItem.getAlbum();
				String genre = trackItem.getGenre();
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasGenre = (genre != null && genre.length() > 0);
				// The parentheses are added only when at least one of the three parts is present,
				// so a bare title gets no empty "()".
				if (hasArtist || hasAlbum || hasGenre) {
					trackName = trackName + " (";
					if (hasArtist) {
						trackName = trackName + artist;
						if (hasAlbum) {
							trackName = trackName + ", " + album;
						}
						if (hasGenre) {
							trackName = trackName + ", " + genre;
						}
					} else if (hasAlbum) {
						trackName = trackName + album;
						if (hasGenre) {
							trackName = trackName + ", " + genre;
						}
					} else if (hasGenre) {
						trackName = trackName + genre;
					}
					trackName = trackName + ")";
				}
				// The space is added only when text already precedes the URI.
				if (trackItem.isRadioStream()) {
					if (trackName.length() > 0) {
						trackName = trackName + " ";
					}
					trackName = trackName + trackItem.getUri();
				}
			}
		}
		return getString(R.string.listening_to, trackName);
	}
	
	/**
	 * Clears the pending flag as well, so a later onCreateOptionsMenu does not start the spinner
	 * again.
	 */
	final void hideRefreshSpinner() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		refreshSpinnerPending = false;
	}
	
	/**
	 * Asks SetRingtoneService to install the track as a ringtone, notification or alarm sound. It
	 * refuses, with a toast, when external storage is not mounted, when the item is a live stream,
	 * or when a ringtone is requested on a device without telephony. ringtoneType must be
	 * one of the three RingtoneManager types, or ringtoneTypeLabel throws.
	 */
	private void setItemAsSound(int position, int ringtoneType) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem audioItem = null;
				// An out-of-range position leaves the item null and ends in the could-not-get-item
				// toast.
				if (playlist.isValidIndex(position)) {
					audioItem = playlist.getItem(position);
				}
				if (audioItem != null) {
					if (audioItem.getTrackType().isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
					} else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						// The item, the playlist folder and the type travel as extras to
						// SetRingtoneService; its RINGTONE_SET and ERROR broadcasts reach
						// SetRingtoneReceiver.
						Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
						setRingtoneIntent.putExtra("com.QuariBex.SetRingtoneService.AUDIO_ITEM", audioItem);
						setRingtoneIntent.putExtra("com.QuariBex.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
						setRingtoneIntent.putExtra("com.QuariBex.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(setRingtoneIntent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Asks the PlaylistManager service to load "Audio53926_playlist.json" with the given max age.
	 * PlaylistManagerReceiver handles the outcome: PLAYLIST_LOADED adopts the loaded list, and
	 * PLAYLIST_NOT_LOADED falls back to expandPlaylist.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.QuariBex.Audio53926.PlaylistManager.action.LOAD", null, this, Audio53926_PlaylistManager.class);
		intent.putExtra("com.QuariBex.PlaylistManager.extra.FILENAME", "Audio53926_playlist.json");
		intent.putExtra("com.QuariBex.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}
	
	/**
	 * Creates the adapter on the first call and afterwards only swaps its playlist. It then
	 * restores the scroll position that savePosition stored. On a fresh create with the service
	 * bound, it starts track 0 when the service is idle, or when it is stopped on a playlist that
	 * does not match this one.
	 */
	private void bindListAdapter(ListView listView) {
		if (listView != null) {
			if (getListAdapter() == null) {
				setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio53926));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				int listIndex = prefs.getInt("listIndex", 0);
				int listTop = prefs.getInt("listTop", 0);
				getListView().setSelectionFromTop(listIndex, listTop);
			}
			// initialLoad is cleared only once both playlist and service are present, so a call
			// made before the service connects can still autoplay on a later call.
			if (this.initialLoad && this.playlist != null && this.audioService != null) {
				boolean playlistLoaded = this.playlist.matches(this.audioService.getPlaylist());
				if (this.audioService.isIdle() || (this.audioService.isStopped() && !playlistLoaded)) {
					playTrack(0);
				}
				this.initialLoad = false;
			}
		}
	}
	
	/**
	 * Any mode other than SHUFFLE, including one added later, shows the shuffle-off icon.
	 */
	void updateShuffleIcon(PlaylistMode playlistMode) {
		ImageView shuffleIcon = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleIcon != null) {
			switch (playlistMode) {
				case SEQUENTIAL:
					shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
					break;
				case SHUFFLE:
					shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
					break;
				default:
					shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
					break;
			}
		}
	}
	
	/**
	 * Applies the mode to the activity playlist and to the service's playlist, updates the icon,
	 * saves the mode name under PLAYLIST_MODE for getPlaylistMode, and toasts a non-empty message.
	 */
	private void setPlaylistMode(PlaylistMode playlistMode, String message) {
		if (playlist != null) {
			playlist.setPlaylistMode(playlistMode);
			if (playlistMode == PlaylistMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist backgroundPlaylist = null;
		if (audioService != null) {
			backgroundPlaylist = audioService.getPlaylist();
		}
		if (backgroundPlaylist != null) {
			backgroundPlaylist.setPlaylistMode(playlistMode);
			if (playlistMode == PlaylistMode.SHUFFLE) {
				// The service playlist is reshuffled only when it is not already in the activity
				// playlist's order, so the order just shuffled above is not shuffled again.
				if (playlist == null || !backgroundPlaylist.hasSameOrder(playlist)) {
					backgroundPlaylist.shuffle();
				}
			}
		}
		updateShuffleIcon(playlistMode);
		
		SharedPreferences prefs = getSharedPreferences("com.QuariBex.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", playlistMode.name());
				// commit writes synchronously, so getPlaylistMode called right afterwards reads
				// the new value.
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}
	
	void updateRepeatIcon(RepeatMode repeatMode) {
		ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIcon != null) {
			switch (repeatMode) {
				case OFF:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
					break;
				case ONE_TRACK:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
					break;
				case ALL_TRACKS:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
					break;
				default:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
					break;
			}
		}
	}
	
	/**
	 * Applies the mode to the service and the playlist, updates the icon, saves the enum name
	 * under REPEAT_MODE for getRepeatMode, and toasts a non-empty message.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.setRepeatMode(repeatMode);
		}
		updateRepeatIcon(repeatMode);
		
		SharedPreferences prefs = getSharedPreferences("com.QuariBex.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}
	
	/**
	 * True only when the service is bound, a playlist is loaded, and the service's playlist
	 * matches it. Most playback UI updates are gated on this.
	 */
	final boolean isPlayingPlaylist() {
		boolean playingPlaylist = false;
		if (audioService != null && playlist != null) {
			// Check if the service background playlist is the same as the playlist loaded in the activity.
			if (playlist.matches(audioService.getPlaylist())) {
				playingPlaylist = true;
			}
		}
		return playingPlaylist;
	}
	
	// True when the track has a file in the audio cache.
	final boolean isCached(String uri) {
		// False without consulting the file system when the cache service is unbound or the URI is
		// null or empty.
		return audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audioCacheService.getFilePath(uri)).exists();
	}
	
	/**
	 * Null or empty messages are ignored; otherwise the text of the shared toast is replaced and
	 * it is shown again.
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
	
	/**
	 * The pause button shows only when playback is running and the service plays this list;
	 * otherwise play shows. Both buttons are looked up lazily if not cached yet.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean isPlayingPlaylist = playing && isPlayingPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlayingPlaylist) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlayingPlaylist) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	void setCurrentTime(String label) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(label);
		}
	}
	
	private void setTotalTime(String label) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(label);
		}
	}
	
	/**
	 * statusText is updated before the view lookup, so the text is remembered even when the layout
	 * has no title view.
	 */
	final void setTrackTitle(String title) {
		statusText = title; 
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}
	
	/**
	 * Marks the track current, hands the playlist to the service and sends a play intent carrying
	 * TRACK_INDEX. Only the index change happens while the service is unbound. It requires the
	 * list adapter to be set, because the item is read through it.
	 */
	void playTrack(int track) {
		if (playlist != null) {
			playlist.setCurrentIndex(track);
		}
		AudioItem audioItem = (AudioItem)getListAdapter().getItem(track);
		if (audioItem != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.refreshPlaylist();
				audioService.setAutoResume(false);
				
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.QuariBex.extra.TRACK_INDEX", track);
				startService(intent);
				
				// Dropping the cached title view makes updateProgress fetch the now-playing text
				// from the service again.
				trackTitleView = null;
				// A play started before the connection completes binds the service here; once
				// bound, the progress display is refreshed at once.
				if (!serviceBound) {
					bindRequested = true;
					bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
				} else {
					updateProgress();
				}
			}
		}
	}
	
	/**
	 * Hands a freshly loaded or expanded playlist to the service, unless the service is playing an
	 * unrelated playlist, which would otherwise be stopped. When the service list is not identical
	 * to the activity's playlist field but matches the new one, the new list's current track is
	 * chosen to follow what is playing. Finally the service's player state is copied into the new
	 * list.
	 */
	private void applyPlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist currentPlaylist = audioService.getPlaylist();
			if (currentPlaylist != null) {
				Playlist.resetShuffle();
				if (currentPlaylist.isIdenticalTo(playlist) == false) {
					// The playlist has changed
					if (!currentPlaylist.matches(newPlaylist)) {
						// The playlist bears no relation to the one being played by the service.
						// It is another playlist.  Do not change the playlist or we will stop the
						// playing playlist.
						return;
					} else {
						// The playlist is different but is an update of the one being played.
						// Select the same track.
						int currentTrack = -1;
						// If the service list's current index still holds the item the service is
						// playing, that index is kept. Otherwise the playing item is looked up in
						// the new list, first as an item and then by URI. For example, if the
						// playing item sits at index 4 in the new list, index 4 is selected; a
						// result of -1 leaves the new list's current index unchanged.
						int newTrack = currentPlaylist.getCurrentIndex();
						if (newTrack != -1) {
							AudioItem playingItem = currentPlaylist.getItem(newTrack);
							AudioItem currentItem = audioService.getCurrentItem();
							if (AudioItem.isSameTrack(playingItem, currentItem)) {
								currentTrack = newTrack;
							}
						}
						if (currentTrack == -1) {
							AudioItem currentItem = audioService.getCurrentItem();
							if (currentItem != null) {
								currentTrack = newPlaylist.indexOf(currentItem);
								if (currentTrack == -1) {
									currentTrack = newPlaylist.indexOfUri(currentItem.getUri());
								}
							}
						}
						if (newPlaylist.isValidIndex(currentTrack)) {
							newPlaylist.setCurrentIndex(currentTrack);
						}
					}
				}
				newPlaylist.setPlayerState(audioService.getState());
			}
			audioService.setPlaylist(newPlaylist);
			audioService.refreshPlaylist();
		}
	}
	
	/**
	 * Builds a base playlist with the stored shuffle and repeat modes and registers it with
	 * PlaylistManager before sending the EXPAND intent with the track resource arrays and
	 * SAVE_AFTER_EXPANDING. The refresh spinner then runs until a PLAYLIST_EXPANDED or
	 * ERROR_EXPANDING broadcast hides it. If the build returns null, the current list is rebound
	 * instead.
	 */
	final void expandPlaylist() {
		Intent intent = new Intent("com.QuariBex.Audio53926.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio53926_PlaylistManager.class);
		
		Playlist newPlaylist = new PlaylistExpander(this)
			.setPath("Audio53926/playlist_427888_408968_53926")
			.setExpandMode(ExpandMode.AUTOMATIC)
			.setPlaylistMode(getPlaylistMode())
			.setRepeatMode(getRepeatMode())
			.setActivityClassName(getClass().getName())
			.build();
		
		if (newPlaylist != null) {
			Audio53926_PlaylistManager.setCurrentPlaylist(newPlaylist);
			intent.putExtra("com.QuariBex.PlaylistManager.extra.FILES_RES_ID", R.array.Audio53926_track_files);
			intent.putExtra("com.QuariBex.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio53926_track_titles);
			intent.putExtra("com.QuariBex.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio53926_track_descriptions);
			intent.putExtra("com.QuariBex.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio53926_track_types);
			intent.putExtra("com.QuariBex.PlaylistManager.extra.FILENAME", "Audio53926_playlist.json");
			intent.putExtra("com.QuariBex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(intent);
			showRefreshSpinner();
		} else {
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			bindListAdapter(getListView());
		}
	}
	
	/**
	 * The current playlist is registered with PlaylistManager before the SAVE intent is sent; the
	 * PLAYLIST_SAVED reply is ignored.
	 */
	final void savePlaylist() {
		Intent intent = new Intent("com.QuariBex.Audio53926.PlaylistManager.action.SAVE", null, this, Audio53926_PlaylistManager.class);
		intent.putExtra("com.QuariBex.PlaylistManager.extra.FILENAME", "Audio53926_playlist.json");
		Audio53926_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	
	/**
	 * The stored name takes precedence, and a missing key yields OFF. Enum.valueOf throws
	 * IllegalArgumentException when the stored string is not a RepeatMode name. The playlist and
	 * service fallbacks are reached only when no preferences object is returned.
	 */
	final RepeatMode getRepeatMode() {
		RepeatMode repeatMode = null;
		SharedPreferences prefs = getSharedPreferences("com.QuariBex.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			repeatMode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
		}
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.getRepeatMode();
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Same lookup as getRepeatMode: a missing key yields SEQUENTIAL, and an unknown stored name
	 * makes valueOf throw.
	 */
	final PlaylistMode getPlaylistMode() {
		PlaylistMode playlistMode = null;
		SharedPreferences prefs = getSharedPreferences("com.QuariBex.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			playlistMode = PlaylistMode.valueOf(prefs.getString("PLAYLIST_MODE", PlaylistMode.SEQUENTIAL.name()));
		}
		if (playlistMode == null) {
			if (playlist != null) {
				playlistMode = playlist.getPlaylistMode();
			} else if (audioService != null) {
				playlistMode = audioService.getPlaylistMode();
			} else {
				playlistMode = PlaylistMode.SEQUENTIAL;
			}
		}
		return playlistMode;
	}
	
	/**
	 * Stores the first visible row and its pixel offset from the top of the list; the offset is
	 * negative when that row is partly scrolled off. For example, row 5 at -12 is restored by
	 * bindListAdapter as setSelectionFromTop(5, -12). The player state and the current track index
	 * are recorded as well.
	 */
	private void savePosition() {
		int position = getListView().getFirstVisiblePosition();
		View firstListItem = getListView().getChildAt(0);
		int top = firstListItem == null ? 0 : firstListItem.getTop();
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt("listIndex", position);
				editor.putInt("listTop", top);
				if (playlist != null) {
					editor.putString("playerState", playlist.getPlayerState().name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onBackPressed() {
		// The lifecycle hook is called before the default back handling runs.
		ActivityLifecycleHook.onBackPressed(this);
		super.onBackPressed();
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
		// Kept until onResume applies it to the list.
		listState = state.getParcelable("listState");
	}
	
	/**
	 * Saves the list state, the track info item and texts, the info dialog's scroll offset (only
	 * while that dialog is showing), the spinner and refresh flags, the expandability flag and the
	 * status text. onCreate reads them back under the same keys.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		listState = getListView().onSaveInstanceState();
		outState.putParcelable("listState", listState);
		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshSpinnerPending);
		outState.putBoolean("NeedRefreshAction", needsRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
		outState.putString("StatusText", statusText);
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		// For an expandable playlist, an EXPANDED status triggers another expansion and a SAVED
		// status a load with a one-day max age; other statuses do nothing.
		if (playlistIsExpandable) {
			ActivityLifecycleHook.onRestart();
			PlaylistStatus status = Audio53926_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(ONE_DAY);
			}
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_list);
		
		boolean loadTrackInfo = false;
		
		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated controls keep the id declared in their own layout.
			viewStub.setInflatedId(View.NO_ID);
			View musicControls = viewStub.inflate();
			if (musicControls != null) {
				TextView trackTitle = (TextView)musicControls.findViewById(R.id.track_title);
				if (trackTitle != null) {
					try {
						trackTitle.setTextColor(ColorParser.parseColor("#bebebe"));
					} catch (IllegalArgumentException e) {
						// If the color string cannot be parsed just keep the default color.
					}
				}
			} else {
				viewStub.setVisibility(View.GONE);
			}
		}
		
		// Every playback and indicator button is routed to onClick, which tells them apart by view
		// id.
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
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		
		View shuffleBox = findViewById(R.id.indicator_shuffle_box);
		if (shuffleBox != null) {
			shuffleBox.setOnClickListener(this);
		}
		View repeatBox = findViewById(R.id.indicator_repeat_box);
		if (repeatBox != null) {
			repeatBox.setOnClickListener(this);
		}
		
		if (themeId == -1) {
			themeId = ActionBarHelper.getNavigationMode(this);
		}
		ActionBar ab = getSupportActionBar();
		if (ab != null) {
		    ActionBarHelper.setupActionBar(ab, false, themeHelper.shouldUseHomeAsUp(this, "classic"));
		    ActionBarHelper.setupNavigation(this, ab, themeId);
		}
		
		ListView listView = getListView();
		// Long presses on list rows now reach onCreateContextMenu.
		registerForContextMenu(listView);
		
		backgroundImage = (ImageView) findViewById(R.id.background_image);
		if (backgroundImage != null) {
			ImageLoader.loadImage(backgroundImage, getResources(), R.drawable.audio53926_background_image);
		}
		
		View frostingView = findViewById(R.id.background_frosting);
		if (frostingView != null) {
			frostingView.setBackgroundColor(0x7F333333);
		}
		
		// A restore with the info dialog showing, or with an info fetch pending, sets
		// loadTrackInfo, which makes an expandable playlist load with max age 0.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			if (showingTrackInfo) {
				loadTrackInfo = true;
			}
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
				loadTrackInfo = true;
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
				// Putting the saved title back also sets statusText again.
				setTrackTitle(statusText);
			}
			refreshSpinnerPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needsRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		initialLoad = savedInstanceState == null;
		
		// Starts a new load or build only when no load or expansion is already running. When one
		// is running, its result arrives later through PlaylistManagerReceiver, the flags are
		// recomputed only on a fresh create, and the spinner is shown if an expansion is under
		// way.
		if (!Audio53926_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio53926_track_types, R.array.Audio53926_track_files);
			if (playlistIsExpandable) {
				needsRefreshAction = true;
				loadPlaylist((showingTrackInfo || loadTrackInfo) ? 0 : ONE_DAY);
			} else {
				// A non-expandable playlist is built synchronously from the resource arrays and
				// bound to the list at once, with no PlaylistManager round trip.
				playlist = new PlaylistExpander(this)
					.setPath("Audio53926/playlist_427888_408968_53926")
					.setTrackResources(this, R.array.Audio53926_track_files, R.array.Audio53926_track_titles,
						R.array.Audio53926_track_descriptions, R.array.Audio53926_track_types)
					.setExpandMode(ExpandMode.AUTOMATIC)
					.setPlaylistMode(getPlaylistMode())
					.setRepeatMode(getRepeatMode())
					.setActivityClassName(getClass().getName())
					.build();
				bindListAdapter(listView);
			}
		} else {
			if (savedInstanceState == null) {
				playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio53926_track_types, R.array.Audio53926_track_files);
				needsRefreshAction = playlistIsExpandable;
			}
			if (Audio53926_PlaylistManager.isExpanding(this)) {
				showRefreshSpinner();
			}
		}
		
		// The hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		ActivityLifecycleHook.onCreate(this);
		ActivityHelper.init(this);
		
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // Each menu entry's item id carries the raw list position. onContextItemSelected adds
        // listOffset again, and the group id picks the action: 6 track info, 1 ringtone, 2
        // notification, 3 alarm, 4 share.
        int clickedTrack = info.position+listOffset;
		// For track items add the track info, ringtone, notification, alarm and share menu items.
		if (playlist != null && playlist.isValidIndex(clickedTrack)) {
			AudioItem audioItem = playlist.getItem(clickedTrack);
			// A null item still gets the sound and share entries under a generic header, but no
			// track info entry.
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.getTitle());
				menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled) {
				// Only offer ringtones on devices with telephony.
				if (hasTelephony()) {
					menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
				}
			}
			if (notificationEnabled) {
				menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, info.position, 0, R.string.audio_context_menu_share);
			}
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case DIALOG_ABOUT:
				dialog = AboutDialog.createDialog(this);
				break;
			case DIALOG_TRACK_INFO: {
				// The inflated view is kept in trackInfoView so onPrepareDialog can fill it each
				// time the dialog is shown.
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.track_info_dialog_title);
				builder.setView(trackInfoView);
				builder.setPositiveButton(android.R.string.ok, new DialogOkListener(this));
				builder.setOnCancelListener(new InfoDialogCancelListener(this));
				dialog = builder.create();
			}	break;
			case DIALOG_GETTING_TRACK_INFO: {
				// Indeterminate, because the info tasks report no progress; cancelling it goes to
				// Audio53926_ProgressCancelListener.
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new Audio53926_ProgressCancelListener(this));
				dialog = progressDialog;
			}	break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// The share provider receives an intent built now, so its text reflects the track at the
		// time the menu is created.
		if (shareMenuEnabled) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				ShareActionProvider shareActionProvider = (ShareActionProvider) shareMenuItem.getActionProvider();
				shareActionProvider.setShareHistoryFileName("share_history.xml");
				Intent shareIntent = createShareIntent();
				shareActionProvider.setShareIntent(shareIntent);
			}
		} else {
			menu.removeItem(R.id.share);
		}
		inflater.inflate(R.menu.default_options_menu, menu);
		// When the refresh item exists and a spinner was requested earlier, the spinner is shown
		// now.
		if (needsRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshSpinnerPending) {
				showRefreshSpinner();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case DIALOG_TRACK_INFO:
				// Each section (artist, album, year, Shoutcast, description) shows its heading,
				// divider line and text only when its value is non-empty, and hides all three
				// otherwise. The title falls back to track_has_no_title.
				if (showingTrackInfo) {
					if (trackInfoView != null) {
						TextView textView;
						View heading;
						View line;
						textView = (TextView)trackInfoView.findViewById(R.id.title_text);
						if (textView != null) {
							String title;
							if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
								title = trackInfoTitle;
							} else {
								title = getString(R.string.track_has_no_title);
							}
							textView.setText(title);
						}
						heading = trackInfoView.findViewById(R.id.artist_heading);
						line = trackInfoView.findViewById(R.id.artist_line);
						textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
						if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
							if (heading != null) {
								heading.setVisibility(View.VISIBLE);
							}
							if (line != null) {
								line.setVisibility(View.VISIBLE);
							}
							if (textView != null) {
								textView.setText(trackInfoArtist);
								textView.setVisibility(View.VISIBLE);
							}
						} else {
							if (heading != null) {
								heading.setVisibility(View.GONE);
							}
							if (line != null) {
								line.setVisibility(View.GONE);
							}
							if (textView != null) {
								textView.setVisibility(View.GONE);
							}
						}
						heading = trackInfoView.findViewById(R.id.album_heading);
						line = trackInfoView.findViewById(R.id.album_line);
						textView = (TextView)trackInfoView.findViewById(R.id.album_text);
						if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
							if (heading != null) {
								heading.setVisibility(View.VISIBLE);
							}
							if (line != null) {
								line.setVisibility(View.VISIBLE);
							}
							if (textView != null) {
								textView.setText(trackInfoAlbum);
								textView.setVisibility(View.VISIBLE);
							}
						} else {
							if (heading != null) {
								heading.setVisibility(View.GONE);
							}
							if (line != null) {
								line.setVisibility(View.GONE);
							}
							if (textView != null) {
								textView.setVisibility(View.GONE);
							}
						}
						heading = trackInfoView.findViewById(R.id.year_heading);
						line = trackInfoView.findViewById(R.id.year_line);
						textView = (TextView)trackInfoView.findViewById(R.id.year_text);
						if (trackInfoYear != null && trackInfoYear.length() > 0) {
							if (heading != null) {
								heading.setVisibility(View.VISIBLE);
							}
							if (line != null) {
								line.setVisibility(View.VISIBLE);
							}
							if (textView != null) {
								textView.setText(trackInfoYear);
								textView.setVisibility(View.VISIBLE);
							}
						} else {
							if (heading != null) {
								heading.setVisibility(View.GONE);
							}
							if (line != null) {
								line.setVisibility(View.GONE);
							}
							if (textView != null) {
								textView.setVisibility(View.GONE);
							}
						}
						heading = trackInfoView.findViewById(R.id.shoutcast_heading);
						line = trackInfoView.findViewById(R.id.shoutcast_line);
						textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
						if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
							if (heading != null) {
								heading.setVisibility(View.VISIBLE);
							}
							if (line != null) {
								line.setVisibility(View.VISIBLE);
							}
							if (textView != null) {
								textView.setText(trackInfoShoutcast);
								textView.setVisibility(View.VISIBLE);
							}
						} else {
							if (heading != null) {
								heading.setVisibility(View.GONE);
							}
							if (line != null) {
								line.setVisibility(View.GONE);
							}
							if (textView != null) {
								textView.setVisibility(View.GONE);
							}
						}
						heading = trackInfoView.findViewById(R.id.description_heading);
						line = trackInfoView.findViewById(R.id.description_line);
						textView = (TextView)trackInfoView.findViewById(R.id.description_text);
						if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
							if (heading != null) {
								heading.setVisibility(View.VISIBLE);
							}
							if (line != null) {
								line.setVisibility(View.VISIBLE);
							}
							if (textView != null) {
								textView.setText(trackInfoDescription);
								textView.setVisibility(View.VISIBLE);
								// Scroll to the saved position once the dialog has been laid out.
								ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
								if (scrollView != null) {
									scrollView.post(new DescriptionScrollRunnable(this, scrollView));
								}
							}
						} else {
							if (heading != null) {
								heading.setVisibility(View.GONE);
							}
							if (line != null) {
								line.setVisibility(View.GONE);
							}
							if (textView != null) {
								textView.setVisibility(View.GONE);
							}
						}
					}
				}
				break;
			case DIALOG_GETTING_TRACK_INFO:
				// Runs each time the progress dialog is shown, starting one task chosen by item
				// type. Live streams use StreamInfoTask on the URI, bundled assets use
				// MetadataRetrieverTask on an asset file descriptor, and everything else uses
				// LocalInfoTask on the URI.
				if (trackInfoItem != null) {
					AudioItem audioItem = trackInfoItem;
					if (audioItem.getTrackType().isLiveStream()) {
						trackInfoItem = audioItem;
						StreamInfoCallback callback = new StreamInfoCallback(this, audioItem);
						StreamInfoTask streamTask = new StreamInfoTask(callback);
						trackInfoTask = streamTask;
						streamTask.execute(audioItem.getUri());
					} else {
						trackInfoItem = audioItem;
						TrackInfoLoadCallback callback = new TrackInfoLoadCallback(this, audioItem);
						if (audioItem.isAsset()) {
							MetadataRetrieverTask localFileTask = new MetadataRetrieverTask(callback);
							trackInfoTask = localFileTask;
							try {
								String filename = audioItem.getUri();
								// The asset path is the folder plus "/" plus the URI, for example
								// folder "music" and URI "a.mp3" give "music/a.mp3". An empty or
								// null folder leaves the URI as it is.
								String basePath = (playlist != null) ? playlist.getFolder() : "Audio53926/playlist_427888_408968_53926";
								if (basePath != null && !"".equals(basePath)) {
									filename = basePath + "/" + filename;
								}
								localFileTask.execute(getAssets().openFd(filename));
							} catch (IOException e) {
								e.printStackTrace();
								trackInfoTask = null;
								trackInfoItem = null;
								// Display an error.
								if (handler != null) {
									handler.post(new ItemErrorRunnable(this, audioItem));
								}
							}
						} else {
							LocalInfoTask downloadTask = new LocalInfoTask(callback);
							trackInfoTask = downloadTask;
							downloadTask.execute(audioItem.getUri());
						}
					}
				} else {
					// No item associated with this dialog.
					if (handler != null) {
						handler.post(new Audio53926_NoItemRunnable(this));
					}
				}
				break;
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Items that leave handled false, such as the shuffle entries, are also offered to
		// ActionBarHelper and then to super. The method returns false only when both decline.
		boolean handled = false;
		switch (item.getItemId()) {
		    case R.id.stop:
		        if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
		        }
		        handled = true;
		    	break;
		    case R.id.refresh: {
		    	// The scroll position is saved first, so bindListAdapter can restore it when the
		    	// expanded list arrives.
		    	savePosition();
		    	expandPlaylist();
		    	handled = true;
		    } break;
		    case R.id.share:
				Intent intent = createShareIntent();
				startActivity(intent);
				handled = true;
		    	break;
			case R.id.shuffle_mode_on:
				setPlaylistMode(PlaylistMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
				break;
			case R.id.repeat_mode_off:
				// The repeat entries do nothing, and stay unhandled, while no playlist is loaded.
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
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
			}	break;
		}
		if (!handled) {
			if (!ActionBarHelper.handleOptionsItem(this, item)) {
				if (!super.onOptionsItemSelected(item)) {
					return false;
				}
			}
		}
		return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the submenu entries that match the stored shuffle and repeat modes, so the menu
		// reflects the preferences rather than the service.
		MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeItem != null) {
			SubMenu shuffleModeMenu = shuffleModeItem.getSubMenu();
			if (shuffleModeMenu != null) {
				MenuItem currentItem = shuffleModeMenu.findItem(getPlaylistMode() == PlaylistMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (currentItem != null) {
					currentItem.setChecked(true);
				}
			}
		}
		MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeItem != null) {
			SubMenu repeatModeMenu = repeatModeItem.getSubMenu();
			if (repeatModeMenu != null) {
				int currentItemId;
				switch (getRepeatMode()) {
					case OFF:
						currentItemId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						currentItemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						currentItemId = R.id.repeat_mode_all;
						break;
					default:
						currentItemId = R.id.repeat_mode_off;
						break;
				}
				MenuItem currentItem = repeatModeMenu.findItem(currentItemId);
				if (currentItem != null) {
					currentItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}
	
	private Intent createShareIntent() {
		// Share the current track, with its link when it has one.
		String shareText = "";
		// Priority order: the service's now-playing text (unless it is the no_track string), with
		// the URI appended for radio streams; otherwise the activity playlist's current item
		// through describeItem; otherwise the app name. For example, a playing radio stream "Jazz"
		// at URI "u" gives listening_to("Jazz") + " u".
		if (audioService != null && audioService.hasTrack()) {
			String trackName = audioService.getNowPlayingText();
			if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track))) {
				shareText = getString(R.string.listening_to, trackName);
			}
			AudioItem audioItem = audioService.getCurrentItem();
			if (audioItem != null && audioItem.isRadioStream()) {
				if (shareText.length() > 0) {
					shareText = shareText + " ";
				}
				shareText = shareText + audioItem.getUri();
			}
		} else if (playlist != null && playlist.getCurrentIndex() != -1) {
			AudioItem audioItem = playlist.getCurrentItem();
			shareText = describeItem(audioItem);
		}
		if (shareText.length() == 0) {
			shareText = getString(R.string.listening_to, ActionBarHelper.getAppName(this, this.themeId));
		}
		
		Intent intent = new Intent(android.content.Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);

		return intent;
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		ActivityLifecycleHook.onStart(this);
		ActionBarHelper.updateNavigation(getSupportActionBar(), themeId);
		playerType = PodcastPreferences.getPlayerMode(this);

		// The START intent with PLAYER_TYPE 0 is used only for binding, and only when neither
		// bound nor already binding.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("com.QuariBex.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.QuariBex.extra.PLAYER_TYPE", 0);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is created and registered only when its field is null, so repeated onStart
		// calls do not register twice.
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.QuariBex.broadcast.STATE_CHANGED");
			filter.addAction("com.QuariBex.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.QuariBex.broadcast.POSITION_CHANGED");
			filter.addAction("com.QuariBex.broadcast.TRACK_CHANGED");
			filter.addAction("com.QuariBex.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				registerReceiver(audioReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.QuariBex.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.QuariBex.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.QuariBex.Audio53926.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.QuariBex.Audio53926.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.QuariBex.Audio53926.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.QuariBex.Audio53926.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.QuariBex.Audio53926.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
			}
		}
		// Refreshes the seek bar and times right away, in case the service was already connected
		// from an earlier start.
		updateProgress();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The restored list state is applied once and dropped, so later resumes keep the user's
		// current scroll.
		if (listState != null) {
			getListView().onRestoreInstanceState(listState);
			listState = null;
		}
		ActivityLifecycleHook.onResume(this);
	}
	
	@Override
	protected void onUserLeaveHint() {
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// An expandable playlist is saved here unless PlaylistManager is already saving or
		// expanding.
		if (playlistIsExpandable) {
			if (!Audio53926_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}
		if (loadTask != null) {
			loadTask.cancel(true);
			loadTask = null;
		}
		
		// Unbinds even while the bind is still pending, because bindService has already been
		// called in that case.
		if (serviceBound || bindRequested) {
			unbindService(audioConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (audioReceiver != null) {
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// Cached views are dropped so the next start looks them up again. hideRefreshSpinner also
		// clears any pending spinner request.
		trackTitleView = null;
		seekBar = null;
		hideRefreshSpinner();
		ActivityLifecycleHook.onStop(this);
	}
	
	@Override
	protected void onPause() {
		ActivityLifecycleHook.onPause(this);
		super.onPause();
		// The scroll position and player state are saved on every pause, not only when the
		// activity is destroyed.
		savePosition();
		retainingInstance = false;
	}
	
	@Override
	public Object onRetainNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainNonConfigurationInstance();
	}
	
	@Override
	protected void onDestroy() {
		ActivityLifecycleHook.onDestroy(this);
		super.onDestroy();
		// A running info task is cancelled, and the item and service references are dropped.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		// Both the image and the background drawable are cleared before the view reference is
		// released.
		if (backgroundImage != null) {
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
        boolean handled = true;
        
        // The item id holds the list position set in onCreateContextMenu; an id of -1 goes
        // straight to super. The group id selects the action.
        int page = item.getItemId();
        if (page != -1) {
			int position = page+listOffset;
			switch (item.getGroupId()) {
				case 6: // Track info
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							audioItem.getTrackType().isLiveStream();
							// The chosen item is stored before showDialog, because onPrepareDialog
							// for the progress dialog reads it to start the info task.
							trackInfoItem = audioItem;
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
					break;
				case 1: // Ringtone
					if (ringtoneEnabled) {
						setItemAsSound(position, RingtoneManager.TYPE_RINGTONE);
					}
					break;
				case 2: // Notification sound
					if (notificationEnabled) {
						setItemAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
					}
					break;
				case 3: // Alarm sound
					if (alarmEnabled) {
						setItemAsSound(position, RingtoneManager.TYPE_ALARM);
					}
					break;
				case 4: // Share
					if (shareEnabled) {
						Intent shareIntent = null;
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(position);
							if (audioItem != null) {
								String shareText = describeItem(audioItem);
								if (shareText.length() == 0) {
									shareText = getString(R.string.listening_to, ActionBarHelper.getAppName(this, themeId));
								}
								shareIntent = new Intent(android.content.Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (shareIntent != null) {
							startActivity(shareIntent);
						}
					}
					break;
				case 14: // Play
					playTrack(position);
					break;
				case 15: // Play
					playTrack(position);
					break;
				case 16: // Pause
					// Only act when the list shows the service's playlist and the track is the current one.
					if (audioService != null && playlist != null) {
						if (isPlayingPlaylist() && playlist.isCurrentIndex(position)) {
							audioService.refreshPlaylist();
							audioService.setAutoResume(false);
							startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
						}
					}
					break;
				case 17: // Stop
					// Only act when the list shows the service's playlist and the track is the current one.
					if (audioService != null && playlist != null) {
						if (isPlayingPlaylist() && playlist.isCurrentIndex(position)) {
							audioService.refreshPlaylist();
							audioService.setAutoResume(false);
							startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
						}
					}
					break;
				case 18: // Reset
					// Also stops the player if necessary.
					if (audioService != null && playlist != null) {
						boolean updateAdapter = false;
						// For the current track of the playing list, playback seeks to 0 and the
						// cached progress for the track key is reset. For any other row, only the
						// cached progress is reset. Either way the rows are redrawn, provided
						// something changed.
						if (isPlayingPlaylist() && playlist.isCurrentIndex(position)) {
							audioService.refreshPlaylist();
							audioService.setAutoResume(false);
							audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getTrackKey(position), 0);
							}
							updateAdapter = true;
						} else if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getTrackKey(position), 0);
							updateAdapter = true;
						}
						if (updateAdapter) {
		                	BaseAdapter adapter = (BaseAdapter)getListAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				case 11: // Download and play
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						// Downloads are offered only for cacheable items that are not live
						// streams. They go through the bound cache service, or else as an intent
						// whose AUTOPLAY extra matches the action: true for download-and-play,
						// false for plain download.
						if (audioItem != null && audioItem.isCacheable() && !audioItem.getTrackType().isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.startDownload(audioItem.getUri(), false, true);
							} else {
								Intent intent = new Intent("com.QuariBex.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.QuariBex.extra.FROM_URI", audioItem.getUri());
								intent.putExtra("com.QuariBex.extra.AUTOPLAY", true);
								startService(intent);
							}
						}
					}
					break;
				case 12: // Download
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null && audioItem.isCacheable() && !audioItem.getTrackType().isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.startDownload(audioItem.getUri(), false, false);
							} else {
								Intent intent = new Intent("com.QuariBex.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.QuariBex.extra.FROM_URI", audioItem.getUri());
								intent.putExtra("com.QuariBex.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;
				case 13: // Cancel download
					// Cancelling needs the bound cache service; there is no intent fallback.
					if (playlist != null && audioCacheService != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.getUri());
						}
					}
					break;
				case 19: // Delete cached file
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							// Deletion uses the bound cache service, or otherwise sends a DELETE
							// intent carrying the URI.
							if (audioCacheService != null) {
								audioCacheService.deleteCachedFile(audioItem.getUri());
							} else {
								Intent intent = new Intent("com.QuariBex.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.QuariBex.extra.FROM_URI", audioItem.getUri());
								startService(intent);
							}
						}
					}
					break;
				default:
		            handled = super.onContextItemSelected(item);
		            break;
			}
        } else {
        	handled = super.onContextItemSelected(item);
        }
        return handled;
	}
	
	@Override
	protected void onListItemClick(ListView listView, View v, int position, long id) {
		// Negative adjusted positions are ignored; any other position plays through playTrack.
		int adjustedPosition = position+listOffset;
		if (adjustedPosition >= 0) {
			playTrack(adjustedPosition);
		}
		super.onListItemClick(listView, v, position, id);
	}
	
	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.refreshPlaylist();
					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// Play resumes at the playlist's current index, or at 0 when there is no
					// playlist.
					int trackIndex = 0;
					if (playlist != null) {
						trackIndex = playlist.getCurrentIndex();
					}
					playIntent.putExtra("com.QuariBex.extra.TRACK_INDEX", trackIndex);
					playIntent.putExtra("com.QuariBex.extra.PLAYER_TYPE", 0);
					startService(playIntent);
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				// While the service plays this list, previous and next go to the service.
				// Otherwise only the list's current index moves and the rows are redrawn, with
				// nothing played.
				if (isPlayingPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.moveToPrevious();
					BaseAdapter adapter = (BaseAdapter)getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.moveToNext(NextTrackReason.MANUAL);
					BaseAdapter adapter = (BaseAdapter)getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle_box) {
				PlaylistMode playlistMode = getPlaylistMode();
				if (playlistMode == PlaylistMode.SEQUENTIAL) {
					setPlaylistMode(PlaylistMode.SHUFFLE, "Shuffle is on.");
				} else {
					setPlaylistMode(PlaylistMode.SEQUENTIAL, "Shuffle is off.");
				}
			} else if (id == R.id.indicator_repeat_box) {
				// Each tap advances the repeat mode one step: OFF to ONE_TRACK, ONE_TRACK to
				// ALL_TRACKS, ALL_TRACKS back to OFF.
				RepeatMode repeatMode = getRepeatMode();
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
				}
			}
		}
	}
	
	/**
	 * Gives the user-facing label for the three RingtoneManager types and throws for any other
	 * value.
	 */
	private String ringtoneTypeLabel(int ringtoneType) {
		String label;
		switch (ringtoneType) {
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
	
	/**
	 * Reports true unless the telephony manager reports PHONE_TYPE_NONE, so a device without a
	 * telephony service counts as having telephony.
	 */
	private boolean hasTelephony() {
		boolean hasTelephony = true;
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
			hasTelephony = false;
		}
		return hasTelephony;
	}
	
	/**
	 * Before the options menu exists, this only records the request, and onCreateOptionsMenu shows
	 * the spinner once the refresh item is found.
	 */
	private void showRefreshSpinner() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			refreshSpinnerPending = false;
		} else {
			refreshSpinnerPending = true;
		}
	}
	
	/**
	 * The seek bar is enabled only while the service plays this list. Its maximum is the track
	 * duration, a position of -1 shows 0:00, and a new seek listener is attached on each call. The
	 * title is fetched from the service only when no title view is cached, for example after
	 * playTrack or onStop.
	 */
	final void updateProgress() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int seekPosition = audioService.getPosition();
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.format(seekPosition));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int totalTime = audioService.getDuration();
					if (totalTime != -1) {
						setTotalTime(TimeFormatter.format(totalTime));
					} else {
						setTotalTime("0:00");
					}
					
					// While playing, progressRunnable is scheduled one second later on the seek
					// bar.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new AudioSeekBarListener(this));
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}
	
	/**
	 * Ignores every player broadcast unless the service plays the list shown here. It updates the
	 * seek bar, times, title, buttons and blinking time display, then redraws the rows after each
	 * state change.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (isPlayingPlaylist()) {
				if ("com.QuariBex.broadcast.STATE_CHANGED".equals(action)) {
					String state = intent.getStringExtra("com.QuariBex.extra.STATE");
					intent.getIntExtra("com.QuariBex.extra.PLAYER_TYPE", 0);
					// The STATE extra must be a PlayerState name; Enum.valueOf throws for anything
					// else, null included.
					PlayerState playerState = PlayerState.valueOf(state);
					switch (playerState) {
						case Stopped:
							if (seekBar == null) {
								seekBar = (SeekBar)findViewById(R.id.seekbar);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTime("0:00");
							updatePlayPauseButtons(false);
							if (blinkTicker != null) {
								if (currentTimeView != null) {
									blinkTicker.stop();
									currentTimeView.setVisibility(View.VISIBLE);
								}
							}
							// When stopped, the title is blanked, unless it already shows the
							// no_track text.
							if (statusText != null) {
								if (!statusText.equals(getString(R.string.no_track))) {
									setTrackTitle("");
								}
							}
							break;
						case Paused:
							updatePlayPauseButtons(false);
							if (blinkTicker != null) {
								blinkTicker.start();
							}
							break;
						case Playing:
							updateProgress();
							updatePlayPauseButtons(true);
							if (blinkTicker != null) {
								if (currentTimeView != null) {
									blinkTicker.stop();
									currentTimeView.setVisibility(View.VISIBLE);
								}
							}
							break;
						case Preparing:
							if (audioService != null) {
								setTrackTitle(audioService.getNowPlayingText());
							}
							updatePlayPauseButtons(true);
							if (blinkTicker != null) {
								if (currentTimeView != null) {
									blinkTicker.stop();
									currentTimeView.setVisibility(View.VISIBLE);
								}
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTime("0:00");
							break;
					}
					BaseAdapter adapter = (BaseAdapter)getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.QuariBex.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						int position = intent.getIntExtra("com.QuariBex.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
				} else if ("com.QuariBex.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String title = intent.getStringExtra("com.QuariBex.extra.NOW_PLAYING_TEXT");
					// An empty title shows no_track. While the service is stopped, a non-empty
					// title is blanked unless no_track is already displayed.
					if (title == null || title.length() == 0) {
						title = getString(R.string.no_track);
					} else if (audioService != null && audioService.getState() == PlayerState.Stopped) {
						if (statusText != null) {
							if (!statusText.equals(getString(R.string.no_track))) {
								title = "";
							}
						}
					}
					setTrackTitle(title);
				} else if ("com.QuariBex.broadcast.TRACK_CHANGED".equals(action)) {
				} else if ("com.QuariBex.broadcast.ERROR".equals(action)) {
					String error = intent.getStringExtra("com.QuariBex.extra.ERROR_MESSAGE");
					if (error != null) {
						setTrackTitle(error);
					}
				}
			}
		}
	}
	
	public static class AudioCacheServiceReceiver extends BroadcastReceiver {
		Audio53926 activity;
		
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}
	
	public class SetRingtoneReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.QuariBex.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.QuariBex.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}
	
	/**
	 * Handles PlaylistManager results: a loaded or expanded list becomes the activity's playlist
	 * and is offered to the service, a missing saved list triggers an expansion, and an expansion
	 * error stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.QuariBex.Audio53926.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// same is computed before the activity playlist is replaced. It is true when the
				// service has no playlist, or when its playlist matches the old one, and false
				// while the service is unbound.
				boolean same = false;
				if (audioService != null) {
					if (audioService.getPlaylist() != null) {
						Playlist backgroundPlaylist = audioService.getPlaylist();
						if (backgroundPlaylist.matches(playlist)) {
							same = true;
						}
					} else {
						same = true;
					}
				}
				
				RepeatMode repeatMode = getRepeatMode();
				PlaylistMode playlistMode = getPlaylistMode();
				Playlist loadedPlaylist = Audio53926_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					// The stored shuffle and repeat modes override whatever the loaded list
					// carries.
					playlist = loadedPlaylist;
					playlist.setRepeatMode(repeatMode);
					playlist.setPlaylistMode(playlistMode);
					applyPlaylist(playlist);
					
					bindListAdapter(getListView());
					updateShuffleIcon(getPlaylistMode());
					updateRepeatIcon(getRepeatMode());
					
					// The adopted list is saved straight back, and if the service was following
					// the old list it is switched to the new one as well.
					savePlaylist();
					
					if (same) {
						audioService.setPlaylist(playlist);
						audioService.refreshPlaylist();
				    }
					
					updateProgress();
					// If the service is paused on this list, the blinking time display is
					// restarted.
					if (audioService != null && isPlayingPlaylist()) {
						PlayerState state = audioService.getState();
						if (state == PlayerState.Paused) {
							if (blinkTicker != null) {
								blinkTicker.start();
							}
						}
					}
				}
			} else if ("com.QuariBex.Audio53926.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.QuariBex.Audio53926.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same adoption as for PLAYLIST_LOADED but without saving, since the expansion was
				// sent with SAVE_AFTER_EXPANDING. The spinner is hidden even when no playlist came
				// back.
				boolean same = false;
				if (audioService != null) {
					if (audioService.getPlaylist() != null) {
						Playlist backgroundPlaylist = audioService.getPlaylist();
						if (backgroundPlaylist.matches(playlist)) {
							same = true;
						}
					} else {
						same = true;
					}
				}
				
				RepeatMode repeatMode = getRepeatMode();
				PlaylistMode playlistMode = getPlaylistMode();
				Playlist readyPlaylist = Audio53926_PlaylistManager.getCurrentPlaylist();
				if (readyPlaylist != null) {
					playlist = readyPlaylist;
					playlist.setRepeatMode(repeatMode);
					playlist.setPlaylistMode(playlistMode);
					applyPlaylist(playlist);

					bindListAdapter(getListView());
					updateShuffleIcon(getPlaylistMode());
					updateRepeatIcon(getRepeatMode());
					
					if (same) {
						audioService.setPlaylist(playlist);
						audioService.refreshPlaylist();
				    }
				}
				hideRefreshSpinner();
			} else if ("com.QuariBex.Audio53926.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Do nothing.
			} else if ("com.QuariBex.Audio53926.PlaylistManager.broadcast.ERROR".equals(action)) {
				String state = intent.getStringExtra("com.QuariBex.PlaylistManager.extra.STATUS");
				if (state != null) {
					// The STATUS extra must be a PlaylistStatus name; only ERROR_EXPANDING changes
					// anything, by hiding the spinner.
					PlaylistStatus status = PlaylistStatus.valueOf(state);
					switch (status) {
						case ERROR_EXPANDING:
							hideRefreshSpinner();
							break;
						default:
							break;
					}
				}
			}
		}
	}
}
