/*
 * Turns StreamInfo for a stream track into Audio23288's track-info text, then updates the fields,
 * marks the info as showing, shows dialog 2 and logs an analytics event.
 */
package net.mivorio.dev24266.app204666;

final class TrackInfoCallback implements StreamInfoCallback {

	final Audio23288 audio;
	final AudioItem track;

	TrackInfoCallback(Audio23288 audio, AudioItem track) {
		this.audio = audio;
		this.track = track;
	}

	@Override
	public final void onStreamInfo(StreamInfo result) {

		audio.removeDialog(3);

		Audio23288.clearTrackInfo(audio);

		// Compared by reference to StreamInfo.empty(); null or empty leaves just the title and
		// blank stream text.
		if (result != null && result != StreamInfo.empty()) {
			String newLine = System.getProperty("line.separator");
			String title = result.getDescription();
			// Description "Jazz" on track "Radio" gives "Radio", two line separators, then "Jazz".
			if (title.length() > 0) {
				audio.trackInfoTitle = track.getTitle() + newLine + newLine + title;
			} else {
				audio.trackInfoTitle = track.getTitle();
			}
			String status;
			// Any nonzero status counts as online.
			if (result.getOnlineStatus() != 0) {
				status = "Status: online";
			} else {
				status = "Status: offline";
			}
			audio.trackInfoShoutcast = status + newLine + "Current Listeners: " + result.getCurrentListeners()
					+ " (" + result.getUniqueListeners() + " unique)"
					+ newLine + "Peak Listeners: " + result.getPeakListeners()
					+ newLine + "Max Listeners: " + result.getMaxListeners()
					+ newLine + "Bitrate: " + result.getBitrate();
		} else {
			audio.trackInfoTitle = track.getTitle();
			audio.trackInfoShoutcast = "";
		}
		// A stream has no tags; its address stands as its description.
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoDescription = track.getStreamText();

		// Runs after every field above is set, so the display picks up the new values.
		Audio23288.updateTrackInfoFields(audio);

		audio.showingTrackInfo = true;

		Audio23288.resetTrackInfoState(audio);

		audio.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "7.html");
	}
}
