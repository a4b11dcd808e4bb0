/*
 * Reads a track's tags on a background thread with MediaMetadataRetriever from an
 * AssetFileDescriptor passed to execute, building a TrackMetadata. onPostExecute hands it to the
 * listener on the main thread unless the task was cancelled; cancelling drops the listener, so
 * nothing is delivered afterwards.
 */
package net.mivorio.dev24266.app204666;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Bundle;

public final class MetadataTask extends AsyncTask implements CancellableFuture {
	private MetadataCallback listener;

	public MetadataTask(MetadataCallback listener) {
		this.listener = listener;
	}

	/** The tags reach onReady as a Bundle under MetadataHelper's names, with this task. */
	public MetadataTask(OnCancellableTaskReady<Bundle> onReady) {
		this.listener = new MetadataHelper(onReady, this);
	}

	/**
	 * Only fd[0] is read; a null descriptor or any runtime exception yields TrackMetadata.empty().
	 */
	private static TrackMetadata extractMetadata(AssetFileDescriptor... fd) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		if (fd[0] != null) {
			try {
				AssetFileDescriptor descriptor = fd[0];
				// Offset and length limit reading to the asset's own byte range within the file.
				retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
				return new TrackMetadataBuilder()
						.setTitle(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE))
						.setArtist(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST) != null
								? retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST)
								: retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST))
						.setAlbum(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM))
						.setYear(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR))
						.setDuration(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION))
						.setGenre(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE))
						.build();
			} catch (IllegalArgumentException e) {
				// Both catches fall through to the empty result after printing the trace.
				e.printStackTrace();
			} catch (RuntimeException re) {
				re.printStackTrace();
			} finally {
				// Runs on success and failure alike, so the retriever is released even when the
				// try returns.
				try { retriever.release(); } catch (java.io.IOException e) { e.printStackTrace(); }
			}
		}
		return TrackMetadata.empty();
	}

	@Override
	protected final Object doInBackground(Object... arguments) {
		// Expects the descriptor as the first argument to execute.
		return extractMetadata((AssetFileDescriptor) arguments[0]);
	}

	@Override
	protected final void onCancelled() {

		listener = null;
	}

	@Override
	protected final void onPostExecute(Object result) {
		TrackMetadata metadata = (TrackMetadata) result;
		// Checked again here because a cancel can land after doInBackground finished.
		if (!isCancelled() && listener != null) {
			listener.onMetadataLoaded(metadata);
		}
	}

}
