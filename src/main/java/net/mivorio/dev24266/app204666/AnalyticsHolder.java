package net.mivorio.dev24266.app204666;

/**
 * Holds the single Analytics2 instance, created when this class is first loaded.
 */
final class AnalyticsHolder {

	public static final Analytics2 instance = new Analytics2((byte) 0);
}
