/*
 * Carries one parsed status line of a live stream; its fields are filled by ItemDataLoader.
 */
package com.mivorio.dev842139.app1004651;

/**
 * A live stream's status, as its status page (7.html) gives it: listener figures, server status
 * (0 = offline), bitrate and the song now playing.
 */
public class ItemData {

    /**
     * Shared single instance; changing its fields would change every empty result handed out.
     */
    private static final ItemData EMPTY = new ItemData();

    public int serverStatus;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    String songTitle = "";

    public String getSongTitle() {
        return songTitle;
    }

    /** The one empty result, compared by reference. */
    public static ItemData empty() {
        return EMPTY;
    }
}
