/*
 * Forwards each cache state change to the AudioCacheService it was built with, and that service
 * broadcasts it.
 */
package net.mivorio.dev24266.app204666;

/**
 * Hands the state changes of the service's first map on as its STATUS_CHANGE broadcast.
 */
final class ServiceCacheListener implements CacheListener {

	final AudioCacheService service;

	ServiceCacheListener(AudioCacheService service) {
		this.service = service;
	}

	@Override
	public void onStatusChanged(String url, CacheState status) {
		// The url and status are passed on unchanged.
		service.broadcastStatusChange(url, status);
	}
}
