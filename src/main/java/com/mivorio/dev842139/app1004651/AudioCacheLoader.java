/*
 * Loads a saved cache index on the IntentService worker thread. It parses the file named by
 * FILENAME with AudioCacheMap.read, registers the result with AudioCacheService under the same
 * name and answers with one local broadcast whose action gives the outcome. The reply always
 * carries FILENAME and the request's MERGE_AND_DELETE flag, false when absent, so the receiver can
 * match it to its request.
 */
package com.mivorio.dev842139.app1004651;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the index file FILENAME of the app's files folder into an AudioCacheMap, registers it with
 * AudioCacheService under that name and reports LOADED, FILE_NOT_FOUND or ERROR; MERGE_AND_DELETE
 * is passed back.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra("com.mivorio.dev842139.app1004651.extra.FILENAME");
        Intent result = new Intent();
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.mivorio.dev842139.app1004651.extra.FILENAME", filename);
        result.putExtra("com.mivorio.dev842139.app1004651.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.mivorio.dev842139.app1004651.extra.MERGE_AND_DELETE", false));
        try {
            AudioCacheService.registerCache(filename, AudioCacheMap.read(this, filename));
            result.setAction("com.mivorio.dev842139.app1004651.AudioCacheLoader.broadcast.LOADED");
        } catch (FileNotFoundException e) {
            result.setAction("com.mivorio.dev842139.app1004651.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
        } catch (IOException | JSONException | IllegalArgumentException e) {
            // A malformed index ends here, for example a missing field (JSONException) or an
            // unknown state name rejected by CacheItem.State.valueOf (IllegalArgumentException);
            // read throws before registerCache, so nothing is registered.
            result.setAction("com.mivorio.dev842139.app1004651.AudioCacheLoader.broadcast.ERROR");
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
