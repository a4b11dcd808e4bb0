package net.mivorio.dev24266.app204666;

/**
 * <p>
 * All states of the player state machine.
 * </p>
 */
public enum PlayerState {

	/**
	 * Media player instance is idle.
	 */
	IDLE,

	/**
	 * Media player instance has entered an error state.
	 */
	ERROR,

	/**
	 * Media player instance has been initialized with a data source.
	 */
	INITIALIZED,

	/**
	 * Media player instance is currently preparing the data source.
	 */
	PREPARING,

	/**
	 * Media player instance has finished preparing the data source.
	 */
	PREPARED,

	/**
	 * Media player is currently playing.
	 */
	STARTED,

	/**
	 * Media player is currently stopped.
	 */
	STOPPED,

	/**
	 * Media player has reached the end of the current track.
	 */
	PLAYBACK_COMPLETED,

	/**
	 * Media player is currently paused.
	 */
	PAUSED,

	/**
	 * Media player resources have been released.
	 */
	RELEASED;
}
