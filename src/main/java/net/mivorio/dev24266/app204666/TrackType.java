/*
 * Maps a track kind's name from the page resources to a constant, and answers what a track of that
 * kind allows; each check is true for a fixed set of constants.
 */
package net.mivorio.dev24266.app204666;

import java.util.Locale;

/**
 * A track's kind, named in lower case in a page's track types array.
 */
enum TrackType {
	/** A file shipped in the assets, in the playlist's folder. */
	ASSET,
	/** A file at a URL, played from the web or downloaded first. */
	URL,
	/** A live stream at a URL. */
	STREAM,
	/** A remote playlist file whose entries become the tracks when the playlist is expanded. */
	PLAYLIST;

	static TrackType fromName(String name) {
		// Trims and upper-cases with Locale.US, so " Asset " gives ASSET whatever the device
		// locale; an unknown name throws IllegalArgumentException.
		return valueOf(name.trim().toUpperCase(Locale.US));
	}

	boolean isLiveStream() {
		return this == STREAM;
	}

	boolean isAsset() {
		return this == ASSET;
	}

	/** Whether the track's address is a web address. */
	boolean isUrl() {
		// PLAYLIST returns false here, even though its entries are fetched from the web.
		return this == URL || this == STREAM;
	}

	boolean isDownloadable() {
		return this == URL;
	}

	boolean isExpandable() {
		return this == PLAYLIST;
	}
}
