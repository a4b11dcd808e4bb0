/*
 * Holds one audio cache entry: play position, state, downloaded flag and file path, built from a
 * CacheItemBuilder or read back from a Parcel.
 */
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
	final CacheState state;
	/** Set when a download completes, cleared once the item has been played through. */
	final boolean downloaded;
	/** Path of the cached file. */
	final String path;

	CacheItem(CacheItemBuilder builder) {
		position = builder.position;
		state = builder.state;
		downloaded = builder.downloaded;
		path = builder.path;
	}

	/**
	 * Reads the fields in the order writeToParcel writes them: position, state name, flag as 0 or
	 * 1, then path; changing one side alone garbles every later field.
	 */
	CacheItem(Parcel parcel) {
		position = parcel.readInt();
		state = CacheState.valueOf(parcel.readString());
		downloaded = parcel.readInt() != 0;
		path = parcel.readString();
	}

	/** The stand-in for an url that the map does not hold. */
	static CacheItem empty() {
		CacheItemBuilder builder = new CacheItemBuilder();
		builder.state = CacheState.NONE;
		return builder.build();
	}

	CacheState getState() {
		return state;
	}

	boolean isComplete() {
		// Position is a percentage, so 100 or more counts as played through, while 99 does not.
		return position >= 100;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(position);
		// The state travels as its name, so valueOf on the reading side needs a constant of that
		// name to still exist.
		dest.writeString(state.name());
		dest.writeInt(downloaded ? 1 : 0);
		dest.writeString(path);
	}
}
