package net.mivorio.dev24266.app204666;

import android.media.MediaPlayer;

/**
 * <p>
 * Listener which gets fired when the end of a track is reached. Forwards the
 * signal to the external listener.
 * </p>
 */
final class ProgressCompletionListener implements MediaPlayer.OnCompletionListener {
	/**
	 * Maintain a link to the underlying PlayerCore instance.
	 */
	final PlayerCore core;

	/**
	 * <p>
	 * Construct a new completion listener for the given {@link PlayerCore}
	 * instance.
	 * </p>
	 */
	ProgressCompletionListener(final PlayerCore core) {
		this.core = core;

		return;
	}

	/**
	 * <p>
	 * Turn player into completed state, and inform the user-defined
	 * {@link MediaPlayer.OnCompletionListener}, if any.
	 * </p>
	 */
	@Override
	public final void onCompletion(final MediaPlayer player) {
		// The state is set before the user listener runs, so a listener that queries the core
		// already sees PLAYBACK_COMPLETED.
		this.core.setState(PlayerState.PLAYBACK_COMPLETED);

		// Forwarding is optional. With no listener set, only the state changes.
		if (this.core.onCompletionListener != null) {
			this.core.onCompletionListener.onCompletion(player);
		}

		return;
	}
}
