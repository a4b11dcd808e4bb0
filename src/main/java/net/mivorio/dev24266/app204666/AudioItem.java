/*
 * Describes one track. uri, title, description and type are fixed at construction and decide
 * identity. artist, album, year and options are set afterwards. The type decides the asset, url,
 * download and live-stream predicates. An item travels as a Parcel of eight strings, written in
 * the same order the creator reads them back.
 */
package net.mivorio.dev24266.app204666;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: an asset file, a file at a URL or a live stream.
 */
final class AudioItem implements Parcelable {
	/**
	 * Shared instance with every text empty and type ASSET.
	 */
	private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.ASSET);

	final String uri;
	final String title;
	final String description;
	final TrackType type;
	/**
	 * These fields are set after construction, default to empty text, and take no part in
	 * isSameAs.
	 */
	String artist = "";
	String album = "";
	String year = "";
	PlaylistPolicy options = PlaylistPolicy.AUTOMATIC;

	/** Null texts are kept as empty ones. */
	AudioItem(String uri, String title, String description, TrackType type) {
		this.uri = uri != null ? uri : "";
		this.title = title != null ? title : "";
		this.description = description != null ? description : "";
		// type is stored as given; writeToParcel calls type.name(), so it must not be null for an
		// item that is parcelled.
		this.type = type;
	}

	/** The item that stands for no track: it is the same as no track of a playlist. */
	static AudioItem empty() {
		return EMPTY;
	}

	static boolean isSame(AudioItem item, AudioItem other) {
		// False when either item is null.
		return item != null && item.isSameAs(other);
	}

	/** The same track: same address, title and type. */
	boolean isSameAs(AudioItem other) {
		// Description, artist, album, year and options are ignored, so an item whose metadata was
		// read again still counts as the same track. An item with empty uri and title of type
		// ASSET is the same as the empty item.
		return other != null && uri.equals(other.uri) && title.equals(other.title) && type == other.type;
	}

	/** The asset's file name in the playlist's folder, or the web address. */
	String getUri() {
		return uri;
	}

	/** The download cache knows a track by its address. */
	String getKey() {
		return uri;
	}

	String getTitle() {
		return title;
	}

	String getDescription() {
		return description;
	}

	String getArtist() {
		return artist;
	}

	String getAlbum() {
		return album;
	}

	String getYear() {
		return year;
	}

	TrackType getType() {
		return type;
	}

	PlaylistPolicy getOptions() {
		return options;
	}

	/** A live stream's address, else empty. */
	String getStreamText() {
		return type.isLiveStream() ? uri : "";
	}

	boolean isAsset() {
		return type.isAsset();
	}

	boolean isUrl() {
		return type.isUrl();
	}

	boolean isDownloadable() {
		return type.isDownloadable();
	}

	boolean isCacheable() {
		// Exactly the download rule: every downloadable track counts as cacheable.
		return isDownloadable();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The order must match createFromParcel's reads.
		dest.writeString(uri);
		dest.writeString(title);
		dest.writeString(description);
		dest.writeString(type.name());
		dest.writeString(artist);
		dest.writeString(album);
		dest.writeString(year);
		dest.writeString(options.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel source) {
			// Arguments are evaluated left to right, so the three readString calls yield uri,
			// title and description in that order. An unknown type or policy name makes valueOf
			// throw.
			AudioItem item = new AudioItem(source.readString(), source.readString(), source.readString(),
					TrackType.valueOf(source.readString()));
			item.artist = source.readString();
			item.album = source.readString();
			item.year = source.readString();
			item.options = PlaylistPolicy.valueOf(source.readString());
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
