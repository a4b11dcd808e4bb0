/*
 * Decides whether the cache may fetch tracks unasked; build copies the playlist's policy onto
 * every track.
 */
package net.mivorio.dev24266.app204666;

/**
 * How a playlist's tracks may reach the download cache.
 */
enum PlaylistPolicy {
	/** The app may download tracks by itself: a queued download resumes when the network allows. */
	AUTOMATIC,
	/** Tracks are downloaded only when the user asks. */
	MANUAL;

	/** Whether the policy keeps tracks from downloads that the user did not ask for. */
	boolean isEnabled() {
		return this == MANUAL;
	}
}
