/*
 * Runs an Android service that manages an audio download cache. It keeps a map of cache entries
 * keyed by URL and starts the FileDownloader, AudioCacheSaver and AudioCacheLoader services to do
 * the slow work. It learns their results through three broadcast receivers that onCreate registers
 * and onDestroy removes. Requests arrive either as intent actions in onStartCommand or as direct
 * calls through the binder from onBind, and outcomes go back out as this service's own AudioCache
 * broadcasts. The saving and loading flags and file names are package-visible, so the receiver
 * classes in this package can read and change them. After onDestroy the map is null, and the
 * delegating store methods return empty values or do nothing.
 */
package net.mivorio.dev24266.app204666;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements AudioCacheStore {
    private final Handler handler = new Handler();
    /**
     * The live cache entries. It is replaced in onCreate if it is null or the shared EMPTY
     * instance, and set to null in onDestroy, which is why every accessor below checks it first.
     */
    AudioCacheStore cacheMap = new AudioCacheMap();
    /**
     * Name of the cache file the map belongs to. It starts empty, and while it is empty
     * switchCache loads directly and onDestroy saves nothing, because startSaving ignores empty
     * names.
     */
    String cacheFileName = "";
    /**
     * File that switchCache still has to load after the current cache is saved. startLoading
     * clears it once that load has been started, so it is not loaded twice.
     */
    String pendingFileName = "";
    boolean loading;
    /**
     * The flags and names of saves and loads in progress. onCreate and onDestroy reset them to
     * false and empty. The names are what startSaving and startLoading compare against to drop a
     * repeated request.
     */
    boolean saving;
    String loadingFileName;
    String savingFileName;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    CacheListener listener;

    @Override
    public final void setListener(CacheListener l) {
        listener = l;
    }

    /**
     * Registers one of the service's receivers. From API 33 onward, RECEIVER_NOT_EXPORTED is
     * passed so that only broadcasts from this app reach the receiver. That constant does not
     * exist on older versions, so they use the two-argument call.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    @Override
    public void onCreate() {
        // The checker and the map have no context of their own.
        NetworkChecker.context = getApplicationContext();
        // Static fields are set here because the checker and the map read them without a context.
        // The audio subfolder of the app cache dir is where generated item paths live.
        AudioCacheMap.cacheDirectory = new File(getCacheDir(), "audio").getPath();
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap();
        }
        // Routes map events back to this service through a ServiceCacheListener. onDestroy
        // detaches it again.
        cacheMap.setListener(new ServiceCacheListener(this));

        // Each receiver is registered only while its field is null, so running this block again
        // never registers a second copy.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev24266.app204666.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("net.mivorio.dev24266.app204666.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("net.mivorio.dev24266.app204666.FileDownloader.broadcast.CANCELLED");
            filter.addAction("net.mivorio.dev24266.app204666.FileDownloader.broadcast.ERROR");
            // Every broadcast this service sends also carries CATEGORY_DEFAULT, and the filters
            // require it as well.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver(this);
            if (downloaderReceiver != null) {
                registerAppReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev24266.app204666.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("net.mivorio.dev24266.app204666.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("net.mivorio.dev24266.app204666.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver(this);
            if (saverReceiver != null) {
                registerAppReceiver(saverReceiver, filter);
                // The saving and loading state is reset only when a receiver is newly registered,
                // so a receiver never starts with stale flags.
                saving = false;
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev24266.app204666.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("net.mivorio.dev24266.app204666.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("net.mivorio.dev24266.app204666.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver(this);
            if (loaderReceiver != null) {
                registerAppReceiver(loaderReceiver, filter);
                loading = false;
                loadingFileName = "";
            }
        }
    }

    /**
     * Tears down in a fixed order. The receivers are unregistered and their state cleared first.
     * Clearing savingFileName means the final startSaving cannot be rejected as a duplicate. That
     * save must run before cacheMap is nulled, because startSaving does nothing without a map and
     * puts the map itself in the intent.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFileName = "";
        }
        startSaving(cacheFileName);
        if (cacheMap != null) {
            cacheMap.setListener(null);
        }
        cacheMap = null;
    }

    /**
     * Dispatches on the action string. START only keeps the service alive and SET_ITEM is ignored.
     * Unknown actions fall through silently, and START_NOT_STICKY means the system will not
     * recreate the service after it is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("net.mivorio.dev24266.app204666.AudioCache.action.START")) {
            // nothing to do, the service is just started
        } else if (action.equals("net.mivorio.dev24266.app204666.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("net.mivorio.dev24266.app204666.extra.FILENAME");
            // A missing or empty FILENAME extra falls back to the fixed default cache file name,
            // for both saving and loading.
            if (filename == null || filename.length() == 0) {
                filename = "net.mivorio.dev24266.app204666_cache.dat";
            }
            startSaving(filename);
        } else if (action.equals("net.mivorio.dev24266.app204666.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("net.mivorio.dev24266.app204666.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                filename = "net.mivorio.dev24266.app204666_cache.dat";
            }
            startLoading(filename);
        } else if (action.equals("net.mivorio.dev24266.app204666.AudioCache.action.SET_ITEM")) {
            // not handled
        } else if (action.equals("net.mivorio.dev24266.app204666.AudioCache.action.DOWNLOAD")) {
            String url = intent.getStringExtra("net.mivorio.dev24266.app204666.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("net.mivorio.dev24266.app204666.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("net.mivorio.dev24266.app204666.extra.AUTOPLAY", false);
            download(url, overwrite, autoplay);
        } else if (action.equals("net.mivorio.dev24266.app204666.AudioCache.action.DELETE")) {
            String url = intent.getStringExtra("net.mivorio.dev24266.app204666.extra.FROM_URI");
            deleteCachedFile(url);
        }

        return Service.START_NOT_STICKY;
    }

    /**
     * A new LocalBinder wrapping this service is returned on every bind.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder(this);
    }

    /**
     * Returning true asks Android to call onRebind, rather than onBind, when clients bind again
     * later.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Returns false when the map is gone, the URL is null or empty, or a download is needed but
     * there is no network. Otherwise it returns true. For example, with overwrite false, an entry
     * already cached and its file present, no download starts: the entry is marked READY,
     * ALREADY_IN_CACHE is broadcast, and the result is true.
     */
    public final boolean download(String url, boolean overwrite, boolean autoplay) {
        boolean result = false;
        if (cacheMap != null) {
            if (url != null && url.length() > 0) {
                result = true;
                // A download is needed when the caller forces it, the URL is not cached, or the
                // cached file has disappeared from disk.
                if (overwrite || !cacheMap.isCached(url) || (false == (new File(cacheMap.getItemPath(url))).exists())) {
                    if (NetworkChecker.isAvailable()) {
                        cacheMap.setItemStatus(url, CacheState.QUEUED);

                        // The cache folder is created before the path is generated, so the
                        // downloader can write into it. The new path is stored on the entry, and
                        // the downloader is given that stored path.
                        new File(cacheMap.getCacheDirectory()).mkdirs();
                        String toPath = cacheMap.generateItemPath(url);
                        cacheMap.setItemPath(url, toPath);

                        Intent intent = new Intent(this, FileDownloader.class);
                        intent.putExtra("net.mivorio.dev24266.app204666.extra.FROM_URI", url);
                        intent.putExtra("net.mivorio.dev24266.app204666.extra.TO_PATH", cacheMap.getItemPath(url));
                        intent.putExtra("net.mivorio.dev24266.app204666.extra.ACCEPT_HEADER", "audio/*");
                        intent.putExtra("net.mivorio.dev24266.app204666.extra.AUTOPLAY", autoplay);
                        // The caller's overwrite flag only decides whether to download at all. The
                        // downloader always receives false here.
                        intent.putExtra("net.mivorio.dev24266.app204666.extra.OVERWRITE", false);
                        // text/html is listed as unacceptable, so that a web page returned in
                        // place of audio can be refused by the downloader.
                        ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
                        unacceptableMimeTypes.add("text/html");
                        intent.putStringArrayListExtra("net.mivorio.dev24266.app204666.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                        startService(intent);
                    } else {
                        result = false;
                    }
                } else {
                    cacheMap.setItemStatus(url, CacheState.READY);
                    String toPath = cacheMap.getItemPath(url);
                    Intent cachedIntent = new Intent();
                    cachedIntent.setAction("net.mivorio.dev24266.app204666.AudioCache.broadcast.ALREADY_IN_CACHE");
                    cachedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    cachedIntent.putExtra("net.mivorio.dev24266.app204666.extra.FROM_URI", url);
                    cachedIntent.putExtra("net.mivorio.dev24266.app204666.extra.TO_PATH", toPath);
                    cachedIntent.putExtra("net.mivorio.dev24266.app204666.extra.AUTOPLAY", autoplay);
                    sendBroadcast(cachedIntent);
                }
            } else {
                result = false;
            }
        }
        return result;
    }

    // saves the current cache first, the new one is loaded once saving is done
    public final void switchCache(String filename) {
        if (filename != null && filename.length() > 0) {
            // With no current cache file there is nothing to save, so the requested file is loaded
            // at once. Asking for the file already in use clears any pending switch. For example,
            // cacheFileName "a.dat" and switchCache("b.dat") give pending "b.dat" and a save of
            // "a.dat".
            if (cacheFileName != null && cacheFileName.length() != 0) {
                if (!filename.equals(cacheFileName)) {
                    pendingFileName = filename;
                    startSaving(cacheFileName);
                } else {
                    pendingFileName = "";
                }
            } else {
                startLoading(filename);
            }
        }
    }

    /**
     * Only an entry in DOWNLOADING state gets a CANCEL intent sent to FileDownloader. QUEUED
     * entries and all other states are left unchanged.
     */
    public final void cancelDownload(String url) {
        if (cacheMap != null && url != null && url.length() > 0) {
            CacheState status = cacheMap.getItemStatus(url);
            if (CacheState.QUEUED == status) {
            } else if (CacheState.DOWNLOADING == status) {
                Intent intent = new Intent("net.mivorio.dev24266.app204666.FileDownloader.action.CANCEL", null, this, FileDownloader.class);
                intent.putExtra("net.mivorio.dev24266.app204666.extra.FROM_URI", url);
                startService(intent);
            }
        }
    }

    /**
     * Returns false if the map is gone, the URL is empty, there is no network, or the URL is not
     * cached. Otherwise it returns true, even when the stored path is empty and nothing is done.
     */
    public final boolean deleteCachedFile(String url) {
        boolean result = true;
        if (cacheMap != null && url != null && url.length() > 0 && NetworkChecker.isAvailable() && cacheMap.isCached(url)) {
            String path = cacheMap.getItemPath(url);
            if (path != null && path.length() > 0) {
                File file = new File(path);
                if (file.exists()) {
                    FileDeleteCallback callback = new FileDeleteCallback(this, url, path);
                    DeleteFileTask task = new DeleteFileTask(callback);
                    // When the file exists it is deleted off the main thread. FileDeleteCallback
                    // receives the URL and path to finish the work once the task ends.
                    task.execute(new String[]{path});
                } else {
                    // When the file is already missing, the entry is updated directly: its flag is
                    // cleared and it returns to READY.
                    cacheMap.setItemFlag(url, false);
                    cacheMap.setItemStatus(url, CacheState.READY);
                }
            }

        } else {
            result = false;
        }
        return result;
    }

    void broadcastDownloading(String url, String toPath) {
        Intent intent = new Intent();
        intent.setAction("net.mivorio.dev24266.app204666.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.mivorio.dev24266.app204666.extra.FROM_URI", url);
        intent.putExtra("net.mivorio.dev24266.app204666.extra.TO_PATH", toPath);
        sendBroadcast(intent);
    }

    void broadcastDownloaded(String url, String toPath, boolean autoplay) {
        Intent intent = new Intent();
        intent.setAction("net.mivorio.dev24266.app204666.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.mivorio.dev24266.app204666.extra.FROM_URI", url);
        intent.putExtra("net.mivorio.dev24266.app204666.extra.TO_PATH", toPath);
        intent.putExtra("net.mivorio.dev24266.app204666.extra.AUTOPLAY", autoplay);
        sendBroadcast(intent);
    }

    void broadcastDeleted(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("net.mivorio.dev24266.app204666.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.mivorio.dev24266.app204666.extra.FROM_URI", uri);
        intent.putExtra("net.mivorio.dev24266.app204666.extra.TO_PATH", path);
        sendBroadcast(intent);

    }

    /**
     * Sends ERROR with an empty FILE extra, for errors not tied to any URL.
     */
    void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("net.mivorio.dev24266.app204666.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.mivorio.dev24266.app204666.extra.FILE", "");
        sendBroadcast(intent);
    }

    void broadcastErrorWithMessage(String url, String message) {
        Intent intent = new Intent();
        intent.setAction("net.mivorio.dev24266.app204666.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.mivorio.dev24266.app204666.extra.ERROR_MESSAGE", message);
        intent.putExtra("net.mivorio.dev24266.app204666.extra.FILE", url);
        sendBroadcast(intent);
    }

    /**
     * The status travels as its enum name, so receivers must turn it back with CacheState.valueOf.
     */
    void broadcastStatusChange(String url, CacheState status) {
        Intent intent = new Intent();
        intent.setAction("net.mivorio.dev24266.app204666.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.mivorio.dev24266.app204666.extra.STATUS", status.name());
        intent.putExtra("net.mivorio.dev24266.app204666.extra.FILE", url);
        sendBroadcast(intent);
    }

    /**
     * Saving the same file name twice in a row is dropped while savingFileName still holds that
     * name. saving and savingFileName are set before the saver service starts.
     */
    private void startSaving(String filename) {
        if (filename != null && filename.length() > 0) {
            if (cacheMap != null && !filename.equals(savingFileName)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                // The map itself goes into the intent, cast to AudioCacheMap, so the saver works
                // from the state at this moment.
                intent.putExtra("net.mivorio.dev24266.app204666.extra.AUDIO_CACHE", (AudioCacheMap) cacheMap);
                intent.putExtra("net.mivorio.dev24266.app204666.extra.FILENAME", filename);
                saving = true;
                savingFileName = filename;
                startService(intent);
            }
        }
    }

    void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("net.mivorio.dev24266.app204666.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.mivorio.dev24266.app204666.extra.FILENAME", filename);
        this.sendBroadcast(intent);
    }

    void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("net.mivorio.dev24266.app204666.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.mivorio.dev24266.app204666.extra.FILENAME", filename);
        this.sendBroadcast(intent);
    }

    void broadcastFileError(String filename) {
        Intent intent = new Intent();
        intent.setAction("net.mivorio.dev24266.app204666.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.mivorio.dev24266.app204666.extra.FILE", filename);
        this.sendBroadcast(intent);
    }

    /**
     * Loading follows the same duplicate rule as saving, compared against loadingFileName. The
     * load only asks AudioCacheLoader to read the file. The map is not changed here.
     */
    void startLoading(String filename) {
        if (filename != null && filename.length() > 0) {
            if (cacheMap != null && !filename.equals(loadingFileName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("net.mivorio.dev24266.app204666.extra.FILENAME", filename);
                loading = true;
                loadingFileName = filename;
                startService(intent);
                // A load of the file that switchCache was waiting for ends that wait.
                if (filename.equals(pendingFileName)) {
                    pendingFileName = "";
                }
            }
        }
    }

    void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("net.mivorio.dev24266.app204666.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.mivorio.dev24266.app204666.extra.FILENAME", filename);
        this.sendBroadcast(intent);
    }

    /**
     * The getters below answer with an empty item, an empty string, false or NONE when the map is
     * null. The setters do nothing in that case.
     */
    @Override
    public final CacheItem getItem(String id) {
        return cacheMap != null ? cacheMap.getItem(id) : CacheItem.empty();
    }

    @Override
    public final String generateItemPath(String uriStr) {
        return cacheMap != null ? cacheMap.generateItemPath(uriStr) : "";
    }

    @Override
    public final String getCacheDirectory() {
        return cacheMap != null ? cacheMap.getCacheDirectory() : "";
    }

    @Override
    public final String getItemFileName(String id) {
        return cacheMap != null ? cacheMap.getItemFileName(id) : "";
    }

    @Override
    public final String getItemPath(String id) {
        return cacheMap != null ? cacheMap.getItemPath(id) : "";
    }

    @Override
    public final boolean isCached(String url) {
        return cacheMap != null ? cacheMap.isCached(url) : false;
    }

    @Override
    public final void setItemProgress(String id, int percent) {
        if (cacheMap != null) {
            cacheMap.setItemProgress(id, percent);
        }
    }

    @Override
    public final void setItemProgressStatus(String id, int percent, CacheState state) {
        if (cacheMap != null) {
            cacheMap.setItemProgressStatus(id, percent, state);
        }
    }

    @Override
    public final void setItemPath(String id, String path) {
        if (cacheMap != null) {
            cacheMap.setItemPath(id, path);
        }
    }

    @Override
    public final void setItemStatus(String id, CacheState status) {
        if (cacheMap != null) {
            cacheMap.setItemStatus(id, status);
        }
    }

    @Override
    public final CacheState getItemStatus(String url) {
        return cacheMap != null ? cacheMap.getItemStatus(url) : CacheState.NONE;
    }

    @Override
    public final boolean containsItem(String url) {
        return cacheMap != null ? cacheMap.containsItem(url) : false;
    }

    @Override
    public final void setItemFlag(String id, boolean flag) {
        if (cacheMap != null) {
            cacheMap.setItemFlag(id, flag);
        }
    }
}
