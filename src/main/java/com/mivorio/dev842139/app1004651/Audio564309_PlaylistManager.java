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
    private volatile Playlist.PlaylistLoader ptask;
    private volatile Playlist.PlaylistExpander pexptask;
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

    private static final String EXTRA_PARAM1 = "com.mivorio.dev842139.app1004651.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PARAM2 = "com.mivorio.dev842139.app1004651.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PARAM3 = "com.mivorio.dev842139.app1004651.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_PARAM4 = "com.mivorio.dev842139.app1004651.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_PARAM5 = "com.mivorio.dev842139.app1004651.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_PARAM6 = "com.mivorio.dev842139.app1004651.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev842139.app1004651.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String EXTRA_STATUS = "com.mivorio.dev842139.app1004651.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev842139.app1004651.PlaylistManager.extra.PLAYLIST_ID";

    // Default maximum age of a saved playlist: one day.
    private static final long MAX_LOAD_AGE_MILLISECS = 86400000L;


    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio564309_PlaylistManager.class);
        intent.putExtra(EXTRA_PARAM1, filename);
        // A maximum age of 0 turns off the staleness check in loadPlaylist, so this intent loads a
        // saved file of any age. MAX_LOAD_AGE_MILLISECS applies only when this extra is absent.
        intent.putExtra(EXTRA_PARAM2, 0L);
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
            filename = intent.getStringExtra(EXTRA_PARAM1);
            long maxloadtime = intent.getLongExtra(EXTRA_PARAM2, MAX_LOAD_AGE_MILLISECS);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            playlist = loadPlaylist(filename, maxloadtime);
            // If the playlist load task was cancelled notify listeners and
            // exit.
            if (cancelled
                    || (ptask != null && ptask.isCancelled())
                    || (pexptask != null && pexptask.isCancelled()))
            {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if (playlist == null) {
                Intent i = new Intent();
                i.setAction(PLAYLIST_NOT_LOADED_ACTION);
                i.addCategory(Intent.CATEGORY_DEFAULT);
                // The status tells listeners why no playlist came back, such as STALE, NOT_FOUND
                // or ERROR_LOADING, as set inside loadPlaylist.
                i.putExtra(EXTRA_STATUS, status.name());
                i.putExtra(EXTRA_PARAM1, filename);
                localBroadcastManager.sendBroadcast(i);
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
                String whateveridentifier = source.id;
                // Each resource id must name a string array. With the default of 0, getStringArray
                // throws Resources.NotFoundException, and that exception is not caught here.
                int playlistTextFiles = intent.getIntExtra(EXTRA_PARAM3, 0);
                int playlistTitleFiles = intent.getIntExtra(EXTRA_PARAM4, 0);
                int playlistDescFiles = intent.getIntExtra(EXTRA_PARAM5, 0);
                int playlistTrackTypeFiles = intent.getIntExtra(EXTRA_PARAM6, 0);
                filename = intent.getStringExtra(EXTRA_PARAM1);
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
                    Resources r = getResources();
                    if (r != null) {
                        pexptask = new Playlist.PlaylistExpander(source.id, source.name);
                        if (pexptask != null) {
                            String[] playlistTextFilenames = r.getStringArray(playlistTextFiles);
                            String[] playlistTitleFilenames = r.getStringArray(playlistTitleFiles);
                            String[] playlistDescFilenames = r.getStringArray(playlistDescFiles);
                            String[] playlistTrackTypeFilenames = r.getStringArray(playlistTrackTypeFiles);
                            pexptask.author = source.author;
                            pexptask.imageUrl = source.imageUrl;
                            pexptask.album = source.album;
                            pexptask.category = source.category;
                            pexptask.ownerClassName = source.ownerClassName;
                            playlist = pexptask.expand(playlistTextFilenames,
                                    playlistTitleFilenames,
                                    playlistDescFilenames,
                                    playlistTrackTypeFilenames)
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
                if (pexptask != null && pexptask.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, whateveridentifier);
                    return;
                }

                // Notify listeners of success or error.
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, whateveridentifier);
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
                    filename = intent.getStringExtra(EXTRA_PARAM1);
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
    private Playlist loadPlaylist(String filename, long maxloadtime) {
        Playlist playlist;
        ptask = new Playlist.PlaylistLoader();
        if (ptask == null) {
            return null;
        }
        try {
            // use system time in milliseconds for date calculations
            long sysTime = System.currentTimeMillis();
            ptask.loadHeader(this, filename);
            if (ptask.isCancelled() || ptask.hasFailed()) {
                if (ptask.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return null;
            }
            long loadagemillisecs = sysTime - ptask.lastLoadMillis;
            // Only checked when a maximum age is given: an age above the
            // maximum, or a negative one, makes the saved file stale.
            if (maxloadtime > 0
                    && (loadagemillisecs < 0
                    || loadagemillisecs > maxloadtime))
            {
                setStatus(PlaylistStatus.STALE);
                return null;
            }

            playlist = ptask.readPlaylist(this);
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
        // ptask is replaced with a loader that wraps the playlist to save. From here on, a cancel
        // acts on this save task.
        ptask = new Playlist.PlaylistLoader(playlist);
        if (ptask == null) {
            return;
        }
        try {
            ptask.save(this, filename);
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
                && ptask != null
                && (ptask.isRunning() || ptask.isPending()))
        {
            ptask.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (pexptask != null) {
            if (pexptask.isRunning() || pexptask.isPending()) {
                pexptask.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * broadcastError is used whenever any playlist fails to load, expand or
     * save
     */
    private void broadcastError(String filename, String id) {
        Intent i = new Intent();
        i.setAction(ERROR_ACTION);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // status is read here, so every caller calls setStatus before broadcastError to send the
        // matching reason.
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            i.putExtra(EXTRA_PARAM1, filename);
        }
        if (id != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, id);
        }
        localBroadcastManager.sendBroadcast(i);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent i = new Intent();
            i.setAction(PLAYLIST_EXPANDED_ACTION);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            // currentPlaylist is set before the broadcast is sent, so receivers that call
            // getCurrentPlaylist() get this playlist.
            setCurrentPlaylist(playlist);
            i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            localBroadcastManager.sendBroadcast(i);
        }
    }

    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent i = new Intent();
            i.setAction(PLAYLIST_LOADED_ACTION);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            // currentPlaylist is set before the broadcast is sent, so receivers that call
            // getCurrentPlaylist() get this playlist.
            setCurrentPlaylist(playlist);
            i.putExtra(EXTRA_PARAM1, filename);
            i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            localBroadcastManager.sendBroadcast(i);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent i = new Intent();
        i.setAction(PLAYLIST_SAVED_ACTION);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_PARAM1, filename);
        localBroadcastManager.sendBroadcast(i);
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
                if (ptask != null) {
                    ptask.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (pexptask != null) {
                    pexptask.cancel();
                }
                stopSelf();
            }
        }
        // CANCEL is acted on here, on the main thread, before it is queued. Other intents wait
        // behind the running one in the IntentService queue. The CANCEL intent is still passed to
        // super, and onHandleIntent then ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    private void setStatus(PlaylistStatus newstatus) {
        status = newstatus;
        // The status is kept in SharedPreferences as well as the field, so the static checks below
        // can read it from another component without a service instance.
        saveStatus(STATUS_KEY, newstatus);
    }

    /**
     * return the last status message by retrieving it from SharedPreferences.
     */
    static PlaylistStatus getStatus(android.content.ContextWrapper contextwrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedpref;
        sharedpref = contextwrapper.getSharedPreferences(PREFS_NAME, android.content.Context.MODE_PRIVATE);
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
    private void saveStatus(String keystr, PlaylistStatus valstatus) {
        SharedPreferences sharedpref = getSharedPreferences(PREFS_NAME, android.content.Context.MODE_PRIVATE);
        if (sharedpref != null) {
            SharedPreferences.Editor edit = sharedpref.edit();
            if (edit != null) {
                edit.putString(keystr, valstatus.name());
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
