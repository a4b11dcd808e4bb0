package net.mivorio.dev24266.app204666;

import android.media.MediaPlayer;

/**
 * <p>
 * Internal error handling and forwarding to the external error listener.
 * </p>
 */
final class PlaybackErrorListener implements MediaPlayer.OnErrorListener {
	/**
	 * Maintain a link to the underlying PlayerCore instance.
	 */
	final PlayerCore core;

	/**
	 * <p>
	 * Construct a listener for a {@link PlayerCore} instance.
	 * </p>
	 */
	PlaybackErrorListener(final PlayerCore core) {
		this.core = core;

		return;
	}

	/**
	 * <p>
	 * Handler which receives media player error callbacks.
	 * </p>
	 */
	@Override
	public final boolean onError(final MediaPlayer player, int what, int extra) {
		// The core enters ERROR whether or not an external listener exists.
		this.core.setState(PlayerState.ERROR);

		// With no listener this returns false, which MediaPlayer treats as unhandled, so it then
		// calls its completion listener.
		return ((this.core.onErrorListener != null) ? (this.core.onErrorListener.onError(player, what,
				extra)) : (false));
	}
}
