/*
 * Keeps one CacheItem per url in a HashMap and changes an item only by rebuilding it through
 * CacheItemBuilder and putting the copy back, so stored items are never edited in place. A url
 * that is not in the map reads as CacheItem.empty() and is not added by reading. A status change
 * that really differs is reported to a single listener. The map is stored in two forms: write and
 * read for a data stream, writeToParcel and CREATOR for a Parcel. Both forms put the entry count
 * first and then one record per url, and each reader must take the fields in exactly the order its
 * writer puts them.
 */
package net.mivorio.dev24266.app204666;

import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.URLUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The audio cache: a CacheItem per url. It travels to AudioCacheSaver and back from
 * AudioCacheLoader as a Parcelable, and is kept in the cache file by write and read. Synchronized,
 * since the pages' refresh tasks change it from their worker threads.
 */
final class AudioCacheMap implements AudioCacheStore, Parcelable {

	static final AudioCacheMap EMPTY = new AudioCacheMap();

	/** The app's cache folder for downloads; AudioCacheService sets it as it is created. */
	static String cacheDirectory = "";

	/**
	 * Keyed by url; values are replaced on every change, never mutated.
	 */
	private final Map<String, CacheItem> items = new HashMap<String, CacheItem>();
	private CacheListener listener;

	@Override
	public synchronized void setListener(CacheListener l) {
		listener = l;
	}

	@Override
	public synchronized CacheItem getItem(String id) {
		CacheItem item = items.get(id);
		// Returning the empty item rather than null lets getItemPath, isCached and getItemStatus
		// read fields at once, and the lookup leaves the map unchanged.
		return item != null ? item : CacheItem.empty();
	}

	/**
	 * The item's own path while no file stands there, so a repeated request for a download on its
	 * way adds no second copy; else a name of its own, so a forced download never lands on the old
	 * file.
	 */
	@Override
	public String generateItemPath(String uriStr) {
		// Example: a url already in the map whose file was deleted or not yet written gets its
		// stored path back unchanged.
		if (isCached(uriStr) && !new File(getItemPath(uriStr)).exists()) {
			return getItemPath(uriStr);
		}
		// The name joins the url's hash in hex, the current time in milliseconds in hex and the
		// file name URLUtil guesses from the url, so two calls for the same url in different
		// milliseconds give different names.
		String name = Integer.toHexString(uriStr.hashCode()) + "-" + Long.toHexString(System.currentTimeMillis())
				+ "-" + URLUtil.guessFileName(uriStr, null, null);
		return new File(getCacheDirectory(), name).getPath();
	}

	@Override
	public String getCacheDirectory() {
		return cacheDirectory;
	}

	@Override
	public String getItemFileName(String id) {
		return new File(getItemPath(id)).getName();
	}

	@Override
	public String getItemPath(String id) {
		return getItem(id).path;
	}

	@Override
	public synchronized boolean isCached(String url) {
		// An entry whose path is empty counts as not cached, the same as an absent url.
		return getItemPath(url).length() > 0;
	}

	@Override
	public synchronized void setItemProgress(String id, int percent) {
		// Every setter follows this pattern: it copies the current item, or the empty one, changes
		// one field and puts the result back, so setting anything on an unknown id adds an entry.
		CacheItemBuilder builder = new CacheItemBuilder(getItem(id));
		builder.position = percent;
		items.put(id, builder.build());
	}

	@Override
	public synchronized void setItemProgressStatus(String id, int percent, CacheState state) {
		// Progress is stored first, so when setItemStatus notifies the listener the item already
		// holds the new position.
		setItemProgress(id, percent);
		setItemStatus(id, state);
	}

	@Override
	public synchronized void setItemPath(String id, String path) {
		CacheItemBuilder builder = new CacheItemBuilder(getItem(id));
		builder.path = path;
		items.put(id, builder.build());
	}

	@Override
	public synchronized void setItemStatus(String id, CacheState status) {
		CacheItemBuilder builder = new CacheItemBuilder(getItem(id));
		// Compared before the overwrite; the same status is still stored, but the listener is not
		// called. The listener runs while this object's lock is held.
		boolean changed = builder.state != status;
		builder.state = status;
		items.put(id, builder.build());
		if (changed && listener != null) {
			listener.onStatusChanged(id, status);
		}
	}

	@Override
	public synchronized CacheState getItemStatus(String url) {
		return getItem(url).state;
	}

	@Override
	public synchronized boolean containsItem(String url) {
		return items.containsKey(url);
	}

	@Override
	public synchronized void setItemFlag(String id, boolean flag) {
		CacheItemBuilder builder = new CacheItemBuilder(getItem(id));
		builder.downloaded = flag;
		items.put(id, builder.build());
	}

	synchronized void write(DataOutputStream out) throws IOException {
		// Record layout: url, state name, position, downloaded flag, path; read takes the same
		// order. writeUTF throws for a string longer than 65535 encoded bytes.
		out.writeInt(items.size());
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			CacheItem item = entry.getValue();
			out.writeUTF(entry.getKey());
			out.writeUTF(item.state.name());
			out.writeInt(item.position);
			out.writeBoolean(item.downloaded);
			out.writeUTF(item.path);
		}
	}

	static AudioCacheMap read(DataInputStream in) throws IOException {
		AudioCacheMap map = new AudioCacheMap();
		// Counts down from the stored count, so a count of zero or less gives an empty map. An
		// unknown state name makes valueOf throw IllegalArgumentException, not IOException.
		for (int i = in.readInt(); i > 0; i--) {
			String url = in.readUTF();
			CacheItemBuilder builder = new CacheItemBuilder();
			builder.state = CacheState.valueOf(in.readUTF());
			builder.position = in.readInt();
			builder.downloaded = in.readBoolean();
			builder.path = in.readUTF();
			// Filled directly, so no listener is involved while loading.
			map.items.put(url, builder.build());
		}
		return map;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public synchronized void writeToParcel(Parcel dest, int flags) {
		// Count first, then each url followed by its item, the order createFromParcel reads.
		dest.writeInt(items.size());
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			dest.writeString(entry.getKey());
			entry.getValue().writeToParcel(dest, flags);
		}
	}

	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
		@Override
		public AudioCacheMap createFromParcel(Parcel parcel) {
			AudioCacheMap map = new AudioCacheMap();
			for (int i = parcel.readInt(); i > 0; i--) {
				// The key is read before the item, matching writeToParcel.
				map.items.put(parcel.readString(), new CacheItem(parcel));
			}
			return map;
		}

		@Override
		public AudioCacheMap[] newArray(int size) {
			return new AudioCacheMap[size];
		}
	};
}
