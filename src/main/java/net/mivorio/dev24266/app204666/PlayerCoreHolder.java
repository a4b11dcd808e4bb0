package net.mivorio.dev24266.app204666;

/**
 * <p>
 * Holds a reference to a {@link PlayerCore} instance.
 * </p>
 */
public final class PlayerCoreHolder {

	/**
	 * Set once at construction. The holder never swaps the core it wraps.
	 */
	final PlayerCore core;

	/**
	 * <p>
	 * Construct a new core holder for the specified underlying
	 * {@link PlayerCore} instance.
	 * </p>
	 */
	public PlayerCoreHolder(final PlayerCore core) {
		this.core = core;

		return;
	}
}
