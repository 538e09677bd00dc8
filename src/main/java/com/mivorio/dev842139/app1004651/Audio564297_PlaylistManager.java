/*
 * Runs playlist load, expand and save requests one at a time on the service's worker thread and
 * reports each outcome as a local broadcast. Every state change goes through setStatus, which
 * keeps the volatile field and a private preference in step, so other components can query
 * progress through readStatus without a running instance. The static currentPlaylist links the
 * steps: a successful load or expansion stores the result there, and EXPAND and SAVE read it.
 * Expanding or saving therefore needs a prior load or a setCurrentPlaylist call. Cancel requests
 * are handled in onStartCommand, on the main thread.
 */
package com.mivorio.dev842139.app1004651;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests
 * in a service on a separate handler thread.
 */
public class Audio564297_PlaylistManager extends IntentService {
    /**
     * Last state set through setStatus. The error and not-loaded broadcasts send its name, so it
     * must be set before they are sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * A new loader is made for each load and each save. onStartCommand marks it CANCELLED from the
     * main thread.
     */
    private volatile Playlist.PlaylistLoader loader;  //Can be reference by the user from another thread, so must be volatile.
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Nothing here sets it back to false, so once a cancel arrives every later request handled by
     * this instance is treated as cancelled.
     */
    private volatile boolean cancelled;  //Will be set true by the user via an intent.
    private LocalBroadcastManager broadcaster;
    /**
     * Static, so it outlives a single service instance. It is written by broadcastLoaded,
     * broadcastExpanded and setCurrentPlaylist, and read by EXPAND and SAVE.
     */
    private static Playlist currentPlaylist =  null;

    private static final String ACTION_PREFIX = "com.mivorio.dev842139.app1004651.Audio564297.PlaylistManager.";
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";


    //Preferences used for saving the status:
    public static final String PLAYLIST_MANAGER_PREFS = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);  //trailing . removed
    //Names for values saved in the above preferences:
    public static final String STATUS = "STATUS";

    //Names for intent extras:
    public static final String EXTRA_PREFIX = "com.mivorio.dev842139.app1004651.PlaylistManager.";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    //Action strings used in broadcast intents:
    public static final String ACTION_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String ACTION_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String ACTION_ERROR = BROADCAST_PREFIX + "ERROR";
    public static final String ACTION_PLAYLIST_SAVED = BROADCAST_PREFIX +"PLAYLIST_SAVED";

    /**
     * The max age of 0 turns off the freshness check in loadPlaylist, so a saved playlist loads
     * however old it is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio564297_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);  //86400000 for one day
        return intent;
    }
    public Audio564297_PlaylistManager() {
        super("Audio564297_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        //Get a broadcaster for locally broadcasting intents:
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save reuses the loader field, so the loader is not cancelled while status is SAVING
        // and the write is allowed to finish.
        if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isStarted() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }

        if ((expander != null) && (expander.isStarted() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            String filename;
            Playlist newPlaylist;
            long freshnessLimitMilliSecs;


            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default (86,400,000 ms) applies only when the extra is absent;
                // createLoadIntent always puts 0.
                freshnessLimitMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
                // A null or empty filename skips loading and ends in ERROR_LOADING with an error
                // broadcast.
                if ((filename != null) && !("".equals(filename))) {
                    newPlaylist = loadPlaylist(filename, freshnessLimitMilliSecs);
                    // If any of the three cancel signals is set, the load counts as cancelled,
                    // even when a playlist was read.
                    if (!cancelled && ((loader == null)|| !loader.isCancelled()) && ((expander == null) || !expander.isCancelled())) {
                        if (newPlaylist != null) {
                            //Broadcast playlist loaded message so interested processes can take action:
                            broadcastLoaded(filename, newPlaylist);
                        } else {
                            //Broadcast not loaded message so interested processes can take some alternative action:
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Tells receivers why nothing loaded: STALE, NOT_FOUND or
                            // ERROR_LOADING.
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename,null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename,null);
                }

            } else {

                if (ACTION_EXPAND.equals(action)) {
                    setStatus(PlaylistStatus.EXPANDING);
                    // Read once into a local, so the same playlist is used for the whole expansion
                    // even if currentPlaylist changes meanwhile.
                    final Playlist playlist = currentPlaylist;

                    if (playlist != null) {
                        final String playlistID = playlist.id;
                        final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                        final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                        final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                        final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                        filename = intent.getStringExtra(EXTRA_FILENAME);
                        // A save follows only when the filename is non-empty and the flag is true.
                        // savePlaylist also rejects a null filename.
                        final boolean saveAfterExpanding = (!("".equals(filename))
                                && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                        // A cancel that arrived before expansion started ends the request here,
                        // without building anything.
                        if (cancelled) {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, playlist.id);
                            newPlaylist = null;
                            return;
                        } else if (playlist != null) {

                            final Resources res = getResources();
                            if (res != null) {
                                expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                                if (expander != null) {
                                    final String[] filesArray = res.getStringArray(filesResId);
                                    final String[] titlesArray = res.getStringArray(titlesResId);
                                    final String[] descriptionsArray = res.getStringArray(descriptionsResId);
                                    final String[] trackTypesArray = res.getStringArray(trackTypesResId);

                                    // Carries the remaining metadata over, so the expanded
                                    // playlist keeps the description, author, image, category and
                                    // owner of the original.
                                    expander.description = playlist.description;
                                    expander.author = playlist.author;
                                    expander.imageUrl = playlist.imageUrl;
                                    expander.category = playlist.category;
                                    expander.ownerClassName = playlist.ownerClassName;

                                    // Builds the new playlist from four parallel string arrays
                                    // read from resources.
                                    newPlaylist = expander.expand(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
                                } else {
                                    newPlaylist = null;
                                }

                            } else {
                                newPlaylist = null;
                            }
                        } else {

                            newPlaylist = null;
                        }

                        // Cancellation is checked first, so a result built by a cancelled expander
                        // is thrown away even if it is not null.
                        if ((expander != null) && expander.isCancelled()) {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, playlist.id);
                        } else if (newPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            //Broadcast playlist expanded message so interested processes can take action:
                            broadcastExpanded(playlist, newPlaylist);

                            // The save comes after the expanded broadcast, so receivers hear of
                            // the expansion before they get SAVED or an error.
                            if (saveAfterExpanding) {
                                //Save the expanded playlist under the given filename:
                                savePlaylist(newPlaylist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistID);
                        }
                    } else {
                        // Reached when no playlist has been loaded or set. The error broadcast
                        // then carries neither a filename nor an id.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, null);
                    }
                } else {

                    if (ACTION_SAVE.equals(action)) {
                        setStatus(PlaylistStatus.SAVING);
                        // Saves whatever currentPlaylist holds. If it is null, savePlaylist
                        // reports ERROR_SAVING.
                        newPlaylist = currentPlaylist;
                        filename = intent.getStringExtra(EXTRA_FILENAME);
                        savePlaylist(newPlaylist, filename);
                    } else if (ACTION_CANCEL.equals(action)) {
                        //Cancelling is handled in onStartCommand.
                    }
                }
            }
        }
    }

    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private void setStatus(PlaylistStatus theStatus) {
        status = theStatus;
        putStatusPref(STATUS, status);
    }


    private void putStatusPref(String key, PlaylistStatus status) {
        final SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);

        if (prefs != null) {
            final SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(key, status.name());
                // commit writes synchronously on the worker thread, so a readStatus call sees the
                // new value once setStatus returns.
                prefsEditor.commit();
            }
        }
    }

    /**
     * The status is always sent. The filename is added only for load and save errors, and the id
     * only for expand errors, so receivers can tell which request failed.
     */
    private void broadcastError(final String filename, final String playlistID) {
        //Broadcast an error message so interested processes can take some alternative action:
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistID != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }
        broadcaster.sendBroadcast(broadcastIntent);
    }

    //Called on the worker thread from onHandleIntent.
    private Playlist loadPlaylist(final String filename, final long freshnessLimitMilliSecs) {
        Playlist loadedPlaylist = null;

        // Stored in the volatile field before loading starts, so onStartCommand can cancel it
        // mid-load.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before loadHeader, so time spent reading the header does not add to the
                // age.
                final long now = System.currentTimeMillis();
                loader.loadHeader(this, filename);

                // A cancelled open returns null and leaves the status unchanged; a failed one is
                // ERROR_LOADING.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    final long age = now - loader.lastLoadMillis;
                    // A limit of 0 or less disables the check. With a limit of 86,400,000 and a
                    // file saved 90,000,000 ms ago, the age is over the limit and the result is
                    // STALE. A negative age, from a save time later than now, is also STALE.
                    if ((freshnessLimitMilliSecs > 0) && ((age < 0) || (age > freshnessLimitMilliSecs))) {
                        //Too old (or time earlier).
                        setStatus(PlaylistStatus.STALE);
                        loadedPlaylist = null;
                    } else {
                        // The status is set to FRESH and AudioService gets the playlist before
                        // onHandleIntent broadcasts that it loaded.
                        loadedPlaylist = loader.readPlaylist(this);
                        //Loading succeeded, so pass the playlist to the audio service:
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(loadedPlaylist);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it has to be caught
                // before the general case to get NOT_FOUND.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch(IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loadedPlaylist;
    }

    private void savePlaylist(Playlist newPlaylist, String filename) {

        // A null playlist, or a null or empty filename, goes straight to ERROR_SAVING.
        if (!((newPlaylist == null) || (filename == null) || ("".equals(filename)))) {
            setStatus(PlaylistStatus.SAVING);

            // The loader now wraps the playlist to save. Because status is SAVING, onDestroy
            // leaves it running.
            loader = new Playlist.PlaylistLoader(newPlaylist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                // Returning here skips the error path below, which every failed or refused save
                // reaches.
                return;   //Successful save
            } catch (IOException e) {

                e.printStackTrace();
            }
        }

        //Did not return so did not save successfully:
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void broadcastSaved(final String filename) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(broadcastIntent);

    }

    private void broadcastLoaded(final String filename, final Playlist newPlaylist) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // currentPlaylist is updated before the broadcast, so receivers that call
        // getCurrentPlaylist get the new playlist.
        currentPlaylist = newPlaylist;
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    private void broadcastExpanded(final Playlist oldPlaylist, final Playlist newPlaylist) {
        // AudioService is passed the playlist as it was before expansion, and currentPlaylist is
        // replaced afterwards.
        AudioService.onPlaylistExpanded(oldPlaylist);
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        currentPlaylist = newPlaylist;
        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist newPlaylist) {
        currentPlaylist = newPlaylist;
    }

    /**
     * Reads the persisted status, so it works from any component. It returns UNKNOWN when nothing
     * was stored, and valueOf throws IllegalArgumentException for a stored name that is not a
     * PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(final ContextWrapper owner) {
        PlaylistStatus storedStatus = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = owner.getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(STATUS)) {
                String statusName = prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name());
                storedStatus = PlaylistStatus.valueOf(statusName);
            }
        }
        return storedStatus;
    }

    static boolean isExpanding(final ContextWrapper owner) {
        return readStatus(owner) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper owner) {
        final PlaylistStatus savedStatus = readStatus(owner);
        return (savedStatus == PlaylistStatus.SAVING) || (savedStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(final ContextWrapper owner) {
        final PlaylistStatus savedStatus = readStatus(owner);
        return (savedStatus == PlaylistStatus.LOADING) || (savedStatus == PlaylistStatus.EXPANDING);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                //Set cancelled right away, stop any ongoing load, save or expansion, and stop the service.
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
