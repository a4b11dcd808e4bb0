package net.mivorio.dev24266.app204666;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * <p>
 * Creator implementation which makes {@link Playlist} objects transportable as
 * parcels.
 * </p>
 */
final class PlaylistCreator implements Parcelable.Creator {
	/**
	 * <p>
	 * Create a single {@link Playlist} object from the given {@link Parcel}.
	 * </p>
	 */
	@Override
	public final Object createFromParcel(Parcel source) {
		// The Parcel constructor must read fields in the same order the Playlist writes them.
		return (new Playlist(source));
	}

	/**
	 * <p>
	 * Create an array of {@link Playlist} objects of the given size.
	 * </p>
	 */
	@Override
	public final Object[] newArray(int size) {
		// The array is typed as Playlist, so casts to Playlist[] succeed. Its elements start as
		// null.
		return (new Playlist[size]);
	}
}
