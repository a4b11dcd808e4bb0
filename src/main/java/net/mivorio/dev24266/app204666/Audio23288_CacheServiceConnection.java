/*
 * Connects the page to the download cache service. On connect it stores the service, sets the
 * bound flag and switches the service to this page's cache file. On disconnect it clears the flag
 * and lets the activity react.
 */
package net.mivorio.dev24266.app204666;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Audio23288_CacheServiceConnection implements ServiceConnection {

	final Audio23288 audio;

	Audio23288_CacheServiceConnection(Audio23288 audio) {
		this.audio = audio;
	}

	@Override
	public final void onServiceConnected(ComponentName className, IBinder binder) {
		// A binder that is not a LocalBinder makes this cast throw ClassCastException.
		audio.audioCacheService = (AudioCacheService)((LocalBinder)binder).getService();
		audio.cacheBound = true;
		// Points the cache service at this activity's own cache file as soon as it binds.
		audio.audioCacheService.switchCache("Audio23288_cache.dat");
	}

	@Override
	public final void onServiceDisconnected(ComponentName className) {
		audio.cacheBound = false;
		Audio23288.onCacheDisconnected(audio);
	}

}
