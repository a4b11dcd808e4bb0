/*
 * Callback for one item's state change, keyed by the item's url.
 */
package net.mivorio.dev24266.app204666;

/**
 * Told by the cache map when an item's state changes.
 */
interface CacheListener {

	void onStatusChanged(String url, CacheState status);
}
