package net.mivorio.dev24266.app204666;

/**
 * Receives a live stream's status, read by {@link UrlLoadTask}.
 */
interface StreamInfoCallback {

	/** Called on the main thread; StreamInfo.empty() when the status could not be read. */
	void onStreamInfo(StreamInfo info);
}
