/*
 * Runs playlist load, expand and save requests one at a time on a worker thread and reports each
 * outcome through local broadcasts. Cancel requests are acted on at once in onStartCommand on the
 * main thread, while the queued work runs in onHandleIntent. A loaded or expanded playlist is kept
 * in a static slot, and later expand and save requests read that slot, so a load must succeed
 * before they have anything to work on. Each step's status goes into a volatile field for
 * broadcasts and into private SharedPreferences, so the static helpers can query progress from any
 * context.
 */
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio564299_PlaylistManager extends IntentService {

	private static final String PREFIX = "com.mivorio.dev842139.app1004651.";
	private static final String PLAYLIST_MANAGER = "PlaylistManager";
	/**
	 * Used as the SharedPreferences file name and as the start of every action and broadcast
	 * string.
	 */
	private static final String SERVICE_NAME = PREFIX + "Audio564299." + PLAYLIST_MANAGER;

    private static final String ACTION_LOAD = SERVICE_NAME + ".action.LOAD";
    private static final String ACTION_EXPAND = SERVICE_NAME + ".action.EXPAND";
    private static final String ACTION_SAVE = SERVICE_NAME + ".action.SAVE";
    private static final String ACTION_CANCEL = SERVICE_NAME + ".action.CANCEL";

    /**
     * Extra keys are built from PREFIX and PLAYLIST_MANAGER, not SERVICE_NAME, so they do not
     * begin with getPrefix().
     */
    private static final String EXTRA_FILENAME = PREFIX + PLAYLIST_MANAGER + ".extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = PREFIX + PLAYLIST_MANAGER + ".extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = PREFIX + PLAYLIST_MANAGER + ".extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = PREFIX + PLAYLIST_MANAGER + ".extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = PREFIX + PLAYLIST_MANAGER + ".extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = PREFIX + PLAYLIST_MANAGER + ".extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = PREFIX + PLAYLIST_MANAGER + ".extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = PREFIX + PLAYLIST_MANAGER + ".extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = PREFIX + PLAYLIST_MANAGER + ".extra.STATUS";

    private static final String BROADCAST_PLAYLIST_LOADED = SERVICE_NAME + ".broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = SERVICE_NAME + ".broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = SERVICE_NAME + ".broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = SERVICE_NAME + ".broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = SERVICE_NAME + ".broadcast.ERROR";

    /**
     * Static, so it is shared by every instance and outlives a single service run.
     * broadcastPlaylistLoaded and broadcastPlaylistExpanded set it, and the expand and save
     * actions read it.
     */
    private static Playlist sharedPlaylist = null;

    private LocalBroadcastManager broadcastManager;
    /**
     * These fields are volatile because the worker thread writes them while onStartCommand and
     * onDestroy read them on the main thread.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Returns UNKNOWN when no status has been stored yet. Stored values come from putStatus, which
     * writes enum names, so valueOf turns them back into the same constant.
     */
    static PlaylistStatus readStatus(android.content.ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(SERVICE_NAME, Context.MODE_PRIVATE);
        if ((prefs != null) && prefs.contains("STATUS")) {
            String statusValue = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusValue);
        }
        return status;
    }

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so a load started this way
	 * reads the playlist whatever its age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio564299_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	public Audio564299_PlaylistManager() {
        super("Audio564299_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled, because every broadcast method below depends on
        // it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                // try to cancel any current task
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

    @Override
   	public void onDestroy() {
        // the loader is not cancelled while saving
        if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isLoading() || loader.isSaving())) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
        if ((expander != null) && (expander.isStarted() || expander.isRunning())) {
            expander.cancel();
        }
		// super is called last so that the tasks are signalled before the worker thread's looper
		// is quit.
		super.onDestroy();
	}

	@Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default, 86400000 ms, is one day and applies only when the extra is missing.
                // createLoadIntent always sets the extra to 0.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);
                // don't bother loading if there's no filename
                if ((filename == null) || "".equals(filename)) {
                    // filename not valid so handle error and exit
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    // The filename may be null here, so broadcastError leaves the filename extra
                    // out.
                    broadcastError(filename, null);
                    return;
                }

                // loadPlaylist sets the status itself to STALE, FRESH, NOT_FOUND or ERROR_LOADING,
                // and it returns null in every case except FRESH.
                Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);

                // only broadcast success or failure if the loading hasn't been cancelled or interrupted
                if (!cancelled &&
                    (loader == null || !loader.isInterrupted()) &&
                    (expander == null || !expander.isInterrupted())) {
                    if (loadedPlaylist != null) {
                        broadcastPlaylistLoaded(filename, loadedPlaylist);
                    } else {
                        // The status extra lets receivers tell a stale playlist from a missing
                        // file or a read error.
                        Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							broadcast.putExtra(EXTRA_STATUS, status.name());
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcast);
                    }
                } else { // broadcast that it was cancelled
                    // Overwrites whatever status loadPlaylist set, so a cancelled load is never
                    // reported as stale or not found.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on whatever a previous load or expand left in the static slot.
                Playlist playlistToExpand = getSharedPlaylist();
                if (playlistToExpand != null) {
                    // Kept before expansion so the error broadcasts can name the playlist.
                    String playlistId = playlistToExpand.id;
                    // The resource ids default to 0 when missing, so callers must supply all four
                    // string-array ids.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Example: with filename "" the save never happens; with a null filename the
                    // flag passes through, and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    Playlist expandedPlaylist = null;
                    // only expand if this task hasn't been cancelled yet
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                        return;
                    } else if (playlistToExpand != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field so that onStartCommand and onDestroy can cancel
                            // it while expand is running.
                            expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // Copies the source playlist's metadata, so the built playlist
                                // keeps it alongside the new tracks.
                                expander.description = playlistToExpand.description;
                                expander.author = playlistToExpand.author;
                                expander.imageUrl = playlistToExpand.imageUrl;
                                expander.info = playlistToExpand.info;
                                expander.ownerClassName = playlistToExpand.ownerClassName;
                                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // only broadcast success or failure if the expansion hasn't been interrupted
                    if ((expander != null) && expander.isInterrupted()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is given the playlist from before expansion. The broadcast
                        // below then puts the expanded one into the shared slot.
                        AudioService.onPlaylistExpanded(playlistToExpand);
                        broadcastPlaylistExpanded(expandedPlaylist);
                        if (saveAfterExpanding) {
                            // Runs on the same worker thread, so the status moves from EXPANDED to
                            // SAVING and then to SAVED or ERROR_SAVING before the next queued
                            // intent runs.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // Neither a filename nor an id is known here, so the error broadcast carries
                    // only the status.
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Setting SAVING first means onDestroy will not cancel the loader that
                // savePlaylist creates.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(getSharedPlaylist(), filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation handled by onStartCommand() which is called before onHandleIntent()
            }
        }
    }

	/**
	 * The loader is assigned to the field before any I/O, so a cancel can reach it during
	 * loadHeader or readPlaylist.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
			try {
				// The time is taken before loading the header, so the time spent reading the file
				// is not counted in the playlist's age.
				long now = System.currentTimeMillis();
				loader.loadHeader(this, filename);
                if (!loader.isInterrupted() && !loader.isCancelled()) {
					long playlistAgeInMillisecs = (now - loader.lastLoadMillis);
                    // A timestamp in the future (negative age) also counts as stale. For example,
                    // with a max age of 86400000, a header 90000000 ms old is STALE and null is
                    // returned without calling readPlaylist.
                    if ((maxAgeMillisecs > 0) && ((playlistAgeInMillisecs < 0) || (playlistAgeInMillisecs > maxAgeMillisecs))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
				} else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
                return playlist;
			} catch (IOException e) {
				e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
                return playlist;
			}
        }
        return playlist;
	}

	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
		if (playlist != null) {
			Intent broadcast = new Intent();
			broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			// The shared slot is filled before sending, so receivers that call getSharedPlaylist
			// when the broadcast arrives see this playlist.
			setSharedPlaylist(playlist);
			broadcast.putExtra(EXTRA_FILENAME, filename);
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(broadcast);
		}
	}

    private void broadcastPlaylistExpanded(Playlist expandedPlaylist) {
        if (expandedPlaylist != null) {
            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // Replaces the shared playlist with the expanded one before receivers are notified.
            setSharedPlaylist(expandedPlaylist);
            broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
            broadcastManager.sendBroadcast(broadcast);
        }
    }

    /**
     * Sent only after save returns without an exception.
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

	/**
	 * The status extra carries the reason for the failure. The filename and id are added only when
	 * they are known.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
		broadcastManager.sendBroadcast(broadcast);
	}

    private void savePlaylist(Playlist playlist, String filename) {
		// don't bother saving if there's no playlist to save or no filename to save it to
		if ((playlist == null) || (filename == null) || "".equals(filename)) {
            // filename not valid so handle error and exit
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // A fresh loader wraps the playlist to be written, replacing any loader left over from
            // an earlier load.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    // if we couldn't write the file then stop here
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * These read the status from SharedPreferences rather than the service field, so they work
     * without a running instance. They report the last status recorded, which remains after the
     * service stops.
     */
    static boolean isLoadingOrExpanding(android.content.ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(android.content.ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isExpanding(android.content.ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }

    static void setSharedPlaylist(Playlist playlist) {
        sharedPlaylist = playlist;
    }

    private void setStatus(PlaylistStatus status) {
        // The field feeds the broadcasts' status extra, and the stored copy serves the static
        // readers.
        this.status = status;
        putStatus("STATUS", status);
    }

    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(SERVICE_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the new status is stored before the next step or
                // broadcast on this thread.
                editor.commit();
            }
        }
    }

    /**
     * Every action and broadcast string starts with this value, so it can be used to recognise
     * this service's intents, though the extra keys do not start with it.
     */
    public static String getPrefix() {
        return SERVICE_NAME + ".";
    }
}
