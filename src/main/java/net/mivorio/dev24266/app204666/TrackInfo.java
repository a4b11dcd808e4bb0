/*
 * Track text fields start as empty strings and entries as an empty list, so none starts null.
 */
package net.mivorio.dev24266.app204666;

import java.util.ArrayList;
import java.util.List;

final class TrackInfo {
	final TrackInfoParser parser;
	String title;
	String artist;
	String album;
	String genre;
	List entries;

	TrackInfo(TrackInfoParser parser) {
		this.parser = parser;
		title = "";
		artist = "";
		album = "";
		genre = "";
		entries = new ArrayList();
	}

}
