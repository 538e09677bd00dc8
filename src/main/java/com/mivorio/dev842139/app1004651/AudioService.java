package com.mivorio.dev842139.app1004651;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Plays a Playlist. This is only the seed with the player state and the playlist notices that
 * the playlist managers send; the service is written on top of it.
 */
public class AudioService {

    public enum State { Stopped, Preparing, Playing, Paused }

    // Loaded playlists by id. The managers call in on their worker threads.
    private static final ConcurrentHashMap<String, Playlist> loadedPlaylists = new ConcurrentHashMap<String, Playlist>();

    public static void onPlaylistLoaded(Playlist playlist) {
        loadedPlaylists.put(playlist.id, playlist);
    }

    /** Gets the playlist as it was before expansion: the one kept under its id is out of date. */
    public static void onPlaylistExpanded(Playlist sourcePlaylist) {
        loadedPlaylists.remove(sourcePlaylist.id);
    }

    static Playlist getLoadedPlaylist(String id) {
        return loadedPlaylists.get(id);
    }
}
