/*
 * Reads the playlist line by line in UTF-8 and keeps the latest #EXTINF title until the next
 * address line uses it. Once every line has been read, it copies the playlist's artist and album
 * onto every entry.
 */
package net.mivorio.dev24266.app204666;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Reads an extended M3U playlist into a {@link TrackInfo}: its title (#PLAYLIST), artist
 * (#EXTART), album (#EXTALB) and genre (#EXTGENRE), and one entry, an {@link AudioItem} to
 * download, for each address, titled by the #EXTINF line before it.
 */
final class TrackInfoParser {

	/** Relative addresses are resolved against the playlist's own address. */
	TrackInfo parse(InputStream in, String baseUrl) throws IOException {
		TrackInfo info = new TrackInfo(this);
		BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
		// Holds the pending #EXTINF title; it is reset after each address, so it titles only the
		// address that follows it.
		String entryTitle = "";
		String line;
		while ((line = reader.readLine()) != null) {
			line = line.trim();
			if (line.startsWith("#EXTINF:")) {
				// The title is whatever follows the first comma, so "#EXTINF:12,E4 Tone" gives "E4
				// Tone".
				entryTitle = line.substring(line.indexOf(',') + 1).trim();
			} else if (line.startsWith("#PLAYLIST:")) {
				info.title = valueOf(line);
			} else if (line.startsWith("#EXTART:")) {
				info.artist = valueOf(line);
			} else if (line.startsWith("#EXTALB:")) {
				info.album = valueOf(line);
			} else if (line.startsWith("#EXTGENRE:")) {
				info.genre = valueOf(line);
			} else if (line.length() > 0 && !line.startsWith("#")) {
				// Any non-blank line that does not start with # is an address; other # lines and
				// blank lines are ignored.
				String uri = NetworkUtils.resolveUrl(line, baseUrl);
				if (entryTitle.length() == 0) {
					// Without an #EXTINF title, the entry is named after the last path segment, so
					// ".../tone_g4.ogg" gives "tone_g4.ogg".
					entryTitle = uri.substring(uri.lastIndexOf('/') + 1);
				}
				info.entries.add(new AudioItem(uri, entryTitle, "", TrackType.URL));
				entryTitle = "";
			}
		}
		// This runs after the loop, so tags that appear after the entries still reach them; a tag
		// given twice keeps its last value.
		for (Object entry : info.entries) {
			((AudioItem) entry).artist = info.artist;
			((AudioItem) entry).album = info.album;
		}
		return info;
	}

	/**
	 * Takes everything after the first colon and trims it, so "#EXTART: Tones Inc" gives "Tones
	 * Inc".
	 */
	private static String valueOf(String line) {
		return line.substring(line.indexOf(':') + 1).trim();
	}
}
