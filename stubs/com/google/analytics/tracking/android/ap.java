// Stand-in for the analytics service library: its manager. It keeps what it is given so a test
// can see it, and sends nothing.
package com.google.analytics.tracking.android;

import android.content.Context;

public class ap {

	private static ap instance;

	public boolean optedOut;
	public bn tracker;
	private as listener;

	public static synchronized ap a(Context context) {
		if (instance == null) {
			instance = new ap();
		}
		return instance;
	}

	/** The tracker for a tracking id. */
	public bn a(String trackingId) {
		if (tracker == null) {
			tracker = new bn(trackingId);
		}
		return tracker;
	}

	/** The listener told of opt-out changes. */
	public void a(as optOutListener) {
		listener = optOutListener;
	}

	/** Opts out of, or back in to, analytics. */
	public void b(boolean optOut) {
		optedOut = optOut;
		if (listener != null) {
			listener.a(optOut);
		}
	}
}
