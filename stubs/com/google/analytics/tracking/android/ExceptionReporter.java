// Stand-in for the analytics service library: the uncaught exception reporter. It records the
// exception as a hit on the tracker, then hands it on to the handler it replaced.
package com.google.analytics.tracking.android;

import android.content.Context;

/**
 * The dispatcher and context are ignored, unlike the library, which dispatches hits at once.
 */
public class ExceptionReporter implements Thread.UncaughtExceptionHandler {

	private final Tracker tracker;
	private final Thread.UncaughtExceptionHandler previous;

	public ExceptionReporter(Tracker tracker, GAServiceManager dispatcher,
			Thread.UncaughtExceptionHandler previous, Context context) {
		this.tracker = tracker;
		this.previous = previous;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		tracker.hits.add("exception:" + ex);
		if (previous != null) {
			previous.uncaughtException(thread, ex);
		}
	}
}
