/*
 * A list screen that shows a bundled audio playlist and drives playback through a bound
 * AudioService. onCreate either builds the playlist straight from array resources or, when the
 * playlist is expandable, asks the Audio53996_PlaylistManager service to load a saved copy; the
 * manager answers with broadcasts that the receiver classes turn into bindList and service
 * updates. onStart binds the audio service and registers three receivers, and onStop undoes both,
 * saves an expandable playlist and clears cached views. Shuffle and repeat modes live in a shared
 * preferences file and are mirrored into the local playlist and the service's playlist, while the
 * list scroll position lives in the activity's private preferences.
 */
package com.QuariBex;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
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

public class Audio53996 extends SherlockListActivity
    implements View.OnClickListener {
    /**
     * -1 means not yet resolved; onCreate fills it once from ActionBarHelper, and it is reused for
     * navigation updates and the app name in share text.
     */
    int themeId = -1;

    private static boolean firstRunDone = true;

    // Dialogs
    private static final int DIALOG_ABOUT = 0;
    /**
     * Ids passed to showDialog and switched on in onCreateDialog and onPrepareDialog; the
     * getting-info dialog's preparation starts the task that fills the track fields shown by the
     * info dialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Item whose details are being fetched; saved under "GettingTrackInfo" across recreation and
     * cleared when an asset cannot be opened or the activity is destroyed.
     */
    AudioItem trackInfoItem;
    /**
     * The running metadata task, kept so onDestroy can cancel it.
     */
    TrackInfoTask pendingTask;
    CacheStore cacheStore;
    private View trackInfoView;
    /**
     * Gates filling of the info dialog in onPrepareDialog; while it is true, or an item is
     * pending, onCreate loads the playlist with a max age of 0.
     */
    boolean showingTrackInfo;

    /**
     * Whether the options menu keeps its refresh item; set for expandable playlists and saved
     * across recreation.
     */
    private boolean needRefreshAction;
    private boolean playlistExpandable;
    /**
     * Records a spinner request made before the menu existed; onCreateOptionsMenu replays it once
     * refreshItem is set.
     */
    private boolean progressPending;
    /**
     * True only when onCreate ran without saved state; bindList uses it once to start track 0
     * automatically.
     */
    boolean initialLoad;
    private MenuItem refreshItem;

    /**
     * Scroll offset of the track info dialog, saved in onSaveInstanceState and read back in
     * onCreate.
     */
    int trackInfoScrollY;
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Last text passed to setTrackTitle, kept even when no title view exists; the receivers
     * compare it with the no-track string.
     */
    String statusText;

    private PlayerMode streamType = PlayerMode.STREAM;

    /**
     * Added to list positions to give playlist indexes in onListItemClick, onCreateContextMenu and
     * onContextItemSelected.
     */
    private int listOffset;
    AudioService audioService;
    boolean cacheServiceBound;
    /**
     * Set when bindService has been called but the binding may not be reported yet; it stops
     * onStart binding twice and makes onStop unbind even before the connection arrives.
     */
    private boolean bindRequested = false;
    Playlist playlist;
    /**
     * Scroll state of the list taken from saved state; onResume applies it once and clears it.
     */
    private Parcelable listState;
    private boolean retainingConfig;
    private Toast toast = null;
    private Audio53996$AudioServiceReceiver audioServiceReceiver;
    private Audio53996$SetRingtoneReceiver ringtoneReceiver;
    private Audio53996$PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Package-visible; onStop clears it after unbinding, and playTrack binds again when it is
     * false.
     */
    boolean serviceBound = false;
    private CacheStateTask loadTask;
    AudioCacheService audioCacheService;
    /**
     * Feature switches checked both when the context menu is built and when one of its items is
     * chosen; the share-action switch controls the options menu share item.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;
    boolean blinkShowsTime = false;

    // Instruments
    SeekBar seekBar;
    private TextView totalTimeView;
    TextView currentTimeView;
    private TextView titleView;

    // Artwork
    private ImageView backgroundImage;

    // Controls
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Static, so one helper serves every instance of this screen.
     */
    private static HomeAsUpHelper themer = new HomeAsUpHelper();

    /**
     * Inflates the music controls, wires the button listeners, sets up the action bar and artwork,
     * restores saved state and then decides how to obtain the playlist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_list);

        // Music controls
        ViewStub controlStub = (ViewStub) findViewById(
            R.id.music_controls);

        // Setting the inflated id to NO_ID lets the inflated root keep the id from its own layout;
        // if inflation gives null the stub is hidden instead.
        if (controlStub != null) {
            controlStub.setLayoutResource(R.layout.music_controls);
            controlStub.setInflatedId(android.view.View.NO_ID);

            View controlView = controlStub.inflate();
            if (controlView == null) {
                controlStub.setVisibility(android.view.View.GONE);
            } else {
                TextView titleView = (TextView) controlView.findViewById(
                    R.id.track_title);

                if (titleView != null) {
                    // A parse failure is swallowed, leaving the color from the layout.
                    try {
                        titleView.setTextColor(
                            ColorParser.parseColor("#bebebe"));
                    } catch (IllegalArgumentException e) {}
                }
            }
        }

        // The buttons are cached in fields; updatePlayPauseButtons repeats this lookup when a
        // field is still null.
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

        ImageButton prevButton = (ImageButton) findViewById(
            R.id.prev);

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

        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            ActionBarHelper.setupActionBar(actionBar, false,
                themer.shouldUseHomeAsUp(this, "classic"));
            ActionBarHelper.setupNavigation(this, actionBar, themeId);
        }

        ListView list = getListView();
        registerForContextMenu(list);

        // Artwork
        backgroundImage = (ImageView) findViewById(R.id.background_image);

        if (backgroundImage != null) {
            ImageLoader.loadImage(backgroundImage, getResources(),
                R.drawable.audio53996_background_image);
        }

        View frostingView = findViewById(R.id.background_frosting);

        if (frostingView != null) {
            // ARGB value: alpha 0x7F, about half opaque, over dark gray 0x333333, laid on the
            // background image.
            frostingView.setBackgroundColor(0x7F333333);
        }

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(
                "ShowingTrackInfo");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable(
                "GettingTrackInfo");

            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString(
                "TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt(
                "TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            // Going through setTrackTitle puts the restored text back into the title view as well
            // as into statusText.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressPending = savedInstanceState.getBoolean(
                "StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean(
                    "NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean(
                    "PlaylistIsExpandable");
        }

        initialLoad = savedInstanceState == null;

        // When the manager is idle the playlist is chosen here; when it is already loading or
        // expanding, its broadcast will deliver the list and only the flags and spinner are set.
        if (!Audio53996_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio53996_track_types,
                    R.array.Audio53996_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // The max age is 0 while a track info dialog is shown or pending, otherwise 24 ×
                // 60 × 60 × 1000 = 86,400,000 ms, one day.
                loadPlaylist((showingTrackInfo || (trackInfoItem != null))
                    ? 0 : (24 * 60 * 60 * 1000));
            } else {
                // A non-expandable playlist is built synchronously from the track arrays with the
                // stored shuffle and repeat modes and bound at once.
                playlist = new PlaylistExpander(this).setPath(
                        "Audio53996/playlist_427888_408968_53996").setTrackResources(this,
                        R.array.Audio53996_track_files,
                        R.array.Audio53996_track_titles,
                        R.array.Audio53996_track_descriptions,
                        R.array.Audio53996_track_types)
                    .setExpandMode(ExpandMode.AUTOMATIC).setPlaylistMode(getPlaylistMode())
                    .setRepeatMode(getRepeatMode()).setActivityClassName(
                        getClass().getName()).build();

                bindList(list);
            }
        } else {
            // After recreation the restored flags are kept; only a fresh start recomputes them.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio53996_track_types,
                        R.array.Audio53996_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio53996_PlaylistManager.isExpanding(this)) {
                // The menu is not built yet at this point, so this only sets progressPending for
                // onCreateOptionsMenu to act on.
                showRefreshProgress();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        ActivityLifecycleHook.onCreate(this);
        ActivityHelper.init(this);

        Display display = ((WindowManager) getSystemService(
                    Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            rotation = display.getRotation();
        }
    }

    /**
     * Every control acts only when a view is passed; play, pause and stop need a bound service,
     * while prev and next fall back to moving the local selection.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    // The service receives this screen's playlist before the play intent, so it
                    // plays this list starting at the current index, or 0 when there is no
                    // playlist.
                    audioService.setPlaylist(playlist);
                    audioService.refreshPlaylist();

                    Intent playIntent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    playIntent.putExtra("com.QuariBex.extra.TRACK_INDEX",
                        (playlist != null) ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.QuariBex.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // isPlayingPlaylist is true only when audioService is non-null, so the service
                // calls here cannot meet a null service; otherwise only the local selection moves
                // and the rows are redrawn.
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.moveToPrevious();

                    BaseAdapter adapter = (BaseAdapter) getListAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio53996.this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.moveToNext(NextTrackReason.MANUAL);

                    BaseAdapter adapter = (BaseAdapter) getListAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio53996.this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle_box) {
                // Any mode other than SEQUENTIAL switches back to SEQUENTIAL.
                if (getPlaylistMode() == PlaylistMode.SEQUENTIAL) {
                    setPlaylistMode(PlaylistMode.SHUFFLE, "Shuffle is on.");
                } else {
                    setPlaylistMode(PlaylistMode.SEQUENTIAL, "Shuffle is off.");
                }
            } else if (id == R.id.indicator_repeat_box) {
                // Each tap moves OFF → ONE_TRACK → ALL_TRACKS → OFF.
                switch (getRepeatMode()) {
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

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
        ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        AdapterView.AdapterContextMenuInfo info =
            (AdapterView.AdapterContextMenuInfo) menuInfo;
        // The playlist index is the list position plus listOffset, but each menu item stores the
        // raw position as its id; onContextItemSelected adds listOffset again.
        int index = info.position + listOffset;
        // Group ids 1 ringtone, 2 notification, 3 alarm, 4 share and 6 track info must match the
        // cases in onContextItemSelected.
        if ((playlist != null) && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);

            if (item != null) {
                menu.setHeaderTitle(item.getTitle());
                menu.add(6, info.position, 0,
                    R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry is offered only on devices with a phone radio.
            if (ringtoneEnabled && isTelephonyAvailable()) {
                menu.add(1, info.position, 0,
                    R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(2, info.position, 0,
                    R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(3, info.position, 0,
                    R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, info.position, 0,
                    R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu XML resource
        MenuInflater inflater = getSupportMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share intent is built now, so the provider shares the text as it stands when the
        // menu is created.
        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null) {
                ShareActionProvider shareActionProvider = (ShareActionProvider)
                    shareItem.getActionProvider();
                // First a history file name, then the share intent.
                shareActionProvider.setShareHistoryFileName("share_history.xml");
                shareActionProvider.setShareIntent(createShareIntent());
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Inflate the menu XML resources
        inflater.inflate(R.menu.default_options_menu, menu);

        // The refresh item is kept only for expandable playlists; a spinner requested before the
        // menu existed is shown now that refreshItem is set.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);

            if (progressPending) {
                showRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Builds a plain-text share intent describing what is playing, falling back to the selected
     * playlist item and then to the app name.
     */
    private Intent createShareIntent() {
        String status = "";

        // When the service has a track, the text is the listening-to string with its now-playing
        // title, unless that title is empty or the no-track string, followed by the stream uri for
        // radio items.
        if ((audioService != null) &&
                audioService.hasTrack()) {
            String title = audioService.getNowPlayingText();

            if ((title != null) && (title.length() > 0) &&
                    !title.equals(getString(R.string.no_track))) {
                status = getString(
                    R.string.listening_to, title);
            }

            AudioItem currentItem = audioService.getCurrentItem();
            if ((currentItem != null) && currentItem.isRadioStream()) {
                if (status.length() > 0) {
                    status += " ";
                }

                status += currentItem.getUri();
            }
        } else {
            if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                status = describeItem(playlist.getCurrentItem());
            }
        }

        // Covers both no track anywhere and a title that was empty or the no-track string.
        if (status.length() == 0) {
            status = getString(R.string.listening_to,
                    ActionBarHelper.getAppName(this, themeId));
        }

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT,
            status);

        return shareIntent;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        // Handle item selection
        switch (item.getItemId()) {
        // The scroll position is saved first so that bindList, run when the expansion broadcast
        // arrives, returns the list to the same place.
        case R.id.refresh: {
            // Remember the list position
            savePosition();
            // Expand the playlist again
            expandPlaylist();
            handled = true;
            break;
        }

        case R.id.share:

            startActivity(createShareIntent());

            handled = true;

            break;
        // The shuffle items leave handled false, so after changing the mode the item is also
        // passed to ActionBarHelper and the superclass.
        case R.id.shuffle_mode_on:
            setPlaylistMode(PlaylistMode.SHUFFLE, null);
            break;

        case R.id.shuffle_mode_off:
            setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
            break;

        // Each repeat item counts as handled only when a playlist exists; without one nothing
        // changes and the item is passed on.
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

        case R.id.goto_current_track: {
            if (playlist != null) {
                AudioService service = audioService;
            }

            Toast.makeText(Audio53996.this,
                R.string.no_current_track,
                Toast.LENGTH_LONG)
                 .show();

            handled = true;

            break;
        }

        case R.id.stop:
            if (audioService != null) {
                startService(
                    new Intent(
                        audioService.getStopAction(),
                        null, this,
                        audioService.getClass()));
            }

            handled = true;

            break;
        }

        // Items not handled here go first to ActionBarHelper and then to the superclass.
        return handled || ActionBarHelper.handleOptionsItem(this, item) ||
            super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the shuffle and repeat submenu entries that match the stored modes each time the
        // menu is shown.
        MenuItem modeItem = menu.findItem(R.id.shuffle_mode);

        if (modeItem != null) {
            SubMenu subMenu = modeItem.getSubMenu();

            if (subMenu != null) {
                PlaylistMode mode = getPlaylistMode();
                int id = (mode ==
                        PlaylistMode.SEQUENTIAL)
                    ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                modeItem = subMenu.findItem(id);

                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        modeItem = menu.findItem(R.id.repeat_mode);

        if (modeItem != null) {
            SubMenu subMenu = modeItem.getSubMenu();

            if (subMenu != null) {
                RepeatMode mode = getRepeatMode();
                // Starts at the off entry so a mode outside the switch still checks that one.
                int id = R.id.repeat_mode_off;

                switch (mode) {
                case OFF:
                    id = R.id.repeat_mode_off;

                    break;

                case ONE_TRACK:
                    id = R.id.repeat_mode_single;

                    break;

                case ALL_TRACKS:
                    id = R.id.repeat_mode_all;

                    break;
                }

                modeItem = subMenu.findItem(id);

                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * For managed dialogs the activity calls this once per id and onPrepareDialog before every
     * showing, so content that changes is filled in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog;

        switch (id) {
        case DIALOG_ABOUT:
            dialog = AboutDialog.createDialog(this);

            break;

        case DIALOG_TRACK_INFO:
            // The inflated view is kept in a field so onPrepareDialog can fill it and
            // onSaveInstanceState can read its scroll offset.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

            dialog = new AlertDialog.Builder(this)
                             .setTitle(R.string.track_info_dialog_title)
                             .setView(trackInfoView)
                             .setPositiveButton(android.R.string.ok,
                        new Audio53996_DialogClickListener(
                            this))
                             .setOnCancelListener(
                        new Audio53996_DialogCancelListener(
                            this))
                             .create();

            break;

        case DIALOG_GETTING_TRACK_INFO: {
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(
                    getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(
                    new Audio53996_CancelLoadListener(
                        this));

            break;
        }

        default:
            dialog = super.onCreateDialog(id);

            break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            // Filled only while showingTrackInfo is set; an empty title falls back to the no-title
            // string.
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView textView = (TextView) trackInfoView.findViewById(
                        R.id.title_text);

                if (textView != null) {
                    if ((trackTitle != null) && (trackTitle.length() > 0)) {
                        textView.setText(trackTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View headingView = trackInfoView.findViewById(
                        R.id.artist_heading);
                View lineView = trackInfoView.findViewById(
                        R.id.artist_line);
                TextView contentView = (TextView) trackInfoView.findViewById(
                        R.id.artist_text);

                // Artist, album, year, shoutcast and description each show their heading, divider
                // and text together when the value is non-empty, and hide all three otherwise.
                if ((trackArtist != null) && (trackArtist.length() > 0)) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (contentView != null) {
                        contentView.setText(trackArtist);
                        contentView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (contentView != null) {
                        contentView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                contentView = (TextView) trackInfoView.findViewById(
                        R.id.album_text);

                if ((trackAlbum != null) && (trackAlbum.length() > 0)) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (contentView != null) {
                        contentView.setText(trackAlbum);
                        contentView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (contentView != null) {
                        contentView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                contentView = (TextView) trackInfoView.findViewById(
                        R.id.year_text);

                if ((trackYear != null) && (trackYear.length() > 0)) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (contentView != null) {
                        contentView.setText(trackYear);
                        contentView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (contentView != null) {
                        contentView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                contentView = (TextView) trackInfoView.findViewById(
                        R.id.shoutcast_text);

                if ((trackShoutcast != null) && (trackShoutcast.length() > 0)) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (contentView != null) {
                        contentView.setText(trackShoutcast);
                        contentView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (contentView != null) {
                        contentView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                contentView = (TextView) trackInfoView.findViewById(
                        R.id.description_text);

                if ((trackDescription != null) && (trackDescription.length() > 0)) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (contentView != null) {
                        contentView.setText(trackDescription);
                        contentView.setVisibility(View.VISIBLE);
                        ScrollView scroller = (ScrollView) trackInfoView.findViewById(
                                R.id.scrollview);

                        if (scroller != null) {
                            // Posting queues the runnable on the scroll view, so it runs after the
                            // pending layout of the newly filled text.
                            scroller.post(new Audio53996_ScrollRunnable(
                                    this, scroller));
                        }
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (contentView != null) {
                        contentView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Showing the progress dialog starts the fetch: live streams go to StreamInfoTask with
            // the uri, assets to MetadataRetrieverTask with an asset file descriptor, and other
            // items to LocalInfoTask; each task is kept in pendingTask so onDestroy can cancel it.
            AudioItem item = trackInfoItem;

            if (item != null) {
                if (item.getTrackType().isLiveStream()) {
                    trackInfoItem = item;
                    Audio53996_MetadataDialogListener listener =
                        new Audio53996_MetadataDialogListener(this,
                            item);

                    StreamInfoTask task = new StreamInfoTask(
                            listener);
                    pendingTask = task;
                    task.execute(item.getUri());
                } else {
                    trackInfoItem = item;
                    Audio53996_TrackInfoCallback callback = new Audio53996_TrackInfoCallback(this,
                            item);

                    if (item.isAsset()) {
                        MetadataRetrieverTask task = new MetadataRetrieverTask(
                                callback);
                        pendingTask = task;

                        try {
                            String uri = item.getUri();
                            // Asset paths are relative to the playlist folder when one is set. For
                            // example, folder "a" and uri "t.mp3" open "a/t.mp3". While the
                            // playlist is still loading, its folder is this screen's playlist path.
                            String playlistFolder = (playlist != null) ? playlist.getFolder() : "Audio53996/playlist_427888_408968_53996";

                            if ((playlistFolder != null) && !"".equals(playlistFolder)) {
                                uri = playlistFolder + "/" + uri;
                            }

                            AssetFileDescriptor afd = getAssets().openFd(uri);
                            task.execute(afd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            pendingTask = null;
                            trackInfoItem = null;

                            if (uiHandler != null) {
                                uiHandler.post(
                                    new Audio53996_TrackInfoRunnable(
                                        this, item));
                            }
                        }
                    } else {
                        LocalInfoTask task = new LocalInfoTask(
                                callback);
                        pendingTask = task;
                        task.execute(item.getUri());
                    }
                }
            } else {
                // No item to fetch, for example after recreation without one; the error runnable
                // is posted instead of starting a task.
                if (uiHandler != null) {
                    uiHandler.post(
                        new Audio53996_TrackInfoErrorRunnable(
                            this));
                }
            }
        }
    }

    /**
     * Cancels a running metadata task and drops the service and item references; the background
     * image's drawables are cleared so the view no longer holds the artwork.
     */
    @Override
    protected void onDestroy() {
        ActivityLifecycleHook.onDestroy(this);
        super.onDestroy();

        AudioService service = audioService;

        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        trackInfoItem = null;
        audioService = null;

        if (backgroundImage != null) {
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }

    @Override
    protected void onListItemClick(ListView l, View v,
        int position, long id) {
        // A negative index, possible only with a negative listOffset, plays nothing.
        int index = position + listOffset;
        if (index >= 0) {
            playTrack(index);
        }

        super.onListItemClick(l, v, position, id);
    }

    @Override
    protected void onPause() {
        ActivityLifecycleHook.onPause(this);
        super.onPause();

        // Persists the scroll position and current track each time the screen leaves the
        // foreground.
        savePosition();

        retainingConfig = false;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // State restored by onRestoreInstanceState is applied once here, after the list has its
        // data, and then dropped.
        if (listState != null) {
            getListView().onRestoreInstanceState(listState);
            listState = null;
        }

        ActivityLifecycleHook.onResume(this);
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        retainingConfig = true;

        return super.onRetainNonConfigurationInstance();
    }

    /**
     * The keys written here must match the ones read in onCreate and onRestoreInstanceState.
     */
    @Override
    public void onSaveInstanceState(Bundle outBundle) {
        super.onSaveInstanceState(outBundle);

        listState = getListView().onSaveInstanceState();
        outBundle.putParcelable("listState", listState);

        if (trackInfoItem != null) {
            outBundle.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        outBundle.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is written only while the info dialog is up and its scroll view is
        // found; otherwise the key is absent and onCreate reads 0.
        if (showingTrackInfo && (trackInfoView != null)) {
            View scroller = trackInfoView.findViewById(R.id.scrollview);

            if (scroller != null) {
                trackInfoScrollY = scroller.getScrollY();
                outBundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outBundle.putString("TrackInfoTitle", trackTitle);
        outBundle.putString("TrackInfoAlbum", trackAlbum);
        outBundle.putString("TrackInfoArtist", trackArtist);
        outBundle.putString("TrackInfoYear", trackYear);
        outBundle.putString("TrackInfoShoutcast", trackShoutcast);
        outBundle.putString("TrackInfoDescription", trackDescription);
        outBundle.putBoolean("StartProgressWhenActionReady", progressPending);
        outBundle.putBoolean("NeedRefreshAction", needRefreshAction);
        outBundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outBundle.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        ActivityLifecycleHook.onStart(this);
        ActionBarHelper.updateNavigation(getSupportActionBar(), themeId);

        // Reads the player mode from the podcast preferences each time the screen starts.
        streamType = PodcastPreferences.getPlayerMode(this);

        // bindRequested stays true until onStop, so a repeated onStart does not issue a second
        // bind.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent serviceIntent = new Intent(
                    "com.QuariBex.audio.action.START", null, this,
                    AudioService.class);
            serviceIntent.putExtra("com.QuariBex.extra.PLAYER_TYPE",
                0);
            bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null; onStop unregisters
        // it and nulls the field, so every start and stop pair registers it once.
        if (audioServiceReceiver == null) {
            IntentFilter serviceFilter = new IntentFilter(
                    "com.QuariBex.broadcast.STATE_CHANGED");
            serviceFilter.addAction(
                    "com.QuariBex.broadcast.NOW_PLAYING_TEXT_CHANGED");
            serviceFilter.addAction("com.QuariBex.broadcast.POSITION_CHANGED");
            serviceFilter.addAction(
                    "com.QuariBex.broadcast.TRACK_CHANGED");
            serviceFilter.addAction("com.QuariBex.broadcast.ERROR");
            serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new Audio53996$AudioServiceReceiver(this);

            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, serviceFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.QuariBex.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.QuariBex.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new Audio53996$SetRingtoneReceiver(this);

            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.QuariBex.Audio53996.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction(
                "com.QuariBex.Audio53996.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(
                "com.QuariBex.Audio53996.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction(
                "com.QuariBex.Audio53996.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.QuariBex.Audio53996.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new Audio53996$PlaylistManagerReceiver(this);

            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Runs at every start; before the service connection arrives, audioService is null and
        // this only disables the seek bar.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The manager already saves after an expansion because of SAVE_AFTER_EXPANDING, so a
        // separate save is sent only when it is neither saving nor expanding.
        if (playlistExpandable &&
                !Audio53996_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }

        // Unbinds when a bind was issued, even one not yet reported, and resets both flags so
        // onStart binds afresh.
        if (serviceBound || bindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropping the cached views makes the next start look them up again; the spinner is hidden
        // so it does not outlive the screen.
        titleView = null;
        seekBar = null;
        hideRefreshProgress();
        ActivityLifecycleHook.onStop(this);
    }

    @Override
    public boolean onContextItemSelected(
        android.view.MenuItem item) {
        boolean handled = true;
        int index = item.getItemId();

        // The item id carries the list position set in onCreateContextMenu and the group id
        // carries the action; an id of -1 goes to the superclass.
        if (index != -1) {
            index += listOffset;

            switch (item.getGroupId()) {
            // Groups 1 to 3 map to the RingtoneManager ringtone, notification and alarm types,
            // each checked against its feature switch again.
            case 1:
                if (ringtoneEnabled) {
                    setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                }

                break;

            case 2:
                if (notificationEnabled) {
                    setAsRingtone(index,
                        RingtoneManager.TYPE_NOTIFICATION);
                }

                break;

            case 3:
                if (alarmEnabled) {
                    setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                }

                break;

            // Shares the chosen row, not the one playing; a null description result falls back to
            // the listening-to string with the app name.
            case 4:
                if (shareEnabled) {
                    // Share the item with other apps
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem currentItem = playlist.getItem(index);
                        if (currentItem != null) {
                            String status = describeItem(currentItem);
                            if (status.length() == 0) {
                                status = getString(R.string.listening_to,
                                    ActionBarHelper.getAppName(this,
                                            themeId));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, status);
                        } else {
                            Toast.makeText(Audio53996.this,
                                R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(Audio53996.this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }

                break;

            // Only records the item and shows the progress dialog; onPrepareDialog then starts the
            // fetch for it.
            case 6: // get track info
                if ((playlist != null)) {
                    AudioItem currentItem = playlist.getItem(index);

                    if (currentItem != null) {
                        currentItem.getTrackType().isLiveStream();
                        trackInfoItem = currentItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }

                break;

            // Groups 11 and 12 differ only in whether the download plays once it finishes; a bound
            // cache service is called directly, otherwise an intent starts the service with the
            // uri.
            case 11: { // queue download and play the item
                if ((playlist != null)) {
                    AudioItem currentItem = playlist.getItem(index);
                    if ((currentItem != null) && currentItem.isCacheable() &&
                            !currentItem.getTrackType().isLiveStream()) {
                        AudioCacheService service = audioCacheService;

                        if (service != null) {
                            service.startDownload(currentItem.getUri(),
                                false, true);
                        } else {
                            Intent serviceIntent = new Intent(
                                    "com.QuariBex.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            serviceIntent.putExtra("com.QuariBex.extra.FROM_URI",
                                currentItem.getUri());
                            serviceIntent.putExtra(
                                "com.QuariBex.extra.AUTOPLAY", true);
                            startService(serviceIntent);
                        }
                    }
                }

                break;
            }

            case 12: { // download to cache the item
                if ((playlist != null)) {
                    AudioItem currentItem = playlist.getItem(index);
                    if ((currentItem != null) && currentItem.isCacheable() &&
                            !currentItem.getTrackType().isLiveStream()) {
                        AudioCacheService service = audioCacheService;

                        if (service != null) {
                            service.startDownload(currentItem.getUri(),
                                false, false);
                        } else {
                            Intent serviceIntent = new Intent(
                                    "com.QuariBex.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            serviceIntent.putExtra("com.QuariBex.extra.FROM_URI",
                                currentItem.getUri());
                            serviceIntent.putExtra(
                                "com.QuariBex.extra.AUTOPLAY", false);
                            startService(serviceIntent);
                        }
                    }
                }

                break;
            }

            // Cancelling needs the bound cache service; without it nothing is sent.
            case 13: { // cancel download
                if ((playlist != null) &&
                        (audioCacheService != null)) {
                    AudioItem currentItem = playlist.getItem(index);
                    if (currentItem != null) {
                        audioCacheService.cancelDownload(currentItem.getUri());
                    }
                }

                break;
            }

            case 14: { // play the item
                playTrack(index);

                break;
            }

            case 15: { // play the item
                playTrack(index);

                break;
            }

            // Pause and stop act only when the service is playing this playlist and the chosen row
            // is its current track; auto-resume is turned off before the intent.
            case 16: { // pause
                if ((audioService != null) &&
                        (playlist != null)) {
                    AudioService service = audioService;

                    if (playlist.matches(service
                                    .getPlaylist()) &&
                            playlist.isCurrentIndex(index)) {
                        service.refreshPlaylist();
                        service.setAutoResume(false);
                        startService(
                            new Intent(
                                service.getPauseAction(),
                                null, this,
                                service.getClass()));
                    }
                }

                break;
            }

            case 17: { // stop

                if ((audioService != null) &&
                        (playlist != null)) {
                    AudioService service = audioService;

                    if (playlist.matches(service
                                    .getPlaylist()) &&
                            playlist.isCurrentIndex(index)) {
                        service.refreshPlaylist();
                        service.setAutoResume(false);
                        startService(
                            new Intent(
                                service.getStopAction(),
                                null, this,
                                service.getClass()));
                    }
                }

                break;
            }

            // For the current track in the service's list this seeks to 0 and zeroes its stored
            // progress; for any other track only the stored progress is zeroed, and only when the
            // cache service is bound. Rows are redrawn when either happened.
            case 18: { // rewind to the beginning and reset the saved progress
                if ((audioService != null) &&
                        (playlist != null)) {
                    AudioService service = audioService;
                    boolean result = false;

                    if (playlist.matches(service.getPlaylist()) &&
                            playlist.isCurrentIndex(index)) {
                        service.refreshPlaylist();
                        service.setAutoResume(false);
                        service.seekTo(0);

                        AudioCacheService cacheService = audioCacheService;

                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getTrackKey(index),
                                0);
                        }

                        result = true;
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getTrackKey(index),
                                0);
                            result = true;
                        }
                    }

                    if (result) {
                        BaseAdapter adapter = (BaseAdapter) getListAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                break;
            }

            // Deletes the cached file through the bound cache service, or through a DELETE intent
            // when it is not bound.
            case 19: { // delete download
                if ((playlist != null)) {
                    AudioItem currentItem = playlist.getItem(index);
                    if (currentItem != null) {
                        AudioCacheService service = audioCacheService;

                        if (service != null) {
                            service.deleteCachedFile(currentItem.getUri());
                        } else {
                            Intent serviceIntent = new Intent(
                                    "com.QuariBex.AudioCache.action.DELETE", null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            serviceIntent.putExtra("com.QuariBex.extra.FROM_URI",
                                currentItem.getUri());
                            startService(serviceIntent);
                        }
                    }
                }

                break;
            }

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
    protected void onUserLeaveHint() {
        AudioService service = audioService;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only an expandable playlist re-syncs with the manager: EXPANDED triggers a fresh
        // expansion and SAVED a load with a one-day maximum age.
        if (playlistExpandable) {
            ActivityLifecycleHook.onRestart();

            PlaylistStatus status = Audio53996_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        listState = savedInstanceState.getParcelable("listState");
    }

    @Override
    protected void onActivityResult(int requestCode,
        int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Looks the seek bar up on each call; it is enabled only when the service holds this screen's
     * playlist.
     */
    final void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if ((audioService != null) &&
                    isPlayingPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // titleView is null after onStop or playTrack, so the title is refreshed from
                    // the service only in those cases.
                    if (titleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int currentPosition = audioService.getPosition();

                    // -1 from the service means no known position; the bar and label then show the
                    // start.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int seekMax = audioService.getDuration();

                    // A duration of -1 shows 0:00 as total time.
                    if (seekMax != -1) {
                        setTotalTime(TimeFormatter.format(seekMax));
                    } else {
                        setTotalTime("0:00");
                    }

                    // While playing, seekRunnable is scheduled 1000 ms later to continue the
                    // position updates.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A fresh listener is set on each call, replacing the previous one.
                seekBar.setOnSeekBarChangeListener(new Audio53996_SeekListener(this));
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    @Override
    public void onBackPressed() {
        ActivityLifecycleHook.onBackPressed(this);
        super.onBackPressed();
    }

    /**
     * Builds "title (artist, album, year)" from whichever parts are non-empty, with the uri
     * appended for radio streams. For example, title "Song", no artist, album "B" and year "1999"
     * give "Song (B, 1999)". Without a title the uri is used, or "" when it is empty or null; the
     * result is then passed through the listening-to string.
     */
    private String describeItem(AudioItem item) {
        String result = "";

        if (item != null) {
            result = item.getTitle();

            if ((result != null) && (result.length() > 0)) {
                String firstName = item.getArtist();
                String secondName = item.getAlbum();
                String thirdName = item.getYear();
                boolean containsFirst = (firstName != null) && (firstName.length() > 0);
                boolean containsSecond = (secondName != null) && (secondName.length() > 0);
                boolean containsThird = (thirdName != null) && (thirdName.length() > 0);

                if (containsFirst || containsSecond || containsThird) {
                    String decorator = result + " (";

                    if (containsFirst) {
                        decorator += firstName;

                        if (containsSecond) {
                            decorator += ", " + secondName;
                        }

                        if (containsThird) {
                            decorator += ", " + thirdName;
                        }
                    } else if (containsSecond) {
                        decorator += secondName;

                        if (containsThird) {
                            decorator += ", " + thirdName;
                        }
                    } else if (containsThird) {
                        decorator += thirdName;
                    }

                    decorator += ")";
                    result = decorator;
                }

                if (item.isRadioStream()) {
                    if (result.length() > 0) {
                        result += " ";
                    }

                    result += item.getUri();
                }
            } else {
                result = item.getUri();

                if (!((result != null) && (result.length() > 0))) {
                    result = "";
                } else {
                    result = item.getUri();
                }
            }
        }

        return getString(
                R.string.listening_to,
                result);
    }

    /**
     * The playlist goes into the manager's static holder before the SAVE action starts, together
     * with the JSON file name used for loading.
     */
    final void savePlaylist() {
        Intent serviceIntent = new Intent(
                "com.QuariBex.Audio53996.PlaylistManager.action.SAVE", null, this,
                Audio53996_PlaylistManager.class);
        serviceIntent.putExtra("com.QuariBex.PlaylistManager.extra.FILENAME",
            "Audio53996_playlist.json");
        Audio53996_PlaylistManager.setPlaylist(playlist);
        startService(serviceIntent);
    }

    /**
     * The built playlist has no track resources; their array ids travel as extras so the manager
     * can expand it, save it afterwards and announce the result with PLAYLIST_EXPANDED. If the
     * build gives null, a toast appears and the current list is bound again.
     */
    final void expandPlaylist() {
        Intent serviceIntent = new Intent(
                "com.QuariBex.Audio53996.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio53996_PlaylistManager.class);

        Playlist foundPlaylist = new PlaylistExpander(this).setPath(
                "Audio53996/playlist_427888_408968_53996").setExpandMode(
                ExpandMode.AUTOMATIC).setPlaylistMode(getPlaylistMode()).setRepeatMode(
                getRepeatMode()).setActivityClassName(getClass().getName()).build();

        if (foundPlaylist != null) {
            Audio53996_PlaylistManager.setPlaylist(foundPlaylist);
            serviceIntent.putExtra("com.QuariBex.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio53996_track_files);
            serviceIntent.putExtra("com.QuariBex.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio53996_track_titles);
            serviceIntent.putExtra("com.QuariBex.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio53996_track_descriptions);
            serviceIntent.putExtra("com.QuariBex.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio53996_track_types);
            serviceIntent.putExtra("com.QuariBex.PlaylistManager.extra.FILENAME",
                "Audio53996_playlist.json");
            serviceIntent.putExtra("com.QuariBex.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
            startService(serviceIntent);
            showRefreshProgress();
        } else {
            Toast.makeText(Audio53996.this,
                R.string.unable_to_expand_playlist, Toast.LENGTH_LONG)
                 .show();

            bindList(getListView());
        }
    }

    /**
     * statusText is updated even when the title view is missing, so the text survives into saved
     * state and later comparisons.
     */
    final void setTrackTitle(String text) {
        statusText = text;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Only the three RingtoneManager types have labels; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeLabel(int type) {
        String typeLabel = null;

        switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
            typeLabel = getString(R.string.ringtone);

            break;

        case RingtoneManager.TYPE_NOTIFICATION:
            typeLabel = getString(R.string.notification_sound);

            break;

        case RingtoneManager.TYPE_ALARM:
            typeLabel = getString(R.string.alarm_sound);

            break;

        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }

        return typeLabel;
    }

    /**
     * The adapter is created once; later calls hand it the new playlist. The scroll position
     * written by savePosition is then restored.
     */
    void bindList(ListView listView) {
        if (listView != null) {
            // set up the list
            if (getListAdapter() == null) {
                setListAdapter(new PlaylistAdapter(this,
                        playlist, R.layout.audio_list_row_audio53996));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();

                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // jump to the previous scroll position
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                int index = prefs.getInt("listIndex", 0);
                int top = prefs.getInt("listTop", 0);
                getListView().setSelectionFromTop(index, top);
            }

            // On the first load, with a connected service, track 0 starts when the service is
            // idle, or stopped on a different list. initialLoad is cleared only here, so if the
            // service is not yet connected the check repeats on a later call.
            if (initialLoad && (playlist != null) &&
                    (audioService != null)) {
                Playlist serviceList = audioService.getPlaylist();
                boolean playingThisList = playlist.matches(serviceList);

                if (audioService.isIdle() ||
                        (audioService.isStopped() && !playingThisList)) {
                    playTrack(0);
                }

                initialLoad = false;
            }
        }
    }

    private int rotation = -1;

    /**
     * The same connection object is used for binding in onStart and playTrack and for unbinding in
     * onStop.
     */
    private ServiceConnection audioConnection =
        new Audio53996_AudioServiceConnection(this);
    private ServiceConnection cacheConnection = new Audio53996_CacheServiceConnection(this);

    /**
     * The receivers start and stop this ticker to make the current-time label blink while paused.
     */
    BlinkTicker blinkTicker = new BlinkTicker(new Audio53996_BlinkRunnable(this));
    /**
     * Posted by updateSeekBar with a 1000 ms delay while the service is playing.
     */
    Runnable seekRunnable = new SeekUpdateRunnable(this);

    private void showRefreshProgress() {
        if (refreshItem != null) {
            // Replaces the refresh icon with an indeterminate progress layout in the action bar.
            refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        } else {
            // the menu is not built yet; start the progress once it is
            progressPending = true;
        }
    }

    /**
     * Clears progressPending too, so a stale request is not replayed when the menu is next built.
     */
    final void hideRefreshProgress() {
        if (refreshItem != null) {
            refreshItem.setActionView(null);
        }

        progressPending = false;
    }

    /**
     * Requires external storage in the "mounted" state; live streams are refused, and the ringtone
     * type is refused on a device without telephony. Otherwise SetRingtoneService receives the
     * item, its playlist folder and the type, and reports back through the broadcasts
     * SetRingtoneReceiver listens for.
     */
    private void setAsRingtone(int index, int type) {
        String resultText;
        boolean copied = "mounted".equals(
                Environment.getExternalStorageState());

        if (copied) {
            // mounted external storage detected
            if (playlist != null) {
                AudioItem currentItem = null;

                if (playlist.isValidIndex(index)) {
                    currentItem = playlist.getItem(index);
                }

                if (currentItem != null) {
                    if (currentItem.getTrackType().isLiveStream()) {
                        resultText = getString(
                                R.string.unable_to_set_live_stream,
                                getRingtoneTypeLabel(type));
                        Toast.makeText(Audio53996.this, resultText,
                            Toast.LENGTH_LONG).show();
                    } else if (!isTelephonyAvailable() &&
                            (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(Audio53996.this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    } else {
                        // let the service copy the file and set it
                        Intent serviceIntent = new Intent(Audio53996.this,
                                SetRingtoneService.class);

                        serviceIntent.putExtra("com.QuariBex.SetRingtoneService.AUDIO_ITEM",
                            currentItem);
                        serviceIntent.putExtra("com.QuariBex.SetRingtoneService.AUDIO_FOLDER",
                            playlist.getFolder());
                        serviceIntent.putExtra("com.QuariBex.SetRingtoneService.RINGTONE_TYPE",
                            type);
                        startService(serviceIntent);
                    }
                } else {
                    Toast.makeText(Audio53996.this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio53996.this,
                    R.string.error_no_playlist, Toast.LENGTH_LONG)
                     .show();
            }
        } else {
            resultText = getString(
                    R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeLabel(type));
            Toast.makeText(Audio53996.this, resultText,
                Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A missing telephony manager counts as available; only a phone type of NONE counts as no
     * telephony.
     */
    private boolean isTelephonyAvailable() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(
                Context.TELEPHONY_SERVICE);

        return (telephonyManager == null) ||
            (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * The stored name defaults to SEQUENTIAL, and valueOf throws for a stored name that is not a
     * PlaylistMode constant; the playlist and service fallbacks apply only when no preferences
     * object is returned.
     */
    final PlaylistMode getPlaylistMode() {
        PlaylistMode mode = null;
        SharedPreferences settings = getSharedPreferences(AUDIO_ACTIVITY_PREFS,
                0);

        if (settings != null) {
            mode = PlaylistMode.valueOf(
                settings.getString(PLAYLIST_MODE_KEY,
                    PlaylistMode.SEQUENTIAL.name()));
        }

        if (mode == null) {
            mode = (playlist != null) ? playlist.getPlaylistMode() : (audioService != null)
                ? audioService.getPlaylistMode() : PlaylistMode.SEQUENTIAL;
        }

        return mode;
    }

    /**
     * Created while the activity is constructed, so it posts to the thread that built the
     * activity.
     */
    private final Handler uiHandler = new Handler();

    /**
     * One Toast is reused, so quick changes replace its text rather than queueing several toasts.
     */
    private void showToast(String text) {
        if ((text != null) && (text.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * The pause button shows only when playing and the service holds this playlist; when both
     * buttons exist exactly one of them is visible.
     */
    void updatePlayPauseButtons(boolean playing) {
        boolean playingPlaylist = playing && isPlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (playingPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (playingPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Sets the local current index, hands the playlist to the service with auto-resume off and
     * starts the play action for that index. titleView is cleared so updateSeekBar reloads the
     * title; without a binding the same intent is used to bind again.
     */
    void playTrack(int index) {
        // select the track and have the service play it
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioItem foundItem = (AudioItem) getListAdapter().getItem(
                index);

        if (foundItem != null) {
            AudioService service = audioService;

            if (service != null) {
                service.setPlaylist(playlist);
                service.refreshPlaylist();
                service.setAutoResume(false);

                Intent audioIntent = new Intent(service.getPlayAction(), null,
                        this, service.getClass());
                audioIntent.putExtra("com.QuariBex.extra.TRACK_INDEX", index);
                startService(audioIntent);
                titleView = null;

                if (!serviceBound) {
                    bindRequested = true;
                    bindService(audioIntent, audioConnection,
                        Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * True only when both the service and the playlist exist and the local playlist matches the
     * service's one.
     */
    final boolean isPlayingPlaylist() {
        boolean playingList = false;

        if ((audioService != null) && (playlist != null)) {
            playingList = playlist.matches(audioService.getPlaylist());
        }

        return playingList;
    }

    /**
     * Needs a bound cache service and a non-empty uri, then checks for the cached file on disk.
     */
    boolean isCached(String uri) {
        return (audioCacheService != null) && (uri != null) &&
            (uri.length() > 0) &&
            new File(audioCacheService.getFilePath(uri)).exists();
    }

    /**
     * Moves the service onto newPlaylist while keeping the track it plays. If the service's list
     * is not identical to the screen's list and does not match newPlaylist, nothing changes.
     * Otherwise the index is the service's current index, or, when that no longer points at the
     * playing item, the item's position in newPlaylist by item and then by uri; for example, a
     * playing item found at index 4 of newPlaylist makes 4 its current index.
     */
    void updateServicePlaylist(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist serviceList = audioService.getPlaylist();

            if (serviceList != null) {
                // Shuffle state is reset before the lists are compared and the index is moved.
                Playlist.resetShuffle();

                if (!serviceList.isIdenticalTo(playlist)) {
                    if (!serviceList.matches(newPlaylist)) {
                        return;
                    }

                    int index = serviceList.getCurrentIndex();

                    if ((index == -1) || !AudioItem.isSameTrack(
                                serviceList.getItem(index),
                                audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);

                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.getUri());
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // keep the new playlist on the track the service is playing
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The new list takes the service's player state so row indicators stay right.
                newPlaylist.setPlayerState(audioService.getState());
            }

            audioService.setPlaylist(newPlaylist);
            audioService.refreshPlaylist();
        }
    }

    /**
     * expiry is the maximum age in milliseconds a saved playlist may have to be accepted.
     */
    private void loadPlaylist(long expiry) {
        Intent serviceIntent = new Intent(
                "com.QuariBex.Audio53996.PlaylistManager.action.LOAD", null,
                this, Audio53996_PlaylistManager.class);
        serviceIntent.putExtra("com.QuariBex.PlaylistManager.extra.FILENAME",
            "Audio53996_playlist.json");
        serviceIntent.putExtra("com.QuariBex.PlaylistManager.extra.MAX_AGE_MILLISECS",
            expiry);
        startService(serviceIntent);
    }

    /**
     * Same lookup as getPlaylistMode: the stored name defaults to OFF, valueOf throws for an
     * unknown name, and the fallbacks apply only without a preferences object.
     */
    final RepeatMode getRepeatMode() {
        RepeatMode mode = null;
        SharedPreferences settings = getSharedPreferences(AUDIO_ACTIVITY_PREFS,
                0);

        if (settings != null) {
            mode = RepeatMode.valueOf(
                settings.getString(REPEAT_MODE_KEY,
                    RepeatMode.OFF.name()));
        }

        if (mode == null) {
            mode = (playlist != null) ? playlist.getRepeatMode() : (audioService != null)
                ? audioService.getRepeatMode()
                : RepeatMode.OFF;
        }

        return mode;
    }

    /**
     * Keys in the shared preferences file written by the set methods and read by the get methods.
     */
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
    private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
    private static final String AUDIO_ACTIVITY_PREFS =
        "com.QuariBex.AudioActivity";

    /**
     * Stores the first visible row and its top offset in pixels for bindList, plus the player
     * state and current track index when a playlist exists; commit writes synchronously.
     */
    private void savePosition() {
        int firstVisiblePosition = getListView()
                                       .getFirstVisiblePosition();
        View view = getListView().getChildAt(0);
        int top = (view == null) ? 0 : view.getTop();

        // Remember the list position and the current track
        SharedPreferences settings = getPreferences(MODE_PRIVATE);

        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();

            if (editor != null) {
                editor.putInt("listIndex", firstVisiblePosition);
                editor.putInt("listTop", top);

                if (playlist != null) {
                    editor.putString("playerState", playlist.getPlayerState()
                                                            .name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }

                editor.commit();
            }
        }
    }

    /**
     * Any mode other than SHUFFLE shows the off icon.
     */
    void updateShuffleIndicator(PlaylistMode mode) {
        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null) {
            switch (mode) {
            case SEQUENTIAL:
                shuffleIndicator.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_indicator_shuffle_off));

                break;

            case SHUFFLE:
                shuffleIndicator.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_indicator_shuffle_on));

                break;

            default:
                shuffleIndicator.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_indicator_shuffle_off));

                break;
            }
        }
    }

    /**
     * The label is looked up lazily and reused; nothing is shown if the layout has no such view.
     */
    void setCurrentTime(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * The local list is shuffled when SHUFFLE is chosen; the service's list is shuffled only when
     * there is no local list or its order differs from the local one. The mode is then stored and
     * the indicator and toast updated.
     */
    private void setPlaylistMode(PlaylistMode mode, String toastText) {
        if (playlist != null) {
            playlist.setPlaylistMode(mode);

            if (mode == PlaylistMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        AudioService service = audioService;
        Playlist serviceList = null;

        if (service != null) {
            serviceList = service.getPlaylist();
        }

        if (serviceList != null) {
            serviceList.setPlaylistMode(mode);

            if (mode == PlaylistMode.SHUFFLE) {
                if ((playlist != null) ? !serviceList.hasSameOrder(
                            playlist) : true) {
                    serviceList.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences settings = getSharedPreferences(AUDIO_ACTIVITY_PREFS,
                0);

        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();

            if (editor != null) {
                editor.putString(PLAYLIST_MODE_KEY, mode.name());
                editor.commit();
            }
        }

        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }

    /**
     * Any mode outside the three known ones shows the off icon.
     */
    void updateRepeatIndicator(RepeatMode mode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null) {
            switch (mode) {
            case OFF:
                repeatIndicator.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_indicator_repeat_off));

                break;

            case ONE_TRACK:
                repeatIndicator.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_indicator_repeat_one));

                break;

            case ALL_TRACKS:
                repeatIndicator.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_indicator_repeat_all));

                break;

            default:
                repeatIndicator.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_indicator_repeat_off));

                break;
            }
        }
    }

    /**
     * Applies the mode to the service and the local playlist, redraws the indicator and stores the
     * name under REPEAT_MODE_KEY.
     */
    private void setRepeatMode(RepeatMode mode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.setRepeatMode(mode);
        }

        updateRepeatIndicator(mode);

        SharedPreferences settings = getSharedPreferences(AUDIO_ACTIVITY_PREFS,
                0);

        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();

            if (editor != null) {
                editor.putString(REPEAT_MODE_KEY, mode.name());
                editor.commit();
            }
        }

        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }

    /**
     * Looked up lazily like the current-time label; nothing is shown if the layout lacks the view.
     */
    private void setTotalTime(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }
}
