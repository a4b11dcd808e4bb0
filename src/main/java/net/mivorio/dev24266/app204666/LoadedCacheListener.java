/*
 * Forwards each item state change to the cache service, reached through the loader receiver, as a
 * STATUS_CHANGE broadcast with the url and the new state.
 */
package net.mivorio.dev24266.app204666;

/**
 * Hands the state changes of a map that AudioCacheLoader brought in on as the service's
 * STATUS_CHANGE broadcast.
 */
final class LoadedCacheListener implements CacheListener {

	final AudioCacheLoaderReceiver receiver;

	LoadedCacheListener(AudioCacheLoaderReceiver receiver) {
		this.receiver = receiver;
	}

	@Override
	public void onStatusChanged(String url, CacheState status) {
		receiver.service.broadcastStatusChange(url, status);
	}
}
