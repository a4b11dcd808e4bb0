/*
 * Adapts a MetadataCallback to an OnCancellableTaskReady: each loaded TrackMetadata becomes a
 * Bundle with four string keys and is passed on with the task given at construction and no
 * exception.
 */
package net.mivorio.dev24266.app204666;

import android.os.Bundle;

/**
 * Hands a track's tags on to a page as a Bundle under the METADATA_ names, together with the task
 * that read them.
 */
final class MetadataHelper implements MetadataCallback {
	static final String METADATA_TITLE = "title";
	static final String METADATA_ALBUM = "album";
	static final String METADATA_ARTIST = "artist";
	static final String METADATA_YEAR = "year";

	private final OnCancellableTaskReady<Bundle> onReady;
	private final Cancellable task;

	MetadataHelper(OnCancellableTaskReady<Bundle> onReady, Cancellable task) {
		this.onReady = onReady;
		this.task = task;
	}

	@Override
	public void onMetadataLoaded(TrackMetadata metadata) {
		// The exception is always null here, so a failed lookup shows only as a null result.
		onReady.onReady(toBundle(metadata), task, null);
	}

	/** Null when nothing was read, so that the page reports the failure. */
	static Bundle toBundle(TrackMetadata metadata) {
		// The empty value is compared by identity, so only the very instance that empty() returns
		// counts as nothing found.
		if (metadata == null || metadata == TrackMetadata.empty()) {
			return null;
		}
		Bundle bundle = new Bundle();
		bundle.putString(METADATA_TITLE, metadata.getTitle());
		bundle.putString(METADATA_ALBUM, metadata.getAlbum());
		bundle.putString(METADATA_ARTIST, metadata.getArtist());
		bundle.putString(METADATA_YEAR, metadata.getYear());
		return bundle;
	}
}
