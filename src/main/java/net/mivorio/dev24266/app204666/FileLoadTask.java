/*
 * Reads title, artist, album and year from one media source on a background thread. It then
 * delivers them on the main thread to an OnCancellableTaskReady, passing itself as the task and
 * the caught exception, if any.
 */
package net.mivorio.dev24266.app204666;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Bundle;

import java.util.HashMap;

/**
 * Reads the tags of a track that is a file at an address (or a path) and hands them on as a Bundle
 * under MetadataHelper's names; null, with the exception, when they cannot be read.
 */
final class FileLoadTask extends AsyncTask<String, Void, Bundle> implements CancellableFuture {
	private OnCancellableTaskReady<Bundle> onReady;
	private Exception error;

	FileLoadTask(OnCancellableTaskReady<Bundle> onReady) {
		this.onReady = onReady;
	}

	@Override
	protected Bundle doInBackground(String... uris) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// Network addresses go through the overload that also takes request headers, here an
			// empty map; anything else is opened as a local path.
			if (uris[0].startsWith("http:") || uris[0].startsWith("https:")) {
				retriever.setDataSource(uris[0], new HashMap<String, String>());
			} else {
				retriever.setDataSource(uris[0]);
			}
			// If the artist tag is missing, the album artist is used, so a track tagged only at
			// album level still shows a name.
			String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
			return MetadataHelper.toBundle(new TrackMetadataBuilder()
					.setTitle(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE))
					.setArtist(artist != null ? artist
							: retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST))
					.setAlbum(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM))
					.setYear(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR))
					.build());
		} catch (RuntimeException e) {
			// A source that cannot be read gives a null result and keeps the exception for
			// onPostExecute.
			error = e;
			return null;
		} finally {
			try {
				retriever.release();
			} catch (Exception e) {
				// nothing more to free
			}
		}
	}

	/** A late result of a cancelled task reaches nobody. */
	@Override
	protected void onCancelled() {
		onReady = null;
	}

	@Override
	protected void onPostExecute(Bundle result) {
		// Both checks drop a cancelled task's result: isCancelled catches a cancel that came after
		// doInBackground, and the null check catches a cleared callback.
		if (!isCancelled() && onReady != null) {
			onReady.onReady(result, this, error);
		}
	}
}
