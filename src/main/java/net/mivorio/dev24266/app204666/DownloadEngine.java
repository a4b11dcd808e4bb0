/*
 * Streams one HTTP response into a file. It checks the status and the content type, copies the
 * body into a temporary file while reporting progress to the DownloadTask, and renames that file
 * into place unless the task was cancelled.
 */
package net.mivorio.dev24266.app204666;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Fetches an url over HTTP into a file for FileDownloader.
 */
final class DownloadEngine {

	private DownloadEngine() {
	}

	/**
	 * The body goes to a ".part" file that becomes toFile only when complete, so a file at the
	 * cache path is always a whole one; a cancelled or failed download leaves none.
	 */
	static void download(String fromUri, File toFile, String acceptHeader, Collection unacceptableMimeTypes,
			DownloadTask task) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
		File partFile = new File(toFile.getPath() + ".part");
		try {
			if (acceptHeader != null) {
				connection.setRequestProperty("Accept", acceptHeader);
			}
			int code = connection.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
			}
			// An error page sent in place of the file shows as a type such as "text/html; charset=utf-8".
			String mimeType = connection.getContentType();
			if (mimeType != null) {
				// Parameters are dropped and the type lower-cased, so "Text/HTML; charset=utf-8"
				// is matched as "text/html".
				mimeType = mimeType.split(";")[0].trim().toLowerCase();
				if (unacceptableMimeTypes != null && unacceptableMimeTypes.contains(mimeType)) {
					throw new IOException("Unacceptable MIME type " + mimeType + " for " + fromUri);
				}
			}
			// The length is -1 when the server sends none, and it is passed on unchanged, so
			// progress reports then carry -1 as the total.
			long total = connection.getContentLength();
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(partFile);
			try {
				byte[] buffer = new byte[8192];
				long done = 0;
				int count;
				// Cancellation is checked before each read, so a cancel takes effect within one
				// buffer, and the loop ends without an error.
				while (!task.cancelled && (count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
					done += count;
					task.onProgress(done, total);
				}
			} finally {
				out.close();
				in.close();
			}
			// A cancelled download skips the rename and returns normally; the finally block then
			// removes the part file.
			if (!task.cancelled && !partFile.renameTo(toFile)) {
				throw new IOException("Could not write " + toFile);
			}
		} finally {
			// After a successful rename the part file is gone, so this delete only matters after a
			// cancel or a failure.
			partFile.delete();
			connection.disconnect();
		}
	}
}
