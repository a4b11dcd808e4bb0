package net.mivorio.dev24266.app204666;

/**
 * Singleton wrapper for base Constants support.
 */
public final class ConstantsBase {

	/**
	 * Used by ConstantsHolder to create the single instance.
	 */
	ConstantsBase() {
	}

}
