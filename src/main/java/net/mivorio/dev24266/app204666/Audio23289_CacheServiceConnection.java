/*
 * Links the activity to the audio cache service. On connect it takes the service from the local
 * binder, marks it bound and points it at this activity's cache file. On disconnect it marks the
 * service unbound and clears the activity's cache state.
 */
package net.mivorio.dev24266.app204666;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Audio23289_CacheServiceConnection implements ServiceConnection
{
   Audio23289_CacheServiceConnection( Audio23289 activity )
   {
      this.activity = activity;
   }

   public final void onServiceConnected( ComponentName name, IBinder binder )
   {
      // The cast assumes a LocalBinder whose getService returns an AudioCacheService; any other
      // binder throws ClassCastException here.
      activity.audioCacheService = (AudioCacheService) ((LocalBinder) binder).getService();
      // Right after binding, the cache is switched to this activity's own file.
      activity.cacheServiceBound = true;

      // Tie the cache service to the specified filename
      activity.audioCacheService.switchCache( "Audio23289_cache.dat" );
   }

   public final void onServiceDisconnected( ComponentName name )
   {
      // On disconnect, the flag and cache state are cleared, but audioCacheService itself stays
      // set.
      activity.cacheServiceBound = false;
      Audio23289.clearCacheState( activity );
   }

   private Audio23289 activity;
}
