/*
 * Carries the tags and stream address found by one lookup as final fields copied from a
 * TrackMetadataBuilder; any tag the lookup did not find stays null.
 */
package net.mivorio.dev24266.app204666;

/**
 * What a lookup found about a track (its tags) or a station (its stream address). Immutable: it is
 * made by TrackMetadataBuilder.
 */
final class TrackMetadata {
	/**
	 * Built without calling any setter, so every field is null; callers recognise it by identity
	 * rather than by checking its fields.
	 */
	private static final TrackMetadata EMPTY = new TrackMetadataBuilder().build();

	final String title;
	final String artist;
	final String album;
	final String year;
	final String duration;
	final String genre;
	final String url;

	TrackMetadata(TrackMetadataBuilder builder) {
		title = builder.title;
		artist = builder.artist;
		album = builder.album;
		year = builder.year;
		duration = builder.duration;
		genre = builder.genre;
		url = builder.url;
	}

	/** The shared instance that stands for "nothing found"; callers compare by identity. */
	static TrackMetadata empty() {
		return EMPTY;
	}

	String getTitle() {
		return title;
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

	String getUrl() {
		return url;
	}
}
