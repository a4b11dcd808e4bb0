/*
 * Routes the pages' analytics calls to the AnalyticsTracker singleton behind one static enabled
 * flag. initialize must run first: it loads the opt-out preference into that flag and sets up the
 * tracker. Until initialize runs, the flag defaults to true.
 */
package net.mivorio.dev24266.app204666;

import android.app.Activity;
import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Static facade that the pages call; hands sessions and events on to AnalyticsTracker unless the user
 * has opted out in the preferences.
 */
final class Analytics {

	static final String PREF_OPT_OUT = "analytics_opt_out";

	/**
	 * Shared by the whole process. Each page's initialize overwrites it from the preference, so a
	 * setEnabled change lasts only until the next initialize.
	 */
	private static boolean enabled = true;

	static void initialize(Context context) {
		enabled = !PreferenceManager.getDefaultSharedPreferences(context)
				.getBoolean(PREF_OPT_OUT, false);
		AnalyticsTracker.getInstance().init(context);
	}

	static void setEnabled(Context context, boolean isEnabled) {
		enabled = isEnabled;
	}

	static void startSession(Activity activity, String screen) {
		if (enabled) {
			AnalyticsTracker.getInstance().trackScreen(screen);
		}
	}

	/**
	 * An empty event closes the session that startSession opened.
	 */
	static void endSession(Activity activity) {
		if (enabled) {
			AnalyticsTracker.getInstance().trackEmptyEvent();
		}
	}

	static void trackEvent(String category, String action, String label) {
		if (enabled) {
			AnalyticsTracker.getInstance().trackEvent(category, action, label, null);
		}
	}

	/**
	 * Behaves exactly like trackEvent.
	 */
	static void logEvent(String category, String action, String label) {
		trackEvent(category, action, label);
	}
}
