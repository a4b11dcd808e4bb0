/*
 * Connects the page to the audio service. On connect it stores the service and sets the bound
 * flag, lets the activity and its views react, and shows the paused display if the service is
 * paused. It then settles which playlist the page and the service share, and finally syncs the
 * player state. On disconnect nothing is unbound or released.
 */
package net.mivorio.dev24266.app204666;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Keeps only the activity. All state it writes lives in that activity's fields.
 */
final class Audio23288_AudioServiceConnection implements ServiceConnection {

	final Audio23288 audio;

	Audio23288_AudioServiceConnection(Audio23288 audio) {
		this.audio = audio;
	}

	@Override
	public final void onServiceConnected(ComponentName className, IBinder binder) {
		// Expects the in-process LocalBinder. Any other binder type throws ClassCastException.
		audio.audioService = (AudioService)((LocalBinder)binder).getService();
		// The field and the flag are both set before onServiceBound and the view updates below
		// run, so those steps can already see the connected service.
		audio.serviceBound = true;
		audio.onServiceBound();

		Audio23288.updateViews();

		if (audio.audioService.getState() == PlaybackState.Paused) {
			Audio23288.onPaused(audio);
		}

		// audioService was assigned above, so this test only guards against getService having
		// returned null. With no page playlist yet, the service keeps whatever it holds.
		if (audio.playlist != null && audio.audioService != null) {
			Playlist servicePlaylist = audio.audioService.getPlaylist();
			// A non-empty service playlist is adopted when it is this page's, with the same or other
			// tracks, and another page's leaves both unchanged. A null or empty service playlist is
			// replaced with the current one.
			if (servicePlaylist != null && servicePlaylist.size()
					!= 0) {
				if (audio.playlist.isSamePlaylist(servicePlaylist)) {
					audio.playlist = servicePlaylist;
					audio.audioService.syncPlaylist();
					audio.audioService.setPlaybackIndex(Audio23288.getPlaybackIndex());
					PlaylistAdapter adapter = (PlaylistAdapter) audio.getListAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}
			} else {
				audio.audioService.setPlaylist(audio.playlist);
				audio.audioService.syncPlaylist();
				audio.audioService.setPlaybackIndex(Audio23288.getPlaybackIndex());
			}
		}

		// Runs last, so the player display follows whichever playlist the steps above settled on.
		Audio23288.syncPlayerState(audio);

	}

	@Override
	public final void onServiceDisconnected(ComponentName className) {
		// Only the flag is cleared, and audioService keeps its last reference.
		audio.serviceBound = false;
	}

}
