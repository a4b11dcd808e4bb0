/*
 * A reply is used only if its filename equals service.loadingFileName. On LOADED, CANCELLED or
 * ERROR the receiver broadcasts the outcome and then clears loading and loadingFileName, which
 * ends that load. Only LOADED changes cacheFileName, cacheMap and pendingFileName.
 */
package net.mivorio.dev24266.app204666;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Applies AudioCacheLoader replies to the service; only a reply for the file named in
 * loadingFileName changes anything.
 */
public class AudioCacheLoaderReceiver extends BroadcastReceiver {
	final AudioCacheService service;

    public AudioCacheLoaderReceiver(AudioCacheService service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if("net.mivorio.dev24266.app204666.AudioCacheLoader.broadcast.LOADED".equals(action)) {
            // A null filename never matches, so such a reply is ignored.
            String filename = intent.getStringExtra("net.mivorio.dev24266.app204666.extra.FILENAME");

            // Replies for other or earlier loads are ignored.
            if(filename != null  && filename.equals(service.loadingFileName)) {
                service.cacheFileName = filename;
            	// The loaded map replaces the old one as a whole, and the listener set in onCreate
            	// stays on the old instance.
            	service.cacheMap = (AudioCacheMap)intent.getParcelableExtra("net.mivorio.dev24266.app204666.extra.AUDIO_CACHE");
                // pendingFileName is cleared only if it named the file just loaded, so a pending
                // request for a different file is kept.
                if(filename.equals(service.pendingFileName)) service.pendingFileName = "";
            	// The new map gets its own listener here.
            	service.cacheMap.setListener(new LoadedCacheListener(this));
                // broadcastLoaded runs before loading is cleared, so loading is still true while
                // it runs.
                service.broadcastLoaded(filename);
                // Clearing the name lets the same file be loaded again later.
                service.loading = false;
                service.loadingFileName = "";
            }
        }
        else if("net.mivorio.dev24266.app204666.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
        	String filename = intent.getStringExtra("net.mivorio.dev24266.app204666.extra.FILENAME");

        	if(filename != null && filename.equals(service.loadingFileName)) {
                // On cancel, cacheMap and cacheFileName are left unchanged.
                service.broadcastCancelled(filename);
                service.loading = false;
                service.loadingFileName = "";
        	}
        }
        else if("net.mivorio.dev24266.app204666.AudioCacheLoader.broadcast.ERROR".equals(action)) {
        	String filename = intent.getStringExtra("net.mivorio.dev24266.app204666.extra.FILENAME");

        	if(filename != null && filename.equals(service.loadingFileName)) {
                // Unlike the other two outcomes, broadcastError takes no filename, and the
                // previous map stays in use.
                service.broadcastError();
                service.loading = false;
                service.loadingFileName = "";
        	}
        }
    }
}
