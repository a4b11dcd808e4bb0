/*
 * Turns a millisecond position into a clock string and drops the fraction of a second.
 */
package net.mivorio.dev24266.app204666;

import java.util.Locale;

/**
 * Playback times as the pages show them: "m:ss", or "h:mm:ss" from an hour on.
 */
final class TimeFormatter {

	static String format(int millis) {
		// Negative input counts as 0. For example, 3725000 ms gives 3725 s, which is 1 h, 2 min
		// and 5 s and so "1:02:05"; 1500 ms gives "0:01".
		int seconds = Math.max(millis, 0) / 1000;
		int hours = seconds / 3600;
		int minutes = (seconds / 60) % 60;
		if (hours > 0) {
			return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
		}
		return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
	}
}
