/*
 * Indexes cached audio files by source URI in an access-ordered LinkedHashMap, so once the
 * capacity is exceeded the least recently used item is evicted and its file under the audio folder
 * of the external cache dir is deleted. Readers and writers synchronize on the map object, and
 * setStatus calls its listener after leaving the lock. read and write move the whole index to and
 * from a JSON file in the app's files folder. AudioCacheLoader, AudioCacheSaver and
 * AudioCacheUpdater drive those calls.
 */
package com.mivorio.dev842139.app1004651;

import android.content.Context;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The cache items by source URI, least recently used first. Past its capacity the eldest item is
 * dropped; its file, when there is one, is deleted and reported to evictionListener. Every change
 * of an item's state goes to statusListener. The cache files live in one folder on shared storage.
 */
public class AudioCacheMap {
    public interface EvictionListener {
        void onEvicted(String key, String path, boolean deleted);
    }

    /**
     * Capacity 0 means every put is followed by removal of the eldest entry, which is the one just
     * added, so this map stays empty.
     */
    public static AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Both listeners are copied into a local before use, so a reassignment between the null check
     * and the call can't change which one is called.
     */
    public EvictionListener evictionListener;
    public PendingLoad.StatusListener statusListener;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int capacity, EvictionListener listener) {
        evictionListener = listener;
        // Access order (true) makes get and put move an entry to the end, so the first entry is
        // the least recently used; containsKey in hasItem doesn't count as an access. Because get
        // reorders the map, even the getters are synchronized.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Example: with capacity 2 holding A then B, putting C makes size 3, so A is
                // evicted; had A been read last, B would go instead.
                if (size() <= capacity)
                    return false;
                evict(eldest.getKey(), eldest.getValue());
                return true;
            }
        };
    }

    private void evict(String key, CacheItem item) {
        File file = new File(getCacheDir(), item.fileName);
        // Items with no file name, or whose file is already gone, leave the map without any
        // callback; the listener hears only of real delete attempts, with deleted false when
        // File.delete failed.
        if (item.fileName.length() <= 0 || !file.exists())
            return;
        boolean deleted = file.delete();
        EvictionListener listener = evictionListener;
        if (listener != null)
            listener.onEvicted(key, file.getPath(), deleted);
    }

    /**
     * Callers hold the lock. An unknown key gets a blank CacheItem so the setters work on new
     * keys, and that put can evict another item.
     */
    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    /** The entries of other are taken over; where both know a URI, other's entry wins. */
    public void merge(AudioCacheMap other) {
        List<Map.Entry<String, CacheItem>> entries;
        // The other map is copied under its own lock and inserted under this one, so the two locks
        // are never held together. The CacheItem objects themselves are shared, so a change to one
        // shows in both maps. Inserting can evict older items here when the capacity is exceeded.
        synchronized (other) {
            entries = new ArrayList<>(other.items.entrySet());
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries)
                items.put(entry.getKey(), entry.getValue());
        }
    }

    public synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    /**
     * Unknown keys get CacheItem.empty() rather than null; for a known key the stored object
     * itself is returned.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.State getStatus(String key) {
        CacheItem item = items.get(key);
        // Unlike getItem, an unknown key yields null here.
        return item != null ? item.state : null;
    }

    /**
     * Creates the item when missing. An unchanged state returns early, so the listener hears only
     * real changes, and it is called after the lock is released.
     */
    public void setStatus(String key, CacheItem.State state) {
        synchronized (this) {
            CacheItem item = obtain(key);
            if (item.state == state)
                return;
            item.state = state;
        }
        PendingLoad.StatusListener listener = statusListener;
        if (listener != null)
            listener.onStatusChanged(key, state);
    }

    /** No result code is kept with an item, so this is setStatus(key, state). */
    public void setStatus(String key, int rc, CacheItem.State state) {
        setStatus(key, state);
    }

    /**
     * Callers only reset a playback position to 0 and nothing reads one back, so the cache keeps
     * no position and there is nothing to reset.
     */
    public void setProgress(String key, int progress) {
    }

    /**
     * Like setFileName, this creates the item for a new key and may thereby evict the least
     * recently used one.
     */
    public synchronized void setDownloaded(String key, boolean downloaded) {
        obtain(key).downloaded = downloaded;
    }

    public synchronized void setFileName(String key, String fileName) {
        obtain(key).fileName = fileName;
    }

    /**
     * An unknown key yields an empty name rather than null.
     */
    public synchronized String getFileName(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.fileName : "";
    }

    /** An item whose file has been downloaded. */
    public synchronized boolean isStored(String key) {
        CacheItem item = items.get(key);
        return item != null && item.downloaded;
    }

    /** The path of a source's cache file; a name that is no source is taken as a file name. */
    public synchronized String getFilePath(String key) {
        // Example: key a.mp3 absent from the map yields the path a.mp3 inside the audio cache
        // folder; a known key yields its stored file name there.
        CacheItem item = items.get(key);
        return new File(getCacheDir(), item != null ? item.fileName : key).getPath();
    }

    public String getCacheDir() {
        return new File(MivorioApplication.getContext().getExternalCacheDir(), "audio").getPath();
    }

    /** One name per source, keeping the extension of the source's file. */
    public String createFileName(String uri) {
        // Example: for a URI ending in /song.MP3 the last segment is song.MP3 and .MP3 is kept.
        // The name is the name-based UUID of the URI's UTF-8 bytes plus .MP3, so one URI always
        // maps to one name. Only letters, digits and dots survive in the extension, and a segment
        // without a dot, or no segment at all, gives no extension.
        String name = Uri.parse(uri).getLastPathSegment();
        int dot = name != null ? name.lastIndexOf('.') : -1;
        String extension = dot >= 0 ? name.substring(dot).replaceAll("[^.A-Za-z0-9]", "") : "";
        return UUID.nameUUIDFromBytes(uri.getBytes(StandardCharsets.UTF_8)) + extension;
    }

    /** Reads the index file of that name in the app's files folder. */
    static AudioCacheMap read(Context context, String filename) throws IOException, JSONException {
        // The whole file is read into memory in 8 KB chunks until read returns no more bytes, and
        // only then parsed.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = context.openFileInput(filename)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; )
                bytes.write(buffer, 0, n);
        }
        // The expected form is an object whose items array holds objects with key, state (a
        // CacheItem.State name), downloaded and fileName; a missing field throws JSONException.
        JSONArray array = new JSONObject(bytes.toString("UTF-8")).getJSONArray("items");
        // A loaded map starts with no listeners and with AudioCacheService's default capacity.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
        for (int i = 0; i < array.length(); i++) {
            JSONObject json = array.getJSONObject(i);
            CacheItem item = new CacheItem();
            item.state = CacheItem.State.valueOf(json.getString("state"));
            item.downloaded = json.getBoolean("downloaded");
            item.fileName = json.getString("fileName");
            // Items go in file order, which write produces eldest first, so the saved usage order
            // is rebuilt. Each put runs removeEldestEntry, so a file holding more items than the
            // capacity keeps only the newest ones and evict deletes the files of the rest.
            map.items.put(json.getString("key"), item);
        }
        return map;
    }

    /** Writes the index file of that name in the app's files folder, eldest item first. */
    synchronized void write(Context context, String filename) throws IOException, JSONException {
        // The entry set iterates in access order, eldest first, and the method's lock keeps it
        // from changing meanwhile.
        JSONArray array = new JSONArray();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            array.put(new JSONObject().put("key", entry.getKey()).put("state", item.state.name())
                    .put("downloaded", item.downloaded).put("fileName", item.fileName));
        }
        // Writing to name.part and renaming it over the index means a write that fails midway
        // leaves the old index untouched; a failed rename throws IOException.
        File file = context.getFileStreamPath(filename);
        File part = new File(file.getPath() + ".part");
        try (FileOutputStream out = new FileOutputStream(part)) {
            out.write(new JSONObject().put("items", array).toString().getBytes(StandardCharsets.UTF_8));
        }
        if (!part.renameTo(file))
            throw new IOException("Unable to write " + file);
    }
}
