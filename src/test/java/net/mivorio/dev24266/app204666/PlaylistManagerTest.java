/*
 * Drives each of the three playlist manager services through intents as the pages send them,
 * delivering the intents with ServiceHost and recording the manager's broadcasts through a
 * registered receiver. managerJobs runs one fixed sequence per manager: expand and save, loads
 * that are fresh, stale, missing, damaged and unnamed, then save and reload, and finally a cancel
 * of an expansion that the local server holds up. send reduces the broadcasts of one job to a
 * string of action names and status extras, so each step is a single assertion. The remote M3U is
 * served on fixed port 8765, the port that the served playlist itself names.
 * playOrderLoopModeAndParcel checks navigation, loop modes and parceling on a Playlist with no
 * service involved.
 */
package net.mivorio.dev24266.app204666;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Parcel;
import android.os.Parcelable;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.Serializable;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The three playlist managers, started as the pages start them, and the playlist rules they rest
 * on. The remote playlist of the pages' arrays is served on this machine by the test.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	private static final String APP = "net.mivorio.dev24266.app204666.";
	/**
	 * The playlist tags give name, artist and album, and one EXTINF entry titles the relative path
	 * that follows it. The bare URL after it has no EXTINF, so the expected title for it is just
	 * its file name.
	 */
	private static final String M3U = "#EXTM3U\n#PLAYLIST:More\n#EXTART:Tone Generator\n#EXTALB:Loopback\n"
			+ "#EXTINF:2,F4 Tone\ntones/tone_f4.ogg\nhttp://127.0.0.1:8765/tone_b4.ogg\n";

	private final Application app = RuntimeEnvironment.getApplication();
	private final ServiceHost host = new ServiceHost();
	private final List<Intent> received = new ArrayList<Intent>();
	/**
	 * Filled on the server thread while the remote playlist is being requested, and checked
	 * afterwards to be all true.
	 */
	private final List<Boolean> statusWhileExpanding = new ArrayList<Boolean>();
	/**
	 * Volatile because the test thread writes it and the server's handler thread reads it.
	 */
	private volatile long serverDelay;
	/**
	 * Released once per request, so the test knows when an expansion has reached the server.
	 */
	private final Semaphore requested = new Semaphore(0);
	private HttpServer server;

	/**
	 * Frees fixed port 8765 for the next test; serve also retries the bind in case the port is
	 * still held.
	 */
	@After
	public void stopServer() {
		if (server != null) {
			server.stop(0);
		}
	}

	@Test
	public void audio23288ManagerDoesItsJobs() throws Exception {
		managerJobs(Audio23288_PlaylistManager.class, "Audio23288",
				() -> Audio23288_PlaylistManager.isExpanding(app),
				() -> Audio23288_PlaylistManager.isLoadingOrExpanding(app),
				() -> Audio23288_PlaylistManager.isSavingOrExpanding(app));
	}

	@Test
	public void audio23289ManagerDoesItsJobs() throws Exception {
		managerJobs(Audio23289_PlaylistManager.class, "Audio23289",
				() -> Audio23289_PlaylistManager.isExpanding(app),
				() -> Audio23289_PlaylistManager.isLoadingOrExpanding(app),
				() -> Audio23289_PlaylistManager.isSavingOrExpanding(app));
	}

	@Test
	public void audio23290ManagerDoesItsJobs() throws Exception {
		managerJobs(Audio23290_PlaylistManager.class, "Audio23290",
				() -> Audio23290_PlaylistManager.isExpanding(app),
				() -> Audio23290_PlaylistManager.isLoading(app),
				() -> Audio23290_PlaylistManager.isSaving(app),
				() -> Audio23290_PlaylistManager.isActive(app));
	}

	/**
	 * The order of status matters: index 0 must be the expanding check and index 1 the loading
	 * check, because the load and cancel steps read those indexes.
	 */
	private void managerJobs(Class<? extends Service> manager, String page, BooleanSupplier... status) throws Exception {
		serve(status);
		IntentFilter filter = new IntentFilter();
		// Each action is package, page, ".PlaylistManager.broadcast." and the name, and the filter
		// also needs the default category.
		for (String broadcast : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
			filter.addAction(APP + page + ".PlaylistManager.broadcast." + broadcast);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received.add(intent);
			}
		}, filter);
		int files = array(page, "files");
		int types = array(page, "types");
		assertTrue(Playlist.isExpandable(app, types, files));
		// An unexpanded playlist that only names the page's playlist and its policy; EXPAND fills
		// its tracks from the page's arrays.
		Playlist unexpanded = new PlaylistExpander(app).setName(page + "/playlist")
				.setPolicy(PlaylistPolicy.AUTOMATIC).build();
		String file = page + "_playlist.json";

		// Expand, then save
		assertEquals("PLAYLIST_EXPANDED PLAYLIST_SAVED", send(manager, page, "EXPAND", "PLAYLIST", unexpanded,
				"FILES_RES_ID", files, "TITLES_RES_ID", array(page, "titles"),
				"DESCRIPTIONS_RES_ID", array(page, "descriptions"), "TRACK_TYPES_RES_ID", types,
				"FILENAME", file, "SAVE_AFTER_EXPANDING", true));
		// The PLAYLIST extra of the first broadcast, PLAYLIST_EXPANDED.
		Playlist expanded = playlist(0);
		// Five items: the page's own tracks first, including an asset at 0 and a live stream at 2,
		// then the two entries of the remote M3U at 3 and 4.
		assertEquals(5, expanded.size());
		assertEquals(page, expanded.getFolder());
		assertTrue(expanded.getItem(0).isAsset() && expanded.getItem(2).getType().isLiveStream());
		AudioItem entry = expanded.getItem(3);
		// Item 3's relative "tones/tone_f4.ogg" resolves against the server's address, takes its
		// title from EXTINF and its artist and album from the playlist tags, and is expected to be
		// downloadable.
		assertEquals("http://127.0.0.1:8765/tones/tone_f4.ogg F4 Tone Tone Generator Loopback true",
				entry.getUri() + " " + entry.getTitle() + " " + entry.getArtist() + " " + entry.getAlbum() + " " + entry.isDownloadable());
		assertEquals("tone_b4.ogg", expanded.getItem(4).getTitle());
		// Every status check made while the request was being served must have answered busy, and
		// once the job has ended all of them must answer idle.
		for (Boolean busy : statusWhileExpanding) {
			assertTrue(busy);
		}
		for (BooleanSupplier idle : status) {
			assertFalse(idle.getAsBoolean());
		}

		// Load: fresh, stale, not found, no name
		assertEquals("PLAYLIST_LOADED", send(manager, page, "LOAD", "FILENAME", file));
		Playlist loaded = playlist(0);
		assertTrue(loaded.matches(expanded));
		// Sleeping 5 ms makes the saved file older than the 1 ms maximum age used next, which
		// gives the STALE status.
		Thread.sleep(5);
		assertEquals("PLAYLIST_NOT_LOADED STALE", send(manager, page, "LOAD", "FILENAME", file, "MAX_AGE_MILLISECS", 1L));
		assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", send(manager, page, "LOAD", "FILENAME", "none.json"));
		// A damaged file is a load error, as an unreadable one is
		Path saved = app.getFileStreamPath(file).toPath();
		byte[] whole = Files.readAllBytes(saved);
		Files.write(saved, Arrays.copyOf(whole, whole.length / 2));
		assertEquals("PLAYLIST_NOT_LOADED ERROR_LOADING", send(manager, page, "LOAD", "FILENAME", file));
		// A failed load must not leave the manager reporting that it is loading.
		assertFalse(status[1].getAsBoolean());
		// A LOAD with no FILENAME gives an ERROR broadcast instead of PLAYLIST_NOT_LOADED.
		assertEquals("ERROR ERROR_LOADING", send(manager, page, "LOAD"));

		// Save keeps the play order and the current track
		loaded.setPlayOrder(PlayOrder.SHUFFLE);
		// Shuffle order and current index 4 must survive a save followed by a load.
		loaded.setCurrentIndex(4);
		assertEquals("PLAYLIST_SAVED", send(manager, page, "SAVE", "PLAYLIST", loaded, "FILENAME", file));
		assertEquals("PLAYLIST_LOADED", send(manager, page, "LOAD", "FILENAME", file));
		Playlist reloaded = playlist(0);
		assertTrue(reloaded.hasSameOrder(loaded) && reloaded.getPlayOrder() == PlayOrder.SHUFFLE);
		assertEquals(4, reloaded.getCurrentIndex());

		// Cancel stops an expansion that waits for the remote playlist
		serverDelay = 500;
		requested.drainPermits();
		start(manager, page, "EXPAND", "PLAYLIST", unexpanded, "FILES_RES_ID", files, "TITLES_RES_ID", array(page, "titles"),
				"DESCRIPTIONS_RES_ID", array(page, "descriptions"), "TRACK_TYPES_RES_ID", types);
		// The EXPAND intent is taken from the started-service queue and handed to the manager
		// directly, so the test thread goes on. The host.run inside send then delivers the CANCEL
		// while the worker is still busy.
		host.get(manager).onStartCommand(shadowOf(app).getNextStartedService(), 0, 0);
		// Waits up to 5 seconds for the expansion's request to reach the server.
		assertTrue(requested.tryAcquire(5, TimeUnit.SECONDS));
		assertEquals("ERROR CANCELLED_EXPANDING", send(manager, page, "CANCEL"));
		assertFalse(status[0].getAsBoolean());
	}

	@Test
	public void playOrderLoopModeAndParcel() {
		// Three asset tracks with no descriptions; the folder is the part of "Folder/name" before
		// the slash, as the parcel check below shows.
		Playlist playlist = new PlaylistExpander("id", "Folder/name").withTracks(new String[] {"a.ogg", "b.ogg", "c.ogg"},
				new String[] {"A", "B", "C"}, new String[0], new String[] {"asset", "asset", "asset"}).build();
		// String concatenation evaluates left to right: start at 0, automatic next gives 1, then
		// 2, then -1 at the end with no loop while the current index stays 2. A manual next wraps
		// to 0, and previous from 0 gives 2.
		assertEquals("0 1 2 -1 2 0 2", playlist.getCurrentIndex() + " " + playlist.next(PlaylistAdvance.AUTOMATIC) + " "
				+ playlist.next(PlaylistAdvance.AUTOMATIC) + " " + playlist.next(PlaylistAdvance.AUTOMATIC) + " "
				+ playlist.getCurrentIndex() + " " + playlist.next(PlaylistAdvance.MANUAL) + " " + playlist.previous());
		playlist.setLoopMode(LoopMode.ONE_TRACK);
		// ONE_TRACK repeats the current track 2 on an automatic advance, but a manual next still
		// moves on, to 0.
		assertEquals("2 0", playlist.next(PlaylistAdvance.AUTOMATIC) + " " + playlist.next(PlaylistAdvance.MANUAL));
		playlist.setLoopMode(LoopMode.ALL_TRACKS);
		playlist.setCurrentIndex(2);
		// ALL_TRACKS wraps an automatic advance from the last track to 0.
		assertEquals(0, playlist.next(PlaylistAdvance.AUTOMATIC));
		playlist.setPlayOrder(PlayOrder.SHUFFLE);
		int visited = 0;
		for (int i = 0; i < 3; i++) {
			// Sets bit 1 << index for each shuffled manual next; 7 means bits 0, 1 and 2 are set,
			// so three nexts visit every track once.
			visited |= 1 << playlist.next(PlaylistAdvance.MANUAL);
		}
		assertEquals(7, visited);

		playlist.setState(PlaybackState.Paused);
		// Set through the field directly, to check that a changed artist survives the parcel.
		playlist.getItem(1).artist = "Artist";
		Parcel parcel = Parcel.obtain();
		playlist.writeToParcel(parcel, 0);
		// The position must be rewound to 0 before createFromParcel reads what was written.
		parcel.setDataPosition(0);
		Playlist copy = (Playlist) Playlist.CREATOR.createFromParcel(parcel);
		assertTrue(copy.matches(playlist) && copy.hasSameOrder(playlist));
		assertEquals("Folder 0 ALL_TRACKS Paused Artist", copy.getFolder() + " " + copy.getCurrentIndex() + " "
				+ copy.getLoopMode() + " " + copy.getState() + " " + copy.getItem(1).getArtist());
		// With a track removed, the copy still counts as the same playlist but no longer has the
		// same contents.
		copy.getTracks().remove(2);
		assertTrue(copy.isSamePlaylist(playlist) && copy.differs(playlist));
	}

	private int array(String page, String kind) {
		// The resource is looked up by the name page + "_track_" + kind; getIdentifier returns 0
		// when no such array exists.
		return app.getResources().getIdentifier(page + "_track_" + kind, "array", app.getPackageName());
	}

	/** Serves the remote playlist; notes the manager's status calls while it waits for it. */
	private void serve(BooleanSupplier[] status) throws Exception {
		// The port is fixed because the served playlist names it. A BindException is retried every
		// 200 ms, and on the 51st failure, after about 10 seconds, it is rethrown.
		for (int tries = 0; server == null; tries++) {
			try {
				server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8765), 0);
			} catch (BindException e) {
				if (tries == 50) {
					throw e;
				}
				Thread.sleep(200);
			}
		}
		server.createContext("/playlist.m3u", exchange -> {
			// Runs on the server's thread while the manager's worker waits for this answer.
			for (BooleanSupplier busy : status) {
				statusWhileExpanding.add(busy.getAsBoolean());
			}
			// Released before the delay so the test can send CANCEL during it.
			requested.release();
			try {
				Thread.sleep(serverDelay);
			} catch (InterruptedException e) {
				// Restores the interrupt flag that sleep cleared.
				Thread.currentThread().interrupt();
			}
			byte[] body = M3U.getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
	}

	private void start(Class<? extends Service> manager, String page, String action, Object... extras) {
		// An explicit component on the manager class, so ServiceHost resolves it without the
		// manifest.
		Intent intent = new Intent(APP + page + ".PlaylistManager.action." + action, null, app, manager);
		// extras are alternating key and value. Parcelables such as Playlist are checked first,
		// and every other value must be Serializable (String, Integer, Long, Boolean) or the cast
		// throws.
		for (int i = 0; i < extras.length; i += 2) {
			String key = APP + "PlaylistManager.extra." + extras[i];
			if (extras[i + 1] instanceof Parcelable) {
				intent.putExtra(key, (Parcelable) extras[i + 1]);
			} else {
				intent.putExtra(key, (Serializable) extras[i + 1]);
			}
		}
		app.startService(intent);
	}

	/** Starts the job; gives the broadcasts' names, with the status that an error or a not-loaded one tells. */
	private String send(Class<? extends Service> manager, String page, String action, Object... extras) {
		start(manager, page, action, extras);
		// Cleared after starting and before run, so received holds only what this job broadcasts.
		received.clear();
		host.run();
		StringBuilder names = new StringBuilder();
		for (Intent intent : received) {
			// The name is the last dotted segment of the action, followed by the STATUS extra when
			// one is present.
			String name = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
			String status = intent.getStringExtra(APP + "PlaylistManager.extra.STATUS");
			names.append(names.length() > 0 ? " " : "").append(name).append(status != null ? " " + status : "");
		}
		return names.toString();
	}

	private Playlist playlist(int broadcast) {
		// The PLAYLIST extra of the broadcast at the given position in received.
		return received.get(broadcast).getParcelableExtra(APP + "PlaylistManager.extra.PLAYLIST");
	}
}
