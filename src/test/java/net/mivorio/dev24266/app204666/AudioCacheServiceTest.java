/*
 * Robolectric tests of the download cache: setUp binds AudioCacheService through its implicit
 * START intent, serves three paths from an HttpServer on the loopback, and records every cache
 * broadcast in `sent`. Each test drives the service either through the binder it got back or
 * through started intents, calls host.run() before reading broadcasts, and checks them with
 * last(). `accept` and `closing` are shared with the server's handler threads. `service` is only
 * set once setUp has idled the main looper, so every test relies on that order.
 */
package net.mivorio.dev24266.app204666;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.preference.PreferenceManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The download cache as the pages use it: AudioCacheService bound and started with the code's
 * actions, FileDownloader fetching from a server on the loopback, AudioCacheSaver and
 * AudioCacheLoader keeping the map in its file.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

	/**
	 * Prefix for the actions, extras and broadcasts, which are all built by appending names to it.
	 */
	private static final String P = "net.mivorio.dev24266.app204666.";
	/**
	 * Twenty thousand bytes, which reply sends as 20 pieces: 19 of 1024 bytes and a last one of
	 * 544.
	 */
	private static final byte[] SONG = new byte[20000];

	private final Application app = RuntimeEnvironment.getApplication();
	private final ServiceHost host = new ServiceHost();
	/**
	 * Every broadcast that matches the filter registered in setUp, in order of arrival. A new list
	 * is made for each test, so an earlier test's broadcasts never show up.
	 */
	private final List<Intent> sent = new ArrayList<Intent>();
	private HttpServer server;
	private String base;
	/**
	 * Overwritten by each request on any path, so it holds the Accept header of the latest request
	 * only.
	 */
	private String accept;
	/**
	 * Set by the test thread and read by the server's threads, hence volatile. It ends reply loops
	 * that would otherwise keep a slow body going after the test.
	 */
	private volatile boolean closing;
	private AudioCacheService service;

	@Before
	public void setUp() throws IOException {
		SONG[7] = 7;
		// Port 0 lets the system pick a free port; base reads the chosen port back.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/song.mp3", ex -> reply(ex, "audio/mpeg", SONG, 0));
		server.createContext("/page.html", ex -> reply(ex, "text/html; charset=utf-8", new byte[100], 0));
		// 200 KB sent in 200 pieces with 20 ms after each, so the transfer takes at least 4 s and
		// a cancel can land while it runs.
		server.createContext("/slow.mp3", ex -> reply(ex, "audio/mpeg", new byte[200 * 1024], 20));
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				sent.add(intent);
			}
		}, filter("DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "STATUS_CHANGE", "SAVED", "LOADED"));
		// Downloads are allowed on cellular, since the first test shows download refuses on
		// Robolectric's network when this is off.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("cellular_downloads", true).commit();
		// Bound as the pages' cache service connections bind it.
		Intent bind = new Intent(P + "AudioCache.action.START");
		host.bindable(bind);
		app.bindService(bind, new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				service = (AudioCacheService) ((LocalBinder) binder).getService();
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
			}
		}, Context.BIND_AUTO_CREATE);
		// Runs the pending onServiceConnected so that `service` is non-null before any test
		// starts.
		ShadowLooper.idleMainLooper();
	}

	@After
	public void tearDown() {
		// Set before stopping so handler loops still writing exit instead of holding the exchange
		// open.
		closing = true;
		server.stop(0);
	}

	/** Sends the body in 1 KB pieces, a pause after each, until the client or the test ends. */
	private void reply(HttpExchange ex, String type, byte[] body, int pause) throws IOException {
		accept = ex.getRequestHeaders().getFirst("Accept");
		ex.getResponseHeaders().set("Content-Type", type);
		// Declaring the full length up front fixes Content-Length, even when the loop stops early.
		ex.sendResponseHeaders(200, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			for (int i = 0; i < body.length && !closing; i += 1024) {
				out.write(body, i, Math.min(1024, body.length - i));
				out.flush();
				// With a pause of 0 this only yields; the fast paths still go out in 1 KB pieces.
				Thread.sleep(pause);
			}
		} catch (IOException | InterruptedException e) {
			// a cancelled download
		}
	}

	private static IntentFilter filter(String... broadcasts) {
		IntentFilter filter = new IntentFilter();
		for (String broadcast : broadcasts) {
			// A name containing a dot is taken as already qualified, for example
			// "FileDownloader.broadcast.PROGRESS" becomes P plus that. A plain name such as
			// "ERROR" becomes P + "AudioCache.broadcast.ERROR".
			filter.addAction(broadcast.contains(".") ? P + broadcast : P + "AudioCache.broadcast." + broadcast);
		}
		// An intent only matches if all of its categories are in the filter, so this admits
		// broadcasts sent with the default category.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		return filter;
	}

	/**
	 * Returns the latest cache broadcast with this name, or null if none came. Only
	 * AudioCache.broadcast names are matched.
	 */
	private Intent last(String broadcast) {
		Intent found = null;
		for (Intent intent : sent) {
			if (intent.getAction().equals(P + "AudioCache.broadcast." + broadcast)) {
				found = intent;
			}
		}
		return found;
	}

	private void start(String action, String extra, String value) {
		// The extra's name gets the same "extra." prefix the service's intents use, for example
		// extra.FROM_URI.
		app.startService(new Intent(P + "AudioCache.action." + action).putExtra(P + "extra." + extra, value));
		host.run();
	}

	@Test
	public void downloadFetchesIntoTheCacheThenAnswersFromIt() throws Exception {
		String url = base + "/song.mp3";
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("cellular_downloads", false).commit();
		// With cellular downloads turned off, download reports false and fetches nothing.
		assertFalse(service.download(url, false, false)); // Robolectric's network is cellular
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("cellular_downloads", true).commit();

		app.startService(new Intent(P + "AudioCache.action.DOWNLOAD").putExtra(P + "extra.FROM_URI", url)
				.putExtra(P + "extra.AUTOPLAY", true));
		host.run();
		Intent done = last("DOWNLOADED");
		// AUTOPLAY from the request is carried back in the DOWNLOADED broadcast.
		assertTrue(done.getBooleanExtra(P + "extra.AUTOPLAY", false));
		File file = new File(done.getStringExtra(P + "extra.TO_PATH"));
		assertArrayEquals(SONG, Files.readAllBytes(file.toPath()));
		assertEquals(new File(app.getCacheDir(), "audio"), file.getParentFile());
		assertEquals("audio/*", accept);
		assertEquals(CacheState.DOWNLOADED, service.getItemStatus(url));
		assertTrue(service.getItem(url).downloaded);
		assertEquals("DOWNLOADED", last("STATUS_CHANGE").getStringExtra(P + "extra.STATUS"));

		// A second, unforced request is answered from the cache: ALREADY_IN_CACHE names the same
		// file, and the state becomes READY.
		start("DOWNLOAD", "FROM_URI", url);
		assertEquals(file.getPath(), last("ALREADY_IN_CACHE").getStringExtra(P + "extra.TO_PATH"));
		assertEquals(CacheState.READY, service.getItemStatus(url));

		// Forced: fetched anew, into a file of its own.
		assertTrue(service.download(url, true, false));
		host.run();
		File again = new File(last("DOWNLOADED").getStringExtra(P + "extra.TO_PATH"));
		assertNotEquals(file, again);
		assertArrayEquals(SONG, Files.readAllBytes(again.toPath()));
	}

	@Test
	public void aRequestRepeatedWhileQueuedAddsNoSecondCopy() throws Exception {
		String url = base + "/song.mp3";
		File folder = new File(app.getCacheDir(), "audio");
		// Two requests 5 ms apart must leave exactly one file in the audio folder.
		assertTrue(service.download(url, false, false));
		Thread.sleep(5); // the page's refresh asks again a moment later
		assertTrue(service.download(url, false, false));
		host.run();
		assertEquals(1, folder.list().length);
		assertEquals(CacheState.DOWNLOADED, service.getItemStatus(url));
		service.deleteCachedFile(url);
		// Deletion finishes off the test thread, so the folder is polled until empty.
		AudioServiceTest.until(() -> folder.list().length == 0);
	}

	@Test
	public void anErrorPageOrAnUnreachableUrlEndsInError() throws Exception {
		String page = base + "/page.html";
		// The server answers 200 but with text/html, and that still ends in ERROR. The error text
		// names the content type, and no file is left behind.
		service.download(page, false, false);
		host.run();
		assertEquals(CacheState.ERROR, service.getItemStatus(page));
		assertTrue(last("ERROR").getStringExtra(P + "extra.FILE").contains("text/html"));
		assertFalse(new File(service.getItemPath(page)).exists());

		// Binding a port and closing it at once gives an address that refuses connections.
		ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		closed.close();
		String gone = "http://127.0.0.1:" + closed.getLocalPort() + "/song.mp3";
		service.download(gone, false, false);
		host.run();
		assertEquals(CacheState.ERROR, service.getItemStatus(gone));
		// Refused connections also end in ERROR, with a non-empty message.
		assertTrue(last("ERROR").getStringExtra(P + "extra.FILE").length() > 0);
		assertNull(last("DOWNLOADED"));
	}

	@Test
	public void cancelStopsTheRunningDownloadOfItsUrlOnly() {
		String url = base + "/slow.mp3";
		// A one-element array, because the anonymous receiver cannot assign a captured local.
		int[] progress = {0};
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// On the second progress broadcast a CANCEL for a different URL is sent, which
				// must not stop this download. On the sixth, this URL is cancelled.
				if (++progress[0] == 2) {
					app.startService(new Intent(P + "FileDownloader.action.CANCEL")
							.putExtra(P + "extra.FROM_URI", base + "/other.mp3"));
				} else if (progress[0] == 6) {
					service.cancelDownload(url);
				}
			}
		}, filter("FileDownloader.broadcast.PROGRESS"));
		service.download(url, false, false);
		host.run();
		// At least 6 progress broadcasts arrived, so the download was running, and fewer than 50,
		// so it stopped early.
		assertTrue("progress " + progress[0], progress[0] >= 6 && progress[0] < 50);
		assertEquals(CacheState.CANCELLED, service.getItemStatus(url));
		assertFalse(new File(service.getItemPath(url)).exists());
		assertNull(last("DOWNLOADED"));
	}

	@Test
	public void deleteRemovesTheCachedFile() throws Exception {
		String url = base + "/song.mp3";
		service.download(url, false, false);
		host.run();
		String path = service.getItemPath(url);
		start("DELETE", "FROM_URI", url);
		// DeleteFileTask answers from a worker thread.
		for (int i = 0; i < 500 && last("DELETED") == null; i++) {
			Thread.sleep(10);
			ShadowLooper.idleMainLooper();
		}
		assertEquals(path, last("DELETED").getStringExtra(P + "extra.TO_PATH"));
		assertFalse(new File(path).exists());
		assertFalse(service.getItem(url).downloaded);
	}

	@Test
	public void theMapIsSavedAndLoadedAcrossASwitchOfCacheFile() {
		String url = base + "/song.mp3";
		// Switching loads the named map file and answers with LOADED.
		service.switchCache("A.dat");
		host.run();
		assertEquals("A.dat", last("LOADED").getStringExtra(P + "extra.FILENAME"));
		service.setItemPath(url, "/cache/song.mp3");
		service.setItemProgressStatus(url, 40, CacheState.STOPPED);
		service.setItemFlag(url, true);

		// Switching saves the current map to A.dat first, then loads B.dat, which does not hold
		// the URL.
		service.switchCache("B.dat");
		host.run();
		assertEquals("A.dat", last("SAVED").getStringExtra(P + "extra.FILENAME"));
		assertEquals("B.dat", last("LOADED").getStringExtra(P + "extra.FILENAME"));
		assertFalse(service.containsItem(url));
		service.switchCache("A.dat");
		host.run();
		CacheItem item = service.getItem(url);
		// Position, state, flag and path all come back from A.dat.
		assertEquals(40, item.position);
		assertEquals(CacheState.STOPPED, item.getState());
		assertTrue(item.downloaded);
		assertEquals("/cache/song.mp3", item.path);

		// C.dat is saved while the state is STOPPED. The READY set afterwards is undone by loading
		// C.dat again.
		start("SAVE_CACHE", "FILENAME", "C.dat");
		service.setItemStatus(url, CacheState.READY);
		start("LOAD_CACHE", "FILENAME", "C.dat");
		assertEquals(CacheState.STOPPED, service.getItemStatus(url));

		// Replies for a file that is not being saved or loaded change nothing.
		for (String reply : new String[] {"AudioCacheSaver.broadcast.SAVED", "AudioCacheLoader.broadcast.LOADED"}) {
			app.sendBroadcast(new Intent(P + reply).addCategory(Intent.CATEGORY_DEFAULT)
					.putExtra(P + "extra.FILENAME", "X.dat").putExtra(P + "extra.AUDIO_CACHE", new AudioCacheMap()));
		}
		ShadowLooper.idleMainLooper();
		assertTrue(service.containsItem(url));
		assertEquals("C.dat", last("SAVED").getStringExtra(P + "extra.FILENAME"));
	}
}
