/*
 * Declares the audio cache operations clients call, keyed by a string key or source URI, plus a
 * listener for state changes.
 */
package com.mivorio.dev842139.app1004651;

import android.app.PendingIntent;

/** The audio cache as its clients see it; AudioCacheService implements it. */
public interface PendingLoad {
    interface StatusListener {
        /**
         * Receives the key and the new CacheItem.State of an entry.
         */
        void onStatusChanged(String key, CacheItem.State status);
    }

    String getFilePath(String key);
    String getFileFor(String key);
    void setProgress(String key, int progress);
    void setStatus(String key, int rc, CacheItem.State status);
    void setStatus(String key, CacheItem.State status);
    void setFlag(String key, boolean flag);
    CacheItem getItem(String key);
    boolean hasItem(String key);
    boolean isStored(String key);
    String getCacheDirPath();
    boolean download(String uri);
    boolean download(String uri, boolean ignoreCache, boolean autoplay, PendingIntent autoplayIntent);
    void cancelDownload(String uri);
    boolean deleteCache(String uri);
    void queueMergeAndDelete(String filename);
    void selectFile(String filename);
}
