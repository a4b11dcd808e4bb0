/*
 * Listens for the four FileDownloader broadcasts, each of which names its url in the FROM_URI
 * extra. For a url that has an entry in the service's cache map, it sets the matching CacheState
 * and, except on cancel, re-broadcasts the event through the service. An empty or missing url, or
 * one not in the map, is ignored.
 */
package net.mivorio.dev24266.app204666;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Turns FileDownloader broadcasts into item states and AudioCache broadcasts; only urls already in
 * the map are touched.
 */
public class FileDownloaderReceiver extends BroadcastReceiver {
	/**
	 * Set once by the constructor; its cacheMap is updated and its broadcast methods are called.
	 */
	final AudioCacheService service;

    public FileDownloaderReceiver(AudioCacheService service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
    	// Each action must equal the string FileDownloader sends, character for character; any
    	// other action falls through every branch and does nothing.
    	String action = intent.getAction();
        if("net.mivorio.dev24266.app204666.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
            String url = intent.getStringExtra("net.mivorio.dev24266.app204666.extra.FROM_URI");
            if(url != null && url.length()>0) {
            	// cacheMap is read directly; it is non-null while this receiver is registered,
            	// because onDestroy unregisters first.
            	if(service.cacheMap.containsItem(url)) {
                    // TO_PATH may be absent, in which case null is passed on to the broadcast.
                    String toPath = intent.getStringExtra("net.mivorio.dev24266.app204666.extra.TO_PATH");
                    service.cacheMap.setItemStatus(url, CacheState.DOWNLOADING);
                    service.broadcastDownloading(url, toPath);
            	}
            }
        }
        // This test starts a new if chain, so a DOWNLOADING intent is also tested against the
        // three actions below, though it matches none of them.
        if("net.mivorio.dev24266.app204666.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
            String url = intent.getStringExtra("net.mivorio.dev24266.app204666.extra.FROM_URI");
            if(url != null && url.length()>0) {
            	if(service.cacheMap.containsItem(url)) {
                    String toPath = intent.getStringExtra("net.mivorio.dev24266.app204666.extra.TO_PATH");
                    // The flag is set on completion and cleared in deleteCachedFile when the file
                    // is missing.
                    service.cacheMap.setItemFlag(url, true);
                    service.cacheMap.setItemStatus(url, CacheState.DOWNLOADED);
                    // AUTOPLAY is false when the extra is absent, and it is passed on only with
                    // the DOWNLOADED broadcast.
                    boolean autoplay = intent.getBooleanExtra("net.mivorio.dev24266.app204666.extra.AUTOPLAY", false);
                    service.broadcastDownloaded(url, toPath, autoplay);
            	}
            }
        } else if("net.mivorio.dev24266.app204666.FileDownloader.broadcast.CANCELLED".equals(action)) {
            String url = intent.getStringExtra("net.mivorio.dev24266.app204666.extra.FROM_URI");
            if(url != null && url.length()>0) {
            	if(service.cacheMap.containsItem(url)) {
            		// A cancel only updates the status; no broadcast is sent from here.
            		service.cacheMap.setItemStatus(url, CacheState.CANCELLED);
            	}
            }
        } else if("net.mivorio.dev24266.app204666.FileDownloader.broadcast.ERROR".equals(action)) {
            String url = intent.getStringExtra("net.mivorio.dev24266.app204666.extra.FROM_URI");
            if(url != null && url.length()>0) {
            	if(service.cacheMap.containsItem(url)) {
            		// ERROR is set whether or not a message came with the intent.
            		service.cacheMap.setItemStatus(url, CacheState.ERROR);
                    String message = intent.getStringExtra("net.mivorio.dev24266.app204666.extra.ERROR_MESSAGE");
                    // A non-empty message goes out through broadcastFileError, otherwise the
                    // generic error broadcast is used.
                    if(message != null && message.length()>0) {
                        service.broadcastFileError(message);
                    } else {
                        service.broadcastError();
                    }
            	}
            }
        }

    }
}
