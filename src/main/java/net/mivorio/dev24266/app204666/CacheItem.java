package net.mivorio.dev24266.app204666;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One entry of the audio cache map. Immutable: a change goes through CacheItemBuilder.
 */
final class CacheItem implements Parcelable {

	public static final Parcelable.Creator CREATOR = new CacheItemCreator();

	/** How far the item has been played, in percent. */
	final int position;
	final CacheState source;
	/** Set when a download completes, cleared once the item has been played through. */
	final boolean enabled;
	/** Path of the cached file. */
	final String name;

	CacheItem(CacheItemBuilder builder) {
		position = builder.position;
		source = builder.source;
		enabled = builder.enabled;
		name = builder.name;
	}

	CacheItem(Parcel parcel) {
		position = parcel.readInt();
		source = CacheState.valueOf(parcel.readString());
		enabled = parcel.readInt() != 0;
		name = parcel.readString();
	}

	/** The stand-in for an url that the map does not hold. */
	static CacheItem empty() {
		CacheItemBuilder builder = new CacheItemBuilder();
		builder.source = CacheState.NONE;
		return builder.build();
	}

	CacheState getState() {
		return source;
	}

	boolean isComplete() {
		return position >= 100;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(position);
		dest.writeString(source.name());
		dest.writeInt(enabled ? 1 : 0);
		dest.writeString(name);
	}
}
