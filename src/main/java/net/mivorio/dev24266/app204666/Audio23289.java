/*
 * An audio page activity. onCreate builds its playlist or asks the playlist manager to load it;
 * onStart registers a receiver and binds the audio and cache services; onStop saves the playlist,
 * unbinds and stops timers. Broadcasts from the manager and both services all pass through
 * onBroadcast, which updates the list, seek bar, times and title. Clicks and menus reach the
 * service as intents or direct calls. Shuffle and repeat live in shared preferences and are pushed
 * to both playlists. Track info is read by a background task whose callbacks fill the trackInfo
 * fields and show dialog 2; those fields survive recreation through the saved instance state.
 */
package net.mivorio.dev24266.app204666;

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
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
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
import com.actionbarsherlock.widget.ShareActionProvider;

import java.io.IOException;

/**
 * An audio page of the navigation list: its own playlist (kept in Audio23289_playlist.json by
 * Audio23289_PlaylistManager) and its own download cache file, played through AudioService. The
 * parts that it creates (Audio23289_AudioServiceConnection, ProgressUpdateRunnable, the track info
 * callbacks...) share its fields and static helpers below.
 */
@SuppressWarnings("deprecation")
public class Audio23289 extends SherlockListActivity implements View.OnClickListener {
	private static final String APP = "net.mivorio.dev24266.app204666.";
	private static final String BROADCAST = APP + "broadcast.";
	private static final String EXTRA = APP + "extra.";
	/**
	 * onBroadcast matches every cache service broadcast with startsWith on this prefix, not action
	 * by action.
	 */
	private static final String CACHE_BROADCAST = APP + "AudioCache.broadcast.";
	private static final String PLAYLIST_NAME = "Audio23289/playlist_204666_24266_23289";
	private static final String PLAYLIST_FILE = "Audio23289_playlist.json";
	// Shuffle and repeat are one setting for every audio page
	private static final String AUDIO_PREFERENCES = APP + "AudioActivity";

	// Context menu groups
	private static final int RINGTONE = 1;
	/**
	 * Each entry's group id picks the action and its item id carries the list position.
	 * onContextItemSelected switches on the group.
	 */
	private static final int NOTIFICATION = 2;
	private static final int ALARM = 3;
	private static final int SHARE = 4;
	private static final int TRACK_INFO = 6;
	private static final int DOWNLOAD_AND_PLAY = 11;
	private static final int DOWNLOAD = 12;
	private static final int CANCEL_DOWNLOAD = 13;
	private static final int RESET_TO_BEGINNING = 18;
	private static final int DELETE_DOWNLOAD = 19;

	// The track that Play starts from, kept while the app runs
	private static int currentItemIndex = -1;

	/**
	 * Null until the service first connects. Every use below tests it, either directly or through
	 * isPlaylistActive.
	 */
	AudioService audioService;
	/**
	 * Cleared in onStop right after unbinding, because unbindService does not call
	 * onServiceDisconnected.
	 */
	boolean serviceBound;
	AudioCacheService audioCacheService;
	boolean cacheServiceBound;
	/**
	 * In this class it is assigned only in usePlaylist. Until the first build or load it is null.
	 */
	Playlist playlist;
	/**
	 * Looked up again by each updateSeekBar call and set to null in onStop.
	 */
	SeekBar seekBar;
	/**
	 * Created once per activity, so removeCallbacks always finds the same instance that was
	 * posted.
	 */
	final Runnable progressUpdater = new ProgressUpdateRunnable(this);
	View blinkingView;
	/**
	 * Reset to false whenever resetTimeDisplay stops the blinking.
	 */
	boolean blinkVisible;
	/**
	 * Saved and restored with the instance state, and tested in onSaveInstanceState before the
	 * scroll offset is read.
	 */
	boolean showingTrackInfo;
	/**
	 * The running track-info lookup. onDestroy cancels it and drops the reference.
	 */
	CancellableFuture trackInfoTask;
	/**
	 * The track-info values are kept in fields and not only in the dialog view. That lets
	 * onSaveInstanceState save them and lets updateTrackInfoFields put them into a recreated
	 * dialog.
	 */
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Read from the dialog's scroll view only at save time while the dialog shows. Otherwise the
	 * last stored value is kept.
	 */
	int trackInfoScrollY;

	// Blinks the current time while playback is paused
	private final PeriodicTask blinkTask = new PeriodicTask(new ToggleVisibilityRunnable(this));
	private final SeekBar.OnSeekBarChangeListener seekBarListener = new Audio23289_SeekBarChangeListener(this);
	/**
	 * One connection object per service, because unbindService must get the same instance that
	 * bindService got.
	 */
	private final ServiceConnection audioConnection = new Audio23289_AudioServiceConnection(this);
	private final ServiceConnection cacheConnection = new Audio23289_CacheServiceConnection(this);
	/**
	 * Registered in onStart and unregistered in onStop, so no broadcast reaches onBroadcast while
	 * the page is stopped.
	 */
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			onBroadcast(intent);
		}
	};
	/**
	 * At most one refresh runs per page, since refreshCache cancels this one before starting
	 * another.
	 */
	private Audio23289_CacheRefreshTask cacheRefreshTask;
	private View trackInfoView;
	/**
	 * Non-null only after the options menu is built for an expandable playlist. Before that,
	 * refreshing remembers whether the spinner should show.
	 */
	private MenuItem refreshMenuItem;
	private boolean refreshing;
	/**
	 * Chooses the load path in onCreate. It also decides whether onStop saves the playlist and
	 * whether the refresh menu item stays.
	 */
	private boolean playlistExpandable;
	/**
	 * The page's index in the navigation list. It selects the page in the dropdown and supplies
	 * the share text when there is no item.
	 */
	private int themeId;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_list);
		// The controls stub is inflated before the listener loop, because their ids are not in the
		// view tree until then.
		ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
		controls.setLayoutResource(R.layout.music_controls);
		controls.inflate();
		for (int id : new int[] {R.id.play, R.id.pause, R.id.prev, R.id.next, R.id.indicator_shuffle_box, R.id.indicator_repeat_box}) {
			findViewById(id).setOnClickListener(this);
		}
		((ImageView) findViewById(R.id.background_image)).setImageResource(R.drawable.audio23290_background_image);
		findViewById(R.id.background_frosting).setBackgroundColor(0x7F333333);

		Analytics.initialize(this);
		// The index is read before the action bar dropdown is set up with it.
		themeId = ActionBarHelper.getActivityIndex(this);
		ActionBar actionBar = getSupportActionBar();
		ActionBarHelper.setupHomeAndTitle(actionBar, false);
		ActionBarHelper.setupNavigationDropdown(actionBar, themeId);
		registerForContextMenu(getListView());

		// Read in onCreate, before managed dialogs are rebuilt from the saved state, so a
		// recreated track-info dialog finds its values already in place.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY");
		}

		// A playlist with a remote part is loaded from its file, or expanded when that is missing
		// or stale; one without is built at once.
		playlistExpandable = Playlist.isExpandable(this, R.array.Audio23289_track_types, R.array.Audio23289_track_files);
		if (!playlistExpandable) {
			// Built at once from the resource arrays, with no file or service involved.
			usePlaylist(newPlaylist().setTracks(this, R.array.Audio23289_track_files, R.array.Audio23289_track_titles,
					R.array.Audio23289_track_descriptions, R.array.Audio23289_track_types).build());
		} else if (!Audio23289_PlaylistManager.isLoadingOrExpanding(this)) {
			Intent intent = new Intent(Audio23289_PlaylistManager.ACTION_LOAD, null, this, Audio23289_PlaylistManager.class);
			intent.putExtra(Audio23289_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE);
			startService(intent);
		} else {
			// A request from an earlier instance is still running. Only its spinner state is taken
			// over, and its result arrives as a broadcast once onStart registers the receiver.
			refreshing = Audio23289_PlaylistManager.isExpanding(this);
		}

		// The hardware volume keys control the music stream while this page is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		PageLifecycleHelper.setUp(this, null);
		PageSetupHelper.setUp(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		PageLifecycleHelper.onStart();
		ActionBarHelper.setSelectedItem(getSupportActionBar(), themeId);

		IntentFilter filter = new IntentFilter();
		// The actions cover the playlist manager, the audio service and the cache service, and all
		// of them are handled by onBroadcast.
		for (String action : new String[] {Audio23289_PlaylistManager.BROADCAST_PLAYLIST_LOADED,
				Audio23289_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED, Audio23289_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED,
				Audio23289_PlaylistManager.BROADCAST_ERROR, BROADCAST + "STATE_CHANGED", BROADCAST + "NOW_PLAYING_TEXT_CHANGED",
				BROADCAST + "POSITION_CHANGED", BROADCAST + "TRACK_CHANGED", BROADCAST + "ERROR", CACHE_BROADCAST + "LOADED",
				CACHE_BROADCAST + "DOWNLOADING", CACHE_BROADCAST + "DOWNLOADED", CACHE_BROADCAST + "DELETED",
				CACHE_BROADCAST + "STATUS_CHANGE"}) {
			filter.addAction(action);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		registerReceiver(receiver, filter);

		Intent intent = new Intent(APP + "audio.action.START");
		intent.putExtra(EXTRA + "PLAYER_TYPE", 0);
		// BIND_AUTO_CREATE creates the service if needed. The connection callback arrives later,
		// not during this call.
		bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		bindService(new Intent(APP + "AudioCache.action.START"), cacheConnection, Context.BIND_AUTO_CREATE);

		// Also looks up the seek bar again, since onStop set it to null.
		updateSeekBar();
		Analytics.startSession(this, "Audio");
	}

	@Override
	protected void onResume() {
		super.onResume();
		PageLifecycleHelper.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		PageLifecycleHelper.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Only an expandable playlist is written back, and not while the manager is already saving
		// or expanding it.
		if (playlistExpandable && playlist != null && !Audio23289_PlaylistManager.isSavingOrExpanding(this)) {
			Intent intent = new Intent(Audio23289_PlaylistManager.ACTION_SAVE, null, this, Audio23289_PlaylistManager.class);
			intent.putExtra(Audio23289_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE);
			intent.putExtra(Audio23289_PlaylistManager.EXTRA_PLAYLIST, playlist);
			startService(intent);
		}
		unregisterReceiver(receiver);
		unbindService(audioConnection);
		serviceBound = false;
		unbindService(cacheConnection);
		cacheServiceBound = false;
		// Cancels a running cache refresh, so no refresh outlives the service bindings.
		clearCacheState(this);
		if (seekBar != null) {
			// Removing callbacks on the seek bar cancels any pending progressUpdater run before
			// the reference is dropped.
			seekBar.removeCallbacks(progressUpdater);
			seekBar = null;
		}
		blinkTask.stop();
		PageLifecycleHelper.onStop();
		Analytics.endSession(this);
	}

	@Override
	protected void onDestroy() {
		// A lookup still running is cancelled and its reference dropped before the activity goes
		// away.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		PageLifecycleHelper.onBackPressed(this);
		super.onBackPressed();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The scroll offset is read only while the dialog shows and its view exists. Otherwise the
		// value already stored is saved.
		if (showingTrackInfo && trackInfoView != null) {
			trackInfoScrollY = trackInfoView.findViewById(R.id.scrollview).getScrollY();
		}
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putInt("TrackInfoScrollY", trackInfoScrollY);
	}

	/**
	 * Returns a builder, not a playlist, so callers add tracks and call build. Play order and loop
	 * mode come from the shared preferences.
	 */
	private PlaylistExpander newPlaylist() {
		return new PlaylistExpander(this).setName(PLAYLIST_NAME).setPolicy(PlaylistPolicy.AUTOMATIC)
				.setPlayOrder(getPlayOrder()).setLoopMode(getLoopMode());
	}

	/** Shows a built, loaded or expanded playlist and hands it to the service if that plays it or nothing. */
	private void usePlaylist(Playlist newPlaylist) {
		// Applied again because a playlist received from the manager may carry different settings
		// from those the preferences now hold.
		newPlaylist.setPlayOrder(getPlayOrder());
		newPlaylist.setLoopMode(getLoopMode());
		// The remembered index is used only if it fits. For example, index 7 on a 5-track playlist
		// keeps the playlist's own current index.
		if (newPlaylist.isValidIndex(currentItemIndex)) {
			newPlaylist.setCurrentIndex(currentItemIndex);
		}
		playlist = newPlaylist;
		// The service takes this playlist when it holds none or holds this page's own. Another
		// page's playlist is left playing.
		if (audioService != null && (audioService.getPlaylist() == null || playlist.isSamePlaylist(audioService.getPlaylist()))) {
			audioService.setPlaylist(playlist);
			audioService.syncPlaylist();
		}
		// The first playlist creates the adapter, and later ones replace the adapter's data.
		PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
		if (adapter == null) {
			setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio23290));
		} else {
			adapter.setPlaylist(playlist);
		}
		updateIndicators();
		updateSeekBar();
		// Indicators, seek bar and cache states are all refreshed for the new playlist.
		refreshCache();
	}

	/**
	 * Asks the playlist manager to build the playlist anew from the resource arrays and save it
	 * afterwards. The result comes back as a broadcast. This runs on Refresh, on a missing file
	 * and on a load error.
	 */
	final void expandPlaylist() {
		Intent intent = new Intent(Audio23289_PlaylistManager.ACTION_EXPAND, null, this, Audio23289_PlaylistManager.class);
		intent.putExtra(Audio23289_PlaylistManager.EXTRA_PLAYLIST, newPlaylist().build());
		intent.putExtra(Audio23289_PlaylistManager.EXTRA_FILES_RES_ID, R.array.Audio23289_track_files);
		intent.putExtra(Audio23289_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.Audio23289_track_titles);
		intent.putExtra(Audio23289_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio23289_track_descriptions);
		intent.putExtra(Audio23289_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.Audio23289_track_types);
		intent.putExtra(Audio23289_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE);
		intent.putExtra(Audio23289_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
		startService(intent);
		// The spinner stays until onBroadcast gets the playlist or an expand error.
		showRefreshProgress();
	}

	/**
	 * Playlist manager and cache broadcasts are always handled. Audio service broadcasts are
	 * dropped unless the service is playing this page's playlist.
	 */
	private void onBroadcast(Intent intent) {
		String action = intent.getAction();
		if (Audio23289_PlaylistManager.BROADCAST_PLAYLIST_LOADED.equals(action)
				|| Audio23289_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED.equals(action)) {
			// A broadcast with no playlist extra keeps the current one, but the spinner is hidden
			// either way.
			Playlist received = intent.getParcelableExtra(Audio23289_PlaylistManager.EXTRA_PLAYLIST);
			if (received != null) {
				usePlaylist(received);
			}
			hideRefreshProgress();
		} else if (Audio23289_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {
			// With no saved file, the playlist is built from scratch.
			expandPlaylist();
		} else if (Audio23289_PlaylistManager.BROADCAST_ERROR.equals(action)) {
			// The status extra must name a PlaylistStatus constant, or valueOf throws. Statuses
			// other than the two cases below are ignored.
			PlaylistStatus status = PlaylistStatus.valueOf(intent.getStringExtra(Audio23289_PlaylistManager.EXTRA_STATUS));
			switch (EnumSwitchMaps.$SwitchMap$net$mivorio$dev24266$app204666$PlaylistStatus[status.ordinal()]) {
			case 2: // ERROR_LOADING: the file is unreadable, so the playlist is built anew
				expandPlaylist();
				break;
			case 3: // ERROR_EXPANDING
				hideRefreshProgress();
				showMessage("Unable to expand playlist.");
				break;
			}
		} else if (action.startsWith(CACHE_BROADCAST)) {
			notifyList();
			refreshCache();
		} else if (isPlaylistActive()) {
			if ((BROADCAST + "STATE_CHANGED").equals(action)) {
				PlaybackState state = PlaybackState.valueOf(intent.getStringExtra(EXTRA + "STATE"));
				switch (EnumSwitchMaps.$SwitchMap$net$mivorio$dev24266$app204666$PlaybackState[state.ordinal()]) {
				// seekBar is set here, because the receiver is registered only between onStart,
				// which calls updateSeekBar, and onStop.
				case 1: // Preparing
					resetTimeDisplay(this);
					// Preparing shows the pause button straight away, before playback has started.
					updatePlayPauseButtons(true);
					seekBar.setProgress(0);
					setCurrentTimeText(this, "0:00");
					break;
				case 2: // Stopped
					resetTimeDisplay(this);
					// updateSeekBar disables the bar and shows Play whenever the service is not
					// prepared.
					updateSeekBar();
					seekBar.setProgress(0);
					setCurrentTimeText(this, "0:00");
					break;
				case 3: // Playing
					resetTimeDisplay(this);
					// Rerunning updateSeekBar picks up the new duration and restarts the progress
					// updates.
					updateSeekBar();
					break;
				case 4: // Paused
					showPausedState(this);
					break;
				}
				// Every state change also redraws the rows and rechecks cache states.
				notifyList();
				refreshCache();
			} else if ((BROADCAST + "POSITION_CHANGED").equals(action)) {
				// A missing position counts as 0.
				int position = intent.getIntExtra(EXTRA + "SEEK_POSITION", 0);
				if (seekBar != null) {
					seekBar.setProgress(position);
				}
				setCurrentTimeText(this, formatTime(position));
			} else if ((BROADCAST + "NOW_PLAYING_TEXT_CHANGED").equals(action)) {
				String text = intent.getStringExtra(EXTRA + "NOW_PLAYING_TEXT");
				// Empty or missing text shows the no-track string.
				setTrackTitle(text != null && text.length() > 0 ? text : getString(R.string.no_track));
			} else if ((BROADCAST + "TRACK_CHANGED").equals(action)) {
				// Keeps the static index in step with the service, so Play and a new instance
				// start from it. A missing extra keeps the old index.
				currentItemIndex = intent.getIntExtra(EXTRA + "TRACK_INDEX", currentItemIndex);
				notifyList();
			} else if ((BROADCAST + "ERROR").equals(action)) {
				setTrackTitle(intent.getStringExtra(EXTRA + "ERROR_MESSAGE"));
			}
		}
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		if (id == R.id.play) {
			if (playlist != null) {
				// Play starts from the current track, or from the first when there is none. For
				// example, a current index of -1 becomes 0.
				playTrack(Math.max(playlist.getCurrentIndex(), 0));
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction()));
			}
		} else if (id == R.id.prev || id == R.id.next) {
			// When the service holds this page's playlist, prev and next go to it. Otherwise they
			// only move the page's current track, which Play then starts from.
			if (isPlaylistActive()) {
				startService(new Intent(id == R.id.prev ? audioService.getPrevAction() : audioService.getNextAction()));
			} else if (playlist != null) {
				currentItemIndex = id == R.id.prev ? playlist.previous() : playlist.next(PlaylistAdvance.MANUAL);
				notifyList();
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle_box) {
			// The indicator boxes cycle their setting. Shuffle toggles, and repeat goes OFF,
			// ONE_TRACK, ALL_TRACKS, then back to OFF, each with a toast.
			switch (EnumSwitchMaps.$SwitchMap$net$mivorio$dev24266$app204666$PlayOrder[getPlayOrder().ordinal()]) {
			case 1: // SEQUENTIAL
				setPlayOrder(PlayOrder.SHUFFLE, "Shuffle is on.");
				break;
			case 2: // SHUFFLE
				setPlayOrder(PlayOrder.SEQUENTIAL, "Shuffle is off.");
				break;
			}
		} else if (id == R.id.indicator_repeat_box) {
			switch (EnumSwitchMaps.$SwitchMap$net$mivorio$dev24266$app204666$LoopMode[getLoopMode().ordinal()]) {
			case 1: // OFF
				setLoopMode(LoopMode.ONE_TRACK, "Repeating current song.");
				break;
			case 2: // ONE_TRACK
				setLoopMode(LoopMode.ALL_TRACKS, "Repeating all songs.");
				break;
			case 3: // ALL_TRACKS
				setLoopMode(LoopMode.OFF, "Repeat is off.");
				break;
			}
		}
	}

	@Override
	protected void onListItemClick(ListView list, View view, int position, long id) {
		// Row positions match playlist indices, so a tap plays that row.
		playTrack(position);
		super.onListItemClick(list, view, position, id);
	}

	private void playTrack(int position) {
		// Nothing happens before the service connects, without a playlist, or with an out-of-range
		// position.
		if (audioService != null && playlist != null && playlist.isValidIndex(position)) {
			currentItemIndex = position;
			playlist.setCurrentIndex(position);
			// The page's playlist is handed to the service on every play, replacing any other
			// page's, before the play intent names the index.
			audioService.setPlaylist(playlist);
			audioService.syncPlaylist();
			Intent intent = new Intent(audioService.getPlayAction());
			intent.putExtra(EXTRA + "TRACK_INDEX", position);
			startService(intent);
			Analytics.trackEvent("Audio", "Play", "Audio23289");
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);
		// The position of the long-pressed row picks the item. Without a playlist no entries are
		// added.
		int position = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;
		AudioItem item = playlist != null ? playlist.getItem(position) : null;
		if (item != null) {
			menu.setHeaderTitle(item.getTitle());
			// Each entry's item id holds the row position so onContextItemSelected can find the
			// item again.
			menu.add(TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			menu.add(SHARE, position, 0, R.string.audio_context_menu_share);
			menu.add(RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			menu.add(NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
			menu.add(ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
			// Download entries appear only for downloadable items.
			if (item.isDownloadable()) {
				menu.add(DOWNLOAD, position, 0, R.string.audio_context_menu_download);
				menu.add(DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
				menu.add(CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
				menu.add(DELETE_DOWNLOAD, position, 0, R.string.audio_context_menu_delete_download);
				menu.add(RESET_TO_BEGINNING, position, 0, R.string.audio_context_menu_reset);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(android.view.MenuItem menuItem) {
		// The item id is the row position stored in onCreateContextMenu.
		int position = menuItem.getItemId();
		AudioItem item = playlist != null ? playlist.getItem(position) : null;
		if (item == null) {
			return super.onContextItemSelected(menuItem);
		}
		// The URI also serves as the cache key in the download entries below.
		String uri = item.getUri();
		switch (menuItem.getGroupId()) {
		case RINGTONE:
			setRingtone(item, RingtoneManager.TYPE_RINGTONE, R.string.ringtone);
			break;
		case NOTIFICATION:
			setRingtone(item, RingtoneManager.TYPE_NOTIFICATION, R.string.notification_sound);
			break;
		case ALARM:
			setRingtone(item, RingtoneManager.TYPE_ALARM, R.string.alarm_sound);
			break;
		case SHARE:
			startActivity(buildShareIntent(item));
			break;
		case TRACK_INFO:
			showTrackInfo(item);
			break;
		case DOWNLOAD_AND_PLAY:
			// The service plays the download once it is done, if the track is in its playlist
			if (audioService != null && audioCacheService != null) {
				audioService.setPlaylist(playlist);
				audioService.syncPlaylist();
				audioService.awaitedDownload = uri;
				audioCacheService.download(uri, false, true);
				Analytics.trackEvent("Audio", "Play", "Audio23289");
			}
			break;
		case DOWNLOAD:
			// Download entries that find the cache service not connected do nothing, but still
			// count as handled.
			if (audioCacheService != null) {
				audioCacheService.download(uri, false, false);
			}
			break;
		case CANCEL_DOWNLOAD:
			if (audioCacheService != null) {
				audioCacheService.cancelDownload(uri);
			}
			break;
		case DELETE_DOWNLOAD:
			if (audioCacheService != null) {
				audioCacheService.deleteCachedFile(uri);
			}
			break;
		case RESET_TO_BEGINNING:
			// Seeks only when the service plays this page's playlist and this row is its current
			// track. The saved cache progress is reset either way.
			if (isPlaylistActive() && playlist.isCurrent(position)) {
				audioService.seekTo(0);
			}
			if (audioCacheService != null) {
				audioCacheService.setItemProgress(uri, 0);
			}
			notifyList();
			break;
		default:
			return super.onContextItemSelected(menuItem);
		}
		return true;
	}

	private void setRingtone(AudioItem item, int type, int typeNameId) {
		// External storage must be mounted and the item must not be a live stream before the
		// ringtone service is asked; otherwise a toast names the sound type.
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			showMessage(getString(R.string.unable_to_set_no_external_storage, getString(typeNameId)));
		} else if (item.getType().isLiveStream()) {
			showMessage(getString(R.string.unable_to_set_live_stream, getString(typeNameId)));
		} else {
			Intent intent = new Intent(this, SetRingtoneService.class);
			intent.putExtra(APP + "SetRingtoneService.AUDIO_ITEM", item);
			intent.putExtra(APP + "SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
			intent.putExtra(APP + "SetRingtoneService.RINGTONE_TYPE", type);
			startService(intent);
		}
	}

	/** Dialog 3 shows while the track's tags or the stream's status are read; the parts then show dialog 2. */
	private void showTrackInfo(AudioItem item) {
		// Dialog 3 opens before any branch runs, so every branch below must close it again.
		showDialog(3);
		if (item.getType().isLiveStream()) {
			UrlLoadTask task = new UrlLoadTask(new Audio23289_RadioStatusCallback(this, item));
			trackInfoTask = task;
			task.execute(item.getUri());
		} else if (item.isAsset()) {
			String folder = playlist.getFolder();
			try {
				// The asset path is the playlist folder plus the URI, and an empty folder leaves
				// the URI alone. For example, folder music and URI a.mp3 give music/a.mp3.
				AssetFileDescriptor descriptor = getAssets().openFd(folder.length() > 0 ? folder + "/" + item.getUri() : item.getUri());
				MetadataTask task = new MetadataTask(new Audio23289_TrackInfoMetadataCallback(this, item));
				trackInfoTask = task;
				task.execute(descriptor);
			} catch (IOException e) {
				e.printStackTrace();
				// An asset that cannot be opened still gets a dialog, through a runnable posted to
				// the list view.
				getListView().post(new Audio23289_TrackInfoFailureRunnable(this, item));
			}
		} else {
			// Items that are neither live streams nor assets get no lookup.
			getListView().post(new Audio23289_TrackInfoUnavailableToast(this));
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case 0:
			return DialogHelper.createDialog(this);
		case 2: // Track info
			// The view is kept in trackInfoView so updateTrackInfoFields and onSaveInstanceState
			// can reach it after creation.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
					.setPositiveButton(R.string.ok, new Audio23289_InfoDialogClickListener(this))
					.setOnCancelListener(new Audio23289_InfoDialogCancelListener(this)).create();
		case 3: // Getting track info
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			// Cancelling the progress dialog has its own listener, which can stop the running
			// lookup.
			progressDialog.setOnCancelListener(new Audio23289_CancelTrackInfoListener(this));
			return progressDialog;
		default:
			return super.onCreateDialog(id);
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 0) {
			DialogHelper.prepareDialog(dialog);
		} else if (id == 2) {
			// Each showing refills the fields from the activity, then posts the scroll so it runs
			// after layout.
			updateTrackInfoFields(this);
			ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
			scrollView.post(new Audio23289_ScrollToPositionRunnable(this, scrollView));
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// The share intent is fixed when the menu is built, from the item current at that moment.
		ShareActionProvider shareActionProvider = (ShareActionProvider) menu.findItem(R.id.share).getActionProvider();
		if (shareActionProvider != null) {
			shareActionProvider.setShareIntent(buildShareIntent(getShareItem()));
		}
		ActionBarHelper.inflateOptionsMenus(inflater, menu);
		// Only an expandable playlist can be refreshed. A spinner that started before the menu
		// existed is shown now.
		if (playlistExpandable) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshing) {
				showRefreshProgress();
			}
		} else {
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The off items are the defaults. Only SHUFFLE, ONE_TRACK and ALL_TRACKS select a
		// different item.
		int shuffleItem = R.id.shuffle_mode_off;
		switch (EnumSwitchMaps.$SwitchMap$net$mivorio$dev24266$app204666$PlayOrder[getPlayOrder().ordinal()]) {
		case 2: // SHUFFLE
			shuffleItem = R.id.shuffle_mode_on;
			break;
		}
		int repeatItem = R.id.repeat_mode_off;
		switch (EnumSwitchMaps.$SwitchMap$net$mivorio$dev24266$app204666$LoopMode[getLoopMode().ordinal()]) {
		case 2: // ONE_TRACK
			repeatItem = R.id.repeat_mode_single;
			break;
		case 3: // ALL_TRACKS
			repeatItem = R.id.repeat_mode_all;
			break;
		}
		menu.findItem(R.id.shuffle_mode).getSubMenu().findItem(shuffleItem).setChecked(true);
		menu.findItem(R.id.repeat_mode).getSubMenu().findItem(repeatItem).setChecked(true);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction()));
			}
		} else if (id == R.id.refresh) {
			expandPlaylist();
			Analytics.trackEvent("Audio", "Refresh", "Audio23289");
		} else if (id == R.id.share) {
			startActivity(buildShareIntent(getShareItem()));
		} else if (id == R.id.shuffle_mode_on || id == R.id.shuffle_mode_off) {
			setPlayOrder(id == R.id.shuffle_mode_on ? PlayOrder.SHUFFLE : PlayOrder.SEQUENTIAL, null);
		} else if (id == R.id.repeat_mode_off) {
			setLoopMode(LoopMode.OFF, null);
		} else if (id == R.id.repeat_mode_single) {
			setLoopMode(LoopMode.ONE_TRACK, null);
		} else if (id == R.id.repeat_mode_all) {
			setLoopMode(LoopMode.ALL_TRACKS, null);
		} else if (id == R.id.goto_current_track) {
			// Without a valid current index, a toast is shown instead of scrolling.
			if (playlist != null && playlist.isValidIndex(playlist.getCurrentIndex())) {
				getListView().setSelection(playlist.getCurrentIndex());
			} else {
				Toast.makeText(this, R.string.no_current_track_available, Toast.LENGTH_LONG).show();
			}
		} else {
			// Unhandled items go first to the navigation helper and then to the superclass.
			return ActionBarHelper.handleOptionsItemSelected(this, item) || super.onOptionsItemSelected(item);
		}
		return true;
	}

	/** The track that plays, else the page's current one. */
	private AudioItem getShareItem() {
		// A stopped service, or a service holding another page's playlist, falls back to the
		// page's current item, which may be null.
		if (isPlaylistActive() && audioService.getState() != PlaybackState.Stopped) {
			return audioService.getCurrentItem();
		}
		return playlist != null ? playlist.getCurrentItem() : null;
	}

	private Intent buildShareIntent(AudioItem item) {
		// URL items add a space and their URI after the title. With no item, the page title is
		// shared.
		String text = item != null ? item.getTitle() + (item.isUrl() ? " " + item.getUri() : "")
				: ActionBarHelper.getActivityTitle(this, themeId);
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to) + " " + text);
		return intent;
	}

	private SharedPreferences getAudioPreferences() {
		// Mode 0 is Context.MODE_PRIVATE.
		return getSharedPreferences(AUDIO_PREFERENCES, 0);
	}

	final PlayOrder getPlayOrder() {
		// A stored name that is not a PlayOrder constant makes valueOf throw. With nothing stored,
		// SEQUENTIAL is used.
		return PlayOrder.valueOf(getAudioPreferences().getString("PLAYLIST_MODE", PlayOrder.SEQUENTIAL.name()));
	}

	final LoopMode getLoopMode() {
		return LoopMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", LoopMode.OFF.name()));
	}

	private void setPlayOrder(PlayOrder playOrder, String message) {
		// Stored first, because updateIndicators reads the value back from the preferences.
		getAudioPreferences().edit().putString("PLAYLIST_MODE", playOrder.name()).commit();
		if (playlist != null) {
			playlist.setPlayOrder(playOrder);
		}
		if (audioService != null && audioService.getPlaylist() != null) {
			// The service's playlist is updated too, whichever page it belongs to, since the
			// setting is shared by every audio page.
			audioService.getPlaylist().setPlayOrder(playOrder);
		}
		updateIndicators();
		// A null message, as passed from the options menu, shows no toast.
		showMessage(message);
	}

	private void setLoopMode(LoopMode loopMode, String message) {
		getAudioPreferences().edit().putString("REPEAT_MODE", loopMode.name()).commit();
		if (playlist != null) {
			playlist.setLoopMode(loopMode);
		}
		if (audioService != null) {
			// Loop mode is set on the service itself, not on its playlist.
			audioService.setLoopMode(loopMode);
		}
		updateIndicators();
		showMessage(message);
	}

	private void updateIndicators() {
		int shuffleImage;
		switch (EnumSwitchMaps.$SwitchMap$net$mivorio$dev24266$app204666$PlayOrder[getPlayOrder().ordinal()]) {
		case 2: // SHUFFLE
			shuffleImage = R.drawable.ic_indicator_shuffle_on;
			break;
		default:
			shuffleImage = R.drawable.ic_indicator_shuffle_off;
			break;
		}
		int repeatImage;
		switch (EnumSwitchMaps.$SwitchMap$net$mivorio$dev24266$app204666$LoopMode[getLoopMode().ordinal()]) {
		case 2: // ONE_TRACK
			repeatImage = R.drawable.ic_indicator_repeat_one;
			break;
		case 3: // ALL_TRACKS
			repeatImage = R.drawable.ic_indicator_repeat_all;
			break;
		default:
			repeatImage = R.drawable.ic_indicator_repeat_off;
			break;
		}
		((ImageView) findViewById(R.id.indicator_shuffle)).setImageResource(shuffleImage);
		((ImageView) findViewById(R.id.indicator_repeat)).setImageResource(repeatImage);
	}

	private void showMessage(String message) {
		if (message != null) {
			Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
		}
	}

	private void showRefreshProgress() {
		// The flag is set even without a menu item, so onCreateOptionsMenu can show the spinner
		// later.
		refreshing = true;
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
		}
	}

	private void hideRefreshProgress() {
		refreshing = false;
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
	}

	private void notifyList() {
		// The list adapter must be a BaseAdapter for this cast.
		BaseAdapter adapter = (BaseAdapter) getListAdapter();
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	/** Brings the list's cache states in line with the services, in the background. */
	private void refreshCache() {
		// cancel(false) lets a running pass continue until it checks isCancelled. A new task is
		// created each time because an AsyncTask runs only once.
		if (cacheRefreshTask != null) {
			cacheRefreshTask.cancel(false);
		}
		cacheRefreshTask = new Audio23289_CacheRefreshTask();
		// Must be set before execute.
		cacheRefreshTask.activity = this;
		cacheRefreshTask.execute();
	}

	private void setTrackTitle(String title) {
		((TextView) findViewById(R.id.track_title)).setText(title);
	}

	private void updatePlayPauseButtons(boolean playing) {
		findViewById(R.id.play).setVisibility(playing ? View.GONE : View.VISIBLE);
		findViewById(R.id.pause).setVisibility(playing ? View.VISIBLE : View.GONE);
	}

	final boolean isPlaylistActive() {
		// True only with a connected service holding this page's playlist. Most service calls in
		// this class rely on it.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/** Seek bar, times, title and buttons as the service plays; ProgressUpdateRunnable then follows the time. */
	final void updateSeekBar() {
		// The bar is looked up and any pending update removed on every call, so repeated calls
		// never run two update loops.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		seekBar.setOnSeekBarChangeListener(seekBarListener);
		seekBar.removeCallbacks(progressUpdater);
		// An inactive or unprepared service leaves the bar disabled and shows Play.
		boolean prepared = isPlaylistActive() && audioService.isPrepared();
		seekBar.setEnabled(prepared);
		updatePlayPauseButtons(prepared && audioService.isPlaying());
		if (prepared) {
			int duration = audioService.getDuration();
			// A negative duration gives the bar a max of 0, while the total label still formats
			// the raw value.
			seekBar.setMax(Math.max(duration, 0));
			((TextView) findViewById(R.id.time_total)).setText(formatTime(duration));
			setTrackTitle(audioService.getNowPlayingText());
			// Runs one update immediately.
			progressUpdater.run();
		}
	}

	static int getCurrentItemIndex() {
		return currentItemIndex;
	}

	static String formatTime(int millis) {
		return TimeFormatter.format(millis);
	}

	static void setCurrentTimeText(Audio23289 activity, String text) {
		((TextView) activity.findViewById(R.id.time_current)).setText(text);
	}

	/** Stops the blink of the paused state: the time shows steadily. */
	static void resetTimeDisplay(Audio23289 activity) {
		activity.blinkTask.stop();
		activity.blinkVisible = false;
		if (activity.blinkingView != null) {
			activity.blinkingView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Shows Play and blinks the current time until resetTimeDisplay stops it.
	 */
	static void showPausedState(Audio23289 activity) {
		activity.updatePlayPauseButtons(false);
		activity.blinkingView = activity.findViewById(R.id.time_current);
		activity.blinkTask.start();
	}

	/** Runs once the service and the page share their playlist. */
	static void finishServiceConnection(Audio23289 activity) {
		// The playlist is handed over again, with the current loop mode, only when the service
		// already holds this page's playlist. Another page's playback is left alone.
		if (activity.isPlaylistActive()) {
			activity.audioService.setPlaylist(activity.playlist);
			activity.audioService.syncPlaylist();
			activity.audioService.setLoopMode(activity.getLoopMode());
		}
		activity.updateIndicators();
		activity.updateSeekBar();
		activity.notifyList();
		activity.refreshCache();
	}

	static void clearCacheState(Audio23289 activity) {
		if (activity.cacheRefreshTask != null) {
			// Cancelled without interruption and the reference dropped, so the next refreshCache
			// starts fresh.
			activity.cacheRefreshTask.cancel(false);
			activity.cacheRefreshTask = null;
		}
	}

	/** Whether the service plays the track that the cache knows by this key. */
	static boolean isPlayingItem(Audio23289 activity, String key) {
		AudioService service = activity.audioService;
		// Compares by cache key. Returns false when the service is missing, not playing, or has no
		// current item.
		return service != null && service.isPlaying() && service.getCurrentItem() != null
				&& service.getCurrentItem().getKey().equals(key);
	}

	static void clearTrackInfo(Audio23289 activity) {
		// The fields are set to empty strings rather than null, so showField hides every row and
		// the title shows the no-title string.
		activity.trackInfoTitle = "";
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = "";
	}

	/** The lookup is over; a new dialog opens at its top. */
	static void resetTrackInfoState(Audio23289 activity) {
		// The scroll offset goes back to 0, so the next dialog opens at its top.
		activity.trackInfoTask = null;
		activity.trackInfoScrollY = 0;
	}

	/** Fills dialog 2, once it exists, with the track info fields; empty ones are hidden. */
	static void updateTrackInfoFields(Audio23289 activity) {
		// Does nothing before dialog 2 is first created. The values are then applied by
		// onPrepareDialog.
		View view = activity.trackInfoView;
		if (view != null) {
			String title = activity.trackInfoTitle;
			((TextView) view.findViewById(R.id.title_text)).setText(
					title != null && title.length() > 0 ? title : activity.getString(R.string.no_title));
			showField(view, R.id.artist_heading, R.id.artist_line, R.id.artist_text, activity.trackInfoArtist);
			showField(view, R.id.album_heading, R.id.album_line, R.id.album_text, activity.trackInfoAlbum);
			showField(view, R.id.year_heading, R.id.year_line, R.id.year_text, activity.trackInfoYear);
			showField(view, R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, activity.trackInfoShoutcast);
			showField(view, R.id.description_heading, R.id.description_line, R.id.description_text, activity.trackInfoDescription);
		}
	}

	private static void showField(View view, int headingId, int lineId, int textId, String text) {
		// A null or empty value hides the heading, line and text together. For example, an empty
		// year hides the whole year row.
		int visibility = text != null && text.length() > 0 ? View.VISIBLE : View.GONE;
		view.findViewById(headingId).setVisibility(visibility);
		view.findViewById(lineId).setVisibility(visibility);
		TextView textView = (TextView) view.findViewById(textId);
		textView.setText(text);
		textView.setVisibility(visibility);
	}
}
