/*
 * Runs a list screen for one playlist of audio tracks, with transport controls, a seek bar,
 * shuffle and repeat indicators, and a per-track context menu; it drives a bound AudioService for
 * playback and an AudioCacheService for downloads. onCreate either builds the playlist at once
 * from string-array resources or asks Audio23290_PlaylistManager to load or expand it; onStart
 * binds both services and registers receivers for service, ringtone and playlist-manager
 * broadcasts, and onStop undoes all of that. User actions mostly become intents built from the
 * service's action strings or direct service calls, and the shuffle and repeat choices are stored
 * in one shared-preferences file that getPlaylistMode and getRepeatMode read back. Track info goes
 * through two managed dialogs: id 3 shows progress and starts a lookup task, and its callback
 * fills the trackInfo fields and opens id 2. The seek bar is refreshed by updateSeekBar, and while
 * playback runs progressUpdater reposts itself every second.
 */
package net.mivorio.dev24266.app204666;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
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
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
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

@SuppressWarnings("deprecation")
public class Audio23290 extends SherlockListActivity implements View.OnClickListener {
    /**
     * -1 means the theme index has not been resolved yet. onCreate fills it in once, and it is
     * then used for the action bar navigation, the selected nav item in onStart and the fallback
     * app title in share text.
     */
    int themeId = -1;
    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private PlaybackMode playerType = PlaybackMode.STREAM;
    /**
     * A single toast is reused by showMessage, so a quick run of shuffle or repeat taps replaces
     * the text of one toast instead of queueing several.
     */
    private Toast toast = null;
    /**
     * This flag and bindPending keep onStart and playTrack from binding the audio service twice.
     * bindPending is set before bindService is called, and onStop clears both after unbinding.
     * serviceBound is package-visible, so it can be set outside this class.
     */
    boolean serviceBound = false;
    private boolean bindPending = false;
    /**
     * These flags gate the ringtone, notification, alarm and share context entries twice:
     * onCreateContextMenu adds an entry only if its flag is set, and onContextItemSelected checks
     * the flag again before it acts.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Decides whether onCreateOptionsMenu wires up the share action provider or removes the share
     * item.
     */
    private boolean shareActionEnabled = true;
    /**
     * Built on the thread that constructs the activity. Task callbacks use it to post toasts and
     * dialog removal back onto that thread's queue.
     */
    private final Handler handler = new Handler();
    boolean ready = false;
	/**
	 * Both services are null until bound, and onDestroy clears audioService. Every shown use
	 * either checks for null or goes through isPlaylistActive, which checks it.
	 */
	AudioService audioService;
	AudioCacheService audioCacheService;
    /**
     * One connection object per service, each tied to this activity. onStop unbinds the same
     * instances that onStart bound.
     */
    private ServiceConnection audioConnection = new AudioConnection(this);
    private ServiceConnection cacheConnection = new CacheConnection(this);
	/**
	 * Each receiver is created and registered in onStart only while its field is null, and onStop
	 * unregisters it and sets the field back to null. This pairing registers each receiver exactly
	 * once per start/stop cycle.
	 */
	private Audio23290_AudioServiceReceiver audioServiceReceiver;
	private Audio23290_PlaylistManagerReceiver playlistManagerReceiver;
	private Audio23290_SetRingtoneReceiver setRingtoneReceiver;
	/**
	 * Cancelled and cleared in onStop.
	 */
	private Cancellable loadTask;
	/**
	 * Either built in onCreate from array resources, or supplied later. It can be null for a
	 * while, so callers check it before use.
	 */
	Playlist playlist;
	/**
	 * Views cached on first lookup. onStop nulls seekBar, and updateSeekBar looks it up again on
	 * every call.
	 */
	TextView currentTimeView;
	SeekBar seekBar;
	/**
	 * Inflated in onCreateDialog for id 2. onPrepareDialog fills it, and onSaveInstanceState reads
	 * its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * True once lookup results are in and the info dialog has been shown; cancelling that dialog
	 * clears it. A true value restored in onCreate forces the playlist load to use a max age of 0.
	 */
	boolean showingTrackInfo;
	/**
	 * The track whose info is being fetched. Non-null means a lookup is pending. It is saved
	 * across recreation and cleared when the lookup ends or the progress dialog is cancelled.
	 */
	AudioItem trackInfoItem;
	/**
	 * The running lookup. The onReady callback compares its task with this field, so results from
	 * a cancelled or superseded task are ignored.
	 */
	Cancellable activeTask;
	AudioCacheStore trackInfoTask;
	/**
	 * Track info strings shown by dialog 2, saved and restored with the instance state so the
	 * dialog can be refilled after recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Vertical scroll of the info dialog, captured in onSaveInstanceState and re-applied after
	 * layout in onPrepareDialog.
	 */
	int trackInfoScrollY;
	/**
	 * Last text passed to setTrackTitle. It is kept even when the title view is missing, and
	 * onCreate re-applies it from saved state.
	 */
	String statusText;

	// Blinks the current time while playback is paused
	PeriodicTask progressIndicator = new PeriodicTask(new PeriodicRunnable() {
		@Override
		public void run() {
			// Each tick flips between VISIBLE and INVISIBLE. INVISIBLE keeps the layout space, so
			// the controls row does not shift. stopProgressBlink forces VISIBLE again when
			// blinking ends.
			if (currentTimeView != null) {
				if (currentTimeView.getVisibility() == View.VISIBLE) {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				else {
					currentTimeView.setVisibility(View.VISIBLE);
				}
			}
		}
	});

	// Seek bar updater
	Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// Reschedules itself only while the service reports playing, so the chain stops on
			// pause or stop and needs updateSeekBar to start it again. A position of -1 is shown
			// as the start of the track.
			if (audioService != null && seekBar != null &&
					audioService.isPlaying()) {
				int currentPosition = audioService.getPosition();
				if (currentPosition != -1) {
					seekBar.setProgress(currentPosition);
					setCurrentTimeText(TimeFormatter.format(currentPosition));
				}
				else {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
				// Posted on the seek bar itself, so the update runs on the UI thread about once
				// per second.
				seekBar.postDelayed(this, 1000);
			}
		}
	};

	/**
	 * Set only in onRetainNonConfigurationInstance and reset in onPause.
	 */
	private boolean configurationChanging;
	/**
	 * List scroll state held between onRestoreInstanceState and onResume, then applied once and
	 * dropped.
	 */
	private Parcelable listState;
	/**
	 * Non-null only while the refresh item is kept in the options menu; showRefreshProgress and
	 * hideRefreshProgress swap its action view.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records a request to show refresh progress that came before the options menu existed;
	 * onCreateOptionsMenu applies it once the refresh item is available.
	 */
	private boolean progressWhenReady;
	/**
	 * Whether the refresh action stays in the options menu. It is set whenever the playlist can be
	 * expanded.
	 */
	private boolean refreshNeeded;
	/**
	 * Whether the playlist is managed by Audio23290_PlaylistManager; onStop saves the playlist
	 * only in this case.
	 */
	private boolean playlistExpandable;
	boolean playbackPending;
    /**
     * Added to every list position before it indexes the playlist. It starts at 0 and is not
     * assigned here, so list rows map one to one onto playlist indices.
     */
    private int listOffset;
    private TextView trackTitleView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageView backgroundImage;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Sets the content view before any findViewById below, since every lookup depends on it.
        setContentView(R.layout.audio_list);

        // Inflates the music controls into the stub. NO_ID lets the inflated layout keep its own
        // ids, so the play, pause, prev, next and indicator lookups that follow can find their
        // views.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            View inflated = viewStub.inflate();
            if (inflated == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Play and pause are cached because updatePlayPauseButtons toggles their visibility often.
        // Prev and next only need a listener, so they are not kept.
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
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
        View view = findViewById(R.id.indicator_shuffle_box);
        if (view != null) {
            view.setOnClickListener(this);
        }
        view = findViewById(R.id.indicator_repeat_box);
        if (view != null) {
            view.setOnClickListener(this);
        }

        Analytics.initialize(this);

        // The theme is resolved only while still -1.
        if (themeId == -1) themeId = ActionBarHelper.getActivityIndex(this);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            ActionBarHelper.setupHomeAndTitle(actionBar, false);
            ActionBarHelper.setupNavigationDropdown(actionBar, themeId);
        }

        // Configure ListView
        ListView listView = getListView();
        // A long press on a row now calls onCreateContextMenu, and the chosen entry goes to
        // onContextItemSelected.
        registerForContextMenu(listView);

        // Setup background image
        backgroundImage = (ImageView) findViewById(R.id.background_image);
        if (backgroundImage != null) {
            backgroundImage.setImageResource(R.drawable.audio23290_background_image);
        }
        view = findViewById(R.id.background_frosting);
        if (view != null) {
            view.setBackgroundColor(0x7F333333);
        }

        // Becomes true when a track info lookup was still pending at save time, which in turn
        // forces a fresh playlist load below.
        boolean recentlyActive = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                recentlyActive = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Puts the last title back on screen right away, before the service reconnects.
            if (statusText != null) setTrackTitle(statusText);
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // If the playlist manager is not already working for this screen, decide how to get a
        // playlist. Otherwise a previous instance started it, so only the flags are recomputed and
        // the progress spinner is resumed.
        if (!Audio23290_PlaylistManager.isActive(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio23290_track_types,
                    R.array.Audio23290_track_files);
            // An expandable playlist is loaded from the saved JSON file by the manager service.
            // The result is not ready at this point; the receiver registered in onStart listens
            // for the PLAYLIST_LOADED and NOT_LOADED broadcasts.
            if (playlistExpandable) {
                refreshNeeded = true;
                long maxAgeInMilliseconds = Audio23290_PlaylistManager.DEFAULT_MAX_PLAYLIST_AGE;
                // A pending or visible track info view forces a max age of 0 instead of the
                // default.
                if (showingTrackInfo || recentlyActive) maxAgeInMilliseconds = 0;
                Intent intent = new Intent("net.mivorio.dev24266.app204666.Audio23290.PlaylistManager.action.LOAD", null, this, Audio23290_PlaylistManager.class);
                intent.putExtra("net.mivorio.dev24266.app204666.PlaylistManager.extra.FILENAME", "Audio23290_playlist.json");
                intent.putExtra("net.mivorio.dev24266.app204666.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMilliseconds);
                startService(intent);
            }
            else {
                // A non-expandable playlist is built right away from the files, titles,
                // descriptions and types arrays, using the stored play order and loop mode, so the
                // list can be shown at once.
                playlist = new PlaylistExpander(this)
                        .setName("Audio23290/playlist_204666_24266_23290")
                        .setTracks(this,
                                R.array.Audio23290_track_files,
                                R.array.Audio23290_track_titles,
                                R.array.Audio23290_track_descriptions,
                                R.array.Audio23290_track_types)
                        .setPolicy(PlaylistPolicy.AUTOMATIC)
                        .setPlayOrder(getPlaylistMode())
                        .setLoopMode(getRepeatMode())
                        .setOwner(getClass().getName())
                        .build();
                setupList(listView);
            }
        }
        else {
            // Only a fresh start recomputes these flags; after recreation the values restored from
            // the bundle stand.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio23290_track_types,
                        R.array.Audio23290_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Audio23290_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // While this screen is in front, the hardware volume keys adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        PageLifecycleHelper.setUp(this, null);
        PageSetupHelper.setUp(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // Notifies PageLifecycleHelper before the default back handling finishes the activity.
        PageLifecycleHelper.onBackPressed(this);
        super.onBackPressed();
    }

    /**
     * Builds share text from the item's fields. Title T, album A and year Y with no artist give
     * "<listening_to> T (A, Y)". A URL item also gets its URI appended after a space. With no
     * title, only the URI is used, and a null item or one with no title and no URI yields "".
     * Callers treat "" as a cue to fall back to the app name.
     */
    private String buildNowPlayingText(AudioItem item) {
        String result = "";
        if (item != null) {
            String listeningToText = getString(R.string.listening_to);
            String title = item.getTitle();
            if (title != null && title.length() > 0) {
                result = listeningToText + " " + title;
                String album = item.getAlbum();
                boolean hasAlbum = (album != null && album.length() > 0);
                String artist = item.getArtist();
                boolean hasArtist = (artist != null && artist.length() > 0);
                String year = item.getYear();
                boolean hasYear = (year != null && year.length() > 0);
                if (hasAlbum || hasArtist || hasYear) {
                    result += " (";
                    if (hasAlbum) {
                        result += album;
                        if (hasArtist) {
                            result += ", " + artist;
                        }
                        if (hasYear) {
                            result += ", " + year;
                        }
                    } else if (hasArtist) {
                        result += artist;
                        if (hasYear) {
                            result += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        result += year;
                    }
                    result += ")";
                }
                if (item.isUrl()) {
                    String shoutcast = item.getUri();
                    if (result.length() > 0) result += " ";
                    result += shoutcast;
                }
            }
            else {
                String shoutcast = item.getUri();
                if (shoutcast != null && shoutcast.length() > 0) {
                    result = listeningToText + " " + item.getUri();
                }
            }
        }
        return result;
    }

    /**
     * Sets a track as ringtone, notification or alarm sound. External storage must be mounted and
     * live streams are refused, each case with a toast naming the sound type. Otherwise the item,
     * the playlist folder and the type go to SetRingtoneService, whose RINGTONE_SET or ERROR
     * broadcast is caught by the receiver registered in onStart.
     */
    private void setRingtone(int position, int type) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.getType().isLiveStream()) {
                        String toastText = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type));
                        Toast.makeText(this, toastText, Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("net.mivorio.dev24266.app204666.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("net.mivorio.dev24266.app204666.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
                        intent.putExtra("net.mivorio.dev24266.app204666.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_attached_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            String toastText = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type));
            Toast.makeText(this, toastText, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            // Before playing, the service is given this playlist and synced to it, and then asked
            // to play the current index. Without a playlist the index falls back to 0.
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.syncPlaylist();
                    Intent intent = new Intent(audioService.getPlayAction());
                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    intent.putExtra("net.mivorio.dev24266.app204666.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("net.mivorio.dev24266.app204666.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    Analytics.trackEvent("Audio", "Play", "Audio23290");
                }
            }
            else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction());
                    startService(intent);
                }
            }
            else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction());
                    startService(intent);
                }
            }
            else if (viewId == R.id.prev) {
                // When the service is playing this playlist, prev and next go through the service.
                // Otherwise only the local current index moves and the list redraws to show it,
                // without starting playback.
                if (isPlaylistActive()) {
                    Intent intent = new Intent(audioService.getPrevAction());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.previous();
                    BaseAdapter adapter = (BaseAdapter) getListAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.next) {
                if (isPlaylistActive()) {
                    Intent intent = new Intent(audioService.getNextAction());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.next(PlaylistAdvance.MANUAL);
                    BaseAdapter adapter = (BaseAdapter) getListAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.indicator_shuffle_box) {
                PlayOrder playlistMode = getPlaylistMode();
                if (playlistMode == PlayOrder.SEQUENTIAL) {
                    setPlaylistMode(PlayOrder.SHUFFLE, "Shuffle is on.");
                }
                else {
                    setPlaylistMode(PlayOrder.SEQUENTIAL, "Shuffle is off.");
                }
            }
            else if (viewId == R.id.indicator_repeat_box) {
                LoopMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(LoopMode.ONE_TRACK, "Repeating current song.");
                        break;
                    case ONE_TRACK:
                        setRepeatMode(LoopMode.ALL_TRACKS, "Repeating all songs.");
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(LoopMode.OFF, "Repeat is off.");
                        break;
                }
            }
        }
    }

    @Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean handled = false;
        // The item id is the raw list position set in onCreateContextMenu; adding listOffset turns
        // it into a playlist index, and the group id selects the action. Every known group is
        // reported as handled even when its flag blocks the action.
        int selectedItem = item.getItemId();
        if (selectedItem != -1) {
            selectedItem += listOffset;
            switch (item.getGroupId()) {
                case MenuGroup.RINGTONE:
                    if (ringtoneMenuEnabled) {
                        setRingtone(selectedItem, RingtoneManager.TYPE_RINGTONE);
                    }
                    handled = true;
                    break;
                case MenuGroup.NOTIFICATION:
                    if (notificationMenuEnabled) {
                        setRingtone(selectedItem, RingtoneManager.TYPE_NOTIFICATION);
                    }
                    handled = true;
                    break;
                case MenuGroup.ALARM:
                    if (alarmMenuEnabled) {
                        setRingtone(selectedItem, RingtoneManager.TYPE_ALARM);
                    }
                    handled = true;
                    break;
                case MenuGroup.SHARE:
                    if (shareMenuEnabled) {
                        Intent intent = null;
                        // Share text comes from the selected item rather than the playing one, and
                        // falls back to the app title when the item yields no text.
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(selectedItem);
                            if (audioItem != null) {
                                String shareText = buildNowPlayingText(audioItem);
                                if (shareText.length() == 0) {
                                    String appName = ActionBarHelper.getActivityTitle(this, themeId);
                                    shareText = getString(R.string.listening_to) + " " + appName;
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_attached_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    handled = true;
                    break;
                case MenuGroup.TRACK_INFO:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(selectedItem);
                        if (audioItem != null) {
                            // Live streams cannot be read as files, so the lookup for them takes a
                            // different path in onPrepareDialog.
                            audioItem.getType().isLiveStream();
                            trackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    handled = true;
                    break;
                // Live streams and non-downloadable items are skipped. The URI is written to
                // awaitedDownload before the download is requested. With the cache service bound
                // the request is a direct call; otherwise a DOWNLOAD intent carries the URI with
                // AUTOPLAY set to true.
                case 11: // Download and play
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(selectedItem);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.getType().isLiveStream()) {
                            if (audioService != null) {
                                audioService.awaitedDownload = audioItem.getUri();
                            }
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.getUri(), false, true);
                            }
                            else {
                                Intent downloadIntent = new Intent("net.mivorio.dev24266.app204666.AudioCache.action.DOWNLOAD");
                                downloadIntent.putExtra("net.mivorio.dev24266.app204666.extra.FROM_URI", audioItem.getUri());
                                downloadIntent.putExtra("net.mivorio.dev24266.app204666.extra.AUTOPLAY", true);
                                startService(downloadIntent);
                            }
                            Analytics.trackEvent("Audio", "Play", "Audio23290");
                        }
                    }
                    handled = true;
                    break;
                // Same checks and fallback as the case above, except that AUTOPLAY is false and
                // awaitedDownload is left untouched.
                case 12: // Download
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(selectedItem);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.getType().isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.getUri(), false, false);
                            }
                            else {
                                Intent downloadIntent = new Intent("net.mivorio.dev24266.app204666.AudioCache.action.DOWNLOAD");
                                downloadIntent.putExtra("net.mivorio.dev24266.app204666.extra.FROM_URI", audioItem.getUri());
                                downloadIntent.putExtra("net.mivorio.dev24266.app204666.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    handled = true;
                    break;
                // A cancel needs the bound cache service; there is no intent fallback.
                case 13: // Cancel download
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(selectedItem);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.getUri());
                        }
                    }
                    handled = true;
                    break;
                case 14: // Play
                    playTrack(selectedItem);
                    Analytics.trackEvent("Audio", "Play", "Audio23290");
                    handled = true;
                    break;
                case 15: // Play
                    playTrack(selectedItem);
                    Analytics.trackEvent("Audio", "Play", "Audio23290");
                    handled = true;
                    break;
                // Pause and stop act only when the service is playing this playlist and the
                // selected row is its current track. Position updates are turned off before the
                // intent is sent.
                case 16: // Pause
                    if (audioService != null && playlist != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        if (playlist.isSamePlaylist(servicePlaylist)) {
                            if (playlist.isCurrent(selectedItem)) {
                                audioService.syncPlaylist();
                                audioService.setPositionUpdates(false);
                                Intent intent = new Intent(audioService.getPauseAction());
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;
                case 17: // Stop
                    if (audioService != null && playlist != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        if (playlist.isSamePlaylist(servicePlaylist)) {
                            if (playlist.isCurrent(selectedItem)) {
                                audioService.syncPlaylist();
                                audioService.setPositionUpdates(false);
                                Intent intent = new Intent(audioService.getStopAction());
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;
                // For the playing track the service seeks to 0 and the cached progress is zeroed.
                // For any other track only the cached progress is zeroed, which needs the cache
                // service. The list redraws only when one of these paths ran.
                case 18: // Reset to Beginning
                    if (audioService != null && playlist != null) {
                        boolean complete = false;
                        Playlist servicePlaylist = audioService.getPlaylist();
                        if (playlist.isSamePlaylist(servicePlaylist) && playlist.isCurrent(selectedItem)) {
                            audioService.syncPlaylist();
                            audioService.setPositionUpdates(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUriAt(selectedItem), 0);
                            }
                            complete = true;
                        }
                        else {
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUriAt(selectedItem), 0);
                                complete = true;
                            }
                        }
                        if (complete) {
                            BaseAdapter baseListAdapter = (BaseAdapter) getListAdapter();
                            if (baseListAdapter != null) {
                                baseListAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                    handled = true;
                    break;
                // Deletes the cached file directly when the cache service is bound; otherwise it
                // sends a DELETE intent with the URI.
                case 19: // Delete download
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(selectedItem);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.getUri());
                            }
                            else {
                                Intent removeIntent = new Intent("net.mivorio.dev24266.app204666.AudioCache.action.DELETE");
                                removeIntent.putExtra("net.mivorio.dev24266.app204666.extra.FROM_URI", audioItem.getUri());
                                startService(removeIntent);
                            }
                        }
                    }
                    handled = true;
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
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterView.AdapterContextMenuInfo info;
		// The menu info comes from the ListView that was registered in onCreate. The stored item
		// id is the raw position, without listOffset, because onContextItemSelected adds the
		// offset itself. Entries are added only when the offset position is a valid playlist
		// index.
		info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        int position = info.position + listOffset;
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.getTitle());
                    menu.add(MenuGroup.TRACK_INFO, info.position, 0, R.string.audio_context_menu_track_info);
                }
                else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneMenuEnabled) {
                    menu.add(MenuGroup.RINGTONE, info.position, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationMenuEnabled) {
                    menu.add(MenuGroup.NOTIFICATION, info.position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmMenuEnabled) {
                    menu.add(MenuGroup.ALARM, info.position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareMenuEnabled) {
                    menu.add(MenuGroup.SHARE, info.position, 0, R.string.audio_context_menu_share);
                }
            }
        }
	}

	@Override
	protected Dialog onCreateDialog(final int id) {
		Dialog dialog;
		// Managed dialogs: each id is created once on its first showDialog and reused after that,
		// while onPrepareDialog runs on every show. removeDialog(3) in the lookup callbacks forces
		// a fresh progress dialog next time.
		switch (id) {
		case 0: // DialogHelper
            dialog = DialogHelper.createDialog(this);
			break;
		case 2: // Track Info
			LayoutInflater factory = LayoutInflater.from(this);
			// The inflated view is kept in a field so onPrepareDialog can fill it each time the
			// dialog is shown.
			trackInfoView = factory.inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.track_info_dialog_title)
				.setView(trackInfoView)
				.setPositiveButton(R.string.ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int whichButton) {
								// do nothing
								return;
							}
						})
				.setOnCancelListener( new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Clearing the flag means a later save and restore will not treat the info
						// dialog as showing.
						showingTrackInfo = false;
					}
				})
				.create();
			break;
		case 3: // Getting track info
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener( new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancelling the progress dialog stops the running lookup. activeTask is
					// cleared only if the cancel succeeds, but trackInfoItem is always cleared, so
					// recreation will not treat the lookup as pending.
					if (activeTask != null) {
						progressDialog.setProgress(0);
						if (activeTask.cancel(true)) {
							activeTask = null;
						}
					}
					trackInfoItem = null;
				}
			});
			break;
		default:
			return super.onCreateDialog(id);
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareActionEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
                // The share intent is built once, when the menu is created, so it reflects the
                // track playing at that time. Share history is kept in the named file.
                ShareActionProvider shareActionProvider = (ShareActionProvider) shareItem.getActionProvider();
                shareActionProvider.setShareHistoryFileName("share_history.xml");
                shareActionProvider.setShareIntent(buildShareIntent());
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

        ActionBarHelper.inflateOptionsMenus(inflater, menu);

		// The refresh item stays only for expandable playlists. A spinner requested before the
		// menu existed is applied now.
		if (refreshNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				showRefreshProgress();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancels any pending lookup so its callback does not run against a destroyed activity.
		if (activeTask != null) {
			activeTask.cancel(true);
			activeTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		// Release background image
		if (backgroundImage != null) {
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
        // Converts the row position to a playlist index; negative results are ignored.
        int index = position + listOffset;
        if (index >= 0) {
            playTrack(index);
            Analytics.trackEvent("Audio", "Play", "Audio23290");
        }
		super.onListItemClick(l, v, position, id);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
		case R.id.stop:
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction());
				startService(intent);
			}
			handled = true;
			break;
		case R.id.refresh:
			// Saves the list scroll position before the refresh replaces the playlist, so
			// setupList can put it back afterwards.
			savePlaybackPosition();
            expandPlaylist();
			Analytics.trackEvent("Audio", "Refresh", "Audio23290");
			Analytics.logEvent("Audio", "Refresh", null);
			handled = true;
			break;
		case R.id.share:
			Intent shareIntent = buildShareIntent();
			startActivity(shareIntent);
			handled = true;
			break;
		// The shuffle entries leave handled false, so they are still passed to ActionBarHelper and
		// super below. The repeat entries count as handled only when a playlist exists.
		case R.id.shuffle_mode_on:
			setPlaylistMode(PlayOrder.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
			setPlaylistMode(PlayOrder.SEQUENTIAL, null);
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(LoopMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(LoopMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(LoopMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track_available, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		}
		// The result is true if this method, ActionBarHelper or super handled the item. The
		// short-circuit means each later handler sees the item only when the earlier ones decline
		// it.
		if (!handled && !ActionBarHelper.handleOptionsItemSelected(this, item) && !super.onOptionsItemSelected(item)) {
            handled = false;
        }
        else {
            handled = true;
        }
		return handled;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Runs on every pause, so the list position and the playlist state and index are stored
		// even if the process is killed afterwards.
		savePlaybackPosition();
        PageLifecycleHelper.suspend();
		PageLifecycleHelper.onPause();
		configurationChanging = false;
	}

	@SuppressWarnings("NewApi")
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Fills the info view from the trackInfo fields. Each optional field's heading, divider
		// and text are shown together when the value is non-empty and are all set to GONE
		// otherwise, so no empty label remains. A missing title shows a placeholder.
		if (id == 2) { // Track Info
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleText.setText(trackInfoTitle);
					}
					else {
						titleText.setText(getString(R.string.no_title));
					}
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						// The saved scroll is applied in a posted runnable, so it runs after the
						// dialog lays out its content; setting it earlier could be clamped by a
						// view that has not been measured. setScrollY needs API 11, which is why
						// NewApi is suppressed.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.setScrollY(trackInfoScrollY);
								}
							});
						}
					}
				}
				else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == 3) { // Getting track info
			// Starts the lookup for the pending track. Only a callback whose task is still
			// activeTask may close the progress dialog and open dialog 2.
			final AudioItem currentTrack = trackInfoItem;
			if (currentTrack != null) {

				final OnCancellableTaskReady<Bundle> onReady = new OnCancellableTaskReady<Bundle>() {
					@Override
					public void onReady(Bundle result, Cancellable task,
							Throwable ex) {
						if (task == activeTask) {
							removeDialog(3);
							if (result != null) {
								showingTrackInfo = true;
								// The metadata bundle supplies title, album, artist and year,
								// while the description comes from the playlist item itself.
								// Shoutcast is left as it was; only the live stream path fills it.
								trackInfoTitle = result
										.getString(MetadataHelper.METADATA_TITLE);
								trackInfoAlbum = result
										.getString(MetadataHelper.METADATA_ALBUM);
								trackInfoArtist = result
										.getString(MetadataHelper.METADATA_ARTIST);
								trackInfoYear = result
										.getString(MetadataHelper.METADATA_YEAR);
								trackInfoDescription = currentTrack.getDescription();
								Analytics.logEvent("Audio", "Show Track Info", "Success");
								setTrackTitle(currentTrack.getTitle());
								showDialog(2);
							} else {
                                // A null result means the lookup failed. The toast is posted to
                                // the handler so it runs after the callback returns.
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(Audio23290.this, R.string.track_info_load_error, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                                Analytics.logEvent("Audio", "Show Track Info", "Error");
                            }
							activeTask = null;
							trackInfoItem = null;
						}
					}
				};

				// Live streams go through a URL load with Audio23290_RadioStatusCallback, which
				// reaches this activity through the static helpers at the end of the class rather
				// than through onReady.
				if (currentTrack.getType().isLiveStream()) {
					Audio23290_RadioStatusCallback radioStatusCallback = new Audio23290_RadioStatusCallback(
							this, currentTrack);
					UrlLoadTask radioStatusTask = new UrlLoadTask(
							radioStatusCallback);
					activeTask = radioStatusTask;
					radioStatusTask.execute(currentTrack.getUri());
				} else {
					// Bundled assets are opened by path relative to the playlist folder. Folder
					// "music" and URI "a.mp3" give "music/a.mp3", and an empty folder leaves the
					// URI unchanged.
					if (currentTrack.isAsset()) {
						MetadataTask metadataTask = new MetadataTask(onReady);
						activeTask = metadataTask;
                        try {
                            String fileName = currentTrack.getUri();
                            String playlistFolder = playlist.getFolder();
                            if (playlistFolder != null && !"".equals(playlistFolder)) {
                                fileName = playlistFolder + "/" + fileName;
                            }
                            AssetFileDescriptor fileDescriptor = getAssets().openFd(fileName);
                            metadataTask.execute(fileDescriptor);
                        }
                        catch (IOException ioe) {
                            ioe.printStackTrace();
                            activeTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        Toast.makeText(Audio23290.this, R.string.track_info_load_error, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
					}
					else {
						// Any other track is read through FileLoadTask using its URI.
						FileLoadTask fileLoadTask = new FileLoadTask(onReady);
						activeTask = fileLoadTask;
						fileLoadTask.execute(currentTrack.getUri());
					}
				}
			}
			else {
                // With no pending item, the lookup is reported as an error.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(Audio23290.this, R.string.track_info_load_no_item, Toast.LENGTH_LONG).show();
                        }
                    });
                }
                Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
			}
		}
		else if (id == 0) {
            DialogHelper.prepareDialog(dialog);
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the submenu entries that match the stored modes. Preferences are read on each
		// prepare, so the checks follow changes made by the toggle buttons.
		MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeItem != null) {
			SubMenu shuffleModeSubMenu = shuffleModeItem.getSubMenu();
			if (shuffleModeSubMenu != null) {
				int menuItemId = R.id.shuffle_mode_off;
				PlayOrder playbackMode = getPlaylistMode();
				if (playbackMode == PlayOrder.SEQUENTIAL) {
					menuItemId = R.id.shuffle_mode_off;
				}
				else {
					menuItemId = R.id.shuffle_mode_on;
				}
				MenuItem selectedMenuItem = shuffleModeSubMenu.findItem(menuItemId);
				if (selectedMenuItem != null) selectedMenuItem.setChecked(true);
			}
		}
		MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeItem != null) {
			SubMenu repeatModeSubMenu = repeatModeItem.getSubMenu();
			if (repeatModeSubMenu != null) {
				int selectedItem = R.id.repeat_mode_off;
				LoopMode selectedMode = getRepeatMode();
				switch (selectedMode) {
				case OFF:
					selectedItem = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					selectedItem = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					selectedItem = R.id.repeat_mode_all;
					break;
				}
				MenuItem selectedMenuItem = repeatModeSubMenu.findItem(selectedItem);
				if (selectedMenuItem != null) selectedMenuItem.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// The list state is kept until onResume, after the adapter may have been set, instead of
		// being applied here.
		listState = savedInstanceState.getParcelable("listState");
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (listState != null) {
			getListView().onRestoreInstanceState(listState);
			listState = null;
		}
		PageLifecycleHelper.onResume(this);
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// Marks a configuration change in progress; onPause resets the flag.
		configurationChanging = true;
		return super.onRetainNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves the list scroll state and all the track info fields. The dialog scroll offset is
		// captured only while the info dialog is showing and its view exists.
		listState = getListView().onSaveInstanceState();
		outState.putParcelable("listState", listState);
		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
        PageLifecycleHelper.onStart();

		// Set page styling
        ActionBarHelper.setSelectedItem(getSupportActionBar(), themeId);

		// Load prefs
		playerType = PodcastPreferences.getPlaybackMode(this);

		// Binds the audio service only when it is neither bound nor already being bound. The cache
		// service is bound on every start, matching the unconditional unbind in onStop.
		if (!serviceBound && !bindPending) {
			bindPending = true;
			Intent intent = new Intent("net.mivorio.dev24266.app204666.audio.action.START");
			intent.putExtra("net.mivorio.dev24266.app204666.extra.PLAYER_TYPE", 0);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		bindService(new Intent("net.mivorio.dev24266.app204666.AudioCache.action.START"), cacheConnection, Context.BIND_AUTO_CREATE);

		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("net.mivorio.dev24266.app204666.broadcast.STATE_CHANGED");
			filter.addAction("net.mivorio.dev24266.app204666.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("net.mivorio.dev24266.app204666.broadcast.POSITION_CHANGED");
			filter.addAction("net.mivorio.dev24266.app204666.broadcast.TRACK_CHANGED");
			filter.addAction("net.mivorio.dev24266.app204666.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new Audio23290_AudioServiceReceiver(this);
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("net.mivorio.dev24266.app204666.SetRingtoneService.RINGTONE_SET");
			filter.addAction("net.mivorio.dev24266.app204666.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new Audio23290_SetRingtoneReceiver(this);
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("net.mivorio.dev24266.app204666.Audio23290.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("net.mivorio.dev24266.app204666.Audio23290.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("net.mivorio.dev24266.app204666.Audio23290.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("net.mivorio.dev24266.app204666.Audio23290.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev24266.app204666.Audio23290.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new Audio23290_PlaylistManagerReceiver(this);
			if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
		}

        // Syncs the seek bar, time labels and buttons with whatever service state is available at
        // this point.
        updateSeekBar();

		Analytics.startSession(this, "Audio");
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Saves the playlist when the manager owns it, unless a save is already running.
		if (playlistExpandable && !Audio23290_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}
		if (loadTask != null) {
			loadTask.cancel(true);
			loadTask = null;
		}
		if (serviceBound) {
			unbindService(audioConnection);
			serviceBound = false;
			bindPending = false;
		}
		unbindService(cacheConnection);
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
		// Drops the cached title view and seek bar so the next start looks them up again in the
		// current layout.
		trackTitleView = null;
		seekBar = null;
		hideRefreshProgress();
		PageLifecycleHelper.onStop();
		Analytics.endSession(this);
	}

	@Override
	protected void onUserLeaveHint() {
	}

    /**
     * Maps a RingtoneManager type to its display label. Any other value throws
     * IllegalArgumentException; the shown callers pass only the three supported types.
     */
    private String getRingtoneTypeName(int type) {
		String result;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			result = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			result = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			result = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return result;
    }

    final void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

	/**
	 * Builds a playlist with the current modes but no tracks and asks the manager to expand it
	 * from the four array resources, saving the result afterwards. The spinner stays on until
	 * hideRefreshProgress. If the builder returns null, the current playlist is shown again
	 * instead.
	 */
	final void expandPlaylist() {
		Intent intent = new Intent("net.mivorio.dev24266.app204666.Audio23290.PlaylistManager.action.EXPAND", null, this, Audio23290_PlaylistManager.class);
		Playlist expandedPlaylist = new PlaylistExpander(this)
				.setName("Audio23290/playlist_204666_24266_23290")
				.setPolicy(PlaylistPolicy.AUTOMATIC)
				.setPlayOrder(getPlaylistMode())
				.setLoopMode(getRepeatMode())
				.setOwner(getClass().getName())
				.build();
		if (expandedPlaylist != null) {
			intent.putExtra("net.mivorio.dev24266.app204666.PlaylistManager.extra.PLAYLIST", expandedPlaylist);
			intent.putExtra("net.mivorio.dev24266.app204666.PlaylistManager.extra.FILES_RES_ID", R.array.Audio23290_track_files);
			intent.putExtra("net.mivorio.dev24266.app204666.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio23290_track_titles);
			intent.putExtra("net.mivorio.dev24266.app204666.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio23290_track_descriptions);
			intent.putExtra("net.mivorio.dev24266.app204666.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio23290_track_types);
			intent.putExtra("net.mivorio.dev24266.app204666.PlaylistManager.extra.FILENAME", "Audio23290_playlist.json");
			intent.putExtra("net.mivorio.dev24266.app204666.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(intent);
			showRefreshProgress();
		}
		else {
			Toast.makeText(this, "Unable to expand playlist.", Toast.LENGTH_LONG).show();
            setupList(getListView());
		}
	}

	/**
	 * The stored preference wins and defaults to OFF, so the result is never null when preferences
	 * are available. The playlist, the service and OFF are used only when getSharedPreferences
	 * returns null. A stored name that is not a LoopMode makes valueOf throw.
	 */
	final LoopMode getRepeatMode() {
		LoopMode repeatMode = null;
		SharedPreferences appPrefs = getSharedPreferences("net.mivorio.dev24266.app204666.AudioActivity", 0);
		if (appPrefs != null) {
			String repeatModeStr = appPrefs.getString("REPEAT_MODE", LoopMode.OFF.name());
			repeatMode = LoopMode.valueOf(repeatModeStr);
		}
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.getLoopMode();
			}
			else if (audioService != null) {
				repeatMode = audioService.getLoopMode();
			}
			else {
				repeatMode = LoopMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Same lookup as getRepeatMode, for the PLAYLIST_MODE key with a SEQUENTIAL default; it shares
	 * the preferences file that setPlaylistMode writes.
	 */
	final PlayOrder getPlaylistMode() {
		PlayOrder playMode = null;
		SharedPreferences appPrefs = getSharedPreferences("net.mivorio.dev24266.app204666.AudioActivity", 0);
		if (appPrefs != null) {
			String playModeStr = appPrefs.getString("PLAYLIST_MODE", PlayOrder.SEQUENTIAL.name());
			playMode = PlayOrder.valueOf(playModeStr);
		}
		if (playMode == null) {
			if (playlist != null) {
				playMode = playlist.getPlayOrder();
			}
			else if (audioService != null) {
				playMode = audioService.getPlayOrder();
			}
			else {
				playMode = PlayOrder.SEQUENTIAL;
			}
		}
		return playMode;
	}

    /**
     * Stores the first visible row and the pixel offset of its top. Row 5 scrolled up 30 px gives
     * listIndex 5 and listTop -30, which setupList passes back to setSelectionFromTop. The
     * playlist state and current index are saved alongside. commit writes synchronously.
     */
    private void savePlaybackPosition() {
        int index = getListView().getFirstVisiblePosition();
        View view = getListView().getChildAt(0);
        int top = (view == null ? 0 : view.getTop());
        SharedPreferences settings = getPreferences(0);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putInt("listIndex", index);
                editor.putInt("listTop", top);
                if (playlist != null) {
                    editor.putString("playerState", playlist.getState().name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * True only when the service is connected and playing this same playlist. Several actions use
     * it to decide between the service and local state.
     */
    final boolean isPlaylistActive() {
        boolean result;
        result = audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
        return result;
    }

    /**
     * A track counts as cached only if the cache service is bound, the URI is non-empty and the
     * file at the cache path exists on disk.
     */
    boolean isTrackCached(String uri) {
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getItemPath(uri)).exists();
    }

	// The live stream's status lookup (Audio23290_RadioStatusCallback) fills the dialog through these
	static void clearTrackInfo(Audio23290 activity) {
		// Clearing all six fields means that any field the new lookup does not fill is hidden by
		// onPrepareDialog, instead of showing a value left over from an earlier track.
		activity.trackInfoTitle = null;
		activity.trackInfoAlbum = null;
		activity.trackInfoArtist = null;
		activity.trackInfoYear = null;
		activity.trackInfoShoutcast = null;
		activity.trackInfoDescription = null;
	}

	// New info shows from its top, not at the scroll kept for the last one
	static void updateTrackInfoFields(Audio23290 activity) {
		activity.trackInfoScrollY = 0;
	}

	// The lookup is over: nothing to cancel, no track waiting for its info
	static void resetTrackInfoState(Audio23290 activity) {
		activity.activeTask = null;
		activity.trackInfoItem = null;
	}

    /**
     * Group ids tie each context entry to its action in onContextItemSelected, while the item id
     * carries the list position.
     */
    private static class MenuGroup {
        public final static int RINGTONE = 1;
        public final static int NOTIFICATION = 2;
        public final static int ALARM = 3;
        public final static int SHARE = 4;
        public static final int TRACK_INFO = 6;
    }

    private Intent buildShareIntent() {
        String shareText = "";
        // The service's now-playing text is preferred when a track is prepared, except when it
        // equals the no-track placeholder; a stream URI is appended. Otherwise the text comes from
        // the local current item, and the app title is the last fallback.
        if (audioService != null && audioService.isPrepared()) {
            String title = audioService.getNowPlayingText();
            if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                shareText = getString(R.string.listening_to) + " " + title;
            }
            AudioItem item = audioService.getCurrentItem();
            if (item != null && item.isUrl()) {
                if (shareText.length() > 0) shareText += " ";
                shareText += item.getUri();
            }
        }
        else if (playlist != null && playlist.getCurrentIndex() != -1) {
            shareText = buildNowPlayingText(playlist.getCurrentItem());
        }
        if (shareText.length() == 0) {
            String appName = ActionBarHelper.getActivityTitle(this, themeId);
            shareText = getString(R.string.listening_to) + " " + appName;
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, shareText);
        return intent;
    }

	private void showMessage(String message) {
		// Null or empty messages show nothing.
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
	 * Replaces the refresh icon with an indeterminate progress view. If the menu does not exist
	 * yet, the request is remembered for onCreateOptionsMenu.
	 */
	private void showRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            progressWhenReady = false;
		}
		else {
            progressWhenReady = true;
        }
	}

    final void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        // Also clears any deferred request, so a menu created later does not show a stale spinner.
        progressWhenReady = false;
    }

    private void playTrack(int position) {
        if (playlist != null) {
            // The item is read through the adapter, so the position must index the adapter's rows.
            // The service gets the playlist, syncs, and stops position updates before the play
            // intent.
            playlist.setCurrentIndex(position);
        }
        AudioItem audioItem = (AudioItem) getListAdapter().getItem(position);
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.syncPlaylist();
            audioService.setPositionUpdates(false);
            Intent intent = new Intent(audioService.getPlayAction());
            intent.putExtra("net.mivorio.dev24266.app204666.extra.TRACK_INDEX", position);
            startService(intent);
            // Clearing the title view makes updateSeekBar set the title from the service again. If
            // the service is not bound, the play intent is reused to bind it.
            trackTitleView = null;
            if (!serviceBound) {
                bindPending = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updateSeekBar();
            }
        }
    }

	/**
	 * Sends the current playlist to the manager, which writes it to the JSON file used by
	 * onCreate's LOAD.
	 */
	final void savePlaylist() {
        Intent intent = new Intent("net.mivorio.dev24266.app204666.Audio23290.PlaylistManager.action.SAVE", null, this, Audio23290_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev24266.app204666.PlaylistManager.extra.FILENAME", "Audio23290_playlist.json");
        intent.putExtra("net.mivorio.dev24266.app204666.PlaylistManager.extra.PLAYLIST", playlist);
        startService(intent);
	}

	/**
	 * Hands a newly loaded playlist to the service while keeping its playing track. If the service
	 * plays this same playlist but its index no longer points at its current item, the item is
	 * found in the new list by equality and then by URI. For example, a track moved from index 3
	 * to 5 gives 5. The service's state is copied over before the swap.
	 */
	void adoptPlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.reset();
                if (!servicePlaylist.matches(playlist)) {
                    // The service plays another playlist; leave it alone
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int playingTrack = servicePlaylist.getCurrentIndex();
                    if (playingTrack == -1 || !AudioItem.isSame(servicePlaylist.getItem(playingTrack), audioService.getCurrentItem())) {
                        AudioItem currentTrack = audioService.getCurrentItem();
                        playingTrack = -1;
                        if (currentTrack != null) {
                            playingTrack = newPlaylist.indexOf(currentTrack);
                            if (playingTrack == -1) {
                                playingTrack = newPlaylist.indexOfUri(currentTrack.getUri());
                            }
                        }
                    }
                    if (newPlaylist.isValidIndex(playingTrack)) newPlaylist.setCurrentIndex(playingTrack);
                }
                newPlaylist.setState(audioService.getState());
            }
            audioService.setPlaylist(newPlaylist);
			audioService.syncPlaylist();
		}
	}

	/**
	 * Updates the local and service playlists, redraws the indicator and stores the mode. The
	 * service playlist is reshuffled only when there is no local playlist or its order differs
	 * from the local one; when the two orders already match, they stay the same.
	 */
	private void setPlaylistMode(PlayOrder playMode, String message) {
		if (playlist != null) {
			playlist.setPlayOrder(playMode);
            if (playMode == PlayOrder.SHUFFLE) {
                playlist.shuffle();
            }
		}
        Playlist servicePlaylist = null;
		if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
		}
        if (servicePlaylist != null) {
            servicePlaylist.setPlayOrder(playMode);
            if (playMode == PlayOrder.SHUFFLE) {
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(playMode);
		SharedPreferences preferences = this.getSharedPreferences("net.mivorio.dev24266.app204666.AudioActivity", 0);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", playMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showMessage(message);
		}
	}

	/**
	 * Applies the loop mode to both the service and the local playlist, redraws the indicator and
	 * stores the mode for getRepeatMode.
	 */
	private void setRepeatMode(LoopMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setLoopMode(repeatMode);
		}
		if (playlist != null) {
			playlist.setLoopMode(repeatMode);
		}
        updateRepeatIndicator(repeatMode);
		SharedPreferences preferences = this.getSharedPreferences("net.mivorio.dev24266.app204666.AudioActivity", 0);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showMessage(message);
		}
	}

    /**
     * Any order other than SHUFFLE shows the off icon.
     */
    private void updateShuffleIndicator(PlayOrder playOrder) {
        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (playOrder) {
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

    private void updateRepeatIndicator(LoopMode loopMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (loopMode) {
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
     * Reads both modes from preferences, so the indicators match what the menu and toggles saved.
     */
    void updateIndicators() {
        updateShuffleIndicator(getPlaylistMode());
        updateRepeatIndicator(getRepeatMode());
    }

    void startProgressBlink() {
        if (progressIndicator != null) {
            progressIndicator.start();
        }
    }

    void stopProgressBlink() {
        // Stopping only happens when the time view exists, and then it is forced visible so
        // blinking cannot leave it hidden.
        if (progressIndicator != null && currentTimeView != null) {
            progressIndicator.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Puts the seek bar and the current time label back at the start.
     */
    void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Shows pause only when the service is playing this playlist; otherwise play is shown. Exactly
     * one of the two is visible.
     */
    void updatePlayPauseButtons(boolean audioServiceIsPlaying) {
        boolean playing = false;
        if (audioServiceIsPlaying) {
            if (isPlaylistActive()) {
                playing = true;
            }
        }
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    final void updateSeekBar() {
        // The seek bar is looked up on every call, because onStop clears it. It is enabled only
        // while the service plays this playlist, and its max is the track duration, so progress
        // and position share one unit.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlaylistActive()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    }
                    else {
                        setTotalTimeText("0:00");
                    }
                    // Starts the once-per-second update chain only while playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // While dragging, only the label follows the thumb; the service seeks
                        // once, on release.
                        if (fromUser) {
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        // Suspends service position updates during a drag so they do not move the
                        // thumb away from the finger.
                        if (audioService != null) {
                            if (audioService.isPlaying()) {
                                audioService.setPositionUpdates(false);
                            }
                        }
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // On release, updates resume, the service seeks to the thumb and playback
                        // starts if it was paused.
                        if (audioService != null) {
                            audioService.setPositionUpdates(true);
                            audioService.seekTo(seekBar.getProgress());
                            if (!audioService.isPlaying()) {
                                Intent intent = new Intent(audioService.getPlayAction());
                                startService(intent);
                            }
                        }
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
            }
        }
    }

    void setCurrentTimeText(String currentTimeText) {
        // Each label is looked up on first use and cached.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTimeText);
        }
    }

    private void setTotalTimeText(String totalTimeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTimeText);
        }
    }

    void setupList(ListView list) {
        if (list != null) {
            // The adapter is created once. After that only its playlist is swapped, which keeps
            // the row layout and the list's scroll state.
            if (getListAdapter() == null) {
                setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio23290));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // Restore last position in playlist
            SharedPreferences settings = getPreferences(0);
            if (settings != null) {
                // Uses the keys written by savePlaybackPosition, defaulting to the top of the
                // list.
                int index = settings.getInt("listIndex", 0);
                int top = settings.getInt("listTop", 0);
                ListView listView = getListView();
                listView.setSelectionFromTop(index, top);
            }
        }
    }
}
