/*
 * Holds the mutable record of one audio cache entry; empty() gives a fresh one at NONE, not
 * downloaded, with an empty file name.
 */
package com.mivorio.dev842139.app1004651;

/**
 * One entry of the audio cache: what is happening to the source, whether its file is on disk and
 * the name of that file in the cache folder.
 */
public class CacheItem {
    public enum State { NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

    public State state = State.NONE;
    public boolean downloaded;
    public String fileName = "";

    public static CacheItem empty() {
        return new CacheItem();
    }
}
