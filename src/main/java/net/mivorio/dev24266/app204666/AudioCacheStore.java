/*
 * Names the operations on the audio cache's items, each keyed by a url string that the methods
 * call either id or url. Readers return one field of an item; setters each change one field.
 */
package net.mivorio.dev24266.app204666;

/**
 * The audio cache's items by url: state, play position, flag and cached file path.
 * AudioCacheMap holds them; AudioCacheService forwards every call to its current map.
 */
interface AudioCacheStore {

	void setListener(CacheListener listener);

	/**
	 * AudioCacheMap returns the empty item, not null, for an unknown id.
	 */
	CacheItem getItem(String id);

	/** A new path in the cache directory for a download of this url. */
	String generateItemPath(String uriStr);

	String getCacheDirectory();

	String getItemFileName(String id);

	String getItemPath(String id);

	/** Whether the url has a cached file path. */
	boolean isCached(String url);

	void setItemProgress(String id, int percent);

	void setItemProgressStatus(String id, int percent, CacheState state);

	void setItemPath(String id, String path);

	void setItemStatus(String id, CacheState status);

	CacheState getItemStatus(String url);

	/**
	 * Unlike isCached, this is true for any stored entry, including one whose path is empty.
	 */
	boolean containsItem(String url);

	void setItemFlag(String id, boolean flag);
}
