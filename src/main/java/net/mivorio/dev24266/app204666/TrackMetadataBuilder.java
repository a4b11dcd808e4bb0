/*
 * Each setter stores its value and returns the builder, so a lookup chains setters and ends with
 * build(), which copies the current fields into a new TrackMetadata.
 */
package net.mivorio.dev24266.app204666;

/**
 * Collects the fields of a {@link TrackMetadata}; a tag that is absent stays null.
 */
final class TrackMetadataBuilder {
	String title;
	String artist;
	String album;
	String year;
	String duration;
	String genre;
	String url;

	/**
	 * A setter called twice keeps the last value, and passing null clears the tag again.
	 */
	TrackMetadataBuilder setTitle(String title) {
		this.title = title;
		return this;
	}

	TrackMetadataBuilder setArtist(String artist) {
		this.artist = artist;
		return this;
	}

	TrackMetadataBuilder setAlbum(String album) {
		this.album = album;
		return this;
	}

	TrackMetadataBuilder setYear(String year) {
		this.year = year;
		return this;
	}

	TrackMetadataBuilder setDuration(String duration) {
		this.duration = duration;
		return this;
	}

	TrackMetadataBuilder setGenre(String genre) {
		this.genre = genre;
		return this;
	}

	TrackMetadataBuilder setUrl(String url) {
		this.url = url;
		return this;
	}

	TrackMetadata build() {
		return new TrackMetadata(this);
	}
}
