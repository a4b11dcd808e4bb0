package net.mivorio.dev24266.app204666;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for loading, expanding and saving Playlist objects.
 * <p>
 * If a request to manage a playlist is made when the service may already exist then the new
 * request is added to the service's work queue. Once a request completes the next one is started.
 * <p>
 * To start the service that handles a specific playlist's requests, call startService() with an
 * Intent for Audio23290_PlaylistManager configured using the appropriate action and extras, e.g.:
 * <ul>
 *     <li>ACTION_LOAD, EXTRA_FILENAME, EXTRA_MAX_AGE_MILLISECS</li>
 *     <li>ACTION_SAVE, EXTRA_FILENAME, EXTRA_PLAYLIST</li>
 *     <li>ACTION_EXPAND, EXTRA_PLAYLIST, EXTRA_FILES_RES_ID, EXTRA_TITLES_RES_ID,
 *         EXTRA_DESCRIPTIONS_RES_ID, EXTRA_TRACK_TYPES_RES_ID, EXTRA_FILENAME,
 *         EXTRA_SAVE_AFTER_EXPANDING, </li>
 * </ul>
 * <p/>
 * <p>
 * When a playlist has been loaded or expanded the service sends a broadcast intent
 * containing the action and extras needed to handle the newly playlist, e.g.:
 * <ul>
 *     <li>ACTION_PLAYLIST_LOADED, EXTRA_PLAYLIST, EXTRA_FILENAME</li>
 *     <li>ACTION_PLAYLIST_NOT_LOADED, EXTRA_STATUS, EXTRA_FILENAME</li>
 *     <li>ACTION_PLAYLIST_EXPANDED, EXTRA_PLAYLIST, EXTRA_PLAYLIST_ID</li>
 *     <li>ACTION_PLAYLIST_SAVED, EXTRA_FILENAME</li>
 * </ul>
 * <p>
 * When a playlist fails to be loaded or saved or expanded the service sends a broadcast intent
 * containing the action and extras needed to diagnose the problem, e.g.:
 * <ul>
 *     <li>ACTION_PLAYLIST_ERROR, EXTRA_STATUS, EXTRA_FILENAME, EXTRA_PLAYLIST_ID</li>
 * </ul>
 */
public class Audio23290_PlaylistManager extends IntentService {

    // Define name of PlaylistManager's preferences which persist across all instances.
    public static final String PREFS_NAME = "net.mivorio.dev24266.app204666.Audio23290.PlaylistManager";

    // Default maximum age of a playlist (in milliseconds)
    public static final long DEFAULT_MAX_PLAYLIST_AGE = 1000 * 60 * 60 * 24;    // 24 hours

    // Define PlaylistManager's internal actions
    private static final String ACTION_LOAD =
            "net.mivorio.dev24266.app204666.Audio23290.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE =
            "net.mivorio.dev24266.app204666.Audio23290.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND =
            "net.mivorio.dev24266.app204666.Audio23290.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL =
            "net.mivorio.dev24266.app204666.Audio23290.PlaylistManager.action.CANCEL";

    // Define PlaylistManager's borwadcast actions
    public static final String ACTION_PLAYLIST_LOADED =
            "net.mivorio.dev24266.app204666.Audio23290.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_NOT_LOADED =
            "net.mivorio.dev24266.app204666.Audio23290.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_EXPANDED =
            "net.mivorio.dev24266.app204666.Audio23290.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_PLAYLIST_SAVED =
            "net.mivorio.dev24266.app204666.Audio23290.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String ACTION_PLAYLIST_ERROR =
            "net.mivorio.dev24266.app204666.Audio23290.PlaylistManager.broadcast.ERROR";

    // Define PlaylistManager's internal parameter keys
    private static final String EXTRA_PLAYLIST =
            "net.mivorio.dev24266.app204666.PlaylistManager.extra.PLAYLIST";
    private static final String EXTRA_FILENAME =
            "net.mivorio.dev24266.app204666.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID =
            "net.mivorio.dev24266.app204666.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "net.mivorio.dev24266.app204666.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "net.mivorio.dev24266.app204666.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "net.mivorio.dev24266.app204666.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "net.mivorio.dev24266.app204666.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "net.mivorio.dev24266.app204666.PlaylistManager.extra.MAX_AGE_MILLISECS";

    // Define PlaylistManager's borwadcast parameter keys
    public static final String EXTRA_PLAYLIST_ID =
            "net.mivorio.dev24266.app204666.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS =
            "net.mivorio.dev24266.app204666.PlaylistManager.extra.STATUS";

    // Define variables to allow the Service's clients to cancel work in progress
    private volatile PlaylistStorage storage;
    private volatile PlaylistExpander expander;
    private volatile boolean cancelled;

    /**
     * Loads a playlist from the given filename.
     *
     * @param filename   the playlist's filename
     * @param maxAgeMillis the maximum age (in milliseconds) this playlist will be considered fresh
     * @return Playlist object with playlist, or null if no playlist available
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        // Load playlist store
        long modified;
        long now;
        storage = new PlaylistStorage();
        if (storage!=null) {

            // Ensure playlist is fresh
            try {
                // The time is taken before the load, so the time spent loading is not counted in
                // the playlist's age.
                now = System.currentTimeMillis();
                storage.load(this, filename);
                if (storage.isCancelled() || storage.hasFailed()) {
                    // Leave playlist uninitialised; a failed load is an error
                    if (storage.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    modified = storage.lastModified;
                    long millis = now - modified;
                    // A max age of zero or less disables the age check. A negative age (a
                    // timestamp later than now) counts as stale. Example: with the 24-hour default
                    // of 86,400,000 ms, a store stamped 90,000,000 ms ago is STALE.
                    if (maxAgeMillis <= 0 || (millis >= 0 && millis <= maxAgeMillis)) {

                        // Initialise playlist from store
                        playlist = storage.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                    } else {
                        // Do nothing - but set exception state indicating playlist is stale.
                        setStatus(PlaylistStatus.STALE);
                    }
                }

            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);

            } catch (IOException ioex) {
                ioex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        // Return playlist
        return playlist;
    }

    // Define status variables to hold the Service's state
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Defines the intent information returned by a failed broadcast intent
    private void sendErrorBroadcast(String filename, String playlistId) {

        Intent broadcastIntent;
        broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_PLAYLIST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is read when the broadcast is sent, so callers set it first.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        // A null filename or id is left out rather than sent as null, so receivers find the extra
        // absent.
        if (filename!=null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(broadcastIntent);
    }

    // Saves a playlist to the given filename
    private void savePlaylist(Playlist playlist, String filename) {

        // A null playlist, or a null or empty filename, skips the store entirely and ends in
        // ERROR_SAVING.
        if ((playlist!=null) && (filename!=null) && !("".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);

            // Initialise playlist store
            storage = new PlaylistStorage(playlist);
            if (storage==null) {
                return;
            }

            // Save playlist
            try {
                storage.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent;
                intent = new Intent();
                intent.setAction(ACTION_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(intent);
                // The return skips the error path below, which is reached only when a precondition
                // or the save itself fails.
                return;

            } catch (IOException ioex) {
                ioex.printStackTrace();
            }
        }

        // Assert: unsuccessfully saved playlist
        setStatus(PlaylistStatus.ERROR_SAVING);
        sendErrorBroadcast(filename, null);
    }

    // Stores the specified Playlist status both the internal and external instances of the Playlist Manager
    private void setStatus(PlaylistStatus playlistManagerStatus) {

        // Store new status in internal variable
        status = playlistManagerStatus;

        // Store new status in preference shared between internal/external instances of the Playlist Manager
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
        if (settings!=null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor!=null) {
                editor.putString("STATUS", playlistManagerStatus.name());
                // commit() writes synchronously, so a reader sees the new status once setStatus()
                // returns.
                editor.commit();
            }
        }
    }

    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context)==PlaylistStatus.EXPANDING);
    }

    static boolean isLoading(ContextWrapper context) {

        PlaylistStatus playlistStatus = readStatus(context);
        // EXPANDING counts as loading here, and isSaving() counts it as saving too.
        return ( (playlistStatus==PlaylistStatus.LOADING)
                || (playlistStatus==PlaylistStatus.EXPANDING) );
    }

    static boolean isSaving(ContextWrapper context) {

        PlaylistStatus playlistStatus = readStatus(context);
        return ( (playlistStatus==PlaylistStatus.SAVING)
                || (playlistStatus==PlaylistStatus.EXPANDING) );
    }

    // Loading, expanding or saving: a page waits for the broadcast instead of starting anew
    static boolean isActive(ContextWrapper context) {
        return isLoading(context) || isSaving(context);
    }

    private static PlaylistStatus readStatus(ContextWrapper context) {

        // Try to read the playlist status from the preferences shared between internal & external instances of the Playlist Manager
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
        if ((settings!=null) && settings.contains("STATUS")) {
            String name = settings.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            // The stored name must match a current PlaylistStatus constant, because valueOf()
            // throws IllegalArgumentException for any other name.
            status = PlaylistStatus.valueOf(name);
        }
        return status;
    }

    // Default constructor
    public Audio23290_PlaylistManager() {
        // This name is given to the worker thread that runs onHandleIntent().
        super("Audio23290_PlaylistManager");
    }

    // Override onCreate()
    @Override
    public void onCreate() {

        super.onCreate();
    }

    // Override onDestroy()
    @Override
    public void onDestroy() {

        // Request the playlist store to cancel in-progress reading/writing, unless a save is in progress
        if (status!=PlaylistStatus.SAVING) {
            if (storage!=null && (storage.isReading() || storage.isWriting())) {
                storage.state = OperationState.CANCELLED;
            }
        }

        // Request PlaylistExpander to cancel in-progress track expansion
        if (expander!=null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        // Invoke base during destruction of Audio23290_Playlist
        super.onDestroy();
    }

    // Override onHandleIntent()
    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlist = null;

        // Determine which of several possible playlist tasks this command is requesting
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {

                // Load playlist store (if any)
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An absent extra gives the 24-hour default.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_PLAYLIST_AGE);
                // A null or empty filename fails at once, without touching the store.
                if ((filename==null) || ("".equals(filename))) {

                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
                } else {

                    playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is tested before the null check. A cancelled load therefore
                    // reports CANCELLED_LOADING, not NOT_LOADED, even though the playlist is null.
                    if (cancelled || (storage!=null && storage.isCancelled()) || (expander!=null && expander.isCancelled()) ) {

                        // Assert: cancelled during loading
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendErrorBroadcast(filename, null);
                    } else if (playlist==null) {

                        // Assert: unable to load playlist
                        Intent broadcastIntent;
                        broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(broadcastIntent);
                    } else {

                        // Assert: ok to broadcast loaded playlist
                        if (playlist!=null) {
                            Intent broadcastIntent;
                            broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST, playlist);
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(broadcastIntent);
                        }
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {

                // Save playlist
                setStatus(PlaylistStatus.SAVING);
                playlist = intent.getParcelableExtra(EXTRA_PLAYLIST);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_EXPAND.equals(action)) {
                // Expand playlist
                setStatus(PlaylistStatus.EXPANDING);
                playlist = intent.getParcelableExtra(EXTRA_PLAYLIST);
                if (playlist!=null) {

                    // The id is kept here because the playlist reference may be set to null below,
                    // and the error broadcasts still need it.
                    final String playlistId = playlist.getId();
                    // A missing id defaults to 0. getStringArray() throws
                    // Resources.NotFoundException for an id that names no array, so all four ids
                    // must be supplied.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename disables saving. A null filename passes this test, but
                    // savePlaylist() then rejects it with ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        // Assert: cancelled prior to expanding playlist
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        // This is reached when a cancel arrived before this request began, so no
                        // resources are read.
                        sendErrorBroadcast(null, playlist.getId());
                        playlist = null;
                        return;
                    } else if (playlist!=null) {

                        // Construct playlist from resources
                        final Resources resources = getResources();
                        if (resources!=null) {
                            expander = new PlaylistExpander(playlist.getId(), playlist.getName());
                            if (expander != null) {
                                // Assert: ready to expand playlist if resources available
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                playlist = expander
                                        .withDescription(playlist.getDescription())
                                        .withCategory(playlist.getCategory())
                                        .withGroup(playlist.getGroup())
                                        .withOptions(playlist.getOptions())
                                        .withTracks(files, titles, descriptions, trackTypes).build();
                            } else {
                                // Assert: failed to initialise PlaylistExpander
                                playlist = null;
                            }
                        } else {
                            // Assert: failed to initialise Resources
                            playlist = null;
                        }
                    }
                    // Cancellation is tested first, so a cancelled expansion reports
                    // CANCELLED_EXPANDING rather than ERROR_EXPANDING.
                    if (expander!=null && expander.isCancelled()) {

                        // Assert: expansion of playlist cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                    } else if (playlist==null) {

                        // Assert: unsuccessfully expanded playlist
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                    } else {

                        // Notify that the playlist has been expanded
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist!=null) {
                            Intent broadcastIntent;
                            broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST, playlist);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.getId());
                            sendBroadcast(broadcastIntent);
                        }

                        // Automatically save expanded playlist (if requested)
                        if (saveAfterExpanding) {
                            // Saving follows the EXPANDED broadcast, so receivers get the playlist
                            // even if the save fails. The final status is SAVED or ERROR_SAVING.
                            savePlaylist(playlist, filename);
                        }
                    }
                } else {

                    // Assert: null playlist cannot be expanded
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // There is no playlist, so neither a filename nor an id can be reported.
                    sendErrorBroadcast(null, null);
                }

            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand()
            }
        }
    }

    // Override onStartCommand()
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Try to handle servic cancellation specifically here in the UI thread instead of the IntentService onHandleIntent()
        if (intent!=null) {
            // This runs on the main thread as each request arrives, before it joins the queue.
            // onHandleIntent handles queued requests one at a time on a worker thread, so a cancel
            // handled there would wait behind a long load or expansion. Flags are set here
            // instead, and the worker reads them.
            if (ACTION_CANCEL.equals(intent.getAction())) {

                // Cancel any asynchronous requests
                cancelled = true;
                if (storage!=null) {
                    // The store is cancelled by writing its state directly. loadPlaylist() then
                    // sees isCancelled() and leaves the playlist null.
                    storage.state = OperationState.CANCELLED;
                }
                if (expander!=null) {
                    expander.cancel();
                }

                // Cancel service
                stopSelf();
            }
        }

        // Invoke base during start of Audio23290_Playlist
        return super.onStartCommand(intent, flags, startId);
    }
}
