/*
 * Holds mutable copies of every StreamInfo field, which callers set directly; build() then fixes
 * them into a new StreamInfo.
 */
package net.mivorio.dev24266.app204666;

/**
 * Makes a {@link StreamInfo}, starting from a copy of another one (or from nothing).
 */
final class StreamInfoBuilder {
	/**
	 * Strings start as "" rather than null, so a builder made from null never yields null strings.
	 */
	String source = "";
	String url = "";
	int currentListeners;
	int onlineStatus;
	int peakListeners;
	int maxListeners;
	int uniqueListeners;
	int bitrate;
	String description = "";

	StreamInfoBuilder(StreamInfo info) {
		if (info != null) {
			source = info.source;
			url = info.url;
			currentListeners = info.currentListeners;
			onlineStatus = info.onlineStatus;
			peakListeners = info.peakListeners;
			maxListeners = info.maxListeners;
			uniqueListeners = info.uniqueListeners;
			bitrate = info.bitrate;
			description = info.description;
		}
	}

	StreamInfo build() {
		return new StreamInfo(this);
	}
}
