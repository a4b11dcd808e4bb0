/*
 * Handles the three replies of AudioCacheSaver by reading and writing the AudioCacheService fields
 * saving, savingFileName and pendingFileName directly. Only the reply whose FILENAME matches
 * savingFileName counts. It is forwarded as broadcastSaved, broadcastCancelled or broadcastError,
 * the save state is cleared, and then a load waiting in pendingFileName is started. The three
 * branches differ only in which broadcast they send, so a change to the bookkeeping must be made
 * in all three.
 */
package net.mivorio.dev24266.app204666;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Applies AudioCacheSaver replies; every outcome ends the save and then starts any pending load,
 * so switchCache goes on even after a failed or cancelled save.
 */
public class AudioCacheSaverReceiver extends BroadcastReceiver {
	/**
	 * The service whose save and load fields this receiver updates.
	 */
	final AudioCacheService service;

    public AudioCacheSaverReceiver(AudioCacheService service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if("net.mivorio.dev24266.app204666.AudioCacheSaver.broadcast.SAVED".equals(action)) {
            String filename = intent.getStringExtra("net.mivorio.dev24266.app204666.extra.FILENAME");

            // Replies for a save other than the current one are ignored.
            if(filename != null && filename.equals(service.savingFileName)) {
                service.broadcastSaved(filename);
                service.saving = false;
                // Cleared before startLoading so the state is consistent when the next job begins.
                service.savingFileName = "";
                // A null or empty pendingFileName means no load waits, and the handling ends here.
                if(service.pendingFileName != null && service.pendingFileName.length()>0) {
                    // startLoading also clears pendingFileName when it matches; the next line
                    // clears it in every case.
                    service.startLoading(service.pendingFileName);
                    service.pendingFileName = "";
                }
            }

        }
        else if("net.mivorio.dev24266.app204666.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
        	String filename = intent.getStringExtra("net.mivorio.dev24266.app204666.extra.FILENAME");

        	// As for SAVED: a reply with no FILENAME extra, or one for another file, changes
        	// nothing.
        	if(filename != null && filename.equals(service.savingFileName)) {
                service.broadcastCancelled(filename);
                service.saving = false;
                service.savingFileName = "";
                if(service.pendingFileName != null && service.pendingFileName.length()>0) {
                	service.startLoading(service.pendingFileName);
                    service.pendingFileName = "";
                }
        	}
        }
        else if("net.mivorio.dev24266.app204666.AudioCacheSaver.broadcast.ERROR".equals(action)) {
        	String filename = intent.getStringExtra("net.mivorio.dev24266.app204666.extra.FILENAME");

        	if(filename != null && filename.equals(service.savingFileName)) {
        		// Unlike the other two outcomes, the error broadcast carries no file name.
        		service.broadcastError();
                service.saving = false;
                service.savingFileName = "";
                // The waiting load starts even though the save failed.
                if(service.pendingFileName != null && service.pendingFileName.length()>0) {
                	service.startLoading(service.pendingFileName);
                    service.pendingFileName = "";
                }
        	}
        }
    }
}
