/*
 * Drives an audio player screen: a list of playlist tracks with play, pause, skip, shuffle and
 * repeat controls, a seek bar, a long-press context menu and a track info dialog. The activity
 * plays nothing itself. It sends action intents to the AudioService it binds in onStart, then
 * redraws from the broadcasts that AudioServiceReceiver gets back. Playlists are either built
 * directly from resource arrays or loaded, expanded and saved by Audio54015_PlaylistManager, which
 * passes them through its static playlist slot and reports to PlaylistManagerReceiver. Shuffle and
 * repeat modes persist in shared preferences, and onStart and onStop pair the binding with the
 * three receiver registrations.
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
 * Implements an activity that plays audio.
 */
public class Audio54015 extends SherlockListActivity implements View.OnClickListener
{
    /** Seek bar for playback control. */
    SeekBar seekBar;

    /** Text view for current time. */
    TextView currentTimeView;

    /** Text view for total time. */
    private TextView totalTimeView;

    /** Text view for track title. */
    private TextView trackTitleView;

    /** View for background image. */
    private ImageView backgroundImage;

    /** Play button. */
    private ImageButton playButton;

    /** Pause button. */
    private ImageButton pauseButton;

    /** Playlist. */
    Playlist playlist;

    /** Audio service. */
    AudioService audioService;

    /** Receiver for messages from audio service. */
    private AudioServiceReceiver audioServiceReceiver;

    /** Audio cache service. */
    AudioCacheService audioCacheService;

    /** Receiver for messages from the set ringtone service. */
    private SetRingtoneReceiver setRingtoneReceiver;

    /** Status text. */
    String statusText;

    /** Audio service connection handler. */
    private ServiceConnection audioConnectionHandler = new Audio54015_PlayerServiceConnection(this);

    /** To indicate that audio service is bound. */
    boolean serviceBound = false;

    /** To indicate that audio service is being bound. */
    private boolean serviceBinding = false;

    boolean cacheServiceBound;

    /** To indicate that playlist is expandable. */
    private boolean playlistExpandable;

    /** Saved scroll position. */
    private Parcelable listState;

    /** List offset. */
    private int listOffset;

    /** To indicate if user selected to allow ringtone feature. */
    private boolean allowRingtone = true;

    /** To indicate if user selected allow alarm sound feature. */
    private boolean allowAlarmSound = true;

    /** To indicate if user selected to allow share feature. */
    private boolean allowShare = true;

    /** Extra track info. */
    int trackInfoScrollY;
    /**
     * The track info dialog (id 2) shows these fields. They are saved under the TrackInfo* keys
     * and read back in onCreate, so the dialog can be refilled after the activity is recreated.
     * onSaveInstanceState refreshes the description scroll position only while the dialog is
     * showing.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    
    /**
     * The item whose details are being fetched while the progress dialog (id 3) is up. It is saved
     * as GettingTrackInfo, and after a restore its presence counts as showing track info. That
     * changes the playlist age limit onCreate passes to loadPlaylist.
     */
    AudioItem trackInfoItem;
    /**
     * The details task started by onPrepareDialog for dialog 3. onDestroy cancels it with
     * interruption allowed and drops the reference; an asset open failure also clears it.
     */
    TrackInfoTask loadTask = null;
    /**
     * onPrepareDialog fills the dialog 2 views only when this is set. It is saved as
     * ShowingTrackInfo and gates the scroll-position save in onSaveInstanceState.
     */
    boolean showingTrackInfo;

    /** To indicate that the activity is first loaded. */
    boolean firstLoad;

    /** To indicate that the configuration is being retained. */
    private boolean retainingConfig;

    /** To indicate if user selected to allow notification sound feature. */
    private boolean allowNotificationSound = true;

    /** Theme ID. */
    int themeId = -1;

    /** Receiver for playlist manager messages. */
    private PlaylistManagerReceiver playlistManagerReceiver;

    /** Handler for posting to the UI thread. */
    private final Handler handler = new Handler();

    /** Handler for auto-download service connection. */
    private ServiceConnection audioDownloadConnectionHandler = new AudioDownloadServiceConnection(this);

    boolean blinkShowsTime = false;

    /** Last valid rotation value. */
    private int lastRotationValue = -1;

    /** Track info view. */
    private View trackInfoView;

    /** To indicate if share action is supported. */
    private boolean showShareAction = true;

    /**
     * needRefreshAction keeps the refresh item in the options menu, which happens only for
     * expandable playlists. startProgressWhenReady records a spinner request made before that item
     * existed, so onCreateOptionsMenu can start it later. Both flags are saved in the instance
     * state and restored in onCreate.
     */
    private boolean needRefreshAction;
    private boolean startProgressWhenReady;

    /**
     * The refresh item from the most recently built options menu. It is null before the menu
     * exists or when the item was removed. showRefreshIndicator and hideRefreshIndicator swap its
     * action view between the progress layout and nothing.
     */
    private MenuItem refreshMenuItem;

    /**
     * Static, so every instance of the activity shares it. onCreate asks it whether the action
     * bar's home button should act as up for the classic style.
     */
    private static HomeAsUpHelper themeHelper = new HomeAsUpHelper();

    private static boolean themeHelperReady = true;

    /** Toast message. */
    private Toast toast = null;

    /**
     * An asynchronous task for downloading and upgrading the user interface.
     */
    private Audio54015_CacheRefreshTask downloadTask;

    /** Stream mode from the preferences. */
    private PlayerMode streamMode = PlayerMode.STREAM;

    CacheStore cacheStore;

    /** Ticker for the current time view. */
    BlinkTicker blinkTicker = new BlinkTicker(new Audio54015_BlinkRunnable(this));

    /** Periodically updates the seek bar. */
    Runnable seekBarUpdater = new SeekBarUpdater(this);

    /**
     * Get a formatted time.
     * @param time The time.
     * @return the formatted time.
     */
    private static String formatTime(int time)
    {
        // Static so the static AudioServiceReceiver can format seek positions without going
        // through an activity instance.
        return TimeFormatter.format(time);
    }

    /**
     * Check if the specified item has been cached.
     * @param uri The URI of the item.
     * @return true if the cached file exists.
     */
    boolean isCached(String uri)
    {
        // Needs a non-null cache service and a non-empty URI before touching the file system. A
        // null or empty URI therefore returns false without asking the service for a path.
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getFilePath(uri)).exists();
    }

    /**
     * Get the text to display for now playing.
     * @param item The AudioItem.
     * @return the text.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        // Builds a descriptive title for sharing. For example, title Song, artist A, no album and
        // year 1999 give Song (A, 1999), and a radio stream then gets a space and its URI
        // appended. When the title is missing, the bare URI is used and artist, album and year are
        // skipped. A null item yields an empty title.
        String long_title = "";
        if(item != null)
        {
            long_title = item.getTitle();
            if(long_title == null || long_title.length() <= 0)
            {
                long_title = item.getUri();
                
                if(long_title != null && long_title.length() > 0)
                {
                    // Just use the URI (or filename) if we don't have the title.
                    long_title = item.getUri();
                }
                else
                {
                    long_title = "";
                }
            }
            else
            {
                String artist = item.getArtist();
                String album = item.getAlbum();
                String year = item.getYear();
                boolean have_artist = false;
                boolean have_album = false;
                boolean have_year = false;
                
                if(artist != null && artist.length() > 0)
                {
                    have_artist = true;
                }
                
                if(album != null && album.length() > 0)
                {
                    have_album = true;
                }
                
                if(year != null && year.length() > 0)
                {
                    have_year = true;
                }
                
                // The parentheses appear only when at least one of artist, album or year is
                // non-empty. The parts are joined with commas in that order, so an album alone
                // gives Song (Album) and a year alone gives Song (1999).
                if(have_artist || have_album || have_year)
                {
                    long_title += " (";
                    if(have_artist)
                    {
                        long_title += artist;
                        if(have_album)
                        {
                            long_title += (", " + album);
                        }
                        
                        if(have_year)
                        {
                            long_title += (", " + year);
                        }
                    }
                    else if(have_album)
                    {
                        long_title += album;
                        if(have_year)
                        {
                            long_title += (", " + year);
                        }
                    }
                    else if(have_year)
                    {
                        long_title += year;
                    }
                    
                    long_title += ")";
                }

                // Append the URI for radio streams.
                if(item.isRadioStream())
                {
                    // The separating space is added only when something precedes the URI.
                    if(long_title.length() > 0)
                    {
                        long_title += " ";
                    }
                    
                    long_title += item.getUri();
                }
            }
        }
        
        // Every result goes through the listening_to format string, including an empty title.
        return getString(R.string.listening_to, long_title);
    }
    
    /**
     * Checks run in this order: external storage mounted, a playlist present, a valid index with a
     * non-null item, a non-live track, and, for TYPE_RINGTONE only, a phone-capable device. Each
     * failure shows its own toast. On success SetRingtoneService does the work; its replies use
     * the actions SetRingtoneReceiver listens for.
     */
    private void setAsRingtone(int index, int ringtone_type)
    {
        if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if(playlist != null)
            {
                AudioItem item = null;
                
                if(playlist.isValidIndex(index))
                {
                    item = playlist.getItem(index);
                }
                
                if(item != null)
                {
                    // Live streams are refused for every sound type, and the message names the
                    // type through getRingtoneTypeName.
                    if(item.getTrackType().isLiveStream())
                    {
                        String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtone_type));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                    else if(!isPhoneCapable() && ringtone_type == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // The item, the playlist folder and the sound type travel as extras. The
                        // service is started, not bound, so the request survives the activity
                        // leaving.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.QuariBex.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.QuariBex.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
                        intent.putExtra("com.QuariBex.SetRingtoneService.RINGTONE_TYPE", ringtone_type);
                        startService(intent);
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtone_type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Load the playlist from storage.
     * @param max_age The maximum age allowed for the playlist.
     */
    private void loadPlaylist(long max_age)
    {
        // Asks the manager to read the saved JSON playlist, with max_age bounding its acceptable
        // age. The reply arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes
        // PlaylistManagerReceiver expand the playlist instead.
        Intent intent = new Intent("com.QuariBex.Audio54015.PlaylistManager.action.LOAD", null, this, Audio54015_PlaylistManager.class);
        intent.putExtra("com.QuariBex.PlaylistManager.extra.FILENAME", "Audio54015_playlist.json");
        intent.putExtra("com.QuariBex.PlaylistManager.extra.MAX_AGE_MILLISECS", max_age);
        startService(intent);
    }

    /**
     * Update the list adapter, so that it displays the playlist information.
     * @param list_view The list view.
     */
    private void updateListAdapter(ListView list_view)
    {
        // A null list view makes the whole method a no-op. The adapter is created once and
        // afterwards only given the new playlist, so reloads keep the same adapter. The scroll
        // position and the first-load autoplay check follow.
        if(list_view != null)
        {
            if(getListAdapter() == null)
            {
                setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio54015));
            }
            else
            {
                PlaylistAdapter playlist_adapter = (PlaylistAdapter) getListAdapter();
                if(playlist_adapter != null)
                {
                    playlist_adapter.setPlaylist(playlist);
                }
            }
            
            // Restore the list scroll position from preferences.
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if(preferences != null)
            {
                // These keys are written by savePlaybackPosition into the same activity-private
                // preferences. With nothing saved, the list shows row 0 at offset 0.
                int listIndex = preferences.getInt("listIndex", 0);
                int listTop = preferences.getInt("listTop", 0);
                getListView().setSelectionFromTop(listIndex, listTop);
            }

            // On the initial load, possibly start playing the first track in the list.
            if(firstLoad && playlist != null && audioService != null)
            {
                // True when the service already holds a matching playlist. That keeps a stopped
                // service on this list from being restarted at track 0.
                boolean is_playing_track = playlist.matches(audioService.getPlaylist());
                
                // && binds tighter than ||, so playback starts when the service is idle, or when
                // it is stopped and not already playing this playlist.
                if(audioService.isIdle() ||
                    audioService.isStopped() && !is_playing_track)
                {
                    playTrack(0);
                }
                
                // Cleared whether or not a track started, so later reloads in the same activity
                // never autostart.
                firstLoad = false;
            }
        }
    }

    /**
     * Only SHUFFLE lights the icon; SEQUENTIAL and any other mode show it off. The method does
     * nothing if the indicator is missing from the layout.
     */
    private void updateShuffleIcon(PlaylistMode playlist_mode)
    {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if(indicator != null)
        {
            switch(playlist_mode)
            {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
                    break;
                
                case SHUFFLE:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
                    break;
                
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
                    break;
            }
        }
    }

    /**
     * Applies the mode to the activity's playlist and to the service's, persists it as
     * PLAYLIST_MODE and updates the icon. Shuffling happens only when switching to SHUFFLE.
     * Switching to SEQUENTIAL just records the mode on both lists.
     */
    private void setPlaylistMode(PlaylistMode playlist_mode, String message)
    {
        if(playlist != null)
        {
            playlist.setPlaylistMode(playlist_mode);
            
            if(playlist_mode == PlaylistMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }
        
        Playlist new_playlist = null;
        if(audioService != null)
        {
            new_playlist = audioService.getPlaylist();
        }
        
        if(new_playlist != null)
        {
            new_playlist.setPlaylistMode(playlist_mode);
            
            if(playlist_mode == PlaylistMode.SHUFFLE)
            {
                // A service playlist that isIdenticalTo the one just shuffled is not shuffled a
                // second time. Without a local playlist, the service's list is always shuffled.
                if(playlist == null || !new_playlist.isIdenticalTo(playlist))
                {
                    new_playlist.shuffle();
                }
            }
        }
        
        updateShuffleIcon(playlist_mode);

        // This named file holds PLAYLIST_MODE and REPEAT_MODE, which getPlaylistMode and
        // getRepeatMode read. The list scroll position lives separately in getPreferences.
        SharedPreferences preferences = getSharedPreferences("com.QuariBex.AudioActivity", Context.MODE_PRIVATE);
        if(preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null)
            {
                editor.putString("PLAYLIST_MODE", playlist_mode.name());
                editor.commit();
            }
        }

        // Display the toast message.
        if(message != null && message.length() > 0)
        {
            // Menu selections pass null and stay silent; only the on-screen toggle boxes pass a
            // message.
            showToast(message);
        }
    }

    /**
     * Maps OFF, ONE_TRACK and ALL_TRACKS to three drawables, with the off icon for any other
     * value. It does nothing when the indicator is missing.
     */
    private void updateRepeatIcon(RepeatMode repeat_mode)
    {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if(indicator != null)
        {
            switch(repeat_mode)
            {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
                    break;
                
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
                    break;
                
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
                    break;
                
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
                    break;
            }
        }
    }

    /**
     * Sets the mode on the service and on the playlist independently, so whichever exists gets it
     * even if the other is null. It then persists REPEAT_MODE for getRepeatMode and redraws the
     * icon.
     */
    private void setRepeatMode(RepeatMode repeat_mode, String message)
    {
        if(audioService != null)
        {
            audioService.setRepeatMode(repeat_mode);
        }
        
        if(playlist != null)
        {
            playlist.setRepeatMode(repeat_mode);
        }
        
        updateRepeatIcon(repeat_mode);
        
        SharedPreferences preferences = getSharedPreferences("com.QuariBex.AudioActivity", Context.MODE_PRIVATE);
        if(preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null)
            {
                editor.putString("REPEAT_MODE", repeat_mode.name());
                editor.commit();
            }
        }
        
        // Display the toast message.
        if(message != null && message.length() > 0)
        {
            showToast(message);
        }
    }
    
    /**
     * Null or empty text shows nothing. One Toast is created on first use and reused, so a new
     * message replaces the text of the one on screen instead of queueing another.
     */
    private void showToast(String text)
    {
        if(text != null && text.length() > 0)
        {
            if(toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            
            if(toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Update the play and pause button visibility.
     * @param playing True if playing.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        // Exactly one of the two buttons is visible after this call. Pause shows only when the
        // caller reports playing and the service holds this playlist; a service playing another
        // playlist still shows play here. Both buttons are looked up lazily.
        boolean is_playing_track = playing && isPlaylistPlaying();
        
        if(playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        
        if(playButton != null)
        {
            if(is_playing_track)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        
        if(pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        
        if(pauseButton != null)
        {
            if(is_playing_track)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Selects the track in the playlist, then reads the item from the list adapter. The adapter
     * must therefore be set before this is called, and list positions must match playlist indexes.
     * The service gets this playlist, auto-resume off, and a play intent carrying the index.
     */
    void playTrack(int index)
    {
        if(playlist != null)
        {
            playlist.setCurrentIndex(index);
        }
        
        AudioItem item = (AudioItem) getListAdapter().getItem(index);
        if(item != null)
        {
            if(audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.refreshPlaylist();
                audioService.setAutoResume(false);
                
                // Tell the audio service to start playing the specified track.
                final String action = audioService.getPlayAction();
                // Starting the service with an intent, rather than calling it, lets playback
                // continue after onStop unbinds.
                Intent intent = new Intent(action, null, this, audioService.getClass());
                intent.putExtra("com.QuariBex.extra.TRACK_INDEX", index);
                startService(intent);
    
                // Forget the cached title view so that it is looked up again.
                trackTitleView = null;
                
                // If no binding exists yet, the same play intent is used to bind. Otherwise the
                // seek bar is refreshed at once.
                if(!serviceBound)
                {
                    serviceBinding = true;
                    bindService(intent, audioConnectionHandler, Context.BIND_AUTO_CREATE);
                }
                else
                {
                    refreshSeekBar();
                }
            }
        }
    }

    /**
     * Merges the specified playlist with the current playlist.
     * @param new_playlist The playlist with the new data.
     */
    private void mergePlaylist(Playlist new_playlist)
    {
        // Merge the new playlist with the current one.
        if(audioService != null && new_playlist != null)
        {
            // Keeps the service on the same track when its playlist is replaced by a newly loaded
            // copy. If the service holds a different list that does not match the new one, the
            // method returns without touching the service. Otherwise the current index may be
            // remapped and the new list is handed over.
            Playlist audio_service_playlist = audioService.getPlaylist();
            if(audio_service_playlist != null)
            {
                // Playlist.resetShuffle() runs before the comparison below.
                Playlist.resetShuffle();
                // When the service still holds this very playlist, no remapping is needed; only
                // the player state is copied below.
                if(!audio_service_playlist.isIdenticalTo(playlist))
                {
                    // Only continue if the service is using the same playlist.
                    if(!audio_service_playlist.matches(new_playlist))
                    {
                        return;
                    }

                    // Switch the current track index, so that it refers to the new playlist.
                    int index = audio_service_playlist.getCurrentIndex();
                    // The service's index is trusted only if it points at the item the service is
                    // actually playing. Otherwise the item is searched for in the new list, first
                    // as an item and then by URI. For example, a track at index 4 that moved to
                    // index 2 after reloading is found at 2.
                    if(index == -1 || !AudioItem.isSameTrack(audio_service_playlist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem current_audio_item = audioService.getCurrentItem();
                        if(current_audio_item != null)
                        {
                            index = new_playlist.indexOf(current_audio_item);
                            if(index == -1)
                            {
                                index = new_playlist.indexOfUri(current_audio_item.getUri());
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    
                    // Set the current track index so that it refers to the specified list of tracks.  
                    if(new_playlist.isValidIndex(index))
                    {
                        // An index of -1, or one outside the new list, fails isValidIndex and
                        // leaves the new playlist's own current index in place.
                        new_playlist.setCurrentIndex(index);
                    }
                }
                
                // The new list takes over the service's current player state.
                new_playlist.setPlayerState(audioService.getState());
            }
            
            // Reached when the service had no playlist, had this one, or had a matching one.
            // refreshPlaylist always follows setPlaylist, as everywhere else the service's
            // playlist is replaced.
            audioService.setPlaylist(new_playlist);
            audioService.refreshPlaylist();
        }
    }
    
    /**
     * Set the total time text field.
     * @param text The text to display.
     */
    private void setTotalTimeText(String text)
    {
        // Finds the view on first use and caches it; it silently does nothing if the layout lacks
        // it.
        if(totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        
        if(totalTimeView != null)
        {
            totalTimeView.setText(text);
        }
    }

    /**
     * Accepts only the three RingtoneManager types offered in the context menu and throws
     * IllegalArgumentException for any other value.
     */
    private String getRingtoneTypeName(int ringtone_type)
    {
        String ringtone_type_name;
        switch(ringtone_type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                ringtone_type_name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                ringtone_type_name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                ringtone_type_name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtone_type);
        }
        
        return ringtone_type_name;
    }

    /**
     * Set the current time text field.
     * @param text The text to display.
     */
    void setCurrentTimeText(String text)
    {
        // Package-private so the receivers and the blink code can write the time. It caches the
        // view the same way setTotalTimeText does.
        if(currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        
        if(currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    /**
     * Set the track title heading text.
     * @param title The track title text.
     */
    final void setTrackTitle(String title)
    {
        // statusText is updated before the view lookup, so the title survives in saved state even
        // when the view cannot be found.
        statusText = title;
        if(trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        
        if(trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    /**
     * Expand a playlist so that it can be used for indexing.
     */
    final void expandPlaylist()
    {
        // Builds a fresh playlist for the cache folder with the saved modes, places it in the
        // manager's static slot, and asks the manager to expand it from the four track resource
        // arrays and save the result. The reply is PLAYLIST_EXPANDED or an ERROR with
        // ERROR_EXPANDING, and both hide the spinner started here.
        Intent intent = new Intent("com.QuariBex.Audio54015.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio54015_PlaylistManager.class);
        final String cache_folder = "Audio54015/playlist_427888_408968_54015";
        PlaylistExpander expander = new PlaylistExpander(this);
        Playlist new_playlist = expander.setPath(cache_folder).setExpandMode(ExpandMode.AUTOMATIC).setPlaylistMode(getPlaylistMode()).setRepeatMode(getRepeatMode()).setActivityClassName(this.getClass().getName()).build();
        if(new_playlist != null)
        {
            // The static slot must be filled before startService, because the intent carries only
            // resource IDs and a file name, not the playlist.
            Audio54015_PlaylistManager.setPlaylist(new_playlist);
            intent.putExtra("com.QuariBex.PlaylistManager.extra.FILES_RES_ID", R.array.Audio54015_track_files);
            intent.putExtra("com.QuariBex.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio54015_track_titles);
            intent.putExtra("com.QuariBex.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio54015_track_descriptions);
            intent.putExtra("com.QuariBex.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio54015_track_types);
            intent.putExtra("com.QuariBex.PlaylistManager.extra.FILENAME", "Audio54015_playlist.json");
            intent.putExtra("com.QuariBex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(intent);
    
            showRefreshIndicator();
        }
        else
        {
            // If building fails, a toast appears and the current playlist is shown unchanged.
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            updateListAdapter(getListView());
        }
    }

    /**
     * Get the repeat playback mode.
     * @return the repeat playback mode.
     */
    final RepeatMode getRepeatMode()
    {
        // Returns the REPEAT_MODE preference, defaulting to OFF when it was never written.
        RepeatMode repeat_mode = null;
        SharedPreferences preferences = getSharedPreferences("com.QuariBex.AudioActivity", Context.MODE_PRIVATE);
        if(preferences != null)
        {
            // Enum.valueOf throws IllegalArgumentException if the stored string names no
            // RepeatMode constant.
            repeat_mode = RepeatMode.valueOf(preferences.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }

        // If it was not set previously, then use the repeat mode of the playlist or service.
        if(repeat_mode == null)
        {
            // valueOf either returns a constant or throws, so this branch runs only when no
            // preferences object came back. The playlist's mode then takes priority over the
            // service's.
            if(playlist != null)
            {
                repeat_mode = playlist.getRepeatMode();
            }
            else if(audioService != null)
            {
                repeat_mode = audioService.getRepeatMode();
            }
            else
            {
                repeat_mode = RepeatMode.OFF;
            }
        }
        
        return repeat_mode;
    }

    /**
     * Get the playlist playback mode.
     * @return the playlist playback mode.
     */
    final PlaylistMode getPlaylistMode()
    {
        // Returns the PLAYLIST_MODE preference, defaulting to SEQUENTIAL when it was never
        // written.
        PlaylistMode playlist_mode = null;
        SharedPreferences preferences = getSharedPreferences("com.QuariBex.AudioActivity", Context.MODE_PRIVATE);
        if(preferences != null)
        {
            // As in getRepeatMode, a stored name that is not a PlaylistMode constant makes valueOf
            // throw.
            playlist_mode = PlaylistMode.valueOf(preferences.getString("PLAYLIST_MODE", PlaylistMode.SEQUENTIAL.name()));
        }

        // If it was not set previously, then use the playlist mode of the playlist or service.
        if(playlist_mode == null)
        {
            // Reached only without a preferences object, with the playlist preferred over the
            // service.
            if(playlist != null)
            {
                playlist_mode = playlist.getPlaylistMode();
            }
            else if(audioService != null)
            {
                playlist_mode = audioService.getPlaylistMode();
            }
            else
            {
                playlist_mode = PlaylistMode.SEQUENTIAL;
            }
        }
        
        return playlist_mode;
    }

    /**
     * Save the current positions in preferences.
     */
    private void savePlaybackPosition()
    {
        // Stores the first visible row and its top offset. For example, row 12 scrolled 30 pixels
        // above the list top gives listIndex 12 and listTop -30, which setSelectionFromTop(12,
        // -30) in updateListAdapter restores exactly.
        int list_index = getListView().getFirstVisiblePosition();
        View view = getListView().getChildAt(0);
        // An empty list has no child view, so the offset falls back to 0.
        int view_top = (view == null ? 0 : view.getTop());

        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if(preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null)
            {
                editor.putInt("listIndex", list_index);
                editor.putInt("listTop", view_top);
                
                // playerState and currentTrack are written only when a playlist exists.
                if(playlist != null)
                {
                    editor.putString("playerState", playlist.getPlayerState().name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                
                editor.commit();
            }
        }
    }

    /**
     * Check if it's playing a playlist.
     * @return true if the service is using the current playlist.
     */
    final boolean isPlaylistPlaying()
    {
        // True whenever the service holds a playlist matching this one, in any player state,
        // playing, paused or stopped. False if either side is null.
        boolean playing = false;
        if(audioService != null && playlist != null)
        {
            Playlist service_playlist = audioService.getPlaylist();
            playing = playlist.matches(service_playlist);
        }
        return playing;
    }

    /**
     * Stops the blinking and shows the current time view.
     */
    private void stopBlinking()
    {
        // Does nothing until currentTimeView has been looked up. Otherwise it stops the ticker and
        // forces the time view visible.
        if(blinkTicker != null && currentTimeView != null)
        {
            blinkTicker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Check if it's running on a phone.
     * @return true if it's a phone.
     */
    private boolean isPhoneCapable()
    {
        // A missing TelephonyManager counts as phone-capable. Only a device reporting
        // PHONE_TYPE_NONE is treated as unable to take a ringtone.
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Create the share intent.
     * @return the share intent.
     */
    private Intent createShareIntent()
    {
        // Chooses the share text in this order: the service's now-playing text unless it equals
        // the no_track string, plus the URI for a radio stream; otherwise the playlist's current
        // item via buildNowPlayingText; and finally the app name when nothing else produced text.
        String share_text = "";
        boolean service_playing = audioService != null && audioService.hasTrack();
        
        if(service_playing)
        {
            // If the current track has a track title, then use it.
            String track_title = audioService.getNowPlayingText();
            if(track_title != null && track_title.length() > 0 && !track_title.equals(getString(R.string.no_track)))
            {
                share_text = getString(R.string.listening_to, track_title);
            }
            
            AudioItem audio_item = audioService.getCurrentItem();
            if(audio_item != null)
            {
                boolean is_stream = audio_item.isRadioStream();
                if(is_stream)
                {
                    if(share_text.length() > 0)
                    {
                        share_text += " ";
                    }
                    
                    share_text += audio_item.getUri();
                }
            }
        }
        else
        {
            if(playlist != null)
            {
                int index = playlist.getCurrentIndex();
                // -1 means no current track, which leaves the text empty for the fallback below.
                if(index != -1)
                {
                    // Get the track that is currently selected.
                    share_text = buildNowPlayingText(playlist.getCurrentItem());
                }
            }
        }
        
        if(share_text.length() == 0)
        {
            share_text = getString(R.string.listening_to, ActionBarHelper.getAppName(this, themeId));
        }

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, share_text);

        return intent;
    }
    
    /**
     * Before the options menu is built there is no refresh item. The request is then remembered in
     * startProgressWhenReady and replayed by onCreateOptionsMenu.
     */
    private void showRefreshIndicator()
    {
        if(refreshMenuItem != null)
        {
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            startProgressWhenReady = false;
        }
        else
        {
            startProgressWhenReady = true;
        }
    }

    /**
     * Used for the Stopped state. Progress and current time go back to zero, while the total time
     * is left as it was.
     */
    private void resetSeekBar()
    {
        if(seekBar == null)
        {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        
        if(seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Also clears any pending request, so a spinner asked for before the menu existed is not
     * started later.
     */
    final void hideRefreshIndicator()
    {
        if(refreshMenuItem != null)
        {
            refreshMenuItem.setActionView(null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Refresh the seekbar.
     */
    final void refreshSeekBar()
    {
        // Re-reads the seek bar on every call because onStop nulls the cached one. The bar is
        // enabled only while the service holds this playlist. Its maximum is the service duration
        // and its progress the service position, in the same units, with -1 shown as 0:00.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        
        if(seekBar != null)
        {
            if(audioService != null && isPlaylistPlaying())
            {
                seekBar.setEnabled(true);
                if(audioService.hasTrack())
                {
                    // Set the maximum position value to the track duration.
                    seekBar.setMax(audioService.getDuration());
            
                    if(trackTitleView == null)
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
            
                    // Update the seekBar and text views.
                    int player_position = audioService.getPosition();
                    // -1 from getPosition means no position is known, so the bar and the time show
                    // zero.
                    if(player_position != -1)
                    {
                        seekBar.setProgress(player_position);
                        setCurrentTimeText(TimeFormatter.format(player_position));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
            
                    int duration = audioService.getDuration();
                    if(duration != -1)
                    {
                        setTotalTimeText(TimeFormatter.format(duration));
                    }
                    else
                    {
                        setTotalTimeText("0:00");
                    }
            
                    // Start the seekBarUpdater handler if it's playing.
                    if(audioService.isPlaying())
                    {
                        // The updater is posted only while playing, so a paused track shows a
                        // still bar.
                        seekBar.postDelayed(seekBarUpdater, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // Add an event listener to the seekBar.
                seekBar.setOnSeekBarChangeListener(new SeekBarChangeListener(this));
                
                // Only reached when the service holds this playlist, so the matching check inside
                // updatePlayPauseButtons also passes.
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                // A service holding another playlist, or no service at all, leaves the bar
                // disabled without resetting its progress.
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Save the playlist.
     */
    final void savePlaylist()
    {
        // As in expandPlaylist, the playlist goes into the manager's static slot before the SAVE
        // action starts. The manager answers with PLAYLIST_SAVED, which the receiver ignores.
        Intent intent = new Intent("com.QuariBex.Audio54015.PlaylistManager.action.SAVE", null, this, Audio54015_PlaylistManager.class);
        intent.putExtra("com.QuariBex.PlaylistManager.extra.FILENAME", "Audio54015_playlist.json");
        Audio54015_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    /**
     * The time stops running: the ticker blinks the current time view (while paused).
     */
    void startBlinking()
    {
        if(blinkTicker != null)
        {
            blinkTicker.start();
        }
    }

    /**
     * Update the shuffle and repeat mode icons.
     */
    void updateModeIcons()
    {
        // Both modes are read from preferences, so the icons follow the saved settings rather than
        // the playlist object.
        updateShuffleIcon(getPlaylistMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * @see com.actionbarsherlock.app.SherlockActivity#onBackPressed()
     */
    @Override
    public void onBackPressed()
    {
        // Lets ActivityLifecycleHook see the back press before super finishes the activity.
        ActivityLifecycleHook.onBackPressed(this);
        
        super.onBackPressed();
    }

    /**
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View view)
    {
        // Handles the control buttons and the shuffle and repeat toggle boxes by view id; a null
        // view is ignored.
        if(view != null)
        {
            final int id = view.getId();
            if(id == R.id.play)
            {
                if(audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.refreshPlaylist();
                    
                    // Tell the audio service to start playing.
                    final String action = audioService.getPlayAction();
                    Intent intent = new Intent(action, null, this, audioService.getClass());
                    // Plays the playlist's current index, or 0 without a playlist. The service
                    // gets this playlist first, so pressing play switches it over from any other
                    // list.
                    intent.putExtra("com.QuariBex.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
                    intent.putExtra("com.QuariBex.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            }
            else if(id == R.id.pause) 
            {
                if(audioService != null)
                {
                    // Tell the audio service to pause.
                    final String action = audioService.getPauseAction();
                    Intent intent = new Intent(action, null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if(id == R.id.stop)
            {
                if(audioService != null)
                {
                    // Tell the audio service to stop.
                    final String action = audioService.getStopAction();
                    Intent intent = new Intent(action, null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if(id == R.id.prev) 
            {
                // When the service holds this playlist, it moves tracks itself, and
                // isPlaylistPlaying being true also guarantees audioService is not null here.
                // Otherwise only the local selection moves and the adapter redraws the highlight.
                if(isPlaylistPlaying())
                {
                    final String action = audioService.getPreviousAction();
                    Intent intent = new Intent(action, null, this, audioService.getClass());
                    startService(intent);
                }
                else
                {
                    if(playlist != null)
                    {
                        playlist.moveToPrevious();
                        
                        BaseAdapter list_adapter = (BaseAdapter) getListAdapter();
                        if(list_adapter != null)
                        {
                            list_adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if(id == R.id.next)
            {
                // Same split as for previous: the service's next action, or a MANUAL move of the
                // local selection.
                if(isPlaylistPlaying())
                {
                    final String action = audioService.getNextAction();
                    Intent intent = new Intent(action, null, this, audioService.getClass());
                    startService(intent);
                }
                else
                {
                    if(playlist != null)
                    {
                        playlist.moveToNext(NextTrackReason.MANUAL);
                        
                        BaseAdapter list_adapter = (BaseAdapter) getListAdapter();
                        if(list_adapter != null)
                        {
                            list_adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if(id == R.id.indicator_shuffle_box)
            {
                // Only SEQUENTIAL turns shuffle on; any other saved mode turns it off.
                if(getPlaylistMode() == PlaylistMode.SEQUENTIAL)
                {
                    setPlaylistMode(PlaylistMode.SHUFFLE, "Shuffle is on.");
                }
                else
                {
                    setPlaylistMode(PlaylistMode.SEQUENTIAL, "Shuffle is off.");
                }
            }
            else if(id == R.id.indicator_repeat_box)
            {
                // Each press advances OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
                // naming the new mode.
                RepeatMode repeat_mode = getRepeatMode();
                
                switch(repeat_mode)
                {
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
            }
        }
    }

    /**
     * @see android.app.Activity#onContextItemSelected(android.view.MenuItem)
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item)
    {
        // Menu items encode the action in their group id and the list position in their item id,
        // as onCreateContextMenu adds them. For example, a Share entry on row 3 has group 4 and id
        // 3, so with listOffset 0 playlist item 3 is shared.
        boolean changed = false;
        boolean handled = false;
        final int item_index = item.getItemId();
        // An item id of -1 carries no position, so the item goes straight to super.
        if(item_index != -1)
        {
            int index = listOffset + item_index;
            switch(item.getGroupId())
            {
                case 1:
                    // The allow flags are checked again here as well as when the menu is built.
                    if(allowRingtone)
                    {
                        setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    }
                    break;
                    
                case 2:
                    if(allowNotificationSound)
                    {
                        setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    }
                    break;
                
                case 3:
                    if(allowAlarmSound)
                    {
                        setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                    }
                    break;

                case 4:
                    // Shares the chosen row's item, while the options-menu share describes the
                    // current track.
                    if(allowShare)
                    {
                        Intent share_intent = null;
                        if(playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(index);
                            if(audioItem != null)
                            {
                                String long_title = buildNowPlayingText(audioItem);
                                if(long_title.length() == 0)
                                {
                                    long_title = getString(R.string.listening_to, ActionBarHelper.getAppName(this, themeId));
                                }
                    
                                share_intent = new Intent(Intent.ACTION_SEND);
                                share_intent.setType("text/plain");
                                share_intent.putExtra(Intent.EXTRA_TEXT, long_title);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        
                        if(share_intent != null)
                        {
                            startActivity(share_intent);
                        }
                    }
                    
                    break;

                // Stores the item and opens the progress dialog; onPrepareDialog for id 3 then
                // starts the matching details task.
                case 6:
                    if(playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        if(audioItem != null)
                        {
                            audioItem.getTrackType().isLiveStream();
                            
                            this.trackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;

                // Downloads a cacheable, non-live track with autoplay on. Without a cache service
                // object, the same URI and autoplay flag are sent as a DOWNLOAD intent instead.
                case 11:
                    if(playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        if(audioItem != null && audioItem.isCacheable() && !audioItem.getTrackType().isLiveStream())
                        {
                            AudioCacheService cacheService = audioCacheService;
                            if(cacheService == null)
                            {
                                // Ask the cache service to download the track.
                                Context context = getApplicationContext();
                                Intent intent = new Intent("com.QuariBex.AudioCache.action.DOWNLOAD", null, context, AudioCacheService.class);
                                intent.putExtra("com.QuariBex.extra.FROM_URI", audioItem.getUri());
                                intent.putExtra("com.QuariBex.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            else
                            {
                                audioCacheService.startDownload(audioItem.getUri(), false, true);
                            }
                        }
                    }

                    break;

                // Same as the previous group, but with autoplay off.
                case 12:
                    if(playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        if(audioItem != null && audioItem.isCacheable() && !audioItem.getTrackType().isLiveStream())
                        {
                            AudioCacheService cacheService = audioCacheService;
                            if(cacheService == null)
                            {
                                // Ask the cache service to download the track.
                                Context context = getApplicationContext();
                                Intent intent = new Intent("com.QuariBex.AudioCache.action.DOWNLOAD", null, context, AudioCacheService.class);
                                intent.putExtra("com.QuariBex.extra.FROM_URI", audioItem.getUri());
                                intent.putExtra("com.QuariBex.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                            else
                            {
                                audioCacheService.startDownload(audioItem.getUri(), false, false);
                            }
                        }
                    }

                    break;

                // Cancelling needs the cache service object; without one, nothing happens.
                case 13:
                    if(playlist != null)
                    {
                        AudioCacheService cacheService = audioCacheService;
                        if(cacheService != null)
                        {
                            AudioItem audioItem = playlist.getItem(index);
                            if(audioItem != null)
                            {
                                cacheService.cancelDownload(audioItem.getUri());
                            }
                        }
                    }
                    break;

                case 14:
                    playTrack(index);
                    break;

                case 15:
                    playTrack(index);
                    break;
                
                // Pause and stop act only when the chosen row is the current track of the playlist
                // the service holds. Auto-resume is turned off first.
                case 16:
                    if(audioService != null)
                    {
                        if(playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                        {
                            audioService.refreshPlaylist();
                            audioService.setAutoResume(false);
                            
                            // Tell the audio service to pause.
                            final String action = audioService.getPauseAction();
                            Intent service_intent = new Intent(action, null, this, audioService.getClass());
                            startService(service_intent);
                        }
                    }
                    break;
                
                case 17:
                    if(audioService != null)
                    {
                        if(playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                        {
                            audioService.refreshPlaylist();
                            audioService.setAutoResume(false);
                            
                            // Tell the audio service to stop.
                            final String action = audioService.getStopAction();
                            Intent service_intent = new Intent(action, null, this, audioService.getClass());
                            startService(service_intent);
                        }
                    }
                    break;

                // Restarts the track from 0 if it is the current one on the service's playlist. In
                // either case it resets the saved progress for its track key when the cache
                // service exists, and redraws the list only if something changed.
                case 18:
                    if(audioService != null && playlist != null)
                    {
                        if(playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                        {
                            audioService.refreshPlaylist();
                            audioService.setAutoResume(false);
                            audioService.seekTo((int) 0);
                            
                            if(audioCacheService != null)
                            {
                                audioCacheService.setProgress(playlist.getTrackKey(index), 0);
                            }

                            changed = true;
                        }
                        else
                        {
                            if(audioCacheService != null)
                            {
                                audioCacheService.setProgress(playlist.getTrackKey(index), 0);
                                changed = true;
                            }
                        }
                        
                        if(changed)
                        {
                            BaseAdapter list_adapter = (BaseAdapter) getListAdapter();
                            if(list_adapter != null)
                            {
                                list_adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Deletes the cached file directly, or through a DELETE intent when no cache
                // service object exists.
                case 19:
                    if(playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        if(audioItem != null)
                        {
                            AudioCacheService cacheService = audioCacheService;
                            if(cacheService == null)
                            {
                                // Ask the cache service to delete the cached track.
                                Context context = getApplicationContext();
                                Intent intent = new Intent("com.QuariBex.AudioCache.action.DELETE", null, context, AudioCacheService.class);
                                intent.putExtra("com.QuariBex.extra.FROM_URI", audioItem.getUri());
                                startService(intent);
                            }
                            else
                            {
                                cacheService.deleteCachedFile(audioItem.getUri());
                            }
                        }
                    }
                    break;

                default:
                    // Unknown groups return super's answer at once and skip the handled flag.
                    return super.onContextItemSelected(item);
            }
            
            // Any known group counts as handled, even when its checks did nothing.
            handled = true;
        }
        
        if(!handled)
        {
            handled = super.onContextItemSelected(item);
        }
        
        return handled;
    }

    /**
     * Called when the activity is first created.
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Sets up the layout, listeners and action bar and restores saved state, then obtains a
        // playlist. A non-expandable playlist is built at once from resource arrays. Otherwise the
        // playlist is requested from Audio54015_PlaylistManager and delivered later by broadcast.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_list);
        
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if(stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the inflated layout's own root id instead of replacing it.
            stub.setInflatedId(View.NO_ID);
            final View inflated = stub.inflate();
            if(inflated != null)
            {
                TextView textView = (TextView) inflated.findViewById(R.id.track_title);
                if(textView != null)
                {
                    // If the colour string is rejected, the title keeps its layout colour.
                    try
                    {
                        textView.setTextColor(ColorParser.parseColor("#bebebe"));
                    }
                    catch(IllegalArgumentException ignore)
                    {
                    }
                }
            }
            else
            {
                // If inflation returned no view, the stub is hidden.
                stub.setVisibility(View.GONE);
            }
        }
        
        // Add Event Listeners.
        if(playButton == null)
        {
            // Play and pause are cached in fields because updatePlayPauseButtons toggles them;
            // prev, next and the indicator boxes only need listeners.
            playButton = (ImageButton) findViewById(R.id.play);
        }
        
        if(playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        
        if(pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        
        if(pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if(button != null)
        {
            button.setOnClickListener(this);
        }
        
        button = (ImageButton) findViewById(R.id.next);
        if(button != null)
        {
            button.setOnClickListener(this);
        }
        
        View indicator_shuffle_box = findViewById(R.id.indicator_shuffle_box);
        if(indicator_shuffle_box != null)
        {
            indicator_shuffle_box.setOnClickListener(this);
        }
        
        View indicator_repeat_box = findViewById(R.id.indicator_repeat_box);
        if(indicator_repeat_box != null)
        {
            indicator_repeat_box.setOnClickListener(this);
        }
        
        // Set the theme ID.
        if(themeId == -1)
        {
            themeId = ActionBarHelper.getNavigationMode(this);
        }

        ActionBar action_bar = getSupportActionBar();
        if(action_bar != null)
        {
            // The last argument decides whether the home button acts as up, as themeHelper judges
            // for the classic style.
            ActionBarHelper.setupActionBar(action_bar, false, themeHelper.shouldUseHomeAsUp(this, "classic"));
            ActionBarHelper.setupNavigation(this, action_bar, themeId);
        }
        
        // Set up a listener for long clicks, so that we can put up a context menu and let the user choose something.
        final ListView list_view = getListView();
        // After this, long-pressing a row calls onCreateContextMenu.
        registerForContextMenu(list_view);

        backgroundImage = (ImageView) findViewById(R.id.background_image);
        if(backgroundImage != null)
        {
            // Specify the image by ID.
            ImageLoader.loadImage(backgroundImage, getResources(), R.drawable.audio54015_background_image);
        }
        
        // Set the background frosting overlay.
        View backgroundFrosting = findViewById(R.id.background_frosting);
        // Alpha 0x7f is 127 of 255, so the 0x333333 grey covers the background image at about half
        // opacity.
        if(backgroundFrosting != null)
        {
            // AARRGGBB
            backgroundFrosting.setBackgroundColor(0x7f333333);
        }

        // Becomes true if the saved state held either a pending details item or an open track info
        // dialog.
        boolean is_showing_track_info = false;
        
        // Restore track information if it's supposed to be displayed.
        if(savedInstanceState != null)
        {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            is_showing_track_info = this.trackInfoItem != null || this.showingTrackInfo;
            
            this.trackTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackYear = savedInstanceState.getString("TrackInfoYear");
            this.trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if(this.statusText != null)
            {
                setTrackTitle(this.statusText);
            }
            
            // The spinner and refresh flags come back so onCreateOptionsMenu rebuilds the menu the
            // same way.
            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Save this so that we don't try to autostart on rotation.
        this.firstLoad = (savedInstanceState == null);

        // If the manager is already loading or expanding, its broadcast will deliver the playlist,
        // so no new request is started.
        if(!Audio54015_PlaylistManager.isLoadingOrExpanding(this))
        {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio54015_track_types, R.array.Audio54015_track_files);
            if(this.playlistExpandable)
            {
                this.needRefreshAction = true;
                // A saved playlist up to a day old is accepted normally. The limit becomes 0 when
                // track info was being shown or fetched.
                loadPlaylist(!this.showingTrackInfo && !is_showing_track_info ? DateUtils.DAY_IN_MILLIS : 0L);
                
            }
            else
            {
                PlaylistExpander expander = new PlaylistExpander(this);

                final String cache_folder = "Audio54015/playlist_427888_408968_54015";
                // A non-expandable playlist is built synchronously from the four resource arrays
                // and the saved modes, then shown immediately.
                playlist = expander.setPath(cache_folder).setTrackResources(
                this,
                R.array.Audio54015_track_files,
                R.array.Audio54015_track_titles,
                R.array.Audio54015_track_descriptions,
                R.array.Audio54015_track_types
                ).setExpandMode(ExpandMode.AUTOMATIC).setPlaylistMode(getPlaylistMode()).setRepeatMode(getRepeatMode()).setActivityClassName(this.getClass().getName()).build();
                updateListAdapter(list_view);
            }
        }
        else
        {
            // Check if the playlist is expandable on the initial launch.
            if(savedInstanceState == null)
            {
                // On a fresh launch the flags are worked out here, because there is no saved state
                // to supply them.
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio54015_track_types, R.array.Audio54015_track_files);
            }
            
            if(Audio54015_PlaylistManager.isExpanding(this))
            {
                // Shows the spinner for an expansion already under way.
                showRefreshIndicator();
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
         
        ActivityLifecycleHook.onCreate(this);
        ActivityHelper.init(this);
        
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null)
        {
            lastRotationValue = display.getRotation();
        }
    }

    /**
     * @see android.app.Activity#onCreateContextMenu(android.view.ContextMenu, android.view.View, android.view.ContextMenu.ContextMenuInfo)
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menu_info)
    {
        // Builds the menu only for a valid playlist index. Each entry's group id names the action
        // and its item id carries the row position that onContextItemSelected reads back.
        super.onCreateContextMenu(menu, view, menu_info);
        
        // Get the item that was clicked on.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menu_info;
        
        // The cast assumes the menu comes from the list view registered in onCreate.
        int index = info.position + listOffset;
        if(playlist != null && playlist.isValidIndex(index))
        {
            AudioItem item = playlist.getItem(index);
            if(item != null)
            {
                menu.setHeaderTitle(item.getTitle());
                
                // Track info.
                menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            
            // The ringtone entry is hidden on devices with no phone type; the notification and
            // alarm entries do not depend on it.
            if(allowRingtone && isPhoneCapable())
            {
                menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
            }

            if(allowNotificationSound)
            {
                menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
            }

            if(allowAlarmSound)
            {
                menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
            }
            
            if(allowShare)
            {
                menu.add(4, info.position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * @see android.app.Activity#onCreateDialog(int)
     */
    @Override
    protected Dialog onCreateDialog(int dialog_id)
    {
        // Id 0 is the about box, 2 the track info dialog and 3 the spinner shown while details
        // load; other ids go to super.
        Dialog dialog = null;
        switch(dialog_id)
        {
            case 0:
                dialog = AboutDialog.createDialog(this);
                break;
            
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll position.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new OkClickListener(this))
                    .setOnCancelListener(new CancelListener(this))
                    .create();
                break;
                
            case 3:
                // Indeterminate, because loading details reports no progress. Cancellation goes to
                // Audio54015_ProgressCancelListener.
                ProgressDialog progress_dialog = new ProgressDialog(this);
                dialog = progress_dialog;
                progress_dialog.setMessage(getString(R.string.getting_track_info));
                progress_dialog.setIndeterminate(true);
                progress_dialog.setOnCancelListener(new Audio54015_ProgressCancelListener(this));
                break;
                
            default:
                dialog = super.onCreateDialog(dialog_id);
                break;
        }
        return dialog;
    }

    /**
     * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Display the list of menu options.
        MenuInflater inflater = getSupportMenuInflater();
        // The share provider gets an intent built now, so its text reflects the player state when
        // the menu is created.
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        
        if(showShareAction)
        {
            MenuItem share_item = menu.findItem(R.id.share);
            if(share_item != null)
            {
                ShareActionProvider share_action_provider = (ShareActionProvider) share_item.getActionProvider();
                share_action_provider.setShareHistoryFileName("share_history.xml");

                // Use the ShareActionProvider to attach an Intent.
                share_action_provider.setShareIntent(createShareIntent());
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        inflater.inflate(R.menu.default_options_menu, menu);
        
        // The refresh item is kept only when needRefreshAction is set. A spinner requested earlier
        // starts now that the item exists.
        if(needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if(startProgressWhenReady)
            {
                showRefreshIndicator();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * @see android.app.Activity#onDestroy()
     */
    @Override
    protected void onDestroy()
    {
        // The lifecycle hook runs before super. The details task is cancelled, and the service,
        // item and background image references are dropped.
        ActivityLifecycleHook.onDestroy(this);
        super.onDestroy();
        
        if(loadTask != null)
        {
            loadTask.cancel(true);
            loadTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        
        if(backgroundImage != null)
        {
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }

    /**
     * @see android.app.ListActivity#onListItemClick(android.widget.ListView, android.view.View, int, long)
     */
    @Override
    protected void onListItemClick(ListView list_view, View view, int position, long id)
    {
        // A tap plays the row's track; a negative index is skipped.
        int index = listOffset + position;
        if(index >= 0)
        {
            playTrack(index);
        }
        super.onListItemClick(list_view, view, position, id);
    }

    /**
     * Handle menu option selection.
     * @param item The menu item that was selected.
     * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Items not handled here go to ActionBarHelper and then to super. The shuffle items leave
        // handled false, so they are also passed on after their mode is set.
        boolean handled = false;
        
        // Handle item selection.
        switch(item.getItemId())
        {
            case R.id.stop:
                if(audioService != null)
                {
                    // Tell the audio service to stop.
                    final String action = audioService.getStopAction();
                    Intent intent = new Intent(action, null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
                
            case R.id.refresh:
                // The scroll position is saved before expanding, so updateListAdapter can restore
                // it when the expanded list arrives.
                savePlaybackPosition();
                expandPlaylist();
                
                handled = true;
                break;
            
            case R.id.share:
                startActivity(createShareIntent());
                
                handled = true;
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(PlaylistMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                // The repeat items count as handled only when a playlist exists.
                if(playlist != null)
                {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if(playlist != null)
                {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if(playlist != null)
                {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.goto_current_track:
                if(playlist != null)
                {
                }
                
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                
                handled = true;
                break;

            default:
                break;
        }

        if(!handled)
        {
            handled = ActionBarHelper.handleOptionsItem(this, item);
        }
        
        if(!handled)
        {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * @see android.app.Activity#onPause()
     */
    @Override
    protected void onPause()
    {
        // Saves the list position each time the activity leaves the foreground; updateListAdapter
        // reads it back on the next load.
        ActivityLifecycleHook.onPause(this);
        
        super.onPause();
        
        // Save the list and playback position for next time.
        savePlaybackPosition();
        retainingConfig = false;
    }

    /**
     * @see android.app.Activity#onPrepareDialog(int, android.app.Dialog)
     */
    @Override
    protected void onPrepareDialog(int dialog_id, Dialog dialog)
    {
        // For id 2, fills the track info views from the track fields. For id 3, starts the task
        // that fetches those fields. Each optional field toggles a heading, a line and a text view
        // together, so an empty artist hides all three.
        super.onPrepareDialog(dialog_id, dialog);
        if(dialog_id == 2)
        {
            // Set the track title and related info.
            if(showingTrackInfo && trackInfoView != null)
            {
                TextView textView;
                
                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if(textView != null)
                {
                    if(trackTitle != null && trackTitle.length() > 0)
                    {
                        textView.setText(trackTitle);
                    }
                    else
                    {
                        // A missing title shows a placeholder instead of hiding the row.
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }
                
                View artist_heading = trackInfoView.findViewById(R.id.artist_heading);
                View artist_line = trackInfoView.findViewById(R.id.artist_line);
                TextView artist_text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if(trackArtist != null && trackArtist.length() > 0)
                {
                    if(artist_heading != null)
                    {
                        artist_heading.setVisibility(View.VISIBLE);
                    }
                    
                    if(artist_line != null)
                    {
                        artist_line.setVisibility(View.VISIBLE);
                    }
                    
                    if(artist_text != null)
                    {
                        artist_text.setText(trackArtist);
                        artist_text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(artist_heading != null)
                    {
                        artist_heading.setVisibility(View.GONE);
                    }
                    
                    if(artist_line != null)
                    {
                        artist_line.setVisibility(View.GONE);
                    }
                    
                    if(artist_text != null)
                    {
                        artist_text.setVisibility(View.GONE);
                    }
                }
                
                // Album.
                View album_heading = trackInfoView.findViewById(R.id.album_heading);
                View album_line = trackInfoView.findViewById(R.id.album_line);
                TextView album_text = (TextView) trackInfoView.findViewById(R.id.album_text);
                if(trackAlbum != null && trackAlbum.length() > 0)
                {
                    if(album_heading != null)
                    {
                        album_heading.setVisibility(View.VISIBLE);
                    }
                    
                    if(album_line != null)
                    {
                        album_line.setVisibility(View.VISIBLE);
                    }
                    
                    if(album_text != null)
                    {
                        album_text.setText(trackAlbum);
                        album_text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(album_heading != null)
                    {
                        album_heading.setVisibility(View.GONE);
                    }
                    
                    if(album_line != null)
                    {
                        album_line.setVisibility(View.GONE);
                    }
                    
                    if(album_text != null)
                    {
                        album_text.setVisibility(View.GONE);
                    }
                }
                
                // Year.
                View year_heading = trackInfoView.findViewById(R.id.year_heading);
                View year_line = trackInfoView.findViewById(R.id.year_line);
                TextView year_text = (TextView) trackInfoView.findViewById(R.id.year_text);
                if(trackYear != null && trackYear.length() > 0)
                {
                    if(year_heading != null)
                    {
                        year_heading.setVisibility(View.VISIBLE);
                    }
                    
                    if(year_line != null)
                    {
                        year_line.setVisibility(View.VISIBLE);
                    }
                    
                    if(year_text != null)
                    {
                        year_text.setText(trackYear);
                        year_text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(year_heading != null)
                    {
                        year_heading.setVisibility(View.GONE);
                    }
                    
                    if(year_line != null)
                    {
                        year_line.setVisibility(View.GONE);
                    }
                    
                    if(year_text != null)
                    {
                        year_text.setVisibility(View.GONE);
                    }
                }
                
                // Shoutcast.
                View shoutcast_heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcast_line = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcast_text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if(trackShoutcast != null && trackShoutcast.length() > 0)
                {
                    if(shoutcast_heading != null)
                    {
                        shoutcast_heading.setVisibility(View.VISIBLE);
                    }
                    
                    if(shoutcast_line != null)
                    {
                        shoutcast_line.setVisibility(View.VISIBLE);
                    }
                    
                    if(shoutcast_text != null)
                    {
                        shoutcast_text.setText(trackShoutcast);
                        shoutcast_text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(shoutcast_heading != null)
                    {
                        shoutcast_heading.setVisibility(View.GONE);
                    }
                    
                    if(shoutcast_line != null)
                    {
                        shoutcast_line.setVisibility(View.GONE);
                    }
                    
                    if(shoutcast_text != null)
                    {
                        shoutcast_text.setVisibility(View.GONE);
                    }
                }
                
                // Description.
                View description_heading = trackInfoView.findViewById(R.id.description_heading);
                View description_line = trackInfoView.findViewById(R.id.description_line);
                TextView description_text = (TextView) trackInfoView.findViewById(R.id.description_text);
                if(trackDescription != null && trackDescription.length() > 0)
                {
                    if(description_heading != null)
                    {
                        description_heading.setVisibility(View.VISIBLE);
                    }
                    
                    if(description_line != null)
                    {
                        description_line.setVisibility(View.VISIBLE);
                    }
                    
                    if(description_text != null)
                    {
                        description_text.setText(trackDescription);
                        description_text.setVisibility(View.VISIBLE);
                        
                        final ScrollView scrollview = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        // The restore is posted, rather than done here, because the description
                        // text was just set and has not been laid out yet.
                        if(scrollview != null)
                        {
                            // Set the scroll position on the UI thread.
                            scrollview.post(new Audio54015_ScrollRunnable(this, scrollview));
                        }
                    }
                }
                else
                {
                    if(description_heading != null)
                    {
                        description_heading.setVisibility(View.GONE);
                    }
                    
                    if(description_line != null)
                    {
                        description_line.setVisibility(View.GONE);
                    }
                    
                    if(description_text != null)
                    {
                        description_text.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if(dialog_id == 3)
        {
            AudioItem audioItem = trackInfoItem;
            if(audioItem != null)
            {
                // Live streams fetch details from their URI with StreamInfoTask. Other tracks use
                // a metadata retriever for assets, or LocalInfoTask for any other URI.
                if(audioItem.getTrackType().isLiveStream())
                {
                    trackInfoItem = audioItem;
                    StreamLoadCallback callback = new StreamLoadCallback(this, audioItem);
                    StreamInfoTask loadTask = new StreamInfoTask(callback);
                    this.loadTask = loadTask;
                    loadTask.execute(audioItem.getUri());
                }
                else
                {
                    trackInfoItem = audioItem;
                    TrackLoadCallback callback = new TrackLoadCallback(this, audioItem);
                    if(audioItem.isAsset())
                    {
                        MetadataRetrieverTask loadTask = new MetadataRetrieverTask(callback);
                        this.loadTask = loadTask;
                        try
                        {
                            AssetFileDescriptor file_descriptor;
                            String from_uri = audioItem.getUri();
                            // The asset path is the playlist folder, or the built-in cache folder
                            // when there is no playlist, joined to the URI with a slash; an empty
                            // folder leaves the URI as is. For example, folder F and URI a.mp3
                            // open F/a.mp3.
                            String audio_folder = (playlist != null) ? playlist.getFolder() : "Audio54015/playlist_427888_408968_54015";
                            if(audio_folder != null && !"".equals(audio_folder))
                            {
                                from_uri = audio_folder + "/" + from_uri;
                            }
                            file_descriptor = getAssets().openFd(from_uri);
                            
                            loadTask.execute(file_descriptor);
                        }
                        catch(IOException e)
                        {
                            // On an open failure the task and item are dropped and FailureRunnable
                            // is posted, so it runs only after onPrepareDialog has returned.
                            e.printStackTrace();
                            
                            this.loadTask = null;
                            this.trackInfoItem = null;
                            
                            if(handler != null)
                            {
                                Runnable runnable = new FailureRunnable(this, audioItem);
                                handler.post(runnable);
                            }
                        }
                    }
                    else
                    {
                        LocalInfoTask loadTask = new LocalInfoTask(callback);
                        this.loadTask = loadTask;
                        loadTask.execute(audioItem.getUri());
                    }
                }
            }
            else
            {
                if(handler != null)
                {
                    // With no item to load, NoItemRunnable is posted the same way.
                    handler.post(new Audio54015_NoItemRunnable(this));
                }
            }
        }
    }

    /**
     * @see android.app.Activity#onPrepareOptionsMenu(android.view.Menu)
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Each time the menu opens, checks the shuffle and repeat submenu entries matching the
        // saved modes; an unknown repeat mode checks Off.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if(item != null)
        {
            SubMenu submenu = item.getSubMenu();
            if(submenu != null)
            {
                int menu_item_id = getPlaylistMode() == PlaylistMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                
                item = submenu.findItem(menu_item_id);
                if(item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if(item != null)
        {
            SubMenu submenu = item.getSubMenu();
            if(submenu != null)
            {
                int menu_item_id;
                
                RepeatMode repeat_mode = getRepeatMode();
                switch(repeat_mode)
                {
                    case OFF:
                        menu_item_id = R.id.repeat_mode_off;
                        break;
                
                    case ONE_TRACK:
                        menu_item_id = R.id.repeat_mode_single;
                        break;
                
                    case ALL_TRACKS:
                        menu_item_id = R.id.repeat_mode_all;
                        break;
                
                    default:
                        menu_item_id = R.id.repeat_mode_off;
                        break;
                }
                
                item = submenu.findItem(menu_item_id);
                if(item != null)
                {
                    item.setChecked(true);
                }
            }
        }
        
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * @see android.app.Activity#onRestart()
     */
    @Override
    protected void onRestart()
    {
        // Applies only to expandable playlists. An EXPANDED status triggers a new expansion and
        // SAVED a reload with a one-day limit; any other status leaves the playlist as it is.
        super.onRestart();
        
        // Refresh the playlist
        if(playlistExpandable)
        {
            ActivityLifecycleHook.onRestart();
            PlaylistStatus playlist_status = Audio54015_PlaylistManager.readStatus(this);
            if(playlist_status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if(playlist_status == PlaylistStatus.SAVED)
            {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * @see android.app.Activity#onRestoreInstanceState(android.os.Bundle)
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        // Runs before onResume, which applies this list state once and then clears it.
        super.onRestoreInstanceState(savedInstanceState);
        listState = savedInstanceState.getParcelable("listState");
    }

    /**
     * @see android.app.ListActivity#onResume()
     */
    @Override
    protected void onResume()
    {
        super.onResume();
        
        if(listState != null)
        {
            getListView().onRestoreInstanceState(listState);
            listState = null;
        }

        ActivityLifecycleHook.onResume(this);
    }
    
    /**
     * @see android.app.Activity#onRetainNonConfigurationInstance()
     */
    @Override
    public Object onRetainNonConfigurationInstance()
    {
        retainingConfig = true;
        return super.onRetainNonConfigurationInstance();
    }
    
    /**
     * @see android.app.Activity#onSaveInstanceState(android.os.Bundle)
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        // Writes the keys onCreate reads back. TrackInfoScrollY is written only while the track
        // info dialog shows, and onCreate otherwise defaults it to 0.
        super.onSaveInstanceState(savedInstanceState);
        
        // Save the state of the list.
        listState = getListView().onSaveInstanceState();
        // listState is kept in the field as well as in the bundle.
        savedInstanceState.putParcelable("listState", listState);
        
        if(trackInfoItem != null)
        {
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // Save track info data so that it can be restored when needed.
        if(showingTrackInfo && trackInfoView != null)
        {
            // Save the scroll position.
            View scrollview = trackInfoView.findViewById(R.id.scrollview);
            if(scrollview != null)
            {
                trackInfoScrollY = scrollview.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        
        savedInstanceState.putString("TrackInfoTitle", trackTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackArtist);
        savedInstanceState.putString("TrackInfoYear", trackYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * @see android.app.Activity#onStart()
     */
    @Override
    protected void onStart()
    {
        // Binds the service unless a binding exists or is pending, and registers the three
        // receivers that onStop unregisters. Each receiver is created only when its field is null,
        // so repeated starts never register twice.
        super.onStart();
        
        ActivityLifecycleHook.onStart(this);

        // Modify the ActionBar properties.
        ActionBar bar = getSupportActionBar();
        ActionBarHelper.updateNavigation(bar, themeId);

        streamMode = PodcastPreferences.getPlayerMode(this);

        // Bind to the service.
        if(!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            // The binding intent names AudioService directly, with the START action and player
            // type 0.
            Intent service_intent = new Intent("com.QuariBex.audio.action.START", null, this, AudioService.class);
            service_intent.putExtra("com.QuariBex.extra.PLAYER_TYPE", 0);
            bindService(service_intent, audioConnectionHandler, Context.BIND_AUTO_CREATE);
        }

        if(audioServiceReceiver == null)
        {
            // Register the state changed receiver.
            IntentFilter filter = new IntentFilter("com.QuariBex.broadcast.STATE_CHANGED");
            filter.addAction("com.QuariBex.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.QuariBex.broadcast.POSITION_CHANGED");
            filter.addAction("com.QuariBex.broadcast.TRACK_CHANGED");
            filter.addAction("com.QuariBex.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver(this);
            if(audioServiceReceiver != null)
            {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if(setRingtoneReceiver == null)
        {
            // Register the set ringtone receiver.
            IntentFilter filter = new IntentFilter("com.QuariBex.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.QuariBex.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver(this);
            if(setRingtoneReceiver != null)
            {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }
        
        if(playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.QuariBex.Audio54015.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.QuariBex.Audio54015.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.QuariBex.Audio54015.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.QuariBex.Audio54015.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.QuariBex.Audio54015.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver(this);
            if(playlistManagerReceiver != null)
            {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // The seek bar is refreshed last. Without a service set it is simply disabled.
        refreshSeekBar();
    }

    /**
     * @see android.app.Activity#onStop()
     */
    @Override
    protected void onStop()
    {
        // Undoes onStart. It saves an expandable playlist unless the manager is already saving or
        // expanding, cancels the download task, unbinds, unregisters all three receivers and drops
        // cached views.
        super.onStop();

        // Save the expandable playlist.
        if(playlistExpandable && !Audio54015_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }
        
        if(downloadTask != null)
        {
            downloadTask.cancel(true);
            downloadTask = null;
        }

        // Unbind from the audio service so that it can shut down if not in use.
        if(serviceBound || serviceBinding)
        {
            unbindService(audioConnectionHandler);
            serviceBound = false;
            serviceBinding = false;
        }
        
        // Unregister the receivers.
        if(audioServiceReceiver != null)
        {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        
        if(setRingtoneReceiver != null)
        {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if(playlistManagerReceiver != null)
        {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cached views are dropped so the next refreshSeekBar and setTrackTitle look them up
        // again.
        trackTitleView = null;
        seekBar = null;
        // Also clears any pending spinner request.
        hideRefreshIndicator();

        ActivityLifecycleHook.onStop(this);
    }

    /**
     * @see android.app.Activity#onUserLeaveHint()
     */
    @Override
    protected void onUserLeaveHint()
    {
    }

    public static class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        Audio54015 audio;

        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Mirrors the service's broadcasts into the activity's views through a reference to the
     * activity. Every broadcast is ignored unless the service holds this activity's playlist.
     */
    public static class AudioServiceReceiver extends BroadcastReceiver
    {
        final Audio54015 audio;

        public AudioServiceReceiver(Audio54015 audio)
        {
            this.audio = audio;
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            
            if(audio.isPlaylistPlaying())
            {        
                if("com.QuariBex.broadcast.STATE_CHANGED".equals(action))
                {
                    String state_name = intent.getStringExtra("com.QuariBex.extra.STATE");
                    final int player_type = intent.getIntExtra("com.QuariBex.extra.PLAYER_TYPE", 0);
                    
                    // The STATE extra must name a PlayerState constant, or valueOf throws.
                    final PlayerState player_state = PlayerState.valueOf(state_name);
                    switch(player_state)
                    {
                        // Preparing shows the new title, switches to the pause button, stops
                        // blinking and resets the bar and time to zero.
                        case Preparing:
                            if(audio.audioService != null)
                            {
                                audio.setTrackTitle(audio.audioService.getNowPlayingText());
                            }
        
                            audio.updatePlayPauseButtons(true);
                            audio.stopBlinking();
        
                            // Move the seekBar to the beginning.
                            if(audio.seekBar != null)
                            {
                                audio.seekBar.setProgress(0);
                            }
                            audio.setCurrentTimeText("0:00");
                            break;
        
                        case Playing:
                            audio.refreshSeekBar();
                            audio.updatePlayPauseButtons(true);
                            audio.stopBlinking();
        
                            break;
        
                        // Stopped resets the bar and blanks the title, unless the title already
                        // shows the no_track text.
                        case Stopped:
                            audio.resetSeekBar();
                            audio.updatePlayPauseButtons(false);
                            audio.stopBlinking();
                            
                            // Clear the track title unless it shows that there's no track.
                            if(audio.statusText != null &&
                                !audio.statusText.equals(audio.getString(R.string.no_track)))
                            {
                                audio.setTrackTitle("");
                            }
        
                            break;
                        
                        // Pausing blinks the current time but leaves the seek bar where it is.
                        case Paused:
                            // Update the buttons and blink the current time.
                            audio.updatePlayPauseButtons(false);
                            audio.startBlinking();
                            break;
                        
                        default:
                            break;
                    }
                    
                    // The list is redrawn after every state change, including states with no case
                    // of their own.
                    BaseAdapter list_adapter = (BaseAdapter) audio.getListAdapter();
                    if(list_adapter != null)
                    {
                        list_adapter.notifyDataSetChanged();
                    }
                }
                else if("com.QuariBex.broadcast.POSITION_CHANGED".equals(action))
                {
                    if(audio.seekBar != null)
                    {
                        // A missing position extra moves the bar to 0.
                        int position = intent.getIntExtra("com.QuariBex.extra.SEEK_POSITION", 0);
                        audio.seekBar.setProgress(position);
                        audio.setCurrentTimeText(Audio54015.formatTime(position));
                    }
                }
                else if("com.QuariBex.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    String text = intent.getStringExtra("com.QuariBex.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes no_track. New text that arrives while the service is
                    // stopped is blanked unless no_track is showing, which matches the Stopped
                    // case.
                    if(text == null || text.length() == 0)
                    {
                        text = audio.getString(R.string.no_track);
                    }
                    else if(audio.audioService != null && audio.audioService.getState() == PlayerState.Stopped &&
                        audio.statusText != null && !audio.statusText.equals(audio.getString(R.string.no_track)))
                    {
                        text = "";
                    }
                    audio.setTrackTitle(text);
                }
                else if("com.QuariBex.broadcast.TRACK_CHANGED".equals(action))
                {
                    // Do nothing.
                }
                else if("com.QuariBex.broadcast.ERROR".equals(action))
                {
                    // An error message replaces the title; a missing message leaves the title
                    // unchanged.
                    String message = intent.getStringExtra("com.QuariBex.extra.ERROR_MESSAGE");
                    if(message != null)
                    {
                        audio.setTrackTitle(message);
                    }
                }
            }
        }
    }

    /**
     * Takes playlists the manager has loaded or expanded and installs them in the activity and,
     * when it holds this list or none, in the service.
     */
    public static class PlaylistManagerReceiver extends BroadcastReceiver
    {
        final Audio54015 audio;

        public PlaylistManagerReceiver(Audio54015 audio)
        {
            this.audio = audio;
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if("com.QuariBex.Audio54015.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                boolean is_playing_playlist = false;
                // Decided before audio.playlist is replaced, so it compares the service against
                // the old playlist. A service with no playlist also counts.
                if(audio.audioService != null &&
                    (audio.audioService.getPlaylist() == null || audio.audioService.getPlaylist().matches(audio.playlist)))
                {
                    is_playing_playlist = true;
                }
                
                // The saved modes are applied to the new playlist, so it follows the stored
                // shuffle and repeat settings.
                RepeatMode repeat_mode = audio.getRepeatMode();
                PlaylistMode playlist_mode = audio.getPlaylistMode();
                
                Playlist new_playlist = Audio54015_PlaylistManager.getPlaylist();
                if(new_playlist != null)
                {
                    audio.playlist = new_playlist;
                    audio.playlist.setRepeatMode(repeat_mode);
                    audio.playlist.setPlaylistMode(playlist_mode);
                    
                    // Merge the new playlist with the current one.
                    audio.mergePlaylist(audio.playlist);
                    
                    // Update the list adapter.
                    audio.updateListAdapter(audio.getListView());
        
                    // Set the shuffle and repeat icons based on the mode.
                    audio.updateModeIcons();
        
                    // The loaded list is then saved back through the manager.
                    audio.savePlaylist();
                    
                    if(is_playing_playlist)
                    {
                        // is_playing_playlist is true only with a non-null audioService, so this
                        // call cannot meet a null service.
                        audio.audioService.setPlaylist(audio.playlist);
                        audio.audioService.refreshPlaylist();
                    }
        
                    audio.refreshSeekBar();
        
                    if(audio.audioService != null && audio.isPlaylistPlaying())
                    {
                        // If the service is paused on this playlist, blinking starts for the
                        // freshly shown time.
                        if(audio.audioService.getState() == PlayerState.Paused)
                        {
                            // If it's paused, then blink the current time.
                            audio.startBlinking();
                        }
                    }
                }
            }
            else if("com.QuariBex.Audio54015.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // The playlist wasn't loaded, so expand the current playlist.
                audio.expandPlaylist();
            }
            else if("com.QuariBex.Audio54015.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean is_playing_playlist = false;
                if(audio.audioService != null &&
                    (audio.audioService.getPlaylist() == null || audio.audioService.getPlaylist().matches(audio.playlist)))
                {
                    is_playing_playlist = true;
                }
                
                RepeatMode repeat_mode = audio.getRepeatMode();
                PlaylistMode playlist_mode = audio.getPlaylistMode();

                Playlist new_playlist = Audio54015_PlaylistManager.getPlaylist();
                if(new_playlist != null)
                {
                    audio.playlist = new_playlist;
                    audio.playlist.setRepeatMode(repeat_mode);
                    audio.playlist.setPlaylistMode(playlist_mode);
                    
                    audio.mergePlaylist(audio.playlist);
                    
                    audio.updateListAdapter(audio.getListView());
                    audio.updateModeIcons();
                    
                    if(is_playing_playlist)
                    {
                        audio.audioService.setPlaylist(audio.playlist);
                        audio.audioService.refreshPlaylist();
                    }
                }
                // Runs even when no playlist was handed over, so the spinner from expandPlaylist
                // stops here in every case.
                audio.hideRefreshIndicator();
            }
            else if("com.QuariBex.Audio54015.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if("com.QuariBex.Audio54015.PlaylistManager.broadcast.ERROR".equals(action))
            {
                final String status_string = intent.getStringExtra("com.QuariBex.PlaylistManager.extra.STATUS");
                if(status_string != null)
                {
                    // Only ERROR_EXPANDING has an effect. A status name that is not a
                    // PlaylistStatus constant makes valueOf throw.
                    final PlaylistStatus playlist_status = PlaylistStatus.valueOf(status_string);
                    switch(playlist_status)
                    {
                        case ERROR_EXPANDING:
        
                            // Remove the refresh indicator.
                            audio.hideRefreshIndicator();
                            break;
                        
                        default:
                            break;
                    }
                }
            }
        }
    }

    public static class SetRingtoneReceiver extends BroadcastReceiver
    {
        final Audio54015 audio;

        public SetRingtoneReceiver(Audio54015 audio)
        {
            this.audio = audio;
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if("com.QuariBex.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if("com.QuariBex.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }
}
