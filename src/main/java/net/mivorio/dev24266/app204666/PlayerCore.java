/*
 * Wraps one MediaPlayer and mirrors its state in a PlayerState field, so each call checks the
 * mirror first and quietly does nothing, or answers -1 or false, when MediaPlayer would not allow
 * it. Playing runs reset, set data source, then an asynchronous prepare that leaves the state
 * PREPARING. The player's own prepared callback then records PREPARED and forwards to
 * onPreparedListener, which is where start() first takes effect.
 */
package net.mivorio.dev24266.app204666;

import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;

import java.io.IOException;

/**
 * <p>
 * A MediaPlayer that keeps track of its own {@link PlayerState}, so that a call that is not
 * allowed in the current state is skipped instead of throwing, and a query gets -1 or false.
 * </p>
 */
final class PlayerCore {
	private final MediaPlayer player = new MediaPlayer();
	/**
	 * Changed only after the MediaPlayer call returns, so a call that throws leaves the previous
	 * state recorded.
	 */
	private PlayerState state = PlayerState.IDLE;
	MediaPlayer.OnErrorListener onErrorListener;
	MediaPlayer.OnCompletionListener onCompletionListener;
	/**
	 * May be null. It runs after the state is already PREPARED, so a start() made inside it plays.
	 */
	MediaPlayer.OnPreparedListener onPreparedListener;

	PlayerCore() {
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnErrorListener(new PlaybackErrorListener(this));
		player.setOnCompletionListener(new ProgressCompletionListener(this));
		player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				setState(PlayerState.PREPARED);
				if (onPreparedListener != null) {
					onPreparedListener.onPrepared(mp);
				}
			}
		});
	}

	void setState(PlayerState state) {
		this.state = state;
	}

	PlayerState getState() {
		return state;
	}

	/** Prepared, so that position and duration can be asked. */
	boolean isPrepared() {
		return state == PlayerState.PREPARED || state == PlayerState.STARTED || state == PlayerState.PAUSED
				|| state == PlayerState.PLAYBACK_COMPLETED;
	}

	boolean isPlaying() {
		return state == PlayerState.STARTED;
	}

	/** Plays a file path or an address; preparing goes on in the background. */
	void play(String pathOrUrl) throws IOException {
		// Resetting first returns the player to idle, where MediaPlayer accepts a new data source.
		// If setDataSource throws, the state stays IDLE.
		reset();
		player.setDataSource(pathOrUrl);
		prepare();
	}

	/** Plays an asset. */
	void play(AssetFileDescriptor asset) throws IOException {
		reset();
		try {
			player.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
		} finally {
			// The descriptor is closed whether or not setDataSource succeeds.
			asset.close();
		}
		prepare();
	}

	private void prepare() {
		state = PlayerState.INITIALIZED;
		player.prepareAsync();
		state = PlayerState.PREPARING;
	}

	void start() {
		// Called while still PREPARING, this does nothing, and the track stays silent until start
		// is called again after preparing ends.
		if (isPrepared()) {
			player.start();
			state = PlayerState.STARTED;
		}
	}

	void pause() {
		if (state == PlayerState.STARTED) {
			player.pause();
			state = PlayerState.PAUSED;
		}
	}

	void stop() {
		// After STOPPED the player no longer counts as prepared, so start, seekTo and the queries
		// are skipped until play runs again.
		if (isPrepared() || state == PlayerState.PREPARING) {
			player.stop();
			state = PlayerState.STOPPED;
		}
	}

	void reset() {
		if (state != PlayerState.IDLE && state != PlayerState.RELEASED) {
			player.reset();
			state = PlayerState.IDLE;
		}
	}

	void release() {
		player.release();
		state = PlayerState.RELEASED;
	}

	void seekTo(int millis) {
		if (isPrepared()) {
			player.seekTo(millis);
		}
	}

	int getCurrentPosition() {
		return isPrepared() ? player.getCurrentPosition() : -1;
	}

	int getDuration() {
		return isPrepared() ? player.getDuration() : -1;
	}

	void setVolume(float volume) {
		if (state != PlayerState.RELEASED && state != PlayerState.ERROR) {
			player.setVolume(volume, volume);
		}
	}
}
