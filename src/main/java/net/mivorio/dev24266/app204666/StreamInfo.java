/*
 * Holds one reading of a stream's status as final fields copied from a StreamInfoBuilder. To
 * change a value, callers copy the instance into a builder, set the fields and build a new one.
 */
package net.mivorio.dev24266.app204666;

/**
 * A live stream: the station's playlist address (source) and the stream address it resolves to
 * (url), and the status that the stream's server reports in its Shoutcast 7.html page. Immutable:
 * a change goes through StreamInfoBuilder.
 */
final class StreamInfo {
	/**
	 * Built from a builder made from null, so its strings are "" and every number is 0, which
	 * makes isOnline() false.
	 */
	private static final StreamInfo EMPTY = new StreamInfoBuilder(null).build();

	final String source;
	final String url;
	final int currentListeners;
	final int onlineStatus;
	final int peakListeners;
	final int maxListeners;
	final int uniqueListeners;
	final int bitrate;
	/** The title of what the stream plays now. */
	final String description;

	StreamInfo(StreamInfoBuilder builder) {
		source = builder.source;
		url = builder.url;
		currentListeners = builder.currentListeners;
		onlineStatus = builder.onlineStatus;
		peakListeners = builder.peakListeners;
		maxListeners = builder.maxListeners;
		uniqueListeners = builder.uniqueListeners;
		bitrate = builder.bitrate;
		description = builder.description;
	}

	/** The shared instance that stands for "no status"; callers compare by identity. */
	static StreamInfo empty() {
		return EMPTY;
	}

	String getSource() {
		return source;
	}

	String getUrl() {
		return url;
	}

	int getCurrentListeners() {
		return currentListeners;
	}

	int getOnlineStatus() {
		return onlineStatus;
	}

	boolean isOnline() {
		// Any nonzero status counts as online; 0, the empty instance's value, does not.
		return onlineStatus != 0;
	}

	int getPeakListeners() {
		return peakListeners;
	}

	int getMaxListeners() {
		return maxListeners;
	}

	int getUniqueListeners() {
		return uniqueListeners;
	}

	int getBitrate() {
		return bitrate;
	}

	String getDescription() {
		return description;
	}
}
