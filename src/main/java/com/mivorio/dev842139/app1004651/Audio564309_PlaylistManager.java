package com.mivorio.dev842139.app1004651;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService to load, expand and save playlists on a background thread via
 * the PlaylistLoader and PlaylistExpander objects. When loading, expanding or
 * saving a playlist is complete, it sends a local broadcast.
 */
public class Audio564309_PlaylistManager extends IntentService {

    // This is set when a playlist is loaded or expanded and kept as a static
    // member so other classes can reach it through getCurrentPlaylist().
    private static Playlist currentPlaylist;
    /**
     * Written on the worker thread and read from the main thread in onStartCommand and onDestroy,
     * hence volatile.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    private LocalBroadcastManager localBroadcastManager;

    public Audio564309_PlaylistManager() {
        super("Audio564309_PlaylistManager");
    }

    /**
     * Every action and broadcast name starts with the prefix returned by getActionPrefix(); the
     * extra keys below do not.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev842139.app1004651.Audio564309.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev842139.app1004651.Audio564309.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev842139.app1004651.Audio564309.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev842139.app1004651.Audio564309.PlaylistManager.action.CANCEL";
    private static final String PLAYLIST_SAVED_ACTION = "com.mivorio.dev842139.app1004651.Audio564309.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_NOT_LOADED_ACTION = "com.mivorio.dev842139.app1004651.Audio564309.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_LOADED_ACTION = "com.mivorio.dev842139.app1004651.Audio564309.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_EXPANDED_ACTION = "com.mivorio.dev842139.app1004651.Audio564309.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ERROR_ACTION = "com.mivorio.dev842139.app1004651.Audio564309.PlaylistManager.broadcast.ERROR";
    private static final String STATUS_KEY = "STATUS";
    private static final String PREFS_NAME = "com.mivorio.dev842139.app1004651.Audio564309.PlaylistManager";

    private static final String EXTRA_FILENAME = "com.mivorio.dev842139.app1004651.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev842139.app1004651.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev842139.app1004651.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev842139.app1004651.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev842139.app1004651.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev842139.app1004651.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev842139.app1004651.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String EXTRA_STATUS = "com.mivorio.dev842139.app1004651.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev842139.app1004651.PlaylistManager.extra.PLAYLIST_ID";

    // Default maximum age of a saved playlist: one day.
    private static final long MAX_LOAD_AGE_MILLISECS = 86400000L;


    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio564309_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A maximum age of 0 turns off the staleness check in loadPlaylist, so this intent loads a
        // saved file of any age. MAX_LOAD_AGE_MILLISECS applies only when this extra is absent.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }


    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Handle actions. LOAD, EXPAND and SAVE run on the background thread.
     * CANCEL is handled in onStartCommand, because it's supposed to cancel the
     * other tasks as quickly as possible.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        String filename;
        Playlist playlist;

        if (intent == null) {
            return;
        }
        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            filename = intent.getStringExtra(EXTRA_FILENAME);
            long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_LOAD_AGE_MILLISECS);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            playlist = loadPlaylist(filename, maxAgeMillisecs);
            // If the playlist load task was cancelled notify listeners and
            // exit.
            if (cancelled
                    || (playlistLoader != null && playlistLoader.isCancelled())
                    || (playlistExpander != null && playlistExpander.isCancelled()))
            {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if (playlist == null) {
                Intent broadcast = new Intent();
                broadcast.setAction(PLAYLIST_NOT_LOADED_ACTION);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                // The status tells listeners why no playlist came back, such as STALE, NOT_FOUND
                // or ERROR_LOADING, as set inside loadPlaylist.
                broadcast.putExtra(EXTRA_STATUS, status.name());
                broadcast.putExtra(EXTRA_FILENAME, filename);
                localBroadcastManager.sendBroadcast(broadcast);
            } else {
                broadcastPlaylistLoaded(filename, playlist);
            }
        } else
            if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist source = currentPlaylist;
                if (source == null) {
                    // Nothing to expand.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // The id is kept from the source so error broadcasts after expansion can still
                // name the playlist.
                String playlistId = source.id;
                // Each resource id must name a string array. With the default of 0, getStringArray
                // throws Resources.NotFoundException, and that exception is not caught here.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this test, and savePlaylist then reports ERROR_SAVING. An
                // empty filename turns saving off.
                boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // If the playlist expand task was cancelled notify the user.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, source.id);
                    playlist = null;
                    return;
                } else {
                    Resources resources = getResources();
                    if (resources != null) {
                        playlistExpander = new Playlist.PlaylistExpander(source.id, source.name);
                        if (playlistExpander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            playlistExpander.author = source.author;
                            playlistExpander.imageUrl = source.imageUrl;
                            playlistExpander.album = source.album;
                            playlistExpander.category = source.category;
                            playlistExpander.ownerClassName = source.ownerClassName;
                            playlist = playlistExpander.expand(files,
                                    titles,
                                    descriptions,
                                    trackTypes)
                                    .build();
                        } else {
                            // Bail if there was no PlaylistExpander object.
                            playlist = null;
                        }
                    } else {
                        // Bail if there were no resources.
                        playlist = null;
                    }
                }

                // This catches a cancel that arrived while expand() was running, after the check
                // above.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                // Notify listeners of success or error.
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                } else {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(source);
                    broadcastPlaylistExpanded(playlist);
                    if (save) {
                        // Saving happens only after the EXPANDED broadcast, so listeners hear of
                        // the expansion before the SAVED or error broadcast.
                        savePlaylist(playlist, filename);
                    }
                }
            } else
                if (ACTION_SAVE.equals(action)) {
                    setStatus(PlaylistStatus.SAVING);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // If nothing has been loaded or expanded yet, this is null and savePlaylist
                    // reports ERROR_SAVING.
                    savePlaylist(getCurrentPlaylist(), filename);
                } else if (ACTION_CANCEL.equals(action)) {
            // No action. Cancelling is handled in onStartCommand so it can exit quickly.
        }
    }

    /**
     * Load a playlist on the background thread.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader == null) {
            return null;
        }
        try {
            // use system time in milliseconds for date calculations
            long sysTime = System.currentTimeMillis();
            playlistLoader.loadHeader(this, filename);
            if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
                if (playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return null;
            }
            long loadagemillisecs = sysTime - playlistLoader.lastLoadMillis;
            // Only checked when a maximum age is given: an age above the
            // maximum, or a negative one, makes the saved file stale.
            if (maxAgeMillisecs > 0
                    && (loadagemillisecs < 0
                    || loadagemillisecs > maxAgeMillisecs))
            {
                setStatus(PlaylistStatus.STALE);
                return null;
            }

            playlist = playlistLoader.readPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);

        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
            return null;
        } catch (IOException e) {
            // Error loading or parsing file
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
            return null;
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // playlistLoader is replaced with a loader that wraps the playlist to save. From here on, a
        // cancel acts on this save task.
        playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (playlistLoader == null) {
            return;
        }
        try {
            playlistLoader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e1) {
            e1.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Cancel any background tasks by setting member variables to terminate
     * them.
     */
    @Override
    public void onDestroy() {
        // A save in progress is not marked cancelled, so a write that has started is left to
        // finish.
        if (status != PlaylistStatus.SAVING
                && playlistLoader != null
                && (playlistLoader.isRunning() || playlistLoader.isPending()))
        {
            playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (playlistExpander != null) {
            if (playlistExpander.isRunning() || playlistExpander.isPending()) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * broadcastError is used whenever any playlist fails to load, expand or
     * save
     */
    private void broadcastError(String filename, String id) {
        Intent broadcast = new Intent();
        broadcast.setAction(ERROR_ACTION);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // status is read here, so every caller calls setStatus before broadcastError to send the
        // matching reason.
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (id != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, id);
        }
        localBroadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent broadcast = new Intent();
            broadcast.setAction(PLAYLIST_EXPANDED_ACTION);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // currentPlaylist is set before the broadcast is sent, so receivers that call
            // getCurrentPlaylist() get this playlist.
            setCurrentPlaylist(playlist);
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            localBroadcastManager.sendBroadcast(broadcast);
        }
    }

    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent broadcast = new Intent();
            broadcast.setAction(PLAYLIST_LOADED_ACTION);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // currentPlaylist is set before the broadcast is sent, so receivers that call
            // getCurrentPlaylist() get this playlist.
            setCurrentPlaylist(playlist);
            broadcast.putExtra(EXTRA_FILENAME, filename);
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            localBroadcastManager.sendBroadcast(broadcast);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(PLAYLIST_SAVED_ACTION);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(broadcast);
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handle cancel async intent here for immediate termination
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // These volatile fields are read by the worker thread between steps, so the
                // running load or expand sees the cancellation.
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        // CANCEL is acted on here, on the main thread, before it is queued. Other intents wait
        // behind the running one in the IntentService queue. The CANCEL intent is still passed to
        // super, and onHandleIntent then ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        // The status is kept in SharedPreferences as well as the field, so the static checks below
        // can read it from another component without a service instance.
        saveStatus(STATUS_KEY, newStatus);
    }

    /**
     * return the last status message by retrieving it from SharedPreferences.
     */
    static PlaylistStatus getStatus(android.content.ContextWrapper contextwrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedpref;
        sharedpref = contextwrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedpref != null && sharedpref.contains(STATUS_KEY)) {
            // valueOf throws IllegalArgumentException for a string that is not a PlaylistStatus
            // name. saveStatus only ever stores name().
            status = PlaylistStatus.valueOf(sharedpref.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Save status string in SharedPreferences so that the status can be
     * read back by getStatus().
     */
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences sharedpref = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedpref != null) {
            SharedPreferences.Editor edit = sharedpref.edit();
            if (edit != null) {
                edit.putString(key, status.name());
                // commit() writes synchronously, so a getStatus call made right after setStatus
                // returns sees the new value.
                edit.commit();
            }
        }
    }

    public static String getActionPrefix() {
        return "com.mivorio.dev842139.app1004651.Audio564309.PlaylistManager.";
    }

    /**
     * Set the currentPlaylist as a static member so it can be accessed by
     * other classes.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * getCurrentPlaylist() allows any other class to access the
     * currently-loaded playlist through the static variable. Note that this
     * will only find a playlist if one has been loaded or expanded already;
     * otherwise null is returned.
     * @return currentPlaylist
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Is the status EXPANDING?
     */
    static boolean isExpanding(android.content.ContextWrapper contextwrapper) {
        PlaylistStatus status = getStatus(contextwrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * Is the status either LOADING or EXPANDING? For checking to be sure there
     * isn't already a process running that loads playlist data.
     */
    static boolean isLoadingOrExpanding(android.content.ContextWrapper contextwrapper) {
        PlaylistStatus status = getStatus(contextwrapper);
        // Callers use this to avoid starting a second load or expand while one is recorded as
        // running.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Is the status either SAVING or EXPANDING? For checking to be sure there
     * isn't already a process running that saves or expands playlist data.
     */
    static boolean isSavingOrExpanding(android.content.ContextWrapper contextwrapper) {
        PlaylistStatus status = getStatus(contextwrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
}
