/*
 * Carries the service, url and path of one delete into the result handler that DeleteFileTask
 * calls on the main thread.
 */
package net.mivorio.dev24266.app204666;

/**
 * Ends a delete that AudioCacheService.deleteCachedFile started: the item is reset as for a file
 * that is already gone, and DELETED is broadcast; a failure is broadcast as an error.
 */
final class FileDeleteCallback {

	final AudioCacheService service;
	final String url;
	final String path;

	FileDeleteCallback(AudioCacheService service, String url, String path) {
		this.service = service;
		this.url = url;
		this.path = path;
	}

	void onFileDeleted(boolean deleted) {
		if (deleted) {
			// Clearing the flag and setting READY puts the item back to its state before any
			// download.
			service.setItemFlag(url, false);
			service.setItemStatus(url, CacheState.READY);
			service.broadcastDeleted(url, path);
		} else {
			service.broadcastErrorWithMessage(url, "Could not delete " + path);
		}
	}
}
