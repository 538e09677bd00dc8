/*
 * Keeps an in-memory map of cached audio items for one selected cache file, and talks to separate
 * loader, saver, downloader and updater services through intents and local broadcasts. Requests
 * arrive through onStartCommand or the PendingLoad methods. The service starts the worker services
 * and marks item status in the current map. The inner receivers match each worker broadcast
 * against the shared fields currentFile, loadingFile, savingFile and queuedUrls, then rebroadcast
 * the result as an AudioCache event. A static registry maps cache file names to map instances so
 * they can be found by name. onCreate must run first, since it creates broadcastManager and
 * registers the receivers that every later step relies on.
 */
package com.mivorio.dev842139.app1004651;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements PendingLoad mostly by delegating to the current map in cache; those delegates return
 * an empty value once onDestroy has set cache to null.
 */
public class AudioCacheService extends Service implements PendingLoad {

    /**
     * SharedPreferences file that holds the per-file not-found markers written by markNotFound and
     * read by isNotFound.
     */
    private static final String PREFS_NAME = "AudioCacheService";
    /**
     * Process-wide registry keyed by cache file name; it stays null until the first registerCache
     * call, so findCache returns null before then. A ConcurrentHashMap rejects null keys and
     * values, which is why registerCache filters both.
     */
    private static Map<String, AudioCacheMap> cacheRegistry = null;

    /**
     * A non-null cache is stored under filename, replacing any earlier map; a null cache removes
     * the entry instead, so passing null is the way to drop a name. Null or empty names are
     * ignored.
     */
    public static void registerCache(String filename, AudioCacheMap cache) {
        if (filename == null || filename.length() <= 0)
            return;
        if (cacheRegistry == null) {
            cacheRegistry = new ConcurrentHashMap<>();
            if (cacheRegistry == null)
                return;
        }
        if (cache != null)
            cacheRegistry.put(filename, cache);
        else
            cacheRegistry.remove(filename);
    }
    /**
     * Returns null for a null or empty name, before any registration, or when nothing is
     * registered under the name.
     */
    public static AudioCacheMap findCache(String filename) {
        if (filename == null || filename.length() <= 0 || cacheRegistry == null)
            return null;
        return cacheRegistry.get(filename);
    }

    /**
     * Handles loader results, which come in two modes chosen by the MERGE_AND_DELETE extra. Merge
     * mode folds another file's map into the live one. Normal mode finishes a load for the file
     * selected through switchFile.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev842139.app1004651.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra("com.mivorio.dev842139.app1004651.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    // A successful merge changes the live map, so markChanged makes isDirty true
                    // and the next saveIfDirty writes it out.
                    if (intent.getBooleanExtra("com.mivorio.dev842139.app1004651.extra.MERGE_AND_DELETE", false)) {
                        if (mergeAndDelete(AudioCacheService.this, filename)) {
                            markChanged(AudioCacheService.this);
                            broadcastLoaded(filename);
                        }
                    } else {
                        // A load that finished for a file that is no longer current is dropped.
                        // loadingFile is cleared only when it names this file, so a newer load
                        // still in flight stays tracked.
                        if (!filename.equals(currentFile)) {
                            if (filename.equals(loadingFile))
                                loadingFile = "";
                            return;
                        }
                        // switchFile now finds the map registered under filename and, with keepOld
                        // true, merges the map in use into it when they differ, so items added
                        // while the load ran are kept.
                        selectCurrent(AudioCacheService.this, filename);
                        if (filename.equals(pendingFile))
                            pendingFile = "";
                        markChanged(AudioCacheService.this);
                        broadcastLoaded(filename);
                        loadingFile = "";
                    }
                }
            } else if ("com.mivorio.dev842139.app1004651.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.mivorio.dev842139.app1004651.extra.FILENAME");
                if (filename == null || !filename.equals(loadingFile))
                    return;
                broadcastCancelled(filename);
                loadingFile = "";
            } else if ("com.mivorio.dev842139.app1004651.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String filename = intent.getStringExtra("com.mivorio.dev842139.app1004651.extra.FILENAME");
                if (intent.getBooleanExtra("com.mivorio.dev842139.app1004651.extra.MERGE_AND_DELETE", false)) {
                    // Remember the missing file so later merges skip it.
                    markNotFound(AudioCacheService.this, filename);
                    return;
                }
                // Outside merge mode a missing file is reported as a generic error, but only for
                // the load being tracked.
                if (filename == null || !filename.equals(loadingFile))
                    return;
                broadcastError();
                loadingFile = "";
            } else if ("com.mivorio.dev842139.app1004651.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.mivorio.dev842139.app1004651.extra.FILENAME");
                // Merge-mode errors are dropped without a not-found marker, so a later
                // queueMergeAndDelete for the same name is still allowed to try again.
                if (intent.getBooleanExtra("com.mivorio.dev842139.app1004651.extra.MERGE_AND_DELETE", false))
                    return;
                if (filename == null || !filename.equals(loadingFile))
                    return;
                broadcastError();
                loadingFile = "";
            }
        }
    }
    /**
     * Persists a boolean under the key "notfound_" plus the file name. apply() writes
     * asynchronously, and the marker survives restarts, so the name stays excluded from merges.
     */
    private static void markNotFound(Context ctx, String filename) {
        if (filename == null || filename.length() <= 0)
            return;
        SharedPreferences prefs;
        prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs == null)
            return;
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null)
            return;
        editor.putBoolean("notfound_" + filename, true);
        editor.apply();
    }
    /**
     * False for a null or empty name or when no marker was ever written.
     */
    private static boolean isNotFound(Context ctx, String filename) {
        if (filename == null || filename.length() <= 0)
            return false;
        SharedPreferences prefs;
        prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs == null)
            return false;
        return prefs.getBoolean("notfound_" + filename, false);
    }
    /**
     * Adopts the map registered for filename as the live map, merges the current items into it,
     * and re-registers it under currentFile. It then deletes the old file, marks it not found and
     * drops its registry entry. It refuses the current file, since deleting it would remove the
     * live cache. Returns true only when a map was registered under filename.
     */
    static boolean mergeAndDelete(AudioCacheService service, String filename) {
        if (filename == null || filename.length() <= 0 || filename.equals(service.currentFile))
            return false;
        AudioCacheMap from = AudioCacheService.findCache(filename);
        if (from == null)
            return false;
        if (from != null) {
            // The listeners move to the adopted map so its evictions and status changes still
            // reach this service's broadcasts.
            from.evictionListener = service.evictionListener;
            from.statusListener = service.statusListener;
            // The merge direction is current into adopted; the adopted map then replaces
            // service.cache. When both are the same object, no merge is done.
            if (from != service.cache && service.cache != null)
                from.merge(service.cache);
            service.cache = from;
            // Re-registering under currentFile lets a later save of the current file find the
            // adopted map by name.
            AudioCacheService.registerCache(service.currentFile, service.cache);
        }
        // getFileStreamPath resolves the name inside the app's private files directory. Deletion
        // runs asynchronously in FileDeleteTask, and its result is ignored.
        final File fromFile = service.getFileStreamPath(filename);
        final String fromPath = fromFile.getAbsolutePath();
        if (fromFile.exists()) {
            FileDeleteTask fileDeleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                @Override
                public void onDeleteResult(boolean result) {
                }
            });
            fileDeleteTask.execute(fromPath);
        }
        // The marker stops queueMergeAndDelete from requesting this name again, even though the
        // file is gone.
        markNotFound(service, filename);
        if (filename != null && filename.length() > 0 && cacheRegistry != null) {
            cacheRegistry.remove(filename);
        }
        return true;
    }
    /**
     * Selects filename while keeping the current items: keepOld true makes switchFile merge them
     * into the map it finds.
     */
    static void selectCurrent(AudioCacheService service, String filename) {
        service.switchFile(filename, true);
    }
    /**
     * Handles saver results for the file in savingFile only. SAVED, CANCELLED and ERROR each clear
     * savingFile and then start any load deferred in pendingFile, clearing that too.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev842139.app1004651.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String filename = intent.getStringExtra("com.mivorio.dev842139.app1004651.extra.FILENAME");
                if (filename == null || !filename.equals(savingFile))
                    return;
                // lastSaveTime becomes now, so isDirty stays false until the next markChanged. For
                // example, a change at 1000 ms and a save at 1500 ms give 1000 > 1500, which is
                // false.
                markSaved(AudioCacheService.this);
                Intent savedIntent = new Intent();
                savedIntent.setAction("com.mivorio.dev842139.app1004651.AudioCache.broadcast.SAVED");
                savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                savedIntent.putExtra("com.mivorio.dev842139.app1004651.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(savedIntent);
                savingFile = "";
                if (pendingFile != null && pendingFile.length() > 0) {
                    loadFile(pendingFile);
                    pendingFile = "";
                }
            } else if ("com.mivorio.dev842139.app1004651.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.mivorio.dev842139.app1004651.extra.FILENAME");
                if (filename == null || !filename.equals(savingFile))
                    return;
                broadcastCancelled(filename);
                savingFile = "";
                if (pendingFile != null && pendingFile.length() > 0) {
                    loadFile(pendingFile);
                    pendingFile = "";
                }
            } else if ("com.mivorio.dev842139.app1004651.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.mivorio.dev842139.app1004651.extra.FILENAME");
                if (filename == null || !filename.equals(savingFile))
                    return;
                broadcastError();
                savingFile = "";
                if (pendingFile != null && pendingFile.length() > 0) {
                    loadFile(pendingFile);
                    pendingFile = "";
                }
            }
        }
    }
    /**
     * Saves the current map under the given name.
     */
    private void saveFile(String filename) {
        startSave(filename, cache);
    }
    /**
     * The saver intent carries only the file name, so the map is registered under that name first.
     * A second request for the file already being saved is ignored. The saver is started as a
     * foreground service.
     */
    private void startSave(String filename, AudioCacheMap cache) {
        if (filename == null || filename.length() <= 0 || cache == null || filename.equals(savingFile))
            return;
        Intent saverIntent = new Intent(this, AudioCacheSaver.class);
        AudioCacheService.registerCache(filename, cache);
        saverIntent.putExtra("com.mivorio.dev842139.app1004651.extra.FILENAME", filename);
        savingFile = filename;
        ContextCompat.startForegroundService(this, saverIntent);
    }
    /**
     * Ignores a repeat request for the file already loading. loadingFile is set before
     * startService so the loader's broadcasts can be matched against it. A load for the deferred
     * pendingFile clears that field.
     */
    final void loadFile(String filename) {
        if (filename == null || filename.length() <= 0 || filename.equals(loadingFile))
            return;
        Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
        loaderIntent.putExtra("com.mivorio.dev842139.app1004651.extra.FILENAME", filename);
        loadingFile = filename;
        startService(loaderIntent);
        if (filename.equals(pendingFile))
            pendingFile = "";
    }
    /**
     * Compares millisecond timestamps. Both fields start at 0, so a fresh service is not dirty
     * until the first markChanged.
     */
    private boolean isDirty() {
        return lastChangeTime > lastSaveTime;
    }
    /**
     * Writes the current file only when a change is newer than the last save.
     */
    private void saveIfDirty() {
        if (!isDirty())
            return;
        System.currentTimeMillis();
        saveFile(currentFile);
    }
    /**
     * With no registered map for filename, a fresh empty map with default capacity is registered
     * and a load starts; the old map is dropped whatever keepOld says. The LOADED broadcast later
     * calls switchFile again through selectCurrent, and that call finds the registered map. In
     * both branches currentFile is set last.
     */
    private void switchFile(String filename, boolean keepOld) {
        AudioCacheMap cache = AudioCacheService.findCache(filename);
        if (cache == null) {
            this.cache = new AudioCacheMap(AudioCacheService.defaultCapacity(), this.evictionListener);
            this.cache.statusListener = this.statusListener;
            AudioCacheService.registerCache(filename, this.cache);
            loadFile(filename);
        } else {
            cache.evictionListener = this.evictionListener;
            cache.statusListener = this.statusListener;
            if (keepOld && this.cache != null && cache != this.cache)
                cache.merge(this.cache);
            this.cache = cache;
        }
        currentFile = filename;
    }
    /**
     * Used by selectFile before it leaves the current file, so pending changes are written under
     * the old name.
     */
    private void saveCurrent() {
        AudioCacheService.registerCache(currentFile, cache);
        saveFile(currentFile);
    }

    /**
     * Handles downloader events. Each event carries the cache file name that was current when the
     * download started. isCurrent is true when that name still matches; otherwise an event is
     * applied only if the current map already holds the URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final String intentFile = intent.getStringExtra("com.mivorio.dev842139.app1004651.extra.AUDIO_CACHE_FILENAME");
            final boolean isCurrent = intentFile != null && intentFile.equals(currentFile);
            if ("com.mivorio.dev842139.app1004651.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev842139.app1004651.extra.FROM_URI");
                // Besides the status update, the URI goes into queuedUrls so that the later
                // DOWNLOADED, CANCELLED or ERROR event is counted down in onDownloadDone.
                if (fromUri == null || fromUri.length() <= 0 || (!isCurrent && !cache.hasItem(fromUri)))
                    return;
                final String toPath = intent.getStringExtra("com.mivorio.dev842139.app1004651.extra.TO_PATH");
                cache.setStatus(fromUri, CacheItem.State.DOWNLOADING);
                addQueued(fromUri);
                Intent downloadingIntent = new Intent();
                downloadingIntent.setAction("com.mivorio.dev842139.app1004651.AudioCache.broadcast.DOWNLOADING");
                downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                downloadingIntent.putExtra("com.mivorio.dev842139.app1004651.extra.FROM_URI", fromUri);
                downloadingIntent.putExtra("com.mivorio.dev842139.app1004651.extra.TO_PATH", toPath);
                broadcastManager.sendBroadcast(downloadingIntent);
            }
            // This is a separate if rather than an else-if. Since the action can equal only one
            // string, the branches still exclude each other.
            if ("com.mivorio.dev842139.app1004651.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev842139.app1004651.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0)
                    return;
                if (isCurrent || cache.hasItem(fromUri)) {
                    final String toPath = intent.getStringExtra("com.mivorio.dev842139.app1004651.extra.TO_PATH");
                    cache.setDownloaded(fromUri, true);
                    cache.setStatus(fromUri, CacheItem.State.DOWNLOADED);
                    if (intent.getBooleanExtra("com.mivorio.dev842139.app1004651.extra.AUTOPLAY", false)) {
                        // The autoplay PendingIntent travels through the downloader intent; a
                        // PendingIntent that was cancelled is skipped silently.
                        PendingIntent playIntent = intent.getParcelableExtra("com.mivorio.dev842139.app1004651.extra.AUTOPLAY_INTENT");
                        if (playIntent != null)
                            try {
                                playIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                    }
                    // Read before removeQueued, because removal makes isQueued false. Only
                    // downloads that are current or tracked count down the active-download
                    // counter.
                    boolean wasTracked = isCurrent || isQueued(fromUri);
                    removeQueued(AudioCacheService.this, fromUri);
                    broadcastDownloaded(fromUri, toPath);
                    if (wasTracked) {
                        onDownloadDone(AudioCacheService.this);
                    }
                }
                // A download started for another cache file is forwarded to AudioCacheUpdater so
                // that file's stored cache is updated. Its SAVED, CANCELLED and ERROR broadcasts
                // are handled by AudioCacheUpdaterReceiver.
                if (!isCurrent) {
                    final String toPath = intent.getStringExtra("com.mivorio.dev842139.app1004651.extra.TO_PATH");
                    sendSetDownloaded(AudioCacheService.this, intentFile, fromUri, toPath, intent);
                }
            } else if ("com.mivorio.dev842139.app1004651.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev842139.app1004651.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0 || (!isCurrent && !cache.hasItem(fromUri)))
                    return;
                // Missing extras default to 0. Both longs are cast to int for the notification
                // progress bar.
                long progress = intent.getLongExtra("com.mivorio.dev842139.app1004651.extra.PROGRESS_BYTES", 0);
                long size = intent.getLongExtra("com.mivorio.dev842139.app1004651.extra.TOTAL_BYTES", 0);
                final String toPath = intent.getStringExtra("com.mivorio.dev842139.app1004651.extra.TO_PATH");
                String filename = "";
                if (toPath != null)
                    filename = AudioCacheService.fileNameOf(toPath);
                // The builder is shared, so this content text and progress stay on it until
                // download resets the text. The id matches the foreground notification, so this
                // update replaces it.
                Notification notification = getNotificationBuilder().
                        setContentText(filename).
                        setProgress((int) size, (int) progress, false).
                        build();
                notificationManager.notify(R.id.audio_download_notification, notification);
            } else if ("com.mivorio.dev842139.app1004651.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev842139.app1004651.extra.FROM_URI");
                // A cancelled download is marked CANCELLED in the map and, if it was current or
                // tracked, counted down like a finished one.
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || cache.hasItem(fromUri))) {
                    cache.setStatus(fromUri, CacheItem.State.CANCELLED);
                    if (isCurrent || isQueued(fromUri)) {
                        removeQueued(AudioCacheService.this, fromUri);
                        onDownloadDone(AudioCacheService.this);
                    }
                }
            } else if ("com.mivorio.dev842139.app1004651.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev842139.app1004651.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || cache.hasItem(fromUri))) {
                    cache.setStatus(fromUri, CacheItem.State.ERROR);
                    // A non-empty message is sent in the FILE extra of an ERROR broadcast. Without
                    // one, broadcastError sends ERROR with an empty FILE.
                    String msg = intent.getStringExtra("com.mivorio.dev842139.app1004651.extra.ERROR_MESSAGE");
                    if (msg != null && msg.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.mivorio.dev842139.app1004651.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.mivorio.dev842139.app1004651.extra.FILE", msg);
                        broadcastManager.sendBroadcast(errorIntent);
                    } else
                        broadcastError();
                    if (isCurrent || isQueued(fromUri)) {
                        removeQueued(AudioCacheService.this, fromUri);
                        onDownloadDone(AudioCacheService.this);
                    }
                }
            }
        }
    }

    /**
     * Takes the part after the last '/', or after the last '\\' only when there is no '/'. For
     * example, "/a/b/c.mp3" gives "c.mp3", "c.mp3" gives itself, "dir/" gives "", and null gives
     * "".
     */
    static String fileNameOf(String path) {
        if (path == null)
            return "";
        int sep = path.lastIndexOf('/');
        if (sep < 0) {
            sep = path.lastIndexOf('\\');
        }
        if (sep >= 0)
            return path.substring(sep + 1);
        return path;
    }
    /**
     * Needs a non-empty filename, key and path, or nothing is sent. All extras of the original
     * downloader intent, autoplay fields included, are copied first, then the file name, key and
     * path are set on top.
     */
    static void sendSetDownloaded(AudioCacheService service, String filename, String key, String path, Intent intent) {
        if (filename == null || filename.isEmpty() ||
                key == null || key.isEmpty() ||
                path == null || path.isEmpty())
            return;
        Intent addIntent = new Intent("com.mivorio.dev842139.app1004651.AudioCacheUpdater.action.SET_DOWNLOADED",
                null, service.getApplicationContext(), AudioCacheUpdater.class);
        if (intent != null) {
            Bundle extras = intent.getExtras();
            addIntent.putExtras(extras);
        }
        addIntent.putExtra("com.mivorio.dev842139.app1004651.extra.AUDIO_CACHE_FILENAME", filename);
        addIntent.putExtra("com.mivorio.dev842139.app1004651.extra.KEY", key);
        addIntent.putExtra("com.mivorio.dev842139.app1004651.extra.PATH", path);
        ContextCompat.startForegroundService(service, addIntent);
    }
    /**
     * Any change to the map goes through here, and isDirty compares this time with lastSaveTime.
     */
    static void markChanged(AudioCacheService service) {
        service.lastChangeTime = System.currentTimeMillis();
    }
    static void markSaved(AudioCacheService service) {
        service.lastSaveTime = System.currentTimeMillis();
    }
    /**
     * showForeground raises the counter once for each download that reaches the network step. For
     * example, with 2 active, the first completion leaves 1; the second reaches 0, saves if dirty
     * and removes the foreground notification. A drop below zero is clamped to 0.
     */
    static void onDownloadDone(AudioCacheService service) {
        --service.activeDownloads;
        if (service.activeDownloads <= 0) {
            service.activeDownloads = 0;
            service.saveIfDirty();
            service.stopForeground(true);
        }
    }
    /**
     * An empty set is replaced by null, so isQueued stops at the null check. addQueued creates the
     * set again when needed.
     */
    static void removeQueued(AudioCacheService service, String url) {
        if (service.queuedUrls == null)
            return;
        service.queuedUrls.remove(url);
        if (service.queuedUrls.isEmpty())
            service.queuedUrls = null;
    }

    /**
     * Handles results of SET_DOWNLOADED requests sent by sendSetDownloaded. A key the DOWNLOADED
     * branch already removed from queuedUrls is only rebroadcast here, not counted down a second
     * time.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev842139.app1004651.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String key = intent.getStringExtra("com.mivorio.dev842139.app1004651.extra.KEY");
                if (key == null || key.length() <= 0)
                    return;
                final String path = intent.getStringExtra("com.mivorio.dev842139.app1004651.extra.PATH");
                // Pass-through of the completion intent's autoplay fields.
                if (intent.getBooleanExtra("com.mivorio.dev842139.app1004651.extra.AUTOPLAY", false)) {
                    PendingIntent playIntent = intent.getParcelableExtra("com.mivorio.dev842139.app1004651.extra.AUTOPLAY_INTENT");
                    if (playIntent != null)
                        try {
                            playIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                        }
                }
                // Keys still queued were not in the current map when the download ended, so this
                // is where they leave the queue and count down.
                if (isQueued(key)) {
                    removeQueued(AudioCacheService.this, key);
                    broadcastDownloaded(key, path);
                    onDownloadDone(AudioCacheService.this);
                } else {
                    broadcastDownloaded(key, path);
                }
            } else if ("com.mivorio.dev842139.app1004651.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("com.mivorio.dev842139.app1004651.extra.KEY");
                if (key == null || key.length() <= 0)
                    return;
                if (isQueued(key)) {
                    removeQueued(AudioCacheService.this, key);
                    onDownloadDone(AudioCacheService.this);
                }
            } else if ("com.mivorio.dev842139.app1004651.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.mivorio.dev842139.app1004651.extra.KEY");
                if (key == null || key.length() <= 0)
                    return;
                if (isQueued(key)) {
                    removeQueued(AudioCacheService.this, key);
                    onDownloadDone(AudioCacheService.this);
                }
            }
        }
    }
    /**
     * Creates the set on first use. ArraySet ignores a URI that is already present.
     */
    private void addQueued(String uri) {
        if (queuedUrls == null)
            queuedUrls = new ArraySet<>();
        queuedUrls.add(uri);
    }

    /**
     * An empty string means no file is selected; selectFile and the SAVE_CACHE and LOAD_CACHE
     * fallbacks rely on this.
     */
    private String currentFile = "";
    /**
     * Name of the load in flight. It starts null; onCreate sets it to "", and it is reset to ""
     * after each tracked load ends.
     */
    private String loadingFile;
    /**
     * Name of the save in flight, reset the same way as loadingFile.
     */
    private String savingFile;
    /**
     * A load deferred until the running save ends. "" means none.
     */
    private String pendingFile = "";
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * URIs whose downloads this service tracks. It is null while empty.
     */
    private Set<String> queuedUrls;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Time in milliseconds of the last map change, set by markChanged.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Optional extra listener, called after each STATUS_CHANGE broadcast; when null it is skipped.
     */
    private PendingLoad.StatusListener statusObserver;
    /**
     * On success the key and path are reported as deleted. On failure an ERROR carries a message
     * built from the path.
     */
    private AudioCacheMap.EvictionListener evictionListener = new AudioCacheMap.EvictionListener() {
        @Override
        public void onEvicted(final String key, final String path, boolean deleted) {
            if (deleted) {
                broadcastDeleted(key, path);
                return;
            }
            broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
        }
    };
    /**
     * This field is declared after evictionListener. Instance initializers run in source order, so
     * that listener is already set here, while statusListener, declared later, is still null;
     * onCreate assigns it.
     */
    private AudioCacheMap cache = new AudioCacheMap(AudioCacheService.defaultCapacity(), evictionListener);
    /**
     * Capacity given to every map this service creates.
     */
    static int defaultCapacity() {
        return 1024;
    }
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    private int activeDownloads;
    /**
     * Built once and reused. Its channel id matches the channel created in onCreate; the
     * notification is ongoing and alerts only the first time.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null)
            notificationBuilder = new NotificationCompat.Builder(
                    getApplicationContext(), "audio_cache").
                    setContentTitle(getString(R.string.status_downloading)).
                    setCategory(NotificationCompat.CATEGORY_SERVICE).
                    setSmallIcon(android.R.drawable.stat_sys_download).
                    setTicker("").
                    setOnlyAlertOnce(true).
                    setOngoing(true).
                    setShowWhen(false);
        return notificationBuilder;
    }
    /**
     * Each call counts one active download. Reusing the same id replaces the foreground
     * notification instead of adding a new one.
     */
    private void showForeground(Notification notification) {
        ++activeDownloads;
        startForeground(R.id.audio_download_notification, notification);
    }
    /**
     * Dispatches on the intent action. SAVE_CACHE and LOAD_CACHE fall back to currentFile when no
     * name is given, and ONLY_IF_CHANGED limits a save to a dirty map. START_NOT_STICKY means the
     * system does not recreate the service after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();
        if (action.equals("com.mivorio.dev842139.app1004651.AudioCache.action.START")) {
            // NOP
        } else if (action.equals("com.mivorio.dev842139.app1004651.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev842139.app1004651.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0)
                filename = currentFile;
            boolean onlyIfChanged = intent.getBooleanExtra("com.mivorio.dev842139.app1004651.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || isDirty())
                saveFile(filename);
        } else if (action.equals("com.mivorio.dev842139.app1004651.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev842139.app1004651.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0)
                filename = currentFile;
            loadFile(filename);
        } else if (action.equals("com.mivorio.dev842139.app1004651.AudioCache.action.SET_ITEM")) {
            // NOP
        } else if (action.equals("com.mivorio.dev842139.app1004651.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.mivorio.dev842139.app1004651.extra.FROM_URI");
            boolean ignoreCache = intent.getBooleanExtra("com.mivorio.dev842139.app1004651.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.mivorio.dev842139.app1004651.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev842139.app1004651.extra.AUTOPLAY_INTENT");
            download(fromUri, ignoreCache, autoplay, autoplayIntent);
        } else if (action.equals("com.mivorio.dev842139.app1004651.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.mivorio.dev842139.app1004651.extra.FROM_URI");
            deleteCache(fromUri);
        }
        return Service.START_NOT_STICKY;
    }
    /**
     * Binding returns a ServiceBinder around this instance. Returning true from onUnbind makes
     * Android call onRebind for later binds.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }  // Allow onRebind
    /**
     * broadcastManager is set first because every receiver registration and broadcast uses it.
     * statusListener is attached here because it was still null when the cache field was
     * initialized. Each receiver is registered once, and loadingFile and savingFile become "" so
     * the equals checks in the receivers work.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist from API 26 on. This one is low importance, hidden on the
        // lock screen, and shows no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // A missing map, or the shared AudioCacheMap.EMPTY instance, is replaced by a fresh map
        // before listeners are attached.
        if (cache == null || cache == AudioCacheMap.EMPTY)
            cache = new AudioCacheMap(AudioCacheService.defaultCapacity(), this.evictionListener);
        cache.statusListener = this.statusListener;
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev842139.app1004651.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev842139.app1004651.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev842139.app1004651.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev842139.app1004651.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev842139.app1004651.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                broadcastManager.registerReceiver(downloaderReceiver, filter);
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev842139.app1004651.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev842139.app1004651.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev842139.app1004651.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                savingFile = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev842139.app1004651.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev842139.app1004651.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev842139.app1004651.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev842139.app1004651.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFile = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev842139.app1004651.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev842139.app1004651.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev842139.app1004651.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                broadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }
    /**
     * Receivers are unregistered first so no broadcast reaches the service after cache is nulled.
     * saveIfDirty runs before that because startSave returns early on a null map. Listeners are
     * then cleared on the map, which may still be held in the static registry.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfDirty();
        if (cache != null) {
            cache.statusListener = null;
            cache.evictionListener = null;
        }
        cache = null;
        super.onDestroy();
    }
    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }
    /**
     * False when the set is null, the URI is null, or the URI is absent.
     */
    final boolean isQueued(String uri) { return queuedUrls != null && uri != null && queuedUrls.contains(uri); }
    /**
     * This and the delegating queries below fall back to "", false or CacheItem.empty() once cache
     * is null.
     */
    @Override
    public final String getFilePath(String audioCacheKey) {
        return cache != null ? cache.getFilePath(audioCacheKey) : "";
    }
    @Override
    public final String getFileFor(String key) {
        return cache != null ? cache.getFileName(key) : "";
    }
    @Override
    public final void setProgress(String from, final int progress) {
        if (cache == null) return;
        cache.setProgress(from, progress);
    }
    @Override
    public final void setStatus(String from, final int rc, final CacheItem.State status) {
        if (cache == null) return;
        cache.setStatus(from, rc, status);
    }
    @Override
    public final void setStatus(String from, final CacheItem.State status) {
        if (cache == null) return;
        cache.setStatus(from, status);
    }
    @Override
    public final void setFlag(final String from, final boolean downloaded) {
        if (cache == null) return;
        cache.setDownloaded(from, downloaded);
    }
    @Override
    public final CacheItem getItem(final String from) {
        return cache != null ? cache.getItem(from) : CacheItem.empty();
    }
    @Override
    public final boolean hasItem(final String from) {
        return cache != null && cache.hasItem(from);
    }
    @Override
    public final boolean isStored(final String from) {
        return cache != null && cache.isStored(from);
    }
    @Override
    public final String getCacheDirPath() {
        return cache != null ? cache.getCacheDir() : "";
    }
    /**
     * Same as the full overload with no overwrite, no autoplay and no autoplay intent.
     */
    @Override
    public final boolean download(String from) {
        return download(from, false, false, null);
    }
    /**
     * A URI already queued returns true without a new request. A stored item whose file exists
     * gets status NONE and an ALREADY_IN_CACHE broadcast unless ignoreCache is set. NetworkPolicy
     * can refuse with false. Otherwise the method enters the foreground, marks the item QUEUED,
     * starts FileDownloader and queues the URI.
     */
    @Override
    public final boolean download(String from, boolean ignoreCache, boolean autoplay, PendingIntent autoplayIntent) {
        if (isQueued(from))
            return true;
        if (cache == null || from == null || from.length() <= 0)
            return false;
        if (!ignoreCache && cache.isStored(from)) {
            String path = cache.getFilePath(from);
            if (new File(path).exists()) {
                cache.setStatus(from, CacheItem.State.NONE);
                broadcastAlreadyInCache(from, path);
                return true;
            }
        }
        if (!NetworkPolicy.isDownloadAllowed())
            return false;
        Notification notification = getNotificationBuilder().
                setContentText("").
                build();
        // Each call that gets here counts one active download, and onDownloadDone later counts it
        // down.
        showForeground(notification);
        cache.setStatus(from, CacheItem.State.QUEUED);
        File cacheDir = new File(cache.getCacheDir());
        cacheDir.mkdirs();
        // The file name is stored before the intent is built so that getFilePath returns the
        // target path for TO_PATH.
        final String key = cache.createFileName(from);
        cache.setFileName(from, key);
        Intent downloaderIntent = new Intent(this, FileDownloader.class);
        downloaderIntent.putExtra("com.mivorio.dev842139.app1004651.extra.FROM_URI", from);
        downloaderIntent.putExtra("com.mivorio.dev842139.app1004651.extra.TO_PATH", cache.getFilePath(from));
        downloaderIntent.putExtra("com.mivorio.dev842139.app1004651.extra.ACCEPT_HEADER", "audio/*");
        downloaderIntent.putExtra("com.mivorio.dev842139.app1004651.extra.AUTOPLAY", autoplay);
        // The current file name travels with the download, so its broadcasts can still be matched
        // as isCurrent, or routed to the updater after a switch.
        downloaderIntent.putExtra("com.mivorio.dev842139.app1004651.extra.AUDIO_CACHE_FILENAME", currentFile);
        downloaderIntent.putExtra("com.mivorio.dev842139.app1004651.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoplayIntent != null) {
            downloaderIntent.putExtra("com.mivorio.dev842139.app1004651.extra.AUTOPLAY_INTENT", autoplayIntent);
        }
        downloaderIntent.putExtra("com.mivorio.dev842139.app1004651.extra.OVERWRITE", false);
        ArrayList<String> unacceptables = new ArrayList<>();
        // Responses typed text/html are listed as unacceptable to the downloader.
        unacceptables.add("text/html");
        downloaderIntent.putStringArrayListExtra("com.mivorio.dev842139.app1004651.extra.UNACCEPTABLE_MIME_TYPES", unacceptables);
        startService(downloaderIntent);
        addQueued(from);
        return true;
    }
    /**
     * Sends a cancel request only for items in QUEUED or DOWNLOADING status. The downloader's
     * CANCELLED broadcast then clears the queue entry and counts the download down.
     */
    @Override
    public final void cancelDownload(String from) {
        if (cache == null || from == null || from.length() <= 0)
            return;
        CacheItem.State status = cache.getStatus(from);
        if (status == CacheItem.State.QUEUED || status == CacheItem.State.DOWNLOADING) {
            Intent cancelIntent = new Intent("com.mivorio.dev842139.app1004651.FileDownloader.action.CANCEL", null,
                    getApplicationContext(), FileDownloader.class);
            cancelIntent.putExtra("com.mivorio.dev842139.app1004651.extra.FROM_URI", from);
            cancelIntent.putExtra("com.mivorio.dev842139.app1004651.extra.TIMESTAMP", System.currentTimeMillis());
            cancelIntent.putExtra("com.mivorio.dev842139.app1004651.extra.AUDIO_CACHE_FILENAME", currentFile);
            startService(cancelIntent);
        }
    }
    /**
     * Needs mounted external storage. Returns true for any stored item, before the asynchronous
     * deletion finishes; the outcome arrives as a DELETED or ERROR broadcast. If the file is
     * already gone, the flags are reset at once without a broadcast, and a stored item with an
     * empty path returns true unchanged.
     */
    @Override
    public final boolean deleteCache(final String from) {
        if (cache == null || from == null || from.length() <= 0)
            return false;
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
            return false;
        if (cache.isStored(from)) {
            final String path = cache.getFilePath(from);
            if (path != null && path.length() > 0) {
                if (new File(path).exists()) {
                    FileDeleteTask fileDeleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onDeleteResult(boolean result) {
                            if (result) {
                                cache.setDownloaded(from, false);
                                cache.setStatus(from, CacheItem.State.NONE);
                                broadcastDeleted(from, path);
                            } else {
                                broadcastErrorMessage(from, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    });
                    fileDeleteTask.execute(path);
                } else {
                    cache.setDownloaded(from, false);
                    cache.setStatus(from, CacheItem.State.NONE);
                }
            }
            return true;
        }
        return false;
    }
    /**
     * The broadcast helpers below send in-process local broadcasts that add CATEGORY_DEFAULT, so
     * filters that declare that category match them.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev842139.app1004651.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev842139.app1004651.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev842139.app1004651.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }
    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev842139.app1004651.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev842139.app1004651.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev842139.app1004651.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev842139.app1004651.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev842139.app1004651.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev842139.app1004651.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev842139.app1004651.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev842139.app1004651.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev842139.app1004651.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev842139.app1004651.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }
    /**
     * Carries an empty FILE extra and no ERROR_MESSAGE, unlike broadcastErrorMessage.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev842139.app1004651.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev842139.app1004651.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }
    final void broadcastErrorMessage(String filename, String msg) {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.mivorio.dev842139.app1004651.AudioCache.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.mivorio.dev842139.app1004651.extra.ERROR_MESSAGE", msg);
        errorIntent.putExtra("com.mivorio.dev842139.app1004651.extra.FILE", filename);
        broadcastManager.sendBroadcast(errorIntent);
    }
    /**
     * Every status change marks the map dirty, so onDownloadDone saves it once the last download
     * ends. The change is then broadcast with the state name and key, and forwarded to
     * statusObserver.
     */
    private PendingLoad.StatusListener statusListener = new PendingLoad.StatusListener() {
        @Override
        public void onStatusChanged(final String key, final CacheItem.State status) {
            markChanged(AudioCacheService.this);
            Intent intent = new Intent();
            intent.setAction("com.mivorio.dev842139.app1004651.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.mivorio.dev842139.app1004651.extra.STATUS", status.name());
            intent.putExtra("com.mivorio.dev842139.app1004651.extra.FILE", key);
            broadcastManager.sendBroadcast(intent);
            if (statusObserver != null) {
                statusObserver.onStatusChanged(key, status);
            }
        }
    };
    /**
     * Skips the current file and any name marked not found. The loader's reply, flagged
     * MERGE_AND_DELETE, is handled by the merge branch of AudioCacheLoaderReceiver.
     */
    @Override
    public final void queueMergeAndDelete(String filename) {
        if (filename.length() > 0 && !isNotFound(this, filename) && !filename.equals(currentFile)) {
            Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
            loaderIntent.putExtra("com.mivorio.dev842139.app1004651.extra.FILENAME", filename);
            loaderIntent.putExtra("com.mivorio.dev842139.app1004651.extra.MERGE_AND_DELETE", true);
            startService(loaderIntent);
        }
    }
    /**
     * Selecting the file already current does nothing. With no file selected yet, the switch keeps
     * the items gathered so far. Otherwise the current file is saved first and the new one is
     * switched to without merging. With a null cache the switch runs without a save.
     */
    @Override
    public final void selectFile(String filename) {
        if (filename.length() <= 0)
            return;
        if (cache != null) {
            if (filename.equals(currentFile))
                return;
            if (currentFile == null || currentFile.length() <= 0) {
                switchFile(filename, true);
                return;
            }
            saveCurrent();
        }
        switchFile(filename, false);
    }
    /**
     * Set in onCreate. Every broadcast helper and receiver registration uses it, so none of them
     * may run earlier.
     */
    LocalBroadcastManager broadcastManager;
}
