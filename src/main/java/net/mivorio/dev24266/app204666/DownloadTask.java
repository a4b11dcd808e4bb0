/*
 * Links one running download to its FileDownloader: the engine polls cancelled and sends progress
 * back, which the downloader broadcasts for fromUri.
 */
package net.mivorio.dev24266.app204666;

/**
 * The download that FileDownloader runs: DownloadEngine stops once cancelled is set, and reports
 * its progress here.
 */
final class DownloadTask {

	final FileDownloader downloader;
	final String fromUri;
	/**
	 * Volatile because the cancel is set on another thread than the one the download loop runs on.
	 */
	volatile boolean cancelled;

	DownloadTask(FileDownloader downloader, String fromUri) {
		this.downloader = downloader;
		this.fromUri = fromUri;
	}

	void onProgress(long bytesProgress, long bytesTotal) {
		downloader.broadcastProgress(fromUri, bytesProgress, bytesTotal);
	}
}
