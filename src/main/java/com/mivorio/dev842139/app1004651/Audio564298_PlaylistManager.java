/*
 * Loads, expands and saves a playlist on the IntentService worker thread and reports each outcome
 * through local broadcasts. The current status is kept both in a field and in SharedPreferences,
 * so other components can query it through the static helpers. onHandleIntent dispatches on the
 * action. LOAD reads a header, applies an age check, then reads the playlist. EXPAND builds a new
 * playlist from four string-array resources plus the metadata of the static currentPlaylist, and
 * can save it afterwards. SAVE writes currentPlaylist. A CANCEL intent is acted on in
 * onStartCommand, which sets volatile flags and marks the loader and expander so the worker thread
 * sees them when its step returns.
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

public class Audio564298_PlaylistManager extends IntentService {
	
	private static final String PREFNAME = "com.mivorio.dev842139.app1004651.Audio564298.PlaylistManager";
	private static final String STATUS = "STATUS";

	private static final String ACTION_LOAD = "com.mivorio.dev842139.app1004651.Audio564298.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev842139.app1004651.Audio564298.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev842139.app1004651.Audio564298.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev842139.app1004651.Audio564298.PlaylistManager.action.CANCEL";

	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev842139.app1004651.Audio564298.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev842139.app1004651.Audio564298.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev842139.app1004651.Audio564298.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev842139.app1004651.Audio564298.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.mivorio.dev842139.app1004651.Audio564298.PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_FILENAME = "com.mivorio.dev842139.app1004651.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE = "com.mivorio.dev842139.app1004651.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.mivorio.dev842139.app1004651.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev842139.app1004651.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev842139.app1004651.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev842139.app1004651.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev842139.app1004651.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev842139.app1004651.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev842139.app1004651.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// one day
	private static final long PLAYLIST_MAX_AGE_MILLISECS = 86400000L;

	/**
	 * Static, so every instance in the process shares it, and it outlives a single run of the
	 * service; LOAD and EXPAND replace it and SAVE reads it.
	 */
	private static Playlist currentPlaylist;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Mirrors the value written to preferences by setStatus. broadcastError and the NOT_LOADED
	 * broadcast read it, and onDestroy consults it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Written by onStartCommand and read by onHandleIntent on the worker thread, hence volatile.
	 * Nothing in the shown code clears it, so once set it stays set for the rest of this
	 * instance's life.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcaster;
	
	public Audio564298_PlaylistManager() {
		super("Audio564298_PlaylistManager");
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio564298_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A zero max age turns off the staleness test in loadPlaylist, because that test requires
		// maxAgeMillis > 0, so any stored playlist is read regardless of age.
		intent.putExtra(EXTRA_MAX_AGE, 0L);
		return intent;
	}
	
	/**
	 * Returns null unless a fresh playlist was built. On cancel the status stays as the caller set
	 * it; a failure without an exception is ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				long now = System.currentTimeMillis();
				playlistLoader.loadHeader(this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					// With maxAgeMillis 86400000, a header saved 90000000 ms before now gives age
					// 90000000 > max, so the result is STALE and null is returned. A negative age
					// means the recorded time lies after now, and that also counts as stale.
					long age = now - playlistLoader.lastLoadMillis;
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistLoader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (playlistLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * If no status has been stored, UNKNOWN is returned.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = cw.getSharedPreferences(PREFNAME, Context.MODE_PRIVATE);
		if (settings != null) {
			if(settings.contains(STATUS)) {
			    // If the stored string matches no PlaylistStatus constant, Enum.valueOf throws
			    // IllegalArgumentException.
			    status = PlaylistStatus.valueOf(settings.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper cw) {
		return readStatus(cw) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		// EXPANDING counts as loading here and also as saving in isSaving.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	public static String getPrefsName() {
		// The returned name has a trailing dot, so it differs from the file that readStatus and
		// storeStatus open.
		return PREFNAME + ".";
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		boolean saved = false;
		if (playlist != null) {
			// A null playlist or a null or empty filename skips the save and falls through to
			// ERROR_SAVING, followed by an error broadcast. That broadcast leaves out the filename
			// extra when it is null.
			if (filename != null && !"".equals(filename)) {
				setStatus(PlaylistStatus.SAVING);
				playlistLoader = new Playlist.PlaylistLoader(playlist);
				if (playlistLoader != null) {
					try {
						playlistLoader.save(this, filename);
						saved = true;
						// SAVED is committed before the broadcast goes out, so a receiver that
						// calls readStatus already sees SAVED.
						setStatus(PlaylistStatus.SAVED);
						broadcastSaved(filename);
					} catch (IOException e) {
						// A failed write leaves saved false, so the status becomes ERROR_SAVING
						// below.
						e.printStackTrace();
					}
				}
			}
		}
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		
	}
	
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		// storeStatus commits synchronously, so the new value is visible to readStatus as soon as
		// this returns.
		storeStatus(STATUS, newStatus);
	}
	
    @Override
    public void onCreate() {
    	super.onCreate();
    	// Every broadcast helper uses broadcaster, so it must be set before any intent is handled.
    	broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// onStartCommand runs on the main thread before the intent is queued. A cancel can
    	// therefore reach a job already running on the worker thread rather than waiting behind
    	// it.
    	if (intent != null) {
			final String action = intent.getAction();
    		if (ACTION_CANCEL.equals(action)) {
    			cancelled = true;
    			if (playlistLoader != null) {
    				// Marks the loader CANCELLED. After loadPlaylist returns, onHandleIntent
    				// checks isCancelled and reports CANCELLED_LOADING.
    				playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    			}
    			if (playlistExpander != null) {
    				playlistExpander.cancel();
    			}
    			stopSelf();
    		}
    	}
        return super.onStartCommand(intent, flags, startId);
    }

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// If the intent carries no max-age extra, the default of one day applies.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE, PLAYLIST_MAX_AGE_MILLISECS);
				Playlist playlist = null;
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMillis);
					// The cancel check runs before the null test on the result, so a cancelled
					// load reports CANCELLED_LOADING rather than NOT_LOADED.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					if (playlist != null) {
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is updated before sending, so a receiver calling
							// getCurrentPlaylist gets the new playlist.
							currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				        	broadcaster.sendBroadcast(broadcast);
						}
					} else {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the status that loadPlaylist left, such as STALE or NOT_FOUND,
						// so receivers can tell why nothing was loaded.
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(broadcast);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Takes one snapshot of the static field, so the whole expansion works on the same
				// playlist even if another caller replaces it.
				final Playlist originalPlaylist = currentPlaylist;
				if (originalPlaylist != null) {
					final String originalId = originalPlaylist.id;
					Playlist newPlaylist = null;
					// Missing resource ids default to 0, and Resources.getStringArray(0) throws
					// Resources.NotFoundException.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns off the save. A null filename passes this test, and
					// savePlaylist then ends it in ERROR_SAVING.
					final boolean saveAfter = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylist.id);
						return;
					} else if (originalPlaylist != null) {
						final Resources res = getResources();
						if (res != null) {
			        		playlistExpander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.name);
			        		if (playlistExpander != null) {
								final String[] files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descs = res.getStringArray(descsResId);
								final String[] types = res.getStringArray(typesResId);
			        			// Copies the original's metadata so the expanded playlist keeps
			        			// its description, image, author, link and owner.
			        			playlistExpander.description = originalPlaylist.description;
			        			playlistExpander.imageUrl = originalPlaylist.imageUrl;
								playlistExpander.author = originalPlaylist.author;
			        			playlistExpander.link = originalPlaylist.link;
			        			playlistExpander.ownerClassName = originalPlaylist.ownerClassName;
			        			newPlaylist = playlistExpander.expand(files, titles, descs, types).build();
			        		}
						}
					}
					// Cancellation observed by the expander takes priority over any result it
					// produced.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalId);
						return;
					}
					if (newPlaylist != null) {
		        		setStatus(PlaylistStatus.EXPANDED);
						// AudioService is given the original playlist, before currentPlaylist is
						// replaced below.
						AudioService.onPlaylistExpanded(originalPlaylist);
						if (newPlaylist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = newPlaylist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
				        	broadcaster.sendBroadcast(broadcast);
						}
						if (saveAfter) {
							// Runs on the same worker thread after the EXPANDED broadcast, so
							// receivers hear about the expansion before the save finishes.
							savePlaylist(newPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, originalId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
	        	// Set even when savePlaylist will reject its input, so the status passes through
	        	// SAVING before ERROR_SAVING.
	        	setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}
	
	/**
	 * EXTRA_STATUS is always included. The filename and playlist id extras are added only when
	 * they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) broadcast.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    	broadcaster.sendBroadcast(broadcast);
	}
	
	private void broadcastSaved(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
    	broadcaster.sendBroadcast(broadcast);
	}
	
    @Override
    public void onDestroy() {
    	// A loader still pending or running is cancelled, unless the status is SAVING, so a save
    	// in progress is not marked cancelled.
    	if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
    		playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
    	if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
    		playlistExpander.cancel();
		}
		super.onDestroy();
    }

	private void storeStatus(String key, PlaylistStatus state) {
		SharedPreferences settings = getSharedPreferences(PREFNAME, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor settingsEditor = settings.edit();
			if (settingsEditor != null) {
				settingsEditor.putString(key, state.name());
				// commit writes synchronously, unlike apply, which is what lets setStatus callers
				// rely on the stored value right away.
				settingsEditor.commit();
			}
		}
	}

}
