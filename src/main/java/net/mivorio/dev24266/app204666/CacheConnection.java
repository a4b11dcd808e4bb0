/*
 * Binds the Audio23290 page to the cache service: on connect it stores the service in the page and
 * switches it to that page's own cache file, and on disconnect it clears the page's reference.
 */
package net.mivorio.dev24266.app204666;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * The Audio23290 page's link to the AudioCacheService, which it points at the page's own cache
 * file.
 */
final class CacheConnection implements ServiceConnection {

	final Audio23290 audio;

	CacheConnection(Audio23290 audio) {
		this.audio = audio;
	}

	@Override
	public final void onServiceConnected(ComponentName className, IBinder binder) {
		// The cast works because LocalBinder hands a same-process client the service object
		// itself.
		audio.audioCacheService = (AudioCacheService) ((LocalBinder) binder).getService();
		audio.audioCacheService.switchCache("Audio23290_cache.dat");
	}

	@Override
	public final void onServiceDisconnected(ComponentName className) {
		audio.audioCacheService = null;
	}
}
