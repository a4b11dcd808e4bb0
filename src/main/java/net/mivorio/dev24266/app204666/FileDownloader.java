/*
 * Downloads files one intent at a time on the IntentService worker thread and reports each stage
 * in broadcasts that carry the source URL. onHandleIntent reads the URL, target path, Accept
 * header, rejected MIME types and overwrite flag from extras. downloadFile then resolves the
 * target file, holds a Wi-Fi lock and hands the transfer to DownloadEngine with a DownloadTask. A
 * CANCEL action is handled in onStartCommand on the main thread by setting the shared volatile
 * cancelled flag and the task's flag, so onHandleIntent reports cancellation rather than success.
 */
package net.mivorio.dev24266.app204666;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
    public FileDownloader() {
        super("FileDownloader");
    }
    
    /**
     * Written on the main thread in onStartCommand or onDestroy and read on the worker thread
     * after downloadFile returns, hence volatile.
     */
    private volatile boolean cancelled;
    
    /**
     * URL of the intent being handled; onStartCommand compares a cancel request's URL against it.
     */
    private volatile String currentUri;
    
    /**
     * Replaced for each download; both cancel paths set its cancelled field.
     */
    DownloadTask downloadTask;

    private void broadcastCancelled(String fromUri) {
        Intent bi = new Intent();
        bi.setAction("net.mivorio.dev24266.app204666.FileDownloader.broadcast.CANCELLED");
        bi.putExtra("net.mivorio.dev24266.app204666.extra.FROM_URI", fromUri);
        bi.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(bi);
    }

    private void broadcastError(String fromUri, String error) {
        Intent bi = new Intent();
        bi.setAction("net.mivorio.dev24266.app204666.FileDownloader.broadcast.ERROR");
        bi.addCategory(Intent.CATEGORY_DEFAULT);
        bi.putExtra("net.mivorio.dev24266.app204666.extra.FROM_URI", fromUri);
        bi.putExtra("net.mivorio.dev24266.app204666.extra.ERROR_MESSAGE", error);
        sendBroadcast(bi);
    }

    final void broadcastProgress(String fromUri, long bytesProgress, long bytesTotal) {
        Intent bi = new Intent();
        bi.setAction("net.mivorio.dev24266.app204666.FileDownloader.broadcast.PROGRESS");
        bi.addCategory(Intent.CATEGORY_DEFAULT);
        bi.putExtra("net.mivorio.dev24266.app204666.extra.FROM_URI", fromUri);
        bi.putExtra("net.mivorio.dev24266.app204666.extra.PROGRESS_BYTES", bytesProgress);
        bi.putExtra("net.mivorio.dev24266.app204666.extra.TOTAL_BYTES", bytesTotal);
        sendBroadcast(bi);
    }

    private File downloadFile(final String fromUri, final String toPath, final String acceptHeader, final Collection unacceptableMimeTypes, final boolean overWrite) {
        if (fromUri == null || toPath == null) return null;

        File toFile = new File(toPath);
        // A directory target gets a name guessed from the URL, e.g. directory /sdcard/Download and
        // a URL ending in /files/report.pdf give /sdcard/Download/report.pdf.
        if (toFile.isDirectory()) {
            String file = URLUtil.guessFileName(fromUri, null, null);
            if (file == null) {
                throw new IllegalArgumentException("Could not determine filename.");
            }
            toFile = new File(toFile, file);
        }

        // With overwrite off, an existing file is returned without any DOWNLOADING broadcast, and
        // onHandleIntent still reports it as DOWNLOADED.
        if (!overWrite) {
            if (toFile.exists()) return toFile;
        }

        final WifiManager wm = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        WifiManager.WifiLock wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");

        try {
            if (wifiLock != null) {
                // Without reference counting, the single release in finally frees the lock.
                wifiLock.setReferenceCounted(false);
                try {
                   wifiLock.acquire();
                } catch (final UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }

            // tell the gui we started
            
            final String toPathFull = toFile.getAbsolutePath();
            
            Intent bi = new Intent();
            bi.setAction("net.mivorio.dev24266.app204666.FileDownloader.broadcast.DOWNLOADING");
            bi.addCategory(Intent.CATEGORY_DEFAULT);
            bi.putExtra("net.mivorio.dev24266.app204666.extra.FROM_URI", fromUri);
            bi.putExtra("net.mivorio.dev24266.app204666.extra.TO_PATH", toPathFull);
            sendBroadcast(bi);
            downloadTask = new DownloadTask(this, fromUri);
            
            DownloadEngine.download(fromUri, toFile, acceptHeader, unacceptableMimeTypes, downloadTask);

            return toFile;
        } catch (IOException e) {
            e.printStackTrace();
            broadcastError(fromUri, e.getMessage());
        } finally {
            // Runs on every exit from the try, so the lock never outlives the download.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }
        
        return null;
    }

    @Override
    public void onDestroy() {
    	cancelled = true;
    	
    	if (downloadTask != null) {
    		downloadTask.cancelled = true;
    	}
    	
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fromUri = intent.getStringExtra("net.mivorio.dev24266.app204666.extra.FROM_URI");
        currentUri = fromUri;
        String toPath = intent.getStringExtra("net.mivorio.dev24266.app204666.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("net.mivorio.dev24266.app204666.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("net.mivorio.dev24266.app204666.extra.UNACCEPTABLE_MIME_TYPES");
        // A missing OVERWRITE extra means overwrite.
        boolean overWrite = intent.getBooleanExtra("net.mivorio.dev24266.app204666.extra.OVERWRITE", true);

        if (fromUri == null || toPath == null) {
            // fromUri may itself be null in this ERROR broadcast.
            broadcastError(fromUri, "Invalid Parameters");
        } else {
            File result = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overWrite);
            // Cancellation is checked before the result, so a download cancelled mid-way reports
            // CANCELLED even if a file was returned.
            if (cancelled) {
                broadcastCancelled(fromUri);
            } else if (result != null) {
                boolean autoPlaySingle = intent.getBooleanExtra("net.mivorio.dev24266.app204666.extra.AUTOPLAY", false);
                String toPathFull = result.getAbsolutePath();
                Intent bi = new Intent();
                bi.setAction("net.mivorio.dev24266.app204666.FileDownloader.broadcast.DOWNLOADED");
                bi.addCategory(Intent.CATEGORY_DEFAULT);
                bi.putExtra("net.mivorio.dev24266.app204666.extra.FROM_URI", fromUri);
                bi.putExtra("net.mivorio.dev24266.app204666.extra.TO_PATH", toPathFull);
                bi.putExtra("net.mivorio.dev24266.app204666.extra.AUTOPLAY", autoPlaySingle);
                sendBroadcast(bi);
            }
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	if (intent != null) {
    		String action = intent.getAction();
    		if (action != null) {
    			if (action.equals("net.mivorio.dev24266.app204666.FileDownloader.action.CANCEL")) {
    				String fromUri = intent.getStringExtra("net.mivorio.dev24266.app204666.extra.FROM_URI");
    				// With no FROM_URI, whatever is running is cancelled. A given URL matches only
    				// if it is non-empty and equal to currentUri, so an empty string never cancels
    				// anything.
    				if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(currentUri))) {
    					cancelled = true;
    					
    					if (downloadTask != null) {
    						downloadTask.cancelled = true;
    					}
    					
    					broadcastCancelled(currentUri);
    					
    					stopSelf();
    				}
    				// Not queued: onHandleIntent would take it for a download without TO_PATH and
    				// report an error for the url just cancelled.
    				return START_NOT_STICKY;
    			}
    		}
    	}
    	
        // Every download intent is passed on to be queued for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }	
}
