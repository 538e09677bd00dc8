/*
 * An IntentService that loads, expands and saves a playlist on its worker thread and reports each
 * outcome through local broadcasts. Its progress is kept as a PlaylistStatus that setStatus stores
 * both in a field and in private SharedPreferences, so the static getStatus, isLoading,
 * isExpanding and isSaving helpers can read it from any component. The playlist last loaded or
 * expanded is held in a static field shared with callers. A CANCEL intent is seen in
 * onStartCommand on the main thread and flags the running loader or expander while the worker is
 * still busy.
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

public class Audio564296_PlaylistManager extends IntentService
{
	/**
	 * Volatile because the worker thread writes it and onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced on every load and save; onDestroy and onStartCommand cancel it through its state
	 * field.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set by a CANCEL intent from the main thread and checked by the worker after a load and
	 * before an expansion.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Static, so it outlives this service instance and is shared with the static accessors below.
	 */
	private static Playlist currentPlaylist;

	static final String PLAYLIST_MANAGER_PREF = "com.mivorio.dev842139.app1004651.Audio564296.PlaylistManager";

	static final String EXTRA_FILENAME = "com.mivorio.dev842139.app1004651.PlaylistManager.extra.FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev842139.app1004651.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_STATUS = "com.mivorio.dev842139.app1004651.PlaylistManager.extra.STATUS";
	static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev842139.app1004651.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_FILES_RES_ID = "com.mivorio.dev842139.app1004651.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev842139.app1004651.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev842139.app1004651.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev842139.app1004651.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev842139.app1004651.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev842139.app1004651.Audio564296.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev842139.app1004651.Audio564296.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev842139.app1004651.Audio564296.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev842139.app1004651.Audio564296.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_ERROR = "com.mivorio.dev842139.app1004651.Audio564296.PlaylistManager.broadcast.ERROR";

	/**
	 * One day: 24 × 60 × 60 × 1000 = 86400000 ms, used only when a LOAD intent carries no max-age
	 * extra.
	 */
	static final long MAX_AGE_MILLISECS_DEFAULT = 86400000L;

	public Audio564296_PlaylistManager()
	{
		super("Audio564296_PlaylistManager");
	}

	public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	/**
	 * Puts a max age of 0, so a playlist loaded this way is accepted whatever its age.
	 */
	static Intent createLoadIntent(Context ctx, String filename)
	{
		final Intent intent = new Intent(
			ACTION_LOAD,
			null, ctx, Audio564296_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	/**
	 * Returns the playlist only when the header loads and is young enough; otherwise it returns
	 * null and leaves the reason in status (STALE, NOT_FOUND or ERROR_LOADING) for the NOT_LOADED
	 * broadcast.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeInMilliseconds)
	{
		Playlist result = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (null != playlistLoader)
		{
			try
			{
				// Taken before the header is read, so the time spent reading does not count toward
				// the age.
				long now = System.currentTimeMillis();
				playlistLoader.loadHeader(this, filename);
				if (!playlistLoader.isCancelled() &&
					!playlistLoader.hasFailed())
				{
					long age_ms = now - playlistLoader.lastLoadMillis;
					boolean too_old = false;
					// a maximum age of 0 accepts a playlist of any age
					if (maxAgeInMilliseconds > 0)
					{
						// A timestamp in the future gives a negative age and counts as too old;
						// e.g. max 86400000 and a header saved two days ago gives 172800000 >
						// 86400000, so STALE.
						too_old =
							(age_ms < 0L) ||
							(age_ms > maxAgeInMilliseconds);
					}
					if (!too_old)
					{
						result = playlistLoader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (playlistLoader.hasFailed())
				{
					// If the loader was cancelled without failing, status stays LOADING and null
					// is returned; onHandleIntent then sees the cancel.
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException ex)
			{
				// Caught before IOException since it is a subclass, so a missing file is reported
				// as NOT_FOUND, not as a load error.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ex)
			{
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	final static String PREF_STATUS = "STATUS";
	/**
	 * Reads the status persisted by setStatus; with no stored value it returns UNKNOWN.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		final SharedPreferences pref =
			context.getSharedPreferences(
				PLAYLIST_MANAGER_PREF,
				MODE_PRIVATE
				);
		if (null != pref)
		{
			if (pref.contains(PREF_STATUS))
			{
				String status = pref.getString(PREF_STATUS,
					PlaylistStatus.UNKNOWN.name());
				// The stored text must be a constant name, since valueOf throws on any other
				// string.
				result = PlaylistStatus.valueOf(status);
			}
		}
		return result;
	}

	public static String getActionPrefix()
	{
		return "com.mivorio.dev842139.app1004651.Audio564296.PlaylistManager.";
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * Any of a null playlist, a null or empty filename or an IOException leads to ERROR_SAVING and
	 * an error broadcast; only a completed save broadcasts SAVED.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		boolean success = false;
		if (null != playlist)
		{
			if ((null != filename) &&
				(!filename.equals("")))
			{
				setStatus(PlaylistStatus.SAVING);
				playlistLoader = new Playlist.PlaylistLoader(playlist);
				if (null != playlistLoader)
				{
					try
					{
						playlistLoader.save(this, filename);
						success = true;
						setStatus(PlaylistStatus.SAVED);
						broadcastSaved(filename);
					}
					catch (IOException ex)
					{
						ex.printStackTrace();
					}
				}
			}
		}
		// broadcastError reads the status field, so ERROR_SAVING is set first to be carried in the
		// broadcast.
		if (!success)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Field first, then preferences, so in-process readers and the static getters agree.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		saveStatusPref(PREF_STATUS, status);
	}

	private void broadcastSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(
			EXTRA_FILENAME,
			filename
			);
		localBroadcastManager.sendBroadcast(intent);
	}

	private void saveStatusPref(String key, PlaylistStatus value)
	{
		final SharedPreferences pref =
			getSharedPreferences(
				PLAYLIST_MANAGER_PREF,
				MODE_PRIVATE
				);
		if (null != pref)
		{
			SharedPreferences.Editor editor = pref.edit();
			if (null != editor)
			{
				editor.putString(key, value.name());
				// commit writes synchronously, so the status is stored before the worker moves on.
				editor.commit();
			}
		}
	}

	/**
	 * The EXTRA_STATUS value comes from the current status, so callers set the status before
	 * calling; filename and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (null != filename)
		{
			intent.putExtra(
				EXTRA_FILENAME,
				filename
				);
		}
		if (null != playlistId)
		{
			intent.putExtra(
				EXTRA_PLAYLIST_ID,
				playlistId
				);
		}
		localBroadcastManager.sendBroadcast(intent);
	}

	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper ctx)
	{
		return getStatus(ctx) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as loading here, and isSaving counts it as saving too.
	 */
	static boolean isLoading(ContextWrapper ctx)
	{
		PlaylistStatus status = getStatus(ctx);
		return (status == PlaylistStatus.LOADING) ||
			(status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSaving(ContextWrapper ctx)
	{
		PlaylistStatus status = getStatus(ctx);
		return (status == PlaylistStatus.SAVING) ||
			(status == PlaylistStatus.EXPANDING);
	}


	@Override
	public void onCreate()
	{
		super.onCreate();
		// Runs before any intent reaches onHandleIntent, so every broadcast method can use the
		// manager.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// Ensure threads are stopped (force)
		// except when in the middle of saving
		if ((status != PlaylistStatus.SAVING) &&
			(null != playlistLoader))
		{
			if (playlistLoader.isRunning() ||
				playlistLoader.isPending())
			{
				// The loader is stopped by setting its state directly; the expander has its own
				// cancel method.
				playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if ((null != playlistExpander))
		{
			if (playlistExpander.isRunning() ||
				playlistExpander.isPending())
			{
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}

	/**
	 * Runs on the IntentService worker thread, one intent at a time, so LOAD, EXPAND and SAVE
	 * never overlap each other.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				// Stored before loading, so isLoading reports true while the file is read.
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeInMilliseconds = intent.getLongExtra(
					EXTRA_MAX_AGE_MILLISECS,
					MAX_AGE_MILLISECS_DEFAULT);
				if (null != filename && !"".equals(filename))
				{
					final Playlist playlist = loadPlaylist(filename, maxAgeInMilliseconds);
					// Any of the three cancel signals turns the result into CANCELLED_LOADING,
					// even if a playlist was read.
					if (!cancelled &&
						(playlistLoader == null || !playlistLoader.isCancelled()) &&
						(playlistExpander == null || !playlistExpander.isCancelled()))
					{
						if (null != playlist)
						{
							if (playlist != null)
							{
								final Intent broadcast = new Intent();
								broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// Published before the broadcast is sent, so receivers can fetch
								// it with getCurrentPlaylist.
								currentPlaylist = playlist;
								broadcast.putExtra(
										EXTRA_FILENAME,
										filename);
								broadcast.putExtra(
										EXTRA_PLAYLIST_ID,
										playlist.id);
								localBroadcastManager.sendBroadcast(broadcast);
							}
						}
						else
						{
							final Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries the reason loadPlaylist left in status, e.g. STALE or
							// NOT_FOUND.
							broadcast.putExtra(EXTRA_STATUS, status.name());
							broadcast.putExtra(EXTRA_FILENAME, filename);
							localBroadcastManager.sendBroadcast(broadcast);
						}
					}
					else
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
				else
				{
					// A null or empty filename is treated as a load error without touching any
					// file.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				Playlist newPlaylist = null;

				// Expansion works on the playlist loaded or expanded last; with none,
				// ERROR_EXPANDING is broadcast.
				playlist = currentPlaylist;
				if (null != playlist)
				{
					final String playlistId = playlist.id;
					final int files_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titles_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptions_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int track_types_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving after expansion needs the flag and a filename other than the empty
					// string.
					boolean save = (false == "".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else if (null != playlist)
					{
						final Resources res = getResources();
						if (null != res)
						{
							// The expander starts from the current id and name, and the other
							// metadata fields are copied across before the tracks from the four
							// resource arrays are added.
							playlistExpander = new Playlist.PlaylistExpander(
								playlist.id,
								playlist.name);
							if (null != playlistExpander)
							{
								final String[] filenames = res.getStringArray(files_id);
								final String[] titles = res.getStringArray(titles_id);
								final String[] descriptions = res.getStringArray(descriptions_id);
								final String[] track_types = res.getStringArray(track_types_id);
								playlistExpander.description = playlist.description;
								playlistExpander.imageUrl = playlist.imageUrl;
								playlistExpander.author = playlist.author;
								playlistExpander.category = playlist.category;
								playlistExpander.ownerClassName = playlist.ownerClassName;
								newPlaylist = playlistExpander.expand(
									filenames,
									titles,
									descriptions,
									track_types)
									.build();
							}
						}
					}
					// A cancel that arrived during expand wins over a built playlist, and nothing
					// is published.
					if (null != playlistExpander && playlistExpander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (null != newPlaylist)
					{
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						if (null != newPlaylist)
						{
							final Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the current one before the EXPANDED
							// broadcast.
							currentPlaylist = newPlaylist;
							broadcast.putExtra(
								EXTRA_PLAYLIST_ID,
								newPlaylist.id);
							localBroadcastManager.sendBroadcast(broadcast);
						}
						// The save runs on this same worker call, so its SAVED or error broadcast
						// follows the EXPANDED one.
						if (save)
						{
							savePlaylist(newPlaylist, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					// Reached only when no current playlist exists, so no playlist id can be sent.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// savePlaylist sets SAVING again and ends with SAVED or ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
					savePlaylist(
							currentPlaylist,
							intent.getStringExtra(EXTRA_FILENAME));
			}
		}
	}

	public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	/**
	 * Runs on the main thread before the intent is queued, which lets CANCEL flag work already
	 * running on the worker.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if (null != playlistLoader)
				{
					playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (null != playlistExpander)
				{
					playlistExpander.cancel();
				}
				// Stopping leads to onDestroy, which cancels any loader or expander still running
				// or pending.
				stopSelf();
			}
		}
		// Every intent, CANCEL included, is passed on to be queued for onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}
}
