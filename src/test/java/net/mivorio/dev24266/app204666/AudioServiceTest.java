/*
 * Robolectric tests of AudioService, bound as the audio pages bind it and fed a playlist built
 * from the app's resources. ShadowMediaPlayer gives every source a length of 1500 ms and logs each
 * data source. Broadcasts are reduced to "NAME value" strings in `events`. Tests press actions
 * with started intents followed by host.run(), move the main looper's clock with idle(), and poll
 * real network threads with until(). The stream tests serve track 2's station on port 8765.
 */
package net.mivorio.dev24266.app204666;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The audio service, bound and started as the audio pages do it, with Robolectric's media player
 * standing in for the device's (each track lasts 1.5 s), and the live stream of the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	/**
	 * Package prefix for actions, extras and broadcasts. It is package-visible, alongside until(),
	 * for use by other tests.
	 */
	static final String APP = "net.mivorio.dev24266.app204666.";

	private final Application app = RuntimeEnvironment.getApplication();
	private final ServiceHost host = new ServiceHost();
	private final List<String> events = new ArrayList<String>();
	/**
	 * Every data source handed to a media player, in order; the last one is the source currently
	 * playing.
	 */
	private final List<DataSource> sources = new ArrayList<DataSource>();
	private AudioService service;
	private Playlist playlist;
	private LiveStreamServer server;

	@Before
	public void bindAsThePageDoes() {
		// Each source is logged and given a duration of 1500 ms with no preparation delay, so a
		// track is prepared at once and ends 1.5 s after it starts.
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			sources.add(source);
			return new ShadowMediaPlayer.MediaInfo(1500, 0);
		});
		IntentFilter filter = new IntentFilter();
		for (String action : new String[] {"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR"}) {
			filter.addAction(APP + "broadcast." + action);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				Object value = null;
				// Keeps the value of the last extra in key order other than PLAYER_TYPE, for
				// example "STATE_CHANGED Playing". A broadcast carrying only PLAYER_TYPE logs
				// null.
				for (String key : intent.getExtras().keySet()) {
					value = key.endsWith("PLAYER_TYPE") ? value : intent.getExtras().get(key);
				}
				// Only the part of the action after its last dot is kept.
				events.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1) + " " + value);
			}
		}, filter);
		// The cache service's START intent is made bindable as well, since the service under test
		// reaches the cache through service.cacheService.
		host.bindable(new Intent(APP + "AudioCache.action.START"));
		Intent intent = new Intent(APP + "audio.action.START");
		intent.putExtra(APP + "extra.PLAYER_TYPE", 0);
		host.bindable(intent);
		app.bindService(intent, new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				service = (AudioService) ((LocalBinder) binder).getService();
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
			}
		}, Context.BIND_AUTO_CREATE);
		// Connects the binder so that `service` is set before the playlist is handed over.
		host.run();
		// Track 0 is A4 Tone, track 1 is C5 Tone, and track 2 is the live station that the stream
		// tests start.
		playlist = new PlaylistExpander(app).setName("Audio23290/playlist_204666_24266_23290")
				.setTracks(app, R.array.Audio23290_track_files, R.array.Audio23290_track_titles,
						R.array.Audio23290_track_descriptions, R.array.Audio23290_track_types)
				.setPolicy(PlaylistPolicy.AUTOMATIC).build();
		service.setPlaylist(playlist);
		service.syncPlaylist();
	}

	@After
	public void stopServer() {
		if (server != null) {
			server.stop();
		}
	}

	/** The page's Play (with a track index), Pause, Stop, Previous and Next. */
	private void press(String action, int index) {
		Intent intent = new Intent(action);
		// A negative index sends the action without a TRACK_INDEX.
		if (index >= 0) {
			intent.putExtra(APP + "extra.TRACK_INDEX", index);
		}
		app.startService(intent);
		host.run();
	}

	private void play(int index) {
		press(service.getPlayAction(), index);
	}

	private void idle(long millis) {
		// Advances the main looper's clock and runs what was posted for that time, such as
		// position updates and a track's completion.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private String last() {
		return events.get(events.size() - 1);
	}

	/**
	 * Polls for up to 1000 × 10 ms, or 10 s, idling the main looper between tries. The final
	 * assert turns a timeout into a failure.
	 */
	static void until(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			ShadowLooper.idleMainLooper();
		}
		assertTrue(done.getAsBoolean());
	}

	@Test
	public void playsPausesResumesSeeksMovesAndStops() {
		play(0);
		assertEquals("[TRACK_CHANGED 0, NOW_PLAYING_TEXT_CHANGED A4 Tone, STATE_CHANGED Preparing, STATE_CHANGED Playing]",
				events.toString());
		assertTrue(service.isPlaying() && service.isPrepared() && !service.isStreaming());
		assertEquals(1500, service.getDuration());
		// 600 ms into the 1500 ms track, a position update has been broadcast.
		idle(600);
		assertTrue(last().startsWith("POSITION_CHANGED "));

		press(service.getPauseAction(), -1);
		assertEquals("STATE_CHANGED Paused", last());
		int position = service.getPosition();
		assertTrue(position > 0 && service.isPaused());
		// Play after Pause resumes at the paused position instead of restarting the track.
		play(0);
		assertEquals("STATE_CHANGED Playing", last());
		assertEquals(position, service.getPosition());

		service.seekTo(700);
		idle(0);
		assertEquals("POSITION_CHANGED 700", last());
		assertEquals(700, service.getPosition());

		press(service.getNextAction(), -1);
		assertEquals(1, playlist.getCurrentIndex());
		assertTrue(events.contains("TRACK_CHANGED 1") && service.getCurrentItem().getTitle().equals("C5 Tone"));
		press(service.getPrevAction(), -1);
		assertEquals("STATE_CHANGED Playing", last());
		assertTrue(service.getCurrentItem() == playlist.getItem(0));

		// Another app takes the audio focus for a while
		AudioManager.OnAudioFocusChangeListener focus = shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE))
				.getLastAudioFocusRequest().listener;
		// A transient loss pauses playback, and the later gain resumes it.
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
		idle(0);
		assertEquals("STATE_CHANGED Paused", last());
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		idle(0);
		assertEquals("STATE_CHANGED Playing", last());

		press(service.getStopAction(), -1);
		assertEquals("STATE_CHANGED Stopped", last());
		// Stop resets the position to -1 and stops the playlist.
		assertEquals(-1, service.getPosition());
		assertEquals(PlaybackState.Stopped, playlist.getState());
	}

	@Test
	public void aTrackThatEndsGoesOnByTheLoopModeAndPlayOrder() {
		// Keeps two tracks, so index 1 is the last one.
		playlist.setTracks(new ArrayList<AudioItem>(playlist.getTracks().subList(0, 2)));
		service.setLoopMode(LoopMode.OFF);
		play(1);
		// 1600 ms outlasts the 1500 ms track. With the loop mode OFF, the last track ends in
		// Stopped and the index stays at 1.
		idle(1600);
		assertEquals("STATE_CHANGED Stopped", last());
		assertEquals(1, playlist.getCurrentIndex());

		// ONE_TRACK restarts track 1 when it ends.
		service.setLoopMode(LoopMode.ONE_TRACK);
		play(1);
		events.clear();
		idle(1600);
		assertTrue(events.contains("TRACK_CHANGED 1") && service.isPlaying());

		// ALL_TRACKS wraps from the last track, index 1, to index 0.
		service.setLoopMode(LoopMode.ALL_TRACKS);
		events.clear();
		idle(1600);
		assertTrue(events.contains("TRACK_CHANGED 0") && service.isPlaying());

		// The user's Next and Previous go round the ends whatever the loop mode
		service.setLoopMode(LoopMode.OFF);
		// Previous from index 0 goes to 1, and Next from 1 goes to 0.
		press(service.getPrevAction(), -1);
		assertEquals(1, playlist.getCurrentIndex());
		press(service.getNextAction(), -1);
		assertEquals(0, playlist.getCurrentIndex());
	}

	@Test
	public void shuffleMovesByThePlaylistsOrder() {
		playlist.setPlayOrder(PlayOrder.SHUFFLE);
		// playlist.order holds the shuffled sequence, and Next must follow it entry by entry.
		play(playlist.order[0]);
		for (int i = 1; i < 3; i++) {
			press(service.getNextAction(), -1);
			assertEquals(playlist.order[i], playlist.getCurrentIndex());
		}
	}

	@Test
	public void liveStreamResolvesPlaysAndShowsItsStatus() throws Exception {
		// The fixed port 8765 is the one track 2's station URL resolves to, as the stream URL
		// checked below shows.
		server = LiveStreamServer.start(8765, new File("src/main/assets/Audio23290"));
		play(2);
		// Playing, and its server says it is on the air
		until(() -> events.stream().filter(event -> event.startsWith("NOW_PLAYING_TEXT_CHANGED")).count() == 2);
		assertEquals("http://127.0.0.1:8765/stream", service.getStreamUrl());
		assertTrue(service.isStreaming());
		assertTrue(service.isPlaying());

		// The page's track info: the status of the station's server, with one listener
		java.io.InputStream listener = new java.net.URL("http://127.0.0.1:8765/stream").openStream();
		listener.read();
		List<StreamInfo> status = new ArrayList<StreamInfo>();
		new UrlLoadTask(status::add).execute(playlist.getUriAt(2));
		until(() -> !status.isEmpty());
		StreamInfo info = status.get(0);
		// All seven status fields are joined and checked in one comparison.
		assertEquals("1 1 1 32 1 64 A4 Tone", info.getCurrentListeners() + " " + info.getOnlineStatus() + " " + info.getPeakListeners()
				+ " " + info.getMaxListeners() + " " + info.getUniqueListeners() + " " + info.getBitrate() + " " + info.getDescription());
		listener.close();
	}

	@Test
	public void aStreamOffTheAirOrNotFoundStopsWithItsReason() throws Exception {
		// An empty folder gives the server nothing to serve, so the station reports itself off the
		// air.
		File empty = Files.createTempDirectory("tones").toFile();
		server = LiveStreamServer.start(8765, empty);
		play(2);
		until(() -> last().startsWith("ERROR"));
		assertEquals("ERROR " + app.getString(R.string.shoutcast_stream_offline), last());
		server.stop();
		server = null;

		// No station: its playlist is read again after each retry delay, up to the limit
		events.clear();
		play(2);
		// One connection attempt has now been made. Each pass of the loop waits out
		// CONNECTED_RETRY_DELAY and expects one more attempt, with no ERROR until the last.
		until(() -> service.retryCount == 1);
		for (int i = 1; i < AudioService.CONNECTED_MAX_RETRIES; i++) {
			assertFalse(events.toString().contains("ERROR"));
			idle(AudioService.CONNECTED_RETRY_DELAY);
			final int retries = i + 1;
			until(() -> service.retryCount == retries);
		}
		assertEquals("ERROR " + app.getString(R.string.error_accessing_audio_file), last());
		assertEquals(PlaybackState.Stopped, service.getState());
	}

	@Test
	public void lateStreamAnswersLeaveTheChosenTrackPlaying() throws Exception {
		// The station's playlist, then its status page, answers (off the air) only once A4 Tone is chosen
		CountDownLatch[] chosen = new CountDownLatch[1];
		// slow[0] is the path held back: /listen.pls on the first pass and, after the loop's
		// update, /7.html on the second.
		String[] slow = {"/listen.pls", "/7.html"};
		AtomicInteger asked = new AtomicInteger();
		HttpServer station = HttpServer.create(new InetSocketAddress("127.0.0.1", 8765), 0);
		station.createContext("/", exchange -> {
			if (exchange.getRequestURI().getPath().equals(slow[0])) {
				asked.incrementAndGet();
				try {
					chosen[0].await();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
			// The playlist path answers "File1=/stream". Every other path answers a
			// comma-separated status whose last field is "Off".
			byte[] body = (exchange.getRequestURI().getPath().equals("/listen.pls") ? "File1=/stream" : "0,0,0,32,0,64,Off").getBytes();
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		station.start();
		try {
			for (int i = 0; i < 2; i++, slow[0] = slow[1]) {
				chosen[0] = new CountDownLatch(1);
				play(2);
				final int request = i + 1;
				// Once the held-back request has arrived, the user picks track 0, and only then is
				// the station's answer released.
				until(() -> asked.get() == request);
				play(0);
				chosen[0].countDown();
				// Spends about 1 s, in 50 steps of 20 ms, letting the late answer reach the main
				// looper.
				for (int wait = 0; wait < 50; wait++) {
					Thread.sleep(20);
					ShadowLooper.idleMainLooper();
				}
				assertFalse(events.toString().contains("ERROR"));
				assertTrue(service.isPlaying() && service.getCurrentItem() == playlist.getItem(0));
			}
		} finally {
			station.stop(0);
		}
	}

	@Test
	public void downloadAndPlayPlaysTheDownloadedCopy() throws Exception {
		server = LiveStreamServer.start(8765, new File("src/main/assets/Audio23290"));
		String url = "http://127.0.0.1:8765/tone_c5.ogg";
		String a4 = "http://127.0.0.1:8765/tone_a4.ogg";
		playlist.setTracks(Arrays.asList(new AudioItem(url, "C5 Tone", "", TrackType.URL), new AudioItem(a4, "A4 Tone", "", TrackType.URL)));
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app);
		// In DOWNLOAD_AND_PLAY mode, the track plays from the file the cache downloaded rather
		// than from its URL.
		preferences.edit().putString("playback_mode", "DOWNLOAD_AND_PLAY").putBoolean("cellular_downloads", true).commit();
		play(0);
		until(() -> service.isPlaying());
		assertEquals(DataSource.toDataSource(service.cacheService.getItemPath(url)), sources.get(sources.size() - 1));
		assertTrue(new File(service.cacheService.getItemPath(url)).exists() && !service.isStreaming());

		preferences.edit().putString("playback_mode", "STREAM").commit();
		press(service.getStopAction(), -1);
		play(0);
		assertEquals(DataSource.toDataSource(url), sources.get(sources.size() - 1));
		assertTrue(service.isStreaming());

		// Stopped before its download is in, the track does not start when it is
		preferences.edit().putString("playback_mode", "DOWNLOAD_AND_PLAY").commit();
		press(service.getStopAction(), -1);
		// Called directly, with no host.run(), so that Stop follows before the download finishes.
		// The file still arrives, but playback stays stopped.
		service.onStartCommand(new Intent(service.getPlayAction()).putExtra(APP + "extra.TRACK_INDEX", 1), 0, 0);
		press(service.getStopAction(), -1);
		assertTrue(new File(service.cacheService.getItemPath(a4)).exists());
		assertEquals(PlaybackState.Stopped, service.getState());
	}
}
