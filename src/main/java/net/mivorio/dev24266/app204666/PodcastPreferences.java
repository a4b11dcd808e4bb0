/*
 * Reads the playback mode from the app's default shared preferences and falls back to STREAM when
 * the key has never been written.
 */
package net.mivorio.dev24266.app204666;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The audio settings that MivorioPreferencesActivity shows.
 */
final class PodcastPreferences {

	/** The "playback_mode" preference: a PlaybackMode name, STREAM when unset. */
	static PlaybackMode getPlaybackMode(Context context) {
		String mode = PreferenceManager.getDefaultSharedPreferences(context).getString("playback_mode",
				PlaybackMode.STREAM.name());
		// If the stored string names no PlaybackMode constant, valueOf throws
		// IllegalArgumentException.
		return PlaybackMode.valueOf(mode);
	}
}
