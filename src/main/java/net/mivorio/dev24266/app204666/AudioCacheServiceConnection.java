/*
 * Binding callback that gives an audio service its local cache service. On connect it unwraps the
 * binder and marks the cache bound; on disconnect it clears both again.
 */
package net.mivorio.dev24266.app204666;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class AudioCacheServiceConnection
    implements ServiceConnection
{

    final AudioService service;

    AudioCacheServiceConnection(AudioService service)
    {
        this.service = service;
    }

    @Override
    public final void onServiceConnected(ComponentName componentName, IBinder iBinder)
    {
        // Requires the binder to be a LocalBinder whose service is an AudioCacheService, or the
        // casts throw ClassCastException.
        service.cacheService = (AudioCacheService)((LocalBinder)iBinder).getService();
        service.cacheBound = true;
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentName)
    {
        service.cacheBound = false;
        service.cacheService = null;
    }
}
