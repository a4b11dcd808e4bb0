/*
 * Runs one audio list page. The playlist is either built at once from resource arrays or, when the
 * arrays are expandable, obtained from Audio23288_PlaylistManager, which loads the saved JSON file
 * or expands the arrays and answers by broadcast. Between onStart and onStop the page binds
 * AudioService and AudioCacheService and registers one receiver. onBroadcast keeps the seek bar,
 * title, buttons and cache marks in step with each service. Playing a track hands this page's
 * playlist to the shared service. Shuffle and repeat live in shared preferences, and track info is
 * looked up behind dialog 3 and shown in dialog 2.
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
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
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
 * The Audio23288 page: its playlist, loaded from Audio23288_playlist.json or expanded from its
 * arrays by Audio23288_PlaylistManager, played through AudioService, with track info, sharing,
 * ringtones and the download cache in its own file.
 */
@SuppressWarnings("deprecation")
public class Audio23288 extends SherlockListActivity implements View.OnClickListener {
	/**
	 * Prefix for the action, extra and broadcast names shared with the services. Its trailing dot
	 * makes APP + "extra.STATE" a complete name.
	 */
	private static final String APP = "net.mivorio.dev24266.app204666.";
	private static final String PLAYLIST_FILE = "Audio23288_playlist.json";
	/**
	 * Prefix for the extras that SetRingtoneService receives.
	 */
	private static final String RINGTONE = APP + "SetRingtoneService.";
	// Shuffle and repeat are kept for all the audio pages alike
	private static final String MODE_PREFERENCES = APP + "AudioActivity";

	// Context menu groups; an item's id is its track's position
	private static final int RINGTONE_GROUP = 1;
	private static final int NOTIFICATION_GROUP = 2;
	private static final int ALARM_GROUP = 3;
	private static final int SHARE_GROUP = 4;
	private static final int TRACK_INFO_GROUP = 6;
	private static final int DOWNLOAD_AND_PLAY_GROUP = 11;
	private static final int DOWNLOAD_GROUP = 12;
	private static final int CANCEL_DOWNLOAD_GROUP = 13;
	private static final int RESET_GROUP = 18;
	private static final int DELETE_DOWNLOAD_GROUP = 19;

	/** The track that Play starts from when the service takes the playlist afresh. */
	private static int playbackIndex;
	/** The page between onStart and onStop, whose views updateViews refreshes. */
	private static Audio23288 startedPage;

	/**
	 * The page's index from ActionBarHelper.getActivityIndex. It is used to set up and reselect
	 * the navigation dropdown and to look up the fallback share title.
	 */
	int themeId = -1;
	/**
	 * Null until a bound service is handed over, so every use below checks it first.
	 */
	AudioService audioService;
	boolean serviceBound;
	/**
	 * Covers the gap between bindService and onServiceBound. onStart therefore does not bind
	 * twice, and onStop still unbinds a bind that has not connected yet.
	 */
	private boolean bindPending;
	AudioCacheService audioCacheService;
	boolean cacheBound;
	/**
	 * What the list shows. This can differ from the service's playlist while another page is
	 * playing; isPlaylistActive tells the two cases apart.
	 */
	Playlist playlist;
	/**
	 * Fixed in onCreate. It decides whether the manager, the save in onStop and the Refresh menu
	 * item are used.
	 */
	private boolean playlistExpandable;
	/**
	 * Only one refresh pass runs at a time, because refreshCacheStates cancels the previous pass
	 * first.
	 */
	private Audio23288_CacheRefreshTask cacheRefreshTask;
	/**
	 * Created once per page, so bindService and unbindService always receive the same connection
	 * object.
	 */
	private final ServiceConnection audioConnection = new Audio23288_AudioServiceConnection(this);
	private final ServiceConnection cacheConnection = new Audio23288_CacheServiceConnection(this);
	/**
	 * Created on the main thread and used only to post a lookup failure.
	 */
	private final Handler handler = new Handler();

	SeekBar progressBar;
	/**
	 * Run once directly by updateSeekBar. Any queued run is removed from the seek bar before each
	 * update and in onStop.
	 */
	final Runnable progressRunnable = new ProgressUpdater(this);
	// The current time, which blinks while playback is paused
	TextView blinkView;
	/**
	 * Set back to false whenever blinking stops, and the time is then forced visible.
	 */
	boolean blinkVisible;
	/**
	 * Toggles the time's visibility through BlinkRunnable. It is started and stopped by
	 * updateSeekBar and onPaused, and stopped in onStop.
	 */
	private final PeriodicTask blinkTask = new PeriodicTask(new BlinkRunnable(this));
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a request to show refresh progress made before onCreateOptionsMenu created
	 * refreshMenuItem. The menu applies it once it is built.
	 */
	private boolean progressWhenReady;

	// Track info: the item looked up under dialog 3, and what dialog 2 shows
	AudioItem trackInfoItem;
	/**
	 * Non-null while a lookup runs. onPrepareDialog starts a new lookup only when this is null.
	 */
	CancellableFuture trackInfoTask;
	/**
	 * Saved with the instance state. The dialog's live scroll offset is read only while this is
	 * true.
	 */
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Scroll offset restored into dialog 2. It is reset to 0 when a lookup ends.
	 */
	int trackInfoScrollY;
	/**
	 * Created together with dialog 2. While it is null, updateTrackInfoFields does nothing.
	 */
	private View trackInfoView;

	/**
	 * One receiver for every broadcast the page follows. It is registered in onStart and
	 * unregistered in onStop, so nothing arrives while the page is stopped.
	 */
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			onBroadcast(intent);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_list);
		// The controls come from a ViewStub, so their views exist only after inflate(). The
		// listeners and lookups below depend on that order.
		ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
		controls.setLayoutResource(R.layout.music_controls);
		controls.inflate();
		// All six control views share onClick, which tells them apart by view id.
		for (int id : new int[] {R.id.play, R.id.pause, R.id.prev, R.id.next, R.id.indicator_shuffle_box, R.id.indicator_repeat_box}) {
			findViewById(id).setOnClickListener(this);
		}
		progressBar = (SeekBar) findViewById(R.id.seekbar);
		progressBar.setOnSeekBarChangeListener(new Audio23288_SeekBarChangeListener(this));
		blinkView = (TextView) findViewById(R.id.time_current);
		((ImageView) findViewById(R.id.background_image)).setImageResource(R.drawable.audio23290_background_image);
		findViewById(R.id.background_frosting).setBackgroundColor(0x7F333333);

		// Must come before any other Analytics call, since it loads the opt-out flag.
		Analytics.initialize(this);
		themeId = ActionBarHelper.getActivityIndex(this);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			ActionBarHelper.setupHomeAndTitle(actionBar, false);
			ActionBarHelper.setupNavigationDropdown(actionBar, themeId);
		}
		registerForContextMenu(getListView());

		// Dialog 2 or 3 comes back with the page: what they show or look up comes back first
		if (savedInstanceState != null) {
			// A lookup that was running when the page was destroyed restarts from this item once
			// dialog 3 is prepared again.
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// The six strings come back in the order onSaveInstanceState wrote them: title at
			// index 0 through description at index 5.
			String[] info = savedInstanceState.getStringArray("TrackInfo");
			trackInfoTitle = info[0];
			trackInfoArtist = info[1];
			trackInfoAlbum = info[2];
			trackInfoYear = info[3];
			trackInfoShoutcast = info[4];
			trackInfoDescription = info[5];
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY");
		}

		// Picks one of three paths: wait for a manager job already running, ask the manager to
		// load the saved file, or build the playlist at once from the arrays.
		playlistExpandable = Playlist.isExpandable(this, R.array.Audio23288_track_types, R.array.Audio23288_track_files);
		// A job already under way will deliver its result by broadcast, so no second request is
		// sent. Only an expansion shows the spinner.
		if (playlistExpandable && Audio23288_PlaylistManager.isLoadingOrExpanding(this)) {
			// A load or Refresh under way brings the playlist by its broadcast
			if (Audio23288_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		} else if (playlistExpandable) {
			// The saved playlist serves for a day; after that the remote entries are read again
			Intent intent = new Intent(Audio23288_PlaylistManager.ACTION_LOAD, null, this, Audio23288_PlaylistManager.class);
			intent.putExtra(Audio23288_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE);
			// 24 * 60 * 60 * 1000 = 86,400,000 ms, written with an L so the extra is stored as a
			// long.
			intent.putExtra(Audio23288_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000L);
			startService(intent);
		} else {
			// The arrays need no expansion, so the playlist is built synchronously and shown now.
			showPlaylist(newPlaylist().setTracks(this, R.array.Audio23288_track_files, R.array.Audio23288_track_titles,
					R.array.Audio23288_track_descriptions, R.array.Audio23288_track_types).build());
		}
		// While this page is in front, the hardware volume keys adjust the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		PageLifecycleHelper.setUp(this, null);
		PageSetupHelper.setUp(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Lets the static updateViews reach this page's views. It is cleared again in onStop.
		startedPage = this;
		PageLifecycleHelper.onStart();
		ActionBarHelper.setSelectedItem(getSupportActionBar(), themeId);
		// Skips binding again when onStart runs a second time before the first connection
		// callback.
		if (!serviceBound && !bindPending) {
			bindPending = true;
			Intent intent = new Intent(APP + "audio.action.START");
			intent.putExtra(APP + "extra.PLAYER_TYPE", 0);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			bindService(new Intent(APP + "AudioCache.action.START"), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		// One filter for the manager's four broadcasts plus those of the audio service and the
		// cache. onBroadcast separates them by prefix.
		IntentFilter filter = new IntentFilter(Audio23288_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
		for (String action : new String[] {Audio23288_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED,
				Audio23288_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED, Audio23288_PlaylistManager.BROADCAST_ERROR,
				APP + "broadcast.STATE_CHANGED", APP + "broadcast.NOW_PLAYING_TEXT_CHANGED", APP + "broadcast.POSITION_CHANGED",
				APP + "broadcast.ERROR", APP + "AudioCache.broadcast.LOADED", APP + "AudioCache.broadcast.STATUS_CHANGE"}) {
			filter.addAction(action);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		registerReceiver(receiver, filter);
		// Refreshed on every start, since the preferences or the service may have changed while
		// the page was stopped.
		updateIndicators();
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
		// The playlist is saved on stop unless the manager is already saving or expanding. An
		// expansion started here saves by itself afterwards.
		if (playlistExpandable && playlist != null && !Audio23288_PlaylistManager.isSavingOrExpanding(this)) {
			Intent intent = new Intent(Audio23288_PlaylistManager.ACTION_SAVE, null, this, Audio23288_PlaylistManager.class);
			intent.putExtra(Audio23288_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE);
			intent.putExtra(Audio23288_PlaylistManager.EXTRA_PLAYLIST, playlist);
			startService(intent);
		}
		// bindPending is included because a bind that has not connected yet still has to be
		// unbound.
		if (serviceBound || bindPending) {
			unbindService(audioConnection);
			serviceBound = false;
			bindPending = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		// The receiver was registered in onStart, so unregistering it here keeps every start and
		// stop balanced.
		unregisterReceiver(receiver);
		// Progress polling and blinking stop, since nothing on screen needs updating while the
		// page is stopped.
		progressBar.removeCallbacks(progressRunnable);
		blinkTask.stop();
		stopCacheRefresh();
		hideRefreshProgress();
		// Cleared so that updateViews stops touching this page.
		startedPage = null;
		PageLifecycleHelper.onStop();
		Analytics.endSession(this);
	}

	@Override
	protected void onDestroy() {
		// A running lookup survives onStop and is cancelled only when the page is destroyed.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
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
		outState.putParcelable("GettingTrackInfo", trackInfoItem);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The six strings are saved in a fixed order that onCreate reads back by index 0 to 5.
		outState.putStringArray("TrackInfo", new String[] {trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoYear,
				trackInfoShoutcast, trackInfoDescription});
		// The live scroll offset is taken only while dialog 2 is up; otherwise the last stored
		// value is saved.
		if (showingTrackInfo && trackInfoView != null) {
			trackInfoScrollY = trackInfoView.getScrollY();
		}
		outState.putInt("TrackInfoScrollY", trackInfoScrollY);
	}

	/** The broadcasts of the playlist manager, the audio service and the cache. */
	void onBroadcast(Intent intent) {
		String action = intent.getAction();
		// Manager broadcasts are recognised by this prefix. Their status extra can still mark a
		// failed load.
		if (action.startsWith(APP + "Audio23288.PlaylistManager.")) {
			String status = intent.getStringExtra(Audio23288_PlaylistManager.EXTRA_STATUS);
			Playlist received = intent.getParcelableExtra(Audio23288_PlaylistManager.EXTRA_PLAYLIST);
			// A saved playlist that is missing, stale or unreadable is expanded anew
			if (Audio23288_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(action)
					|| PlaylistStatus.ERROR_LOADING.name().equals(status)) {
				expandPlaylist();
			} else {
				// A broadcast without a playlist leaves the list unchanged but still hides the
				// spinner.
				if (received != null) {
					showPlaylist(received);
				}
				hideRefreshProgress();
			}
		} else if (action.startsWith(APP + "AudioCache.")) {
			// A LOADED broadcast also recomputes the cache states. Every cache broadcast redraws
			// the list.
			if (action.endsWith("LOADED")) {
				refreshCacheStates();
			}
			notifyListChanged();
		} else if (isPlaylistActive()) {
			if (action.endsWith("STATE_CHANGED")) {
				// The state extra must name a PlaybackState constant. valueOf throws on any other
				// name and on null.
				PlaybackState state = PlaybackState.valueOf(intent.getStringExtra(APP + "extra.STATE"));
				if (state == PlaybackState.Stopped) {
					setTrackTitle("");
				}
				updateSeekBar();
				refreshCacheStates();
				notifyListChanged();
			} else if (action.endsWith("POSITION_CHANGED")) {
				// The position has the same unit as the seek bar's max from getDuration and is
				// formatted as milliseconds. A missing extra gives 0.
				int position = intent.getIntExtra(APP + "extra.SEEK_POSITION", 0);
				progressBar.setProgress(position);
				setTimeLabel(formatTime(position));
			} else if (action.endsWith("NOW_PLAYING_TEXT_CHANGED")) {
				String text = intent.getStringExtra(APP + "extra.NOW_PLAYING_TEXT");
				// Empty or missing text shows the no-track string instead.
				setTrackTitle(text != null && text.length() > 0 ? text : getString(R.string.no_track));
				// The share action offers what plays now
				supportInvalidateOptionsMenu();
			} else if (action.endsWith("ERROR")) {
				setTrackTitle(intent.getStringExtra(APP + "extra.ERROR_MESSAGE"));
			}
		}
	}

	/**
	 * Returns a fresh builder preset with this page's name, automatic policy and the saved shuffle
	 * and repeat modes. Callers add tracks to it, or build it empty for the manager to fill.
	 */
	private PlaylistExpander newPlaylist() {
		// The name's folder holds the page's asset tracks
		return new PlaylistExpander(this).setName("Audio23288/playlist_204666_24266_23288")
				.setPolicy(PlaylistPolicy.AUTOMATIC).setPlayOrder(getPlaylistMode()).setLoopMode(getRepeatMode());
	}

	/** Has the manager build the playlist from the arrays, reading the remote entries, and save it. */
	void expandPlaylist() {
		// The playlist sent here is an empty shell carrying only the name and modes. The manager
		// fills it from the four resource arrays.
		Intent intent = new Intent(Audio23288_PlaylistManager.ACTION_EXPAND, null, this, Audio23288_PlaylistManager.class);
		intent.putExtra(Audio23288_PlaylistManager.EXTRA_PLAYLIST, newPlaylist().build());
		intent.putExtra(Audio23288_PlaylistManager.EXTRA_FILES_RES_ID, R.array.Audio23288_track_files);
		intent.putExtra(Audio23288_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.Audio23288_track_titles);
		intent.putExtra(Audio23288_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio23288_track_descriptions);
		intent.putExtra(Audio23288_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.Audio23288_track_types);
		intent.putExtra(Audio23288_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE);
		intent.putExtra(Audio23288_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
		startService(intent);
		// The spinner shows at once, and a later manager broadcast hides it.
		showRefreshProgress();
	}

	/** The page shows this playlist; the service takes it when it holds none or this page's. */
	void showPlaylist(Playlist received) {
		// The service takes the new playlist when it holds none or holds the same playlist.
		// Another page's playlist is left playing.
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		boolean attach = audioService != null && (servicePlaylist == null || servicePlaylist.isSamePlaylist(received));
		playlist = received;
		// The saved modes override whatever modes the loaded or received playlist carried.
		playlist.setLoopMode(getRepeatMode());
		playlist.setPlayOrder(getPlaylistMode());
		if (attach) {
			audioService.setPlaylist(playlist);
			audioService.syncPlaylist();
		}
		// The adapter is created once, and later playlists are handed to that same adapter.
		if (getListAdapter() == null) {
			setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio23290));
		} else {
			((PlaylistAdapter) getListAdapter()).setPlaylist(playlist);
		}
		updateSeekBar();
		refreshCacheStates();
	}

	final boolean isPlaylistActive() {
		// True only while the bound service holds this page's playlist. Most controls and service
		// broadcasts act only in that case.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/** Brings the cache states of the list's tracks in line with the service; a pass still running is dropped. */
	void refreshCacheStates() {
		stopCacheRefresh();
		cacheRefreshTask = new Audio23288_CacheRefreshTask();
		cacheRefreshTask.activity = this;
		cacheRefreshTask.execute();
	}

	private void stopCacheRefresh() {
		if (cacheRefreshTask != null) {
			cacheRefreshTask.cancel(true);
			cacheRefreshTask = null;
		}
	}

	private void notifyListChanged() {
		// Before the first playlist arrives there is no adapter, so cache broadcasts then redraw
		// nothing.
		if (getListAdapter() != null) {
			((BaseAdapter) getListAdapter()).notifyDataSetChanged();
		}
	}

	/** The bind that onStart asked for is done. */
	void onServiceBound() {
		bindPending = false;
	}

	/**
	 * Static, so it is shared by every instance of this page. Only play() sets it.
	 */
	static int getPlaybackIndex() {
		return playbackIndex;
	}

	static String formatTime(int millis) {
		return TimeFormatter.format(millis);
	}

	/**
	 * Lets code without a page reference refresh the started page. It does nothing while no page
	 * is between onStart and onStop.
	 */
	static void updateViews() {
		if (startedPage != null) {
			startedPage.updateSeekBar();
		}
	}

	/** A service found paused when bound: the time blinks until the views are brought in line. */
	static void onPaused(Audio23288 page) {
		// Shows the play button, hides pause and starts the time blinking.
		page.updatePlayPauseButtons(false);
		page.blinkTask.start();
	}

	/** Runs once the bound service and the page share their playlist. */
	static void syncPlayerState(Audio23288 page) {
		page.updateSeekBar();
		page.refreshCacheStates();
	}

	/** The cache states can't be brought in line without the cache: a running pass is dropped. */
	static void onCacheDisconnected(Audio23288 page) {
		page.stopCacheRefresh();
	}

	static boolean isPlayingItem(Audio23288 page, String key) {
		AudioService service = page.audioService;
		return service != null && service.isPlaying() && service.getCurrentItem() != null
				&& key.equals(service.getCurrentItem().getKey());
	}

	/** The seek bar, times, title and buttons follow the service while it plays this page's playlist. */
	void updateSeekBar() {
		boolean active = isPlaylistActive();
		TextView totalTime = (TextView) findViewById(R.id.time_total);
		progressBar.setEnabled(active);
		progressBar.removeCallbacks(progressRunnable);
		// Duration and title come from the service only once it is prepared. Before that, the bar
		// is at 0 and both times read 0:00.
		if (active && audioService.isPrepared()) {
			int duration = audioService.getDuration();
			// A negative duration is clamped to 0 for the seek bar max, while the label still
			// formats the raw value.
			progressBar.setMax(Math.max(duration, 0));
			totalTime.setText(formatTime(duration));
			setTrackTitle(audioService.getNowPlayingText());
			// Run once directly so the position shows now. Callbacks were removed just above, so
			// no older run is left queued.
			progressRunnable.run();
		} else {
			progressBar.setProgress(0);
			setTimeLabel("0:00");
			totalTime.setText("0:00");
		}
		// Pause is shown only while this page's playlist is actually playing.
		updatePlayPauseButtons(active && audioService.isPlaying());
		if (active && audioService.isPaused()) {
			blinkTask.start();
		} else {
			// Outside a pause the time must end up visible, whatever phase the blink was in.
			blinkTask.stop();
			blinkVisible = false;
			blinkView.setVisibility(View.VISIBLE);
		}
	}

	private void updatePlayPauseButtons(boolean playing) {
		findViewById(R.id.play).setVisibility(playing ? View.GONE : View.VISIBLE);
		findViewById(R.id.pause).setVisibility(playing ? View.VISIBLE : View.GONE);
	}

	void setTimeLabel(String text) {
		blinkView.setText(text);
	}

	private void setTrackTitle(String title) {
		((TextView) findViewById(R.id.track_title)).setText(title);
	}

	private void showMessage(String message) {
		Toast.makeText(this, message, Toast.LENGTH_LONG).show();
	}

	@Override
	protected void onListItemClick(ListView list, View view, int position, long id) {
		super.onListItemClick(list, view, position, id);
		// The tapped row's position is used directly as the track index.
		play(position);
	}

	/** Hands the service this page's playlist and plays a track of it. */
	private void play(int index) {
		if (audioService != null && playlist != null) {
			// Remembered as the starting track; the TRACK_INDEX extra below carries the same
			// index.
			playbackIndex = index;
			// The page's playlist replaces whatever the service held, even another page's, before
			// the play intent goes out.
			audioService.setPlaylist(playlist);
			audioService.syncPlaylist();
			// The play action's name comes from the service and is sent through an implicit
			// startService.
			Intent intent = new Intent(audioService.getPlayAction());
			intent.putExtra(APP + "extra.TRACK_INDEX", index);
			startService(intent);
			Analytics.trackEvent("Audio", "Play", "Audio23288");
		}
	}

	private void command(String action) {
		// Commands go out only while the service is bound; otherwise the tap is ignored.
		if (audioService != null) {
			startService(new Intent(action));
		}
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		if (id == R.id.play) {
			if (playlist != null) {
				// Play starts from the playlist's current track, which prev and next may have
				// moved while nothing played.
				play(playlist.getCurrentIndex());
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				command(audioService.getPauseAction());
			}
		} else if (id == R.id.prev || id == R.id.next) {
			if (isPlaylistActive()) {
				command(id == R.id.prev ? audioService.getPrevAction() : audioService.getNextAction());
			} else if (playlist != null) {
				// Nothing of this page plays: the list's current track moves
				if (id == R.id.prev) {
					playlist.previous();
				} else {
					playlist.next(PlaylistAdvance.MANUAL);
				}
				notifyListChanged();
			} else {
				showMessage(getString(R.string.error_no_playlist));
			}
		} else if (id == R.id.indicator_shuffle_box) {
			// Toggle: SEQUENTIAL switches to SHUFFLE, and any other order switches back to
			// SEQUENTIAL.
			if (getPlaylistMode() == PlayOrder.SEQUENTIAL) {
				setPlaylistMode(PlayOrder.SHUFFLE, "Shuffle is on.");
			} else {
				setPlaylistMode(PlayOrder.SEQUENTIAL, "Shuffle is off.");
			}
		} else if (id == R.id.indicator_repeat_box) {
			// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. Any other value also goes to
			// OFF.
			LoopMode loopMode = getRepeatMode();
			if (loopMode == LoopMode.OFF) {
				setRepeatMode(LoopMode.ONE_TRACK, "Repeating current song.");
			} else if (loopMode == LoopMode.ONE_TRACK) {
				setRepeatMode(LoopMode.ALL_TRACKS, "Repeating all songs.");
			} else {
				setRepeatMode(LoopMode.OFF, "Repeat is off.");
			}
		}
	}

	final LoopMode getRepeatMode() {
		// Stored as the enum name under REPEAT_MODE, defaulting to OFF. A stored name that matches
		// no constant makes valueOf throw IllegalArgumentException.
		return LoopMode.valueOf(getSharedPreferences(MODE_PREFERENCES, 0).getString("REPEAT_MODE", LoopMode.OFF.name()));
	}

	final PlayOrder getPlaylistMode() {
		// Same scheme under PLAYLIST_MODE, defaulting to SEQUENTIAL.
		return PlayOrder.valueOf(getSharedPreferences(MODE_PREFERENCES, 0).getString("PLAYLIST_MODE", PlayOrder.SEQUENTIAL.name()));
	}

	/** The page's playlist and the service's follow the play order, which is kept. */
	private void setPlaylistMode(PlayOrder playOrder, String message) {
		if (playlist != null) {
			playlist.setPlayOrder(playOrder);
		}
		if (audioService != null && audioService.getPlaylist() != null) {
			audioService.getPlaylist().setPlayOrder(playOrder);
		}
		// commit() writes synchronously, so a page opened next reads the new mode.
		getSharedPreferences(MODE_PREFERENCES, 0).edit().putString("PLAYLIST_MODE", playOrder.name()).commit();
		updateIndicators();
		// Menu choices pass null and get no toast; only the indicator boxes pass a message.
		if (message != null) {
			showMessage(message);
		}
	}

	/**
	 * The loop mode goes to the service itself, whereas the play order is set on the service's
	 * playlist.
	 */
	private void setRepeatMode(LoopMode loopMode, String message) {
		if (playlist != null) {
			playlist.setLoopMode(loopMode);
		}
		if (audioService != null) {
			audioService.setLoopMode(loopMode);
		}
		getSharedPreferences(MODE_PREFERENCES, 0).edit().putString("REPEAT_MODE", loopMode.name()).commit();
		updateIndicators();
		if (message != null) {
			showMessage(message);
		}
	}

	private void updateIndicators() {
		((ImageView) findViewById(R.id.indicator_shuffle)).setImageResource(getPlaylistMode() == PlayOrder.SHUFFLE
				? R.drawable.ic_indicator_shuffle_on : R.drawable.ic_indicator_shuffle_off);
		LoopMode loopMode = getRepeatMode();
		((ImageView) findViewById(R.id.indicator_repeat)).setImageResource(loopMode == LoopMode.ONE_TRACK
				? R.drawable.ic_indicator_repeat_one
				: loopMode == LoopMode.ALL_TRACKS ? R.drawable.ic_indicator_repeat_all : R.drawable.ic_indicator_repeat_off);
	}

	/** "Listening to" the track's title, and a web track's address; the page's title without a track. */
	private Intent buildShareIntent(AudioItem item) {
		// A web track titled "Song" with address U gives "Song U"; with an empty title, trim()
		// drops the leading space. An asset track gives its title alone.
		String text = item == null ? "" : item.isUrl() ? (item.getTitle() + " " + item.getUri()).trim() : item.getTitle();
		// An empty text, from a null item or an empty title, falls back to the page's title.
		if (text.length() == 0) {
			text = ActionBarHelper.getActivityTitle(this, themeId);
		}
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		// The shared text is the listening_to string, a space, then the text built above.
		intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to) + " " + text);
		return intent;
	}

	private AudioItem getCurrentItem() {
		// While this page plays and the service is prepared, the service's item is the one
		// actually playing; otherwise the list's current item is used.
		if (isPlaylistActive() && audioService.isPrepared()) {
			return audioService.getCurrentItem();
		}
		return playlist != null ? playlist.getCurrentItem() : null;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		MenuItem shareItem = menu.findItem(R.id.share);
		// The share intent is built from the current item when the menu is created.
		// supportInvalidateOptionsMenu on a new now-playing text rebuilds it.
		if (shareItem.getActionProvider() instanceof ShareActionProvider) {
			ShareActionProvider shareActionProvider = (ShareActionProvider) shareItem.getActionProvider();
			shareActionProvider.setShareHistoryFileName("share_history.xml");
			shareActionProvider.setShareIntent(buildShareIntent(getCurrentItem()));
		}
		ActionBarHelper.inflateOptionsMenus(inflater, menu);
		// refreshMenuItem is kept only for expandable playlists, and any spinner requested before
		// the menu existed is shown now.
		if (playlistExpandable) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				showRefreshProgress();
			}
		} else {
			// Non-expandable pages have nothing to refresh, so the item is removed.
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		LoopMode loopMode = getRepeatMode();
		// Checks the one shuffle item and the one repeat item that match the saved modes. Items
		// missing from the menu are skipped.
		for (int id : new int[] {getPlaylistMode() == PlayOrder.SHUFFLE ? R.id.shuffle_mode_on : R.id.shuffle_mode_off,
				loopMode == LoopMode.ONE_TRACK ? R.id.repeat_mode_single
						: loopMode == LoopMode.ALL_TRACKS ? R.id.repeat_mode_all : R.id.repeat_mode_off}) {
			MenuItem item = menu.findItem(id);
			if (item != null) {
				item.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.stop:
			if (audioService != null) {
				command(audioService.getStopAction());
			}
			return true;
		case R.id.refresh:
			expandPlaylist();
			Analytics.trackEvent("Audio", "Refresh", "Audio23288");
			return true;
		case R.id.share:
			startActivity(buildShareIntent(getCurrentItem()));
			return true;
		case R.id.shuffle_mode_on:
			setPlaylistMode(PlayOrder.SHUFFLE, null);
			return true;
		case R.id.shuffle_mode_off:
			setPlaylistMode(PlayOrder.SEQUENTIAL, null);
			return true;
		case R.id.repeat_mode_off:
			setRepeatMode(LoopMode.OFF, null);
			return true;
		case R.id.repeat_mode_single:
			setRepeatMode(LoopMode.ONE_TRACK, null);
			return true;
		case R.id.repeat_mode_all:
			setRepeatMode(LoopMode.ALL_TRACKS, null);
			return true;
		case R.id.goto_current_track:
			// Jumping needs this page to be playing and a current index other than -1, which the
			// code treats as having no current track.
			if (isPlaylistActive() && playlist.getCurrentIndex() != -1) {
				getListView().setSelection(playlist.getCurrentIndex());
			} else {
				showMessage(getString(R.string.no_current_track_available));
			}
			return true;
		}
		// Items not handled above go to ActionBarHelper first, then to the default handling.
		return ActionBarHelper.handleOptionsItemSelected(this, item) || super.onOptionsItemSelected(item);
	}

	private void showRefreshProgress() {
		// Without the menu item yet, the request is remembered in progressWhenReady.
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			progressWhenReady = false;
		} else {
			progressWhenReady = true;
		}
	}

	private void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		progressWhenReady = false;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);
		// The context menu is registered on the list view, so menuInfo carries the row's adapter
		// position.
		int position = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;
		AudioItem item = playlist != null ? playlist.getItem(position) : null;
		if (item != null) {
			menu.setHeaderTitle(item.getTitle());
			// Each item's id is the row position and its group is the action;
			// onContextItemSelected reads both back.
			menu.add(TRACK_INFO_GROUP, position, 0, R.string.audio_context_menu_track_info);
			menu.add(RINGTONE_GROUP, position, 0, R.string.audio_context_menu_ringtone);
			menu.add(NOTIFICATION_GROUP, position, 0, R.string.audio_context_menu_notification_sound);
			menu.add(ALARM_GROUP, position, 0, R.string.audio_context_menu_alarm_sound);
			menu.add(SHARE_GROUP, position, 0, R.string.audio_context_menu_share);
			// Download entries are offered only for downloadable tracks.
			if (item.isDownloadable()) {
				menu.add(DOWNLOAD_AND_PLAY_GROUP, position, 0, R.string.audio_context_menu_download_and_play);
				menu.add(DOWNLOAD_GROUP, position, 0, R.string.audio_context_menu_download);
				menu.add(CANCEL_DOWNLOAD_GROUP, position, 0, R.string.audio_context_menu_cancel_download);
				menu.add(RESET_GROUP, position, 0, R.string.audio_context_menu_reset);
				menu.add(DELETE_DOWNLOAD_GROUP, position, 0, R.string.audio_context_menu_delete_download);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(android.view.MenuItem menuItem) {
		// The item id carries the row position set in onCreateContextMenu.
		int position = menuItem.getItemId();
		AudioItem item = playlist != null ? playlist.getItem(position) : null;
		// With no playlist, or no item at that position, the default handling applies.
		if (item == null) {
			return super.onContextItemSelected(menuItem);
		}
		switch (menuItem.getGroupId()) {
		case RINGTONE_GROUP:
			setRingtone(item, RingtoneManager.TYPE_RINGTONE, R.string.ringtone);
			break;
		case NOTIFICATION_GROUP:
			setRingtone(item, RingtoneManager.TYPE_NOTIFICATION, R.string.notification_sound);
			break;
		case ALARM_GROUP:
			setRingtone(item, RingtoneManager.TYPE_ALARM, R.string.alarm_sound);
			break;
		case SHARE_GROUP:
			startActivity(buildShareIntent(item));
			break;
		case TRACK_INFO_GROUP:
			trackInfoItem = item;
			showDialog(3);
			break;
		case DOWNLOAD_AND_PLAY_GROUP:
			// The service plays it once it is downloaded, if it holds this page's playlist
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.syncPlaylist();
				audioService.awaitedDownload = item.getUri();
			}
			// The cache request carries autoplay true. With the service unbound the download still
			// starts, but no service was told to wait for it.
			cacheAction("DOWNLOAD", item.getUri(), true);
			break;
		case DOWNLOAD_GROUP:
			cacheAction("DOWNLOAD", item.getUri(), false);
			break;
		case CANCEL_DOWNLOAD_GROUP:
			if (audioCacheService != null) {
				audioCacheService.cancelDownload(item.getUri());
			}
			break;
		case RESET_GROUP:
			// Reset rewinds the track if it is the one playing, then clears its saved progress in
			// the cache.
			if (isPlaylistActive() && playlist.isCurrent(position)) {
				audioService.seekTo(0);
			}
			if (audioCacheService != null) {
				audioCacheService.setItemProgress(item.getUri(), 0);
			}
			notifyListChanged();
			break;
		case DELETE_DOWNLOAD_GROUP:
			cacheAction("DELETE", item.getUri(), false);
			break;
		default:
			return super.onContextItemSelected(menuItem);
		}
		return true;
	}

	/** Through the bound cache service, else by its DOWNLOAD or DELETE action. */
	private void cacheAction(String action, String uri, boolean autoplay) {
		if (audioCacheService == null) {
			Intent intent = new Intent(APP + "AudioCache.action." + action);
			intent.putExtra(APP + "extra.FROM_URI", uri);
			intent.putExtra(APP + "extra.AUTOPLAY", autoplay);
			startService(intent);
		} else if (action.equals("DELETE")) {
			audioCacheService.deleteCachedFile(uri);
		} else {
			audioCacheService.download(uri, false, autoplay);
		}
	}

	private void setRingtone(AudioItem item, int type, int typeNameId) {
		// Needs mounted external storage and a track that is not a live stream. Each refusal names
		// the sound type in its toast through typeNameId.
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			showMessage(getString(R.string.unable_to_set_no_external_storage, getString(typeNameId)));
		} else if (item.getType().isLiveStream()) {
			showMessage(getString(R.string.unable_to_set_live_stream, getString(typeNameId)));
		} else {
			Intent intent = new Intent(this, SetRingtoneService.class);
			intent.putExtra(RINGTONE + "AUDIO_ITEM", item);
			intent.putExtra(RINGTONE + "AUDIO_FOLDER", playlist.getFolder());
			intent.putExtra(RINGTONE + "RINGTONE_TYPE", type);
			startService(intent);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Dialog ids: 0 is the shared DialogHelper dialog, 2 shows track info, and 3 is the
		// spinner while info is looked up.
		switch (id) {
		case 0:
			return DialogHelper.createDialog(this);
		case 2: // Track info
			// Kept in trackInfoView so that updateTrackInfoFields can fill it. It is inflated
			// without a parent because the dialog hosts it.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
					.setPositiveButton(R.string.ok, new Audio23288_InfoDialogClickListener(this))
					.setOnCancelListener(new Audio23288_InfoDialogCancelListener(this)).create();
		case 3: // Getting track info
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new Audio23288_CancelTrackInfoListener(this));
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
			// A created dialog is reused, so each showing refills its fields from the stored
			// strings.
			updateTrackInfoFields(this);
		} else if (id == 3 && trackInfoItem != null && trackInfoTask == null) {
			lookUpTrackInfo(trackInfoItem);
		}
	}

	/** A live stream's status, an asset's or a web track's tags; each result fills dialog 2. */
	private void lookUpTrackInfo(final AudioItem item) {
		// Three sources: live streams by loading their URI, assets by reading metadata from a
		// descriptor under the playlist folder, and anything else by loading the file at its URI
		// and reading its tags.
		if (item.getType().isLiveStream()) {
			UrlLoadTask task = new UrlLoadTask(new TrackInfoCallback(this, item));
			trackInfoTask = task;
			task.execute(item.getUri());
		} else if (item.isAsset()) {
			try {
				// The asset path is the playlist folder, a slash, then the item's URI. A missing
				// asset throws IOException.
				AssetFileDescriptor descriptor = getAssets().openFd(playlist.getFolder() + "/" + item.getUri());
				MetadataTask task = new MetadataTask(new Audio23288_TrackInfoMetadataCallback(this, item));
				trackInfoTask = task;
				task.execute(descriptor);
			} catch (IOException e) {
				// Posted rather than run at once, so the failure is handled after onPrepareDialog
				// has returned.
				handler.post(new Audio23288_TrackInfoFailureRunnable(this, item));
			}
		} else {
			FileLoadTask task = new FileLoadTask(new OnCancellableTaskReady<Bundle>() {
				@Override
				public void onReady(Bundle tags, Cancellable task, Throwable ex) {
					// With no tags, a toast says the info is unavailable and the state is reset so
					// that another lookup can start.
					if (tags != null) {
						// Only artist, album and year are taken from the tags.
						new Audio23288_TrackInfoMetadataCallback(Audio23288.this, item).onMetadataLoaded(new TrackMetadataBuilder()
								.setArtist(tags.getString(MetadataHelper.METADATA_ARTIST))
								.setAlbum(tags.getString(MetadataHelper.METADATA_ALBUM))
								.setYear(tags.getString(MetadataHelper.METADATA_YEAR)).build());
					} else {
						new Audio23288_TrackInfoUnavailableToast(Audio23288.this).run();
						resetTrackInfoState(Audio23288.this);
					}
				}
			});
			trackInfoTask = task;
			task.execute(item.getUri());
		}
	}

	static void clearTrackInfo(Audio23288 page) {
		// With every string empty, dialog 2 shows the no-title text and hides every other field.
		page.trackInfoTitle = "";
		page.trackInfoArtist = "";
		page.trackInfoAlbum = "";
		page.trackInfoYear = "";
		page.trackInfoShoutcast = "";
		page.trackInfoDescription = "";
	}

	/** The lookup is over: another may start, and the next dialog opens at its top. */
	static void resetTrackInfoState(Audio23288 page) {
		page.trackInfoTask = null;
		page.trackInfoItem = null;
		page.trackInfoScrollY = 0;
	}

	/** Fills dialog 2, once it is made; a field without text is hidden with its heading. */
	static void updateTrackInfoFields(Audio23288 page) {
		View view = page.trackInfoView;
		if (view != null) {
			// A null or empty title shows the no_title string, so the title line is never hidden.
			String title = page.trackInfoTitle;
			((TextView) view.findViewById(R.id.title_text)).setText(title != null && title.length() > 0 ? title
					: page.getString(R.string.no_title));
			showField(view, page.trackInfoArtist, R.id.artist_heading, R.id.artist_line, R.id.artist_text);
			showField(view, page.trackInfoAlbum, R.id.album_heading, R.id.album_line, R.id.album_text);
			showField(view, page.trackInfoYear, R.id.year_heading, R.id.year_line, R.id.year_text);
			showField(view, page.trackInfoShoutcast, R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text);
			showField(view, page.trackInfoDescription, R.id.description_heading, R.id.description_line, R.id.description_text);
			ScrollView scrollView = (ScrollView) view.findViewById(R.id.scrollview);
			// Posted so the scroll happens after the fields are laid out with their new
			// visibility.
			scrollView.post(new Audio23288_ScrollToPositionRunnable(page, scrollView));
		}
	}

	private static void showField(View view, String text, int headingId, int lineId, int textId) {
		// Null and empty text both hide the heading, the line and the text together.
		int visibility = text != null && text.length() > 0 ? View.VISIBLE : View.GONE;
		view.findViewById(headingId).setVisibility(visibility);
		view.findViewById(lineId).setVisibility(visibility);
		TextView textView = (TextView) view.findViewById(textId);
		textView.setVisibility(visibility);
		textView.setText(text);
	}
}
