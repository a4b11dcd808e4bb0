/*
 * Tests small building blocks under Robolectric against the shared Application: a character ring
 * buffer, URL resolution, network and URL reachability, the easing curve, a web view's horizontal
 * scroll check, the icon loader with its cache, and a cursor-backed pager adapter. Each test
 * builds its object directly and checks it, and no state is carried from one test to the next. The
 * reachability part starts a local HTTP server on a free port and always stops it in a finally
 * block.
 */
package net.mivorio.dev24266.app204666;

import android.app.Application;
import android.content.Context;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.Fragment;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.net.InetSocketAddress;
import java.util.NoSuchElementException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The public pieces that the app's parts rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class PiecesTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void ringBufferWrapsAndDropsTheOldest() {
		// The assertions fix the behaviour: a buffer built with 3 reports 4 free places, and after
		// six adds it holds only the last four characters, so 'a' and 'b' are dropped.
		CharRingBuffer buffer = new CharRingBuffer(3);
		assertEquals(4, buffer.remaining());
		for (char c : "abcdef".toCharArray()) {
			buffer.addLast(c);
		}
		assertEquals("cdef", buffer.toString());
		assertTrue(buffer.endsWith("ef"));
		// The char-array form compares the tail in order, so {'d','f'} fails against the tail
		// "ef".
		assertFalse(buffer.endsWith(new char[] {'d', 'f'}));
		assertEquals('c', buffer.removeFirst());
		// After 'c' is removed, addFirst puts 'z' in front of "def".
		buffer.addFirst('z');
		assertEquals("zdef", buffer.toString());
		// Removes until all 4 places are free again, that is, until the buffer is empty, so the
		// next removeFirst must throw NoSuchElementException.
		while (buffer.remaining() < 4) {
			buffer.removeFirst();
		}
		try {
			buffer.removeFirst();
			fail();
		} catch (NoSuchElementException expected) {
		}
	}

	@Test
	public void urlsResolveAndReachabilityFollowsTheAnswer() throws Exception {
		// A relative name is resolved against the base's directory, so "list.pls" is replaced by
		// "b.mp3" under "/a/". An absolute URL comes back unchanged even with a null base, and a
		// base that is not a URL gives the empty string.
		assertEquals("http://127.0.0.1/a/b.mp3", NetworkUtils.resolveUrl("b.mp3", "http://127.0.0.1/a/list.pls"));
		assertEquals("https://127.0.0.1/x", NetworkUtils.resolveUrl("https://127.0.0.1/x", null));
		assertEquals("", NetworkUtils.resolveUrl("b.mp3", "no base"));
		// Available on Wi-Fi, not on a mobile network
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The shadow's active network decides the answer: a connected Wi-Fi network counts as
		// available, and a connected mobile network does not.
		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		assertTrue(NetworkUtils.isNetworkAvailable(app));
		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
		assertFalse(NetworkUtils.isNetworkAvailable(app));
		// Port 0 lets the system pick a free port, which is read back through getAddress. The
		// handler answers 200 only for "/here" and 404 for any other path, and -1 means there is
		// no body.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/here") ? 200 : 404, -1);
			exchange.close();
		});
		server.start();
		try {
			String base = "http://127.0.0.1:" + server.getAddress().getPort();
			assertTrue(NetworkUtils.isUrlReachable(base + "/here"));
			assertFalse(NetworkUtils.isUrlReachable(base + "/gone"));
		} finally {
			// Stopping in finally keeps a failed assertion from leaving the server bound.
			server.stop(0);
		}
	}

	@Test
	public void easingAndHorizontalScrolling() {
		assertEquals(0.875f, Easing.easeOutCubic(1f, 1f, 2f), 1e-6);
		// The values sit in an array so the overriding methods read whatever the test last set:
		// offset 0, range 1000, extent 400.
		final int[] scroll = {0, 1000, 400};
		ExtendedWebView webView = new ExtendedWebView(app) {
			@Override
			protected int computeHorizontalScrollOffset() {
				return scroll[0];
			}

			@Override
			protected int computeHorizontalScrollRange() {
				return scroll[1];
			}

			@Override
			protected int computeHorizontalScrollExtent() {
				return scroll[2];
			}
		};
		// At offset 0 there is nothing to the left but there is room to the right.
		assertFalse(webView.canScrollHorizontal(-1));
		assertTrue(webView.canScrollHorizontal(1));
		scroll[0] = 599;
		// The test expects offset 599 with extent 400 to count as the right end, which is range
		// minus extent minus one.
		assertFalse(webView.canScrollHorizontal(1));
		scroll[2] = 1000;
		// With the extent equal to the range the content fits, so no scroll is expected in either
		// direction.
		assertFalse(webView.canScrollHorizontal(-1));
	}

	@Test
	public void activityIconsLoadIntoTheCacheAndOnlyIntoTheirView() {
		// Requests are put straight into items and run on the test thread through loaderRunnable,
		// and idleMainLooper then runs whatever the loader posted to the main thread.
		LruDrawableCache cache = new LruDrawableCache(app);
		DrawableLoader loader = new DrawableLoader(cache, app);
		ImageView wanted = new ImageView(app);
		wanted.setTag(3);
		ImageView moved = new ImageView(app);
		moved.setTag(5);
		// "wanted" is tagged 3 and asked for 3, so it gets the drawable and its tag is cleared.
		// "moved" is tagged 5 but asked for 4 and 99, so it must stay empty. Index 4 is still
		// cached, and 99 is not.
		loader.items.add(request(loader, 3, new TagCheckedImageCallback(wanted, 3)));
		loader.items.add(request(loader, 4, new TagCheckedImageCallback(moved, 4)));
		loader.items.add(request(loader, 99, new TagCheckedImageCallback(moved, 99)));
		loader.loaderRunnable.run();
		ShadowLooper.idleMainLooper();
		assertNotNull(wanted.getDrawable());
		assertNull(wanted.getTag());
		assertNull(moved.getDrawable());
		assertTrue(cache.contains(3) && cache.contains(4));
		assertFalse(cache.contains(99));
		// Recycling, reloading and recycling again must complete without throwing.
		loader.recycleIcons();
		loader.reloadIcons(app.getResources());
		loader.recycleIcons();
	}

	/**
	 * Builds a request for the given resource index with its callback, owned by the given loader.
	 */
	private static LoadRequest request(DrawableLoader loader, int index, DrawableCallback callback) {
		LoadRequest request = new LoadRequest(loader);
		request.resourceId = index;
		request.callback = callback;
		return request;
	}

	@Test
	public void pagerPagesFollowTheirRowIds() {
		// The rows' _id values 42 and 7 are the page ids: getItemId(1) gives 7, and position 5,
		// past the last row, gives back 5.
		MatrixCursor cursor = new MatrixCursor(new String[] {"_id"});
		cursor.addRow(new Object[] {42});
		cursor.addRow(new Object[] {7});
		CursorPagerAdapter adapter = new CursorPagerAdapter(app, null, cursor) {
			@Override
			public Fragment createFragment(android.content.Context context, android.database.Cursor data) {
				return new EmptyPanel();
			}
		};
		assertEquals(2, adapter.getCount());
		assertEquals(7, adapter.getItemId(1));
		assertEquals(5, adapter.getItemId(5));
		assertTrue(adapter.getItem(0) instanceof EmptyPanel);
		// With a null cursor the adapter reports no pages.
		assertEquals(0, new CursorPagerAdapter(app, null, null) {
			@Override
			public Fragment createFragment(android.content.Context context, android.database.Cursor data) {
				return null;
			}
		}.getCount());
	}
}
