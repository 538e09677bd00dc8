/*
 * Marks one finished download in a named cache index and saves it. onStartCommand goes to the
 * foreground first with AudioCacheSaver's notification, and onHandleIntent ignores every action
 * but SET_DOWNLOADED. It prefers the map registered in AudioCacheService under
 * AUDIO_CACHE_FILENAME and otherwise reads that index file. It then updates the KEY item, writes
 * the file back and replies by local broadcast.
 */
package com.mivorio.dev842139.app1004651;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: records a finished download (KEY, its file at PATH) in the cache file
 * AUDIO_CACHE_FILENAME that is not the current one: the registered map of that name or else the
 * index file is loaded, marked and saved. Reports SAVED, CANCELLED (no such index) or ERROR with
 * the request's extras, autoplay ones included. Started as a foreground service, it goes to the
 * foreground at once.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_notification, AudioCacheSaver.foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!"com.mivorio.dev842139.app1004651.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
            return;
        final String filename = intent.getStringExtra("com.mivorio.dev842139.app1004651.extra.AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra("com.mivorio.dev842139.app1004651.extra.KEY");
        final String path = intent.getStringExtra("com.mivorio.dev842139.app1004651.extra.PATH");
        // The reply copies every extra of the request, so the receiver gets KEY, PATH and whatever
        // else the sender attached.
        Intent result = new Intent().putExtras(intent);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            // Using the registered map keeps the in-memory copy and the file in step; a map read
            // from disk here is written back but not registered.
            AudioCacheMap cache = AudioCacheService.findCache(filename);
            if (cache == null)
                cache = AudioCacheMap.read(this, filename);
            // File name and downloaded are set before the status, so a status listener told of
            // DOWNLOADED already finds a complete item.
            cache.setFileName(key, AudioCacheService.fileNameOf(path));
            cache.setDownloaded(key, true);
            cache.setStatus(key, CacheItem.State.DOWNLOADED);
            cache.write(this, filename);
            result.setAction("com.mivorio.dev842139.app1004651.AudioCacheUpdater.broadcast.SAVED");
        } catch (FileNotFoundException e) {
            // Raised when read finds no index file, or when the .part file can't be opened, and
            // reported as CANCELLED.
            result.setAction("com.mivorio.dev842139.app1004651.AudioCacheUpdater.broadcast.CANCELLED");
        } catch (IOException | JSONException | IllegalArgumentException e) {
            result.setAction("com.mivorio.dev842139.app1004651.AudioCacheUpdater.broadcast.ERROR");
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
