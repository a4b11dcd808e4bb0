// Stand-in for the analytics service library: its manager. It keeps what it is given so a test
// can see it, and sends nothing.
package com.google.analytics.tracking.android;

import android.content.Context;

public class GoogleAnalytics {

	/** The listener told of opt-out changes. */
	public interface AppOptOutCallback {
		void reportAppOptOut(boolean optedOut);
	}

	private static GoogleAnalytics instance;

	public boolean optedOut;
	public Tracker tracker;
	private AppOptOutCallback listener;

	public static synchronized GoogleAnalytics getInstance(Context context) {
		if (instance == null) {
			instance = new GoogleAnalytics();
		}
		return instance;
	}

	/** The tracker for a tracking id. */
	public Tracker getTracker(String trackingId) {
		// One tracker is kept whatever the id, unlike the library, which keeps one per id.
		if (tracker == null) {
			tracker = new Tracker(trackingId);
		}
		return tracker;
	}

	public void requestAppOptOut(AppOptOutCallback optOutListener) {
		listener = optOutListener;
	}

	/** Opts out of, or back in to, analytics. */
	public void setAppOptOut(boolean optOut) {
		optedOut = optOut;
		if (listener != null) {
			listener.reportAppOptOut(optOut);
		}
	}
}
