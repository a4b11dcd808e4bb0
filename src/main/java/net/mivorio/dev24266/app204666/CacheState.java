/*
 * Lists the states of a cache item; CacheItem parcels a state by its name, so a renamed constant
 * cannot be read back from an older parcel.
 */
package net.mivorio.dev24266.app204666;

/**
 * State of one item in the audio cache: the download steps that AudioCacheService and
 * FileDownloader go through, and the playback states that the pages' refresh tasks set.
 */
enum CacheState {
	NONE,
	READY,
	QUEUED,
	DOWNLOADING,
	DOWNLOADED,
	CANCELLED,
	ERROR,
	PLAYING,
	STREAMING,
	PAUSED,
	STOPPED
}
