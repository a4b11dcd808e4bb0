package net.mivorio.dev24266.app204666;

/**
 * Receives the stream addresses that a station's playlist names.
 */
interface StreamCallback {

	/** Either address is null when the playlist does not name it. */
	void onStreamChanged(String url, String backupUrl);
}
