/*
 * Mirrors Google Analytics opt-out into Analytics: enabled for the tracker's app context only when
 * optedOut is false.
 */
package net.mivorio.dev24266.app204666;

import com.google.analytics.tracking.android.GoogleAnalytics;

final class OptOutListener implements GoogleAnalytics.AppOptOutCallback {

	final AnalyticsTracker outer;

	OptOutListener(AnalyticsTracker tracker) {
		outer = tracker;
	}

	@Override
	public final void reportAppOptOut(boolean optedOut) {
		Analytics.setEnabled(outer.appContext, !optedOut);
	}

}
