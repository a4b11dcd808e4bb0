/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as a broadcast. A load reads a stored playlist file and turns it down when
 * it is older than a maximum age. An expand fills in a parceled playlist's track details from four
 * string-array resources and can go on to a save. A save writes a playlist to a named file. Each
 * step goes through setStatus, which updates a volatile field and a private SharedPreferences
 * entry, so the static query methods can report progress to other components. A cancel intent is
 * handled in onStartCommand on the main thread, by flagging the storage and expander objects the
 * worker is using.
 */
package net.mivorio.dev24266.app204666;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass to manage playlists
 */
public class Audio23288_PlaylistManager extends IntentService {

    /**
     * Action and broadcast strings carry this class's own segment, while the extra keys below
     * share one prefix without it.
     */
    public static final String ACTION_LOAD = "net.mivorio.dev24266.app204666.Audio23288.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "net.mivorio.dev24266.app204666.Audio23288.PlaylistManager.action.EXPAND";
    public static final String ACTION_CANCEL = "net.mivorio.dev24266.app204666.Audio23288.PlaylistManager.action.CANCEL";
    public static final String ACTION_SAVE = "net.mivorio.dev24266.app204666.Audio23288.PlaylistManager.action.SAVE";

    /**
     * Broadcasts go out with CATEGORY_DEFAULT and no target component, so receivers filter on
     * these action strings; ERROR and PLAYLIST_NOT_LOADED carry the status name in EXTRA_STATUS.
     */
    public static final String BROADCAST_ERROR = "net.mivorio.dev24266.app204666.Audio23288.PlaylistManager.broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_LOADED = "net.mivorio.dev24266.app204666.Audio23288.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "net.mivorio.dev24266.app204666.Audio23288.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "net.mivorio.dev24266.app204666.Audio23288.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "net.mivorio.dev24266.app204666.Audio23288.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String EXTRA_PLAYLIST = "net.mivorio.dev24266.app204666.PlaylistManager.extra.PLAYLIST";
    public static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev24266.app204666.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = "net.mivorio.dev24266.app204666.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev24266.app204666.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev24266.app204666.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev24266.app204666.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_STATUS = "net.mivorio.dev24266.app204666.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILENAME = "net.mivorio.dev24266.app204666.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev24266.app204666.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Age limit for ACTION_LOAD in milliseconds; zero or a negative value turns the age check off
     * in loadPlaylist.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev24266.app204666.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Private preferences file that holds the last status under PREF_STATUS; setStatus writes it
     * and readStatus reads it.
     */
    private static final String PREF_NAME = "net.mivorio.dev24266.app204666.Audio23288.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";
    /**
     * Cancelled flag, set when a cancel action arrives in onStartCommand()
     * and read by the worker thread in onHandleIntent().
     */
    private volatile boolean cancelled;
    /**
     * Replaced for each request on the worker thread and also read from the main thread by
     * onStartCommand and onDestroy, hence volatile.
     */
    private volatile PlaylistStorage storage;
    private volatile PlaylistExpander expander;
    /**
     * In-memory copy of the last status; broadcastError and the NOT_LOADED broadcast read this
     * field, so it must be set before they are built.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The name passed to super labels the worker thread that IntentService creates.
     */
    public Audio23288_PlaylistManager() {
        super("Audio23288_PlaylistManager");
    }

    /**
     * Returns the playlist only when the file loads and is no older than maxAgeMilliseconds.
     * Otherwise it returns null, with the reason in status. A cancelled load returns null without
     * changing status, and a failed one sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        // The clock is read before loading, so age is measured from when the request began rather
        // than from when reading finished.
        final long startMillisecs = System.currentTimeMillis();
        // Assigning the field before load lets a cancel on the main thread mark this storage while
        // it is still reading.
        storage = new PlaylistStorage();
        if (storage == null) {
            return null;
        }
        Playlist playlist = null;
        try {
            storage.load(Audio23288_PlaylistManager.this, filename);
            // A cancelled load leaves status untouched so that onHandleIntent can set
            // CANCELLED_LOADING afterwards.
            if (storage.isCancelled() || storage.hasFailed()) {
                if (storage.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return null;
            }
            final long lastModifiedMillisecs = storage.lastModified;
            // Example with the default limit of 86400000: a start of 1000000000 and lastModified
            // of 900000000 give 100000000, which exceeds the limit, so status becomes STALE and
            // null is returned; a negative value, from a file dated after the start, is also
            // STALE.
            final long loadTime = startMillisecs - lastModifiedMillisecs;
            if (maxAgeMilliseconds > 0 && (loadTime < 0 || loadTime > maxAgeMilliseconds)) {
                setStatus(PlaylistStatus.STALE);
            } else {
                playlist = storage.getPlaylist(Audio23288_PlaylistManager.this);
                setStatus(PlaylistStatus.FRESH);
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * These static checks read the persisted status, so any component with a context can poll
     * progress; they see only the last value written, not whether the service is still alive.
     */
    static boolean isExpanding(final ContextWrapper ctx) {
        return readStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper ctx) {
        final PlaylistStatus s = readStatus(ctx);
        return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper ctx) {
        final PlaylistStatus s = readStatus(ctx);
        return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
    }

    /**
     * With no stored entry the result is UNKNOWN; valueOf throws IllegalArgumentException for a
     * string that names no constant, and setStatus only ever stores status.name().
     */
    private static PlaylistStatus readStatus(final ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = ctx.getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains(PREF_STATUS)) {
                status = PlaylistStatus.valueOf(preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * Sends the current status field plus whichever of filename and playlist id is non-null, so
     * callers set the failing status first.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(errorIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish when the service is destroyed, while a running or
        // pending load is marked cancelled; an active expander is cancelled either way.
        if (status != PlaylistStatus.SAVING) {
            if (storage != null) {
                if (storage.isRunning() || storage.isPending()) {
                    storage.state = OperationState.CANCELLED;
                }
            }
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService delivers intents one by one on its worker thread, so only one load, expand
        // or save runs at a time in this instance.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before validation, so pollers see the request even when it
                // fails at once.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Default maximum age: one day
                final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // A null or empty filename fails with ERROR_LOADING before any storage is created.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                final Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
                // A cancel seen on any of the three flags overrides whatever status loadPlaylist
                // set and is reported as an ERROR broadcast rather than NOT_LOADED.
                if (cancelled || (storage != null && storage.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {
                    if (playlist != null) {
                        final Intent loadedIntent = new Intent();
                        loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        loadedIntent.putExtra(EXTRA_PLAYLIST, playlist);
                        loadedIntent.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(loadedIntent);
                    }
                } else {
                    // A null result without a cancel is reported with the reason loadPlaylist
                    // left, such as STALE, NOT_FOUND or ERROR_LOADING, in EXTRA_STATUS.
                    final Intent loadedIntent = new Intent();
                    loadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    loadedIntent.putExtra(EXTRA_STATUS, status.name());
                    loadedIntent.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(loadedIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                final String filename;
                // A missing playlist extra ends the request with ERROR_EXPANDING and no id to
                // report.
                final Playlist unexpandedPlaylist = intent.getParcelableExtra(EXTRA_PLAYLIST);
                if (unexpandedPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String playlistId = unexpandedPlaylist.getId();
                final Playlist playlist;
                // Resource ids default to 0, which getStringArray rejects with
                // Resources.NotFoundException, so callers are expected to supply all four extras.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes the empty-string test, so the flag can be true with no
                // name; savePlaylist then answers with ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                // A cancel that arrived before any expansion work ends the request here, reporting
                // the incoming playlist's id.
                if (cancelled) {
                    playlist = null;
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, unexpandedPlaylist.getId());
                    return;
                } else if (unexpandedPlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The expander is stored in the field before building, so onStartCommand
                        // can cancel it mid-build.
                        expander = new PlaylistExpander(unexpandedPlaylist.getId(), unexpandedPlaylist.getTitle());
                        if (expander != null) {
                            final String[] unexpandedTrackFileNames = resources.getStringArray(filesResId);
                            final String[] expandedTrackTitles = resources.getStringArray(titlesResId);
                            final String[] expandedTrackDescriptions = resources.getStringArray(descriptionResId);
                            final String[] trackTypes = resources.getStringArray(typesResId);

                            // Seeded with the incoming playlist's id and title, the expander
                            // copies its description, image URL, tracks and type, takes the four
                            // arrays as per-track info, and build produces the expanded playlist.
                            playlist = expander
                                    .setDescription(unexpandedPlaylist.getDescription()).set(unexpandedPlaylist.getImageUrl()).set(unexpandedPlaylist.getTracks())
                                    .set(unexpandedPlaylist.getType()).setTrackInfo(unexpandedTrackFileNames, expandedTrackTitles, expandedTrackDescriptions, trackTypes)
                                    .build();
                        } else {
                            playlist = null;
                        }
                    } else {
                        playlist = null;
                    }
                } else {
                    playlist = null;
                }
                // A cancel during build discards the result even when build returned a playlist.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    if (playlist != null) {
                        final Intent expandedIntent = new Intent();
                        expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        expandedIntent.putExtra(EXTRA_PLAYLIST, playlist);
                        expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.getId());
                        sendBroadcast(expandedIntent);
                    }

                    // Saving happens after the EXPANDED broadcast, so receivers get the expanded
                    // playlist before SAVED or ERROR_SAVING follows.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is set here and again inside savePlaylist; a null playlist or empty
                // filename still ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = intent.getParcelableExtra(EXTRA_PLAYLIST);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                //
                // Do nothing: the service will stop when onStartCommand() is called
                //
            }
        }
    }

    /**
     * Writes the playlist through a new PlaylistStorage and broadcasts PLAYLIST_SAVED on success;
     * invalid arguments and an IOException both fall through to ERROR_SAVING with the filename.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the storage field means a later cancel or onDestroy acts on this save, not
            // on an earlier load.
            storage = new PlaylistStorage(playlist);
            if (storage != null) {
                try {
                    storage.save(Audio23288_PlaylistManager.this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    final Intent savedIntent = new Intent();
                    savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(savedIntent);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                return;
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field is set before the preferences write so broadcasts on this thread see the new value
     * at once; commit writes synchronously, so readStatus elsewhere sees it after this returns.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;

        SharedPreferences preferences = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // The flag and the CANCELLED state are set before stopSelf, so the worker, still
                // in the current intent, finds them at its next check.
                cancelled = true;
                if (storage != null) {
                    storage.state = OperationState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent is still passed on and queued, where it reaches the empty
        // ACTION_CANCEL branch of onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
