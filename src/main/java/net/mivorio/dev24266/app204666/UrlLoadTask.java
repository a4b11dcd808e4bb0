/*
 * Runs as an AsyncTask. The background step fetches and parses the status page of the stream whose
 * address is passed first. The main-thread step then hands the result to the callback, unless the
 * task was cancelled. Any I/O or parsing failure ends in StreamInfo.empty(), so a callback that is
 * called always receives a value.
 */
package net.mivorio.dev24266.app204666;

import android.os.AsyncTask;
import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the status of a live stream's Shoutcast server, its 7.html page:
 * "current listeners,stream status,peak listeners,max listeners,unique listeners,bitrate,title".
 * The callback gets StreamInfo.empty() when the page cannot be read or parsed.
 */
final class UrlLoadTask extends AsyncTask<String, Void, StreamInfo> implements CancellableFuture {
	/**
	 * Cleared on cancel, so the caller is no longer reached or referenced afterwards.
	 */
	private StreamInfoCallback callback;

	UrlLoadTask(StreamInfoCallback callback) {
		this.callback = callback;
	}

	@Override
	protected StreamInfo doInBackground(String... uris) {
		try {
			// The page sits at the server's root, whatever the stream's path.
			URL url = new URL(NetworkUtils.resolveUrl("/7.html", uris[0]));
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			// A Shoutcast server answers a client that is not a browser with the stream itself.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			// Both the connect and each read give up after 10 s with an IOException, which ends in
			// the empty result.
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			try {
				InputStream in = connection.getInputStream();
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				byte[] buffer = new byte[1024];
				int count;
				// Reading stops once 8192 bytes are held, so a server that sends the stream
				// instead of the page is not read forever. Because each write adds up to 1024
				// bytes, the body can reach at most 9215 bytes.
				while ((count = in.read(buffer)) != -1 && body.size() < 8192) {
					body.write(buffer, 0, count);
				}
				return parse(uris[0], body.toString("UTF-8"));
			} finally {
				connection.disconnect();
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (RuntimeException e) {
			// A malformed number makes parse throw NumberFormatException, which lands here and
			// yields the empty result.
			e.printStackTrace();
		}
		return StreamInfo.empty();
	}

	/** The title may hold commas, so it takes the rest of the line. */
	private static StreamInfo parse(String uri, String page) {
		// fromHtml drops the page's tags. For example, "<body>3,1,9,32,2,128,Song, Part 2</body>"
		// splits into seven fields, with "Song, Part 2" as the last one.
		String[] fields = Html.fromHtml(page).toString().trim().split(",", 7);
		if (fields.length < 7) {
			return StreamInfo.empty();
		}
		// Only url is taken from the request; source stays "".
		StreamInfoBuilder builder = new StreamInfoBuilder(null);
		builder.url = uri;
		builder.currentListeners = Integer.parseInt(fields[0].trim());
		builder.onlineStatus = Integer.parseInt(fields[1].trim());
		builder.peakListeners = Integer.parseInt(fields[2].trim());
		builder.maxListeners = Integer.parseInt(fields[3].trim());
		builder.uniqueListeners = Integer.parseInt(fields[4].trim());
		builder.bitrate = Integer.parseInt(fields[5].trim());
		builder.description = fields[6].trim();
		return builder.build();
	}

	@Override
	protected void onCancelled() {
		callback = null;
	}

	@Override
	protected void onPostExecute(StreamInfo result) {
		// A result that arrives after a cancel is dropped.
		if (!isCancelled() && callback != null) {
			callback.onStreamInfo(result);
		}
	}
}
