/*
 * Answers from the active network alone and from the cellular_downloads preference, which reads as
 * false while unset.
 */
package net.mivorio.dev24266.app204666;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

/**
 * Whether downloads may run now: always on Wi-Fi or Ethernet, on other networks only when the
 * user allows cellular downloads.
 */
final class NetworkChecker {

	static final String PREF_CELLULAR_DOWNLOADS = "cellular_downloads";

	/** The callers pass no context: AudioCacheService hands over the application's as it is created. */
	static Context context;

	static boolean isAvailable() {
		NetworkInfo info = getActiveNetworkInfo();
		// Example: connected mobile data with the preference off gives false, and the same
		// connection with it on gives true.
		return info != null && info.isConnected() && (isWifiConnected() || isCellularAllowed());
	}

	static boolean isWifiConnected() {
		NetworkInfo info = getActiveNetworkInfo();
		// Ethernet counts as Wi-Fi here, so a wired connection never needs the cellular setting.
		return info != null && info.isConnected()
				&& (info.getType() == ConnectivityManager.TYPE_WIFI || info.getType() == ConnectivityManager.TYPE_ETHERNET);
	}

	static boolean isCellularAllowed() {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PREF_CELLULAR_DOWNLOADS, false);
	}

	private static NetworkInfo getActiveNetworkInfo() {
		// Needs context to be set first; every check here goes through this lookup or through the
		// preferences read from it.
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm.getActiveNetworkInfo();
	}
}
