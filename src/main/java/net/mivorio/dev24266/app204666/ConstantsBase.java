package net.mivorio.dev24266.app204666;

/**
 * Singleton wrapper for base Constants support.
 */
public final class ConstantsBase {

	private ConstantsBase() {

	}

	/**
	 * Used by ConstantsHolder to create the single instance.
	 */
	ConstantsBase(byte b) {
		this();
	}

}
