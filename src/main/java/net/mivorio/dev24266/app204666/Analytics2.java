package net.mivorio.dev24266.app204666;

import android.content.Context;

/**
 * Singleton wrapper for Analytics base support.
 */
public final class Analytics2 {

	private com.google.analytics.tracking.android.bn tracker;
	private com.google.analytics.tracking.android.ap analyticsManager;
	Context appContext;

	private static boolean enabled = true;

	private Analytics2() {
	}

	Analytics2(byte b) {
		this();
	}

	/**
	 * The holder class is initialized on first use, so the instance is created the first time this
	 * is called.
	 */
	public static Analytics2 getInstance() {
		return AnalyticsHolder.instance;
	}

	public final void init(Context context) {

		// Read before appContext is assigned, so the listener and exception handler below are
		// installed only when no earlier call had set appContext, and repeated init calls do not
		// add them again.
		boolean havePar = this.appContext != null;

		// A null context or disabled analytics leaves the tracker and appContext unchanged.
		if (context != null && enabled) {

			this.appContext = context.getApplicationContext();

			analyticsManager = com.google.analytics.tracking.android.ap.a(context);

			// Identify this app to the Google Analytics server.
			this.tracker = analyticsManager.a("UA-XXXXXXXX-X");
			this.tracker.a(true);
			this.tracker.b("3.2.8");

		}

		if (!havePar && this.tracker != null) {
			// Forward opt-out changes to Analytics
			setDispatchListener(new OptOutListener(this));

			// Report uncaught exceptions through the tracker
			com.google.analytics.tracking.android.v.a().a(300);
			// The current default handler is passed in as an argument before being replaced.
			Thread.setDefaultUncaughtExceptionHandler(new com.google.analytics.tracking.android.s
					(this.tracker, com.google.analytics.tracking.android.v.a(),
							Thread.getDefaultUncaughtExceptionHandler(), this.appContext));
		}

	}

	/**
	 * Does nothing until init has created the manager.
	 */
	public final void setDispatchListener(com.google.analytics.tracking.android.as listener) {
		if (this.analyticsManager != null) {
			this.analyticsManager.a(listener);
		}
	}

	public final void trackScreen(String view) {
		this.sendScreenView(view);
	}

	/**
	 * Dropped silently before init or while disabled; a null label is replaced with the package
	 * name.
	 */
	public final void trackEvent(String category, String action, String label, Long value) {
		if (this.tracker != null && enabled) {
			if (label == null) label = "net.mivorio.dev24266.app204666";
            this.tracker.a(category, action, label, value);
		}
	}

	public final void setOptOut(boolean val) {
		if (this.analyticsManager != null) {
			this.analyticsManager.b(val);
		}
	}

	public final void trackEmptyEvent() {
		this.trackEvent("", "", "", 0L);
	}

	public final void sendScreenView(String view) {
		if (this.tracker != null && enabled) {
			this.tracker.c(view);
		}
	}

}
