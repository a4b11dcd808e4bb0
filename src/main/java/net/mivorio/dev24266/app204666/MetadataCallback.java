package net.mivorio.dev24266.app204666;

/**
 * Receives the metadata that a lookup found: a track's tags, or a station's stream address.
 */
interface MetadataCallback {

	/** Called on the main thread; TrackMetadata.empty() when nothing was found. */
	void onMetadataLoaded(TrackMetadata metadata);
}
