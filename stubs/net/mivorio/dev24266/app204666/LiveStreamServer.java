// Stand-in for the live stream's Shoutcast server and the remote playlist, on a loopback port:
// the station's playlist (/listen.pls), its stream (/stream, a shipped tone in a loop, sent at the
// stream's bitrate), its status page (/7.html, counted from the open stream connections, with the
// streamed tone's title), and an M3U playlist (/playlist.m3u) of the tones it also serves
// (/<tone>.ogg).
// Start: java -cp target/classes net.mivorio.dev24266.app204666.LiveStreamServer 8765 [tone folder]
package net.mivorio.dev24266.app204666;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class LiveStreamServer implements HttpHandler {
	static final int BITRATE = 64;
	/**
	 * This value only appears in the status line, and stream never turns away a listener past it,
	 * unlike a Shoutcast server, which refuses listeners once full.
	 */
	static final int MAX_LISTENERS = 32;

	private final HttpServer server;
	private final ExecutorService executor;
	private final File toneFolder;
	private final List<InetAddress> listeners = new ArrayList<InetAddress>();
	private int peakListeners;

	private LiveStreamServer(int port, File toneFolder) throws IOException {
		this.toneFolder = toneFolder;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		executor = Executors.newCachedThreadPool(runnable -> {
			Thread thread = new Thread(runnable, "LiveStreamServer");
			thread.setDaemon(true);
			return thread;
		});
		server.setExecutor(executor);
		server.createContext("/", this);
		server.start();
	}

	static LiveStreamServer start(int port, File toneFolder) throws IOException {
		return new LiveStreamServer(port, toneFolder);
	}

	/** Closes the port and every stream connection. */
	void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
		start(port, new File(args.length > 1 ? args[1] : "src/main/assets/Audio23290"));
		System.out.println("Serving on http://127.0.0.1:" + port + "/");
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String base = "http://" + exchange.getRequestHeaders().getFirst("Host");
		try {
			if (path.equals("/listen.pls")) {
				send(exchange, "audio/x-scpls", "[playlist]\nNumberOfEntries=1\nFile1=" + base + "/stream\nTitle1="
						+ title() + "\nLength1=-1\nVersion=2\n");
			} else if (path.equals("/playlist.m3u")) {
				StringBuilder m3u = new StringBuilder("#EXTM3U\n");
				for (String tone : tones()) {
					m3u.append("#EXTINF:-1,").append(tone).append('\n').append(base).append('/').append(tone).append('\n');
				}
				send(exchange, "audio/x-mpegurl", m3u.toString());
			} else if (path.equals("/7.html")) {
				send(exchange, "text/html", "<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>"
						+ status() + "</body></html>");
			} else if (path.equals("/stream")) {
				stream(exchange);
			} else if (tones().contains(path.substring(1))) {
				exchange.getResponseHeaders().set("Content-Type", "audio/ogg");
				byte[] body = Files.readAllBytes(new File(toneFolder, path.substring(1)).toPath());
				exchange.sendResponseHeaders(200, body.length);
				exchange.getResponseBody().write(body);
			} else {
				exchange.sendResponseHeaders(404, -1);
			}
		} finally {
			exchange.close();
		}
	}

	private List<String> tones() {
		List<String> tones = new ArrayList<String>();
		String[] names = toneFolder.list();
		if (names != null) {
			for (String name : names) {
				if (name.endsWith(".ogg")) {
					tones.add(name);
				}
			}
		}
		Collections.sort(tones);
		return tones;
	}

	/** current,online,peak,max,unique,bitrate,title: on the air while it has a tone to send. */
	private synchronized String status() throws IOException {
		// Status is 1 whenever a tone file exists, since this stub has no source to connect;
		// Shoutcast reports whether a source is connected.
		int online = tones().isEmpty() ? 0 : 1;
		return listeners.size() + "," + online + "," + peakListeners + "," + MAX_LISTENERS + ","
				+ new HashSet<InetAddress>(listeners).size() + "," + BITRATE + "," + title();
	}

	/**
	 * The title of the tone it streams, from the file's Vorbis comment (a little-endian length,
	 * then TITLE=...), else its file name; none while it is off the air.
	 */
	private String title() throws IOException {
		List<String> tones = tones();
		if (tones.isEmpty()) {
			return "";
		}
		byte[] tone = Files.readAllBytes(new File(toneFolder, tones.get(0)).toPath());
		int at = new String(tone, StandardCharsets.ISO_8859_1).indexOf("TITLE=");
		if (at < 4) {
			return tones.get(0);
		}
		int length = ByteBuffer.wrap(tone, at - 4, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
		return new String(tone, at + 6, length - 6, StandardCharsets.UTF_8);
	}

	/** Sends the first tone over and over, a tenth of a second's worth at a time. */
	private void stream(HttpExchange exchange) throws IOException {
		List<String> tones = tones();
		if (tones.isEmpty()) {
			exchange.sendResponseHeaders(503, -1);
			return;
		}
		byte[] tone = Files.readAllBytes(new File(toneFolder, tones.get(0)).toPath());
		InetAddress listener = exchange.getRemoteAddress().getAddress();
		synchronized (this) {
			listeners.add(listener);
			peakListeners = Math.max(peakListeners, listeners.size());
		}
		try {
			exchange.getResponseHeaders().set("Content-Type", "audio/ogg");
			// Only icy-br is sent, so a client asking for in-stream titles with Icy-MetaData gets
			// no icy-metaint here; a Shoutcast server interleaves the title into the stream.
			exchange.getResponseHeaders().set("icy-br", String.valueOf(BITRATE));
			exchange.sendResponseHeaders(200, 0);
			OutputStream out = exchange.getResponseBody();
			// The stream is paced by the fixed BITRATE, not the tone's own rate: 64*1000/8/10 =
			// 800 bytes every 100 ms, or 8000 bytes a second, while a Shoutcast server relays its
			// source as it arrives.
			int chunk = BITRATE * 1000 / 8 / 10;
			for (int offset = 0; ; offset = (offset + chunk) % tone.length) {
				out.write(tone, offset, Math.min(chunk, tone.length - offset));
				out.flush();
				Thread.sleep(100);
			}
		} catch (InterruptedException e) {
			// the server stops
		} catch (IOException e) {
			// the listener went away
		} finally {
			synchronized (this) {
				listeners.remove(listener);
			}
		}
	}

	private static void send(HttpExchange exchange, String type, String text) throws IOException {
		byte[] body = text.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(200, body.length);
		exchange.getResponseBody().write(body);
	}
}
