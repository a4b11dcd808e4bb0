package net.mivorio.dev24266.app204666;

final class OptOutListener implements com.google.analytics.tracking.android.as {

	final Analytics2 outer;

	OptOutListener(Analytics2 analytics2) {
		outer = analytics2;
	}

	/**
	 * Analytics is enabled exactly when the user has not opted out.
	 */
	@Override
	public final void a(boolean optedOut) {
		Analytics.setEnabled(outer.appContext, !optedOut);
	}

}
