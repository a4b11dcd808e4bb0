package net.mivorio.dev24266.app204666;

/**
 * <p>
 * Playback modes.
 * </p>
 */
 enum PlaybackMode {

	/**
	 * Stream the media.
	 */
	STREAM,

	/**
	 * Download the media, then play it.
	 */
	DOWNLOAD_AND_PLAY;

}
