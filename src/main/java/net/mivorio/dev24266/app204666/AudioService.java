/*
 * Plays whichever playlist a page last handed over. It keeps one current item and a PlaybackState;
 * each state change is broadcast and copied into the playlist. Commands come through
 * onStartCommand or from bound pages calling it directly. play picks the source by track type: an
 * asset descriptor, a cached copy, the url itself, or a station playlist read by StationLoadTask.
 * The player's prepared, completion and error callbacks then move the state on, and audio focus
 * changes duck, pause or resume the player. AudioCacheService is bound at creation to supply
 * cached copies and downloads. Every new play or stop first drops station readings, status
 * lookups, scheduled reloads and awaited downloads left from the previous choice; the asynchronous
 * answers check for this before they act.
 */
package net.mivorio.dev24266.app204666;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Plays the playlist that a page hands it, one track at a time through a {@link PlayerCore}. The
 * pages bind it (action START) and drive it with its PLAY, PAUSE, STOP, PREVIOUS and NEXT actions;
 * it tells them of every change by broadcast. A live stream is found through its station's
 * playlist, which is read again from time to time, and its server's status is checked.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, AudioManager.OnAudioFocusChangeListener {
	static final String ACTION_PLAY = "net.mivorio.dev24266.app204666.audio.action.PLAY";
	static final String ACTION_PAUSE = "net.mivorio.dev24266.app204666.audio.action.PAUSE";
	static final String ACTION_STOP = "net.mivorio.dev24266.app204666.audio.action.STOP";
	static final String ACTION_PREVIOUS = "net.mivorio.dev24266.app204666.audio.action.PREVIOUS";
	static final String ACTION_NEXT = "net.mivorio.dev24266.app204666.audio.action.NEXT";
	private static final String BROADCAST = "net.mivorio.dev24266.app204666.broadcast.";
	private static final String EXTRA = "net.mivorio.dev24266.app204666.extra.";

	// A station's playlist is read again after the base delay while it plays, and after the
	// retry delay while it names no stream, up to the retry limit; less often without a network.
	static final long CONNECTED_BASE_DELAY = 30000L;
	static final long DISCONNECTED_BASE_DELAY = 60000L;
	static final long CONNECTED_RETRY_DELAY = 5000L;
	static final long DISCONNECTED_RETRY_DELAY = 30000L;
	static final int CONNECTED_MAX_RETRIES = 5;
	static final int DISCONNECTED_MAX_RETRIES = 2;

	/**
	 * Created with the constructing thread's looper; scheduleStreamLoad posts station reloads
	 * through it.
	 */
	final Handler handler = new Handler();
	final ServiceUpdateRunnable serviceUpdateRunnable = new ServiceUpdateRunnable(this);
	/** Broadcasts the play position while a track plays. */
	final PeriodicTask periodicTask = new PeriodicTask(serviceUpdateRunnable);
	private final StreamUrlListener streamUrlListener = new StreamUrlListener(this);
	private final StationInfoListener stationInfoListener = new StationInfoListener(this);
	private final StreamLoadListener streamLoadListener = new StreamLoadListener(this);
	private final AudioCacheServiceConnection cacheConnection = new AudioCacheServiceConnection(this);
	AudioCacheService cacheService;
	boolean cacheBound;

	/** The live stream that plays: its station's playlist, its stream address. */
	StreamInfo streamInfo;
	/**
	 * Zeroed when a live stream starts and whenever onStreamResolved runs.
	 */
	int retryCount;
	/** Set when the player could not play the stream. */
	boolean accessError;
	/**
	 * Set by scheduleStreamLoad and cleared when the reload runs or is cancelled;
	 * onStreamUrlHandled reads null as no reload waiting.
	 */
	private Runnable pendingLoad;
	/**
	 * The station reading whose answer is still wanted. onPostExecute compares its task to this
	 * field, so nulling the field drops the answer without stopping the task.
	 */
	private StationLoadTask stationLoad;
	/**
	 * Cancelled with cancel(false), so a lookup already running is not interrupted.
	 */
	private UrlLoadTask statusLoad;
	/** The track whose download the user waits for, to play once it is in. */
	String awaitedDownload;

	private PlayerCore player;
	private Playlist playlist;
	private AudioItem currentItem;
	private PlaybackState state = PlaybackState.Stopped;
	private boolean streaming;
	private boolean positionUpdates = true;
	private String nowPlayingText = "";
	private AudioFocusState audioFocus = AudioFocusState.NoFocusNoDuck;
	/**
	 * True while a track waits for the audio focus to return. Only a focus gain resumes it, and
	 * stop clears it.
	 */
	private boolean pausedForFocus;

	/** Plays a track once its download is done, when the user still waits for it. */
	private final BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String uri = intent.getStringExtra(EXTRA + "FROM_URI");
			// Only autoplay broadcasts for the one awaited uri count; other downloads are ignored.
			// indexOfUri gives -1 when the playlist no longer holds the track.
			if (intent.getBooleanExtra(EXTRA + "AUTOPLAY", false) && playlist != null && uri != null && uri.equals(awaitedDownload)) {
				int index = playlist.indexOfUri(uri);
				if (index != -1) {
					// With downloaded set to true, play now finds the finished copy through
					// getDownloadedCopy.
					play(index, true);
				}
			}
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		player = new PlayerCore();
		player.onPreparedListener = this;
		player.onCompletionListener = this;
		player.onErrorListener = this;
		// Until this connection is made, cacheService may be null, and play then streams a url
		// track instead of downloading it.
		bindService(new Intent("net.mivorio.dev24266.app204666.AudioCache.action.START"), cacheConnection,
				Context.BIND_AUTO_CREATE);
		IntentFilter filter = new IntentFilter("net.mivorio.dev24266.app204666.AudioCache.broadcast.DOWNLOADED");
		filter.addAction("net.mivorio.dev24266.app204666.AudioCache.broadcast.ALREADY_IN_CACHE");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// The flag exists from API 33; not exported means only broadcasts sent from within the app
		// reach this receiver.
		if (Build.VERSION.SDK_INT >= 33) {
			registerReceiver(downloadReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(downloadReceiver, filter);
		}
	}

	@Override
	public void onDestroy() {
		// Stopping before release abandons the focus and broadcasts Stopped while the player still
		// exists.
		stop();
		player.release();
		unregisterReceiver(downloadReceiver);
		if (cacheBound) {
			unbindService(cacheConnection);
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new LocalBinder(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent != null ? intent.getAction() : null;
		if (ACTION_PLAY.equals(action)) {
			int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
			// With no index, whatever is current counts as the same track. Example: Play on track
			// 3 while track 3 is paused resumes it; while track 2 plays, it starts track 3; while
			// track 3 plays, it does nothing.
			boolean sameTrack = index == -1 || (playlist != null && AudioItem.isSame(playlist.getItem(index), currentItem));
			if (state == PlaybackState.Stopped || !sameTrack) {
				// An index of -1 becomes the playlist's current index; without a playlist, play
				// returns at once.
				play(index != -1 || playlist == null ? index : playlist.getCurrentIndex(),
						PodcastPreferences.getPlaybackMode(this) == PlaybackMode.DOWNLOAD_AND_PLAY);
			} else if (state == PlaybackState.Paused) {
				resume();
			}
		} else if (ACTION_PAUSE.equals(action)) {
			pause();
		} else if (ACTION_STOP.equals(action)) {
			stop();
		} else if (ACTION_PREVIOUS.equals(action)) {
			if (playlist != null) {
				// When previous gives -1, playIndex stops playback.
				playIndex(playlist.previous());
			}
		} else if (ACTION_NEXT.equals(action)) {
			if (playlist != null) {
				playIndex(playlist.next(PlaylistAdvance.MANUAL));
			}
		}
		// Not sticky: after the process is killed, the service is not restarted just to receive a
		// null intent.
		return Service.START_NOT_STICKY;
	}

	String getPlayAction() {
		return ACTION_PLAY;
	}

	String getPauseAction() {
		return ACTION_PAUSE;
	}

	String getStopAction() {
		return ACTION_STOP;
	}

	String getPrevAction() {
		return ACTION_PREVIOUS;
	}

	String getNextAction() {
		return ACTION_NEXT;
	}

	Playlist getPlaylist() {
		return playlist;
	}

	/** The page's own playlist: the service moves its current track as it plays. */
	void setPlaylist(Playlist playlist) {
		// Nothing is synchronised here; syncPlaylist does that.
		this.playlist = playlist;
	}

	/** Brings a playlist just handed over in line with what plays. */
	void syncPlaylist() {
		if (playlist != null) {
			playlist.setState(state);
			// While stopped, the playlist keeps its own current index.
			int index = currentItem != null && state != PlaybackState.Stopped ? playlist.indexOf(currentItem) : -1;
			if (index != -1) {
				playlist.setCurrentIndex(index);
			}
		}
	}

	/** The track that Play starts from; a track that plays stays current. */
	void setPlaybackIndex(int index) {
		// Ignored while a track plays or is paused or preparing, so the selection cannot move away
		// from what plays.
		if (playlist != null && playlist.isValidIndex(index) && state == PlaybackState.Stopped) {
			playlist.setCurrentIndex(index);
		}
	}

	LoopMode getLoopMode() {
		return playlist != null ? playlist.getLoopMode() : LoopMode.OFF;
	}

	void setLoopMode(LoopMode loopMode) {
		if (playlist != null) {
			playlist.setLoopMode(loopMode);
		}
	}

	PlayOrder getPlayOrder() {
		return playlist != null ? playlist.getPlayOrder() : PlayOrder.SEQUENTIAL;
	}

	PlaybackState getState() {
		return state;
	}

	AudioItem getCurrentItem() {
		return currentItem;
	}

	String getNowPlayingText() {
		return nowPlayingText;
	}

	boolean isPlaying() {
		return player.isPlaying();
	}

	boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	boolean isPrepared() {
		return player.isPrepared();
	}

	/** Whether the track plays from the network rather than from the device. */
	boolean isStreaming() {
		return streaming;
	}

	/** -1 while no track is prepared. */
	int getPosition() {
		return player.getCurrentPosition();
	}

	int getDuration() {
		return player.getDuration();
	}

	void seekTo(int millis) {
		player.seekTo(millis);
		// Broadcast at once, so the seek bar moves without waiting for the next periodic update.
		broadcastPosition(millis);
	}

	/** The pages turn the position broadcasts off while the user drags the seek bar. */
	void setPositionUpdates(boolean enabled) {
		positionUpdates = enabled;
	}

	private void playIndex(int index) {
		if (index == -1) {
			stop();
		} else {
			play(index, PodcastPreferences.getPlaybackMode(this) == PlaybackMode.DOWNLOAD_AND_PLAY);
		}
	}

	/** Plays a track of the playlist from its start; a downloadable one from its copy if asked. */
	void play(int index, boolean downloaded) {
		if (playlist == null || !playlist.isValidIndex(index)) {
			return;
		}
		// Dropped first, so a late answer for the previous track cannot replace this one.
		dropPendingAnswers();
		periodicTask.stop();
		playlist.setCurrentIndex(index);
		currentItem = playlist.getItem(index);
		nowPlayingText = currentItem.getTitle();
		accessError = false;
		// Set from the type for now; for a url track it is set again once the cached copy is
		// known.
		streaming = currentItem.isUrl();
		requestAudioFocus();
		Intent intent = new Intent(BROADCAST + "TRACK_CHANGED");
		intent.putExtra(EXTRA + "TRACK_INDEX", index);
		broadcast(intent);
		broadcastNowPlayingText();
		setState(PlaybackState.Preparing);
		player.reset();
		String uri = currentItem.getUri();
		try {
			if (currentItem.getType().isLiveStream()) {
				// The stream info starts with only its source; the address is filled in when the
				// station reading answers.
				StreamInfoBuilder builder = new StreamInfoBuilder(null);
				builder.source = uri;
				streamInfo = builder.build();
				retryCount = 0;
				// first is true, so this answer goes to stationInfoListener.
				stationLoad = new StationLoadTask(uri, true);
				stationLoad.execute();
			} else if (currentItem.isAsset()) {
				String folder = playlist.getFolder();
				// Example: folder "tracks" and uri "a.mp3" open "tracks/a.mp3"; with an empty
				// folder, only "a.mp3".
				player.play(getAssets().openFd(folder.length() > 0 ? folder + "/" + uri : uri));
			} else {
				String path = downloaded ? getDownloadedCopy(uri) : null;
				// When a download starts, play returns in the Preparing state with nothing loaded.
				// With no copy and no download started, it streams the url.
				if (path == null && downloaded && cacheService != null && cacheService.download(uri, false, true)) {
					// downloadReceiver plays it once it is there
					awaitedDownload = uri;
					return;
				}
				streaming = path == null;
				player.play(path != null ? path : uri);
			}
		} catch (IOException e) {
			e.printStackTrace();
			showError(getString(R.string.error_accessing_audio_file));
		}
	}

	private String getDownloadedCopy(String uri) {
		if (cacheService != null && cacheService.isCached(uri)) {
			String path = cacheService.getItemPath(uri);
			// A cache entry whose file is gone counts as no copy.
			if (new File(path).exists()) {
				return path;
			}
		}
		return null;
	}

	private void resume() {
		requestAudioFocus();
		player.start();
		// The state moves to Playing only when the player really plays; otherwise it stays as it
		// was.
		if (player.isPlaying()) {
			setState(PlaybackState.Playing);
			periodicTask.start();
		}
	}

	void pause() {
		// Only a playing track pauses; a track that is preparing or already paused is left alone.
		if (player.isPlaying()) {
			player.pause();
			periodicTask.stop();
			setState(PlaybackState.Paused);
		}
	}

	void stop() {
		dropPendingAnswers();
		periodicTask.stop();
		player.stop();
		pausedForFocus = false;
		((AudioManager) getSystemService(Context.AUDIO_SERVICE)).abandonAudioFocus(this);
		audioFocus = AudioFocusState.NoFocusNoDuck;
		// The focus is abandoned in every case, but Stopped is not broadcast a second time.
		if (state != PlaybackState.Stopped) {
			setState(PlaybackState.Stopped);
		}
	}

	private void setState(PlaybackState state) {
		this.state = state;
		if (playlist != null) {
			playlist.setState(state);
		}
		Intent intent = new Intent(BROADCAST + "STATE_CHANGED");
		intent.putExtra(EXTRA + "STATE", state.name());
		intent.putExtra(EXTRA + "PLAYER_TYPE", 0);
		broadcast(intent);
	}

	private void broadcastNowPlayingText() {
		Intent intent = new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED");
		intent.putExtra(EXTRA + "NOW_PLAYING_TEXT", nowPlayingText);
		broadcast(intent);
	}

	private void broadcastPosition(int position) {
		Intent intent = new Intent(BROADCAST + "POSITION_CHANGED");
		intent.putExtra(EXTRA + "SEEK_POSITION", position);
		broadcast(intent);
	}

	private void broadcast(Intent intent) {
		// Every broadcast carries CATEGORY_DEFAULT, as the filter of downloadReceiver does.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		sendBroadcast(intent);
	}

	/** Stops playback and tells the pages why. */
	void showError(String message) {
		stop();
		Intent intent = new Intent(BROADCAST + "ERROR");
		intent.putExtra(EXTRA + "ERROR_MESSAGE", message);
		broadcast(intent);
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		if (audioFocus == AudioFocusState.NoFocusNoDuck) {
			// Another app plays; the track waits, paused, until the focus comes back
			pausedForFocus = true;
			setState(PlaybackState.Paused);
			return;
		}
		// Volume 0.1 while another app lets this one duck, otherwise full volume.
		player.setVolume(audioFocus == AudioFocusState.NoFocusCanDuck ? 0.1f : 1.0f);
		player.start();
		setState(PlaybackState.Playing);
		// A live stream's position updates start once its server says it is on the air
		if (!currentItem.getType().isLiveStream()) {
			periodicTask.start();
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// A live stream's end stops playback instead of advancing; next gives -1 at the end of the
		// playlist, which also stops.
		if (playlist != null && !currentItem.getType().isLiveStream()) {
			playIndex(playlist.next(PlaylistAdvance.AUTOMATIC));
		} else {
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		accessError = true;
		showError(getString(R.string.error_accessing_audio_file));
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion.
		return true;
	}

	private void requestAudioFocus() {
		AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		// audioFocus changes only on a grant; a refused request keeps the old value, and
		// onPrepared then holds the track paused.
		if (audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
				AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
			audioFocus = AudioFocusState.Focused;
		}
	}

	@Override
	public void onAudioFocusChange(int focusChange) {
		if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
			audioFocus = AudioFocusState.Focused;
			player.setVolume(1.0f);
			if (pausedForFocus) {
				pausedForFocus = false;
				resume();
			}
		} else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
			audioFocus = AudioFocusState.NoFocusCanDuck;
			player.setVolume(0.1f);
		} else {
			audioFocus = AudioFocusState.NoFocusNoDuck;
			if (player.isPlaying()) {
				pause();
				// Only a passing loss gives the focus back
				pausedForFocus = focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT;
			}
		}
	}

	String getStreamUrl() {
		// Empty until a station reading gives an address.
		return streamInfo != null ? streamInfo.getUrl() : "";
	}

	/** Plays the stream at its (new) address. */
	void applyStream(String url) {
		// Ignored when the current track is no longer a live stream, for example after the user
		// switched tracks before the answer came.
		if (url != null && url.length() > 0 && currentItem != null && currentItem.getType().isLiveStream()) {
			try {
				player.play(url);
			} catch (IOException e) {
				e.printStackTrace();
				// Only accessError is set; nothing is broadcast from here.
				accessError = true;
			}
		}
	}

	/** Asks the stream's server for its status; streamLoadListener gets it. */
	void refreshStream() {
		statusLoad = new UrlLoadTask(streamLoadListener);
		statusLoad.execute(getStreamUrl());
	}

	/** A new choice of the user's: no station reading, status lookup or download awaited before acts. */
	private void dropPendingAnswers() {
		cancelPendingLoad();
		// Nulling the field makes that reading's onPostExecute ignore its answer.
		stationLoad = null;
		if (statusLoad != null) {
			statusLoad.cancel(false);
			statusLoad = null;
		}
		awaitedDownload = null;
	}

	void onStreamResolved() {
		retryCount = 0;
	}

	/** The station's playlist has been read for the first time. */
	void onStationUpdated() {
		// Checked and read again as any later reading is
		streamUrlListener.onStreamChanged(getStreamUrl(), null);
	}

	/** Once the retries are spent without a stream, the pages are told. */
	void onStreamUrlHandled() {
		// A scheduled reload still waiting means retries remain, so no error is shown yet.
		if (pendingLoad == null && getStreamUrl().length() == 0) {
			showError(getString(R.string.error_accessing_audio_file));
		}
	}

	void onStreamAccessible() {
		broadcastNowPlayingText();
	}

	/** Reads the station's playlist again after a delay; streamUrlListener gets what it names. */
	void scheduleStreamLoad(final String source, long delay) {
		pendingLoad = new Runnable() {
			@Override
			public void run() {
				// Cleared first, so during this reading the reload no longer counts as pending.
				pendingLoad = null;
				stationLoad = new StationLoadTask(source, false);
				stationLoad.execute();
			}
		};
		// Runs on the handler's thread after delay milliseconds unless cancelPendingLoad removes
		// it.
		handler.postDelayed(pendingLoad, delay);
	}

	void cancelPendingLoad() {
		if (pendingLoad != null) {
			handler.removeCallbacks(pendingLoad);
			pendingLoad = null;
		}
	}

	/** Sends the play position, unless the pages turned that off. */
	void refreshServiceState() {
		// Nothing is sent while the player is paused or preparing.
		if (positionUpdates && player.isPlaying()) {
			broadcastPosition(player.getCurrentPosition());
		}
	}

	/**
	 * Reads a station's playlist (PLS or M3U) for its first two stream addresses. The first reading
	 * goes to stationInfoListener, the later ones to streamUrlListener; a reading that is no longer
	 * awaited is dropped.
	 */
	private final class StationLoadTask extends AsyncTask<Void, Void, String[]> {
		private final String source;
		private final boolean first;

		StationLoadTask(String source, boolean first) {
			this.source = source;
			this.first = first;
		}

		@Override
		protected String[] doInBackground(Void... params) {
			// Slots not found stay null; when the connection fails before any address is found,
			// both stay null.
			String[] urls = new String[2];
			try {
				HttpURLConnection connection = (HttpURLConnection) new URL(source).openConnection();
				connection.setConnectTimeout(10000);
				connection.setReadTimeout(10000);
				try {
					BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
					int found = 0;
					String line;
					while (found < 2 && (line = reader.readLine()) != null) {
						line = line.trim();
						String url = null;
						if (line.regionMatches(true, 0, "File", 0, 4) && line.indexOf('=') > 0) {
							url = line.substring(line.indexOf('=') + 1).trim();
						} else if (line.length() > 0 && !line.startsWith("#") && !line.startsWith("[")
								&& !line.matches("\\w+=.*")) {
							url = line;
						}
						if (url != null) {
							urls[found++] = NetworkUtils.resolveUrl(url, source);
						}
					}
				} finally {
					connection.disconnect();
				}
			} catch (IOException e) {
				// Addresses found before the failure are still returned.
				e.printStackTrace();
			}
			return urls;
		}

		@Override
		protected void onPostExecute(String[] urls) {
			// A reading that was replaced or dropped ends here without effect.
			if (stationLoad != this) {
				return;
			}
			stationLoad = null;
			if (first) {
				// The first reading uses only the first address; later readings hand over both.
				stationInfoListener.onMetadataLoaded(urls[0] != null
						? new TrackMetadataBuilder().setUrl(urls[0]).build() : TrackMetadata.empty());
			} else {
				streamUrlListener.onStreamChanged(urls[0], urls[1]);
			}
		}
	}
}
