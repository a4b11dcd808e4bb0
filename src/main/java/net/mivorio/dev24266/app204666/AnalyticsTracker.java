/*
 * Holds one Google Analytics tracker for the process. init builds the tracker from the application
 * context. The first call that creates a tracker also registers the opt-out listener, sets the
 * dispatch period and installs an ExceptionReporter as the default uncaught exception handler.
 * Screen views and events are sent only while a tracker exists and the static flag is set;
 * otherwise they are dropped.
 */
package net.mivorio.dev24266.app204666;

import android.content.Context;

import com.google.analytics.tracking.android.ExceptionReporter;
import com.google.analytics.tracking.android.GAServiceManager;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;

/**
 * Singleton wrapper for Analytics base support.
 */
public final class AnalyticsTracker {

	private Tracker tracker;
	private GoogleAnalytics analyticsManager;
	/**
	 * The application context rather than the calling activity, so the singleton keeps no page
	 * alive.
	 */
	Context appContext;

	private static boolean enabled = true;

	/**
	 * Package-private; other code reaches the instance through getInstance.
	 */
	AnalyticsTracker() {
	}

	/**
	 * The holder class is initialized on first use, so the instance is created the first time this
	 * is called.
	 */
	public static AnalyticsTracker getInstance() {
		return AnalyticsHolder.instance;
	}

	public final void init(Context context) {

		// Read before appContext is assigned, so the listener and exception handler below are
		// installed only when no earlier call had set appContext, and repeated init calls do not
		// add them again.
		boolean hadContext = this.appContext != null;

		// A null context or disabled analytics leaves the tracker and appContext unchanged.
		if (context != null && enabled) {

			// Reassigned on every init that has a context, and the tracker is fetched again each
			// time as well.
			this.appContext = context.getApplicationContext();

			analyticsManager = GoogleAnalytics.getInstance(context);

			// Identify this app to the Google Analytics server.
			this.tracker = analyticsManager.getTracker("UA-XXXXXXXX-X");
			// Every hit from this tracker asks for IP anonymization.
			this.tracker.setAnonymizeIp(true);
			this.tracker.setAppVersion("3.2.8");

		}

		// The dispatch period is in seconds, so queued hits go out every 300 seconds. All three
		// setups sit behind this one guard, so they run at most once.
		if (!hadContext && this.tracker != null) {
			// Forward opt-out changes to Analytics
			setDispatchListener(new OptOutListener(this));

			// Report uncaught exceptions through the tracker
			GAServiceManager.getInstance().setDispatchPeriod(300);
			// The current default handler is passed in as an argument before being replaced.
			Thread.setDefaultUncaughtExceptionHandler(new ExceptionReporter(this.tracker,
					GAServiceManager.getInstance(), Thread.getDefaultUncaughtExceptionHandler(),
					this.appContext));
		}

	}

	/**
	 * Does nothing until init has created the manager.
	 */
	public final void setDispatchListener(GoogleAnalytics.AppOptOutCallback listener) {
		if (this.analyticsManager != null) {
			this.analyticsManager.requestAppOptOut(listener);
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
            this.tracker.sendEvent(category, action, label, value);
		}
	}

	public final void setOptOut(boolean val) {
		// Before init has created the manager the call is ignored, so an opt-out set that early is
		// lost.
		if (this.analyticsManager != null) {
			this.analyticsManager.setAppOptOut(val);
		}
	}

	public final void trackEmptyEvent() {
		// Category, action and label are empty and the value is 0. An empty label is not null, so
		// it is kept rather than replaced by the package name.
		this.trackEvent("", "", "", 0L);
	}

	public final void sendScreenView(String view) {
		if (this.tracker != null && enabled) {
			this.tracker.sendView(view);
		}
	}

}
