package net.mivorio.dev24266.app204666;

/**
 * Holds the single AnalyticsTracker instance, created when this class is first loaded.
 */
final class AnalyticsHolder {

	public static final AnalyticsTracker instance = new AnalyticsTracker();
}
