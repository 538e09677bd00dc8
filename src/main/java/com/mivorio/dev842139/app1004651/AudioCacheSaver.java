/*
 * Saves a registered cache index from the IntentService worker thread. onStartCommand puts the
 * service in the foreground before the request is queued. onHandleIntent then looks up the map by
 * FILENAME in AudioCacheService and writes it to the file of that name. A local broadcast carrying
 * FILENAME replies, its action giving the outcome; AudioCacheUpdater reuses
 * foregroundNotification.
 */
package com.mivorio.dev842139.app1004651;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Writes the AudioCacheMap registered under FILENAME to that index file of the app's files folder
 * and reports SAVED, CANCELLED (no map registered under the name) or ERROR. Started as a
 * foreground service, it goes to the foreground at once.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** The notification of the two foreground helpers, on AudioCacheService's channel. */
    static Notification foregroundNotification(Context context) {
        // Ongoing, so the user can't dismiss it while a helper runs.
        return new NotificationCompat.Builder(context, "audio_cache").
                setContentTitle(context.getString(R.string.audio_cache_saving)).
                setSmallIcon(android.R.drawable.stat_sys_download).
                setOngoing(true).
                build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread for every start, before super queues the intent, so the service
        // is in the foreground before its work begins, as startForegroundService requires within a
        // short time.
        startForeground(R.id.audio_cache_notification, foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra("com.mivorio.dev842139.app1004651.extra.FILENAME");
        Intent result = new Intent();
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.mivorio.dev842139.app1004651.extra.FILENAME", filename);
        // A null map means nothing is registered under that name; the file is not touched and the
        // reply is CANCELLED.
        AudioCacheMap cache = AudioCacheService.findCache(filename);
        try {
            if (cache == null) {
                result.setAction("com.mivorio.dev842139.app1004651.AudioCacheSaver.broadcast.CANCELLED");
            } else {
                cache.write(this, filename);
                result.setAction("com.mivorio.dev842139.app1004651.AudioCacheSaver.broadcast.SAVED");
            }
        } catch (IOException | JSONException | IllegalArgumentException e) {
            // Since write renames its .part file only after a complete write, an error here leaves
            // the previous index file in place.
            result.setAction("com.mivorio.dev842139.app1004651.AudioCacheSaver.broadcast.ERROR");
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
