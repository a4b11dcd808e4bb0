/*
 * Relays bind events to an Audio23290 page: on connect it stores the service taken from the
 * LocalBinder, marks the page bound, hands over the page's playlist and redraws the controls and
 * list. On disconnect it only clears the bound flag.
 */
package net.mivorio.dev24266.app204666;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.widget.BaseAdapter;

/**
 * The Audio23290 page's link to the AudioService: once bound, the page's playlist goes to the
 * service (unless the service plays another page's) and the controls show what plays.
 */
final class AudioConnection implements ServiceConnection {

	final Audio23290 audio;

	AudioConnection(Audio23290 audio) {
		this.audio = audio;
	}

	@Override
	public final void onServiceConnected(ComponentName className, IBinder binder) {
		// The cast assumes the binder is the LocalBinder that AudioService.onBind returns.
		audio.audioService = (AudioService) ((LocalBinder) binder).getService();
		audio.serviceBound = true;
		// A playlist still loading is handed over by the playlist manager's receiver
		audio.adoptPlaylist(audio.playlist);
		audio.updateSeekBar();
		audio.updateIndicators();
		// Blinks only when this page's playlist is the one the service holds and playback is
		// paused.
		if (audio.isPlaylistActive() && audio.audioService.isPaused()) {
			audio.startProgressBlink();
		}
		BaseAdapter adapter = (BaseAdapter) audio.getListAdapter();
		// The list may have no adapter yet; when it has one, its rows are redrawn to show what now
		// plays.
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public final void onServiceDisconnected(ComponentName className) {
		// audioService keeps its old reference; only the flag marks it unusable.
		audio.serviceBound = false;
	}
}
