package com.mivorio.dev842139.app1004651;

import android.content.Intent;
import android.os.Bundle;

/**
 * A playlist screen: its tracks come from Audio564293_PlaylistManager, a tap plays one in
 * AudioService, and the context menu shows a track's info (dialog 3 while it loads, then dialog 2).
 */
public class Audio564293 extends AudioTrackListActivity {
    boolean ready;
    String trackTitle;
    String artistName;
    String albumName;
    String genreName;
    String lyricsUrl;
    String trackUrl;
    String streamStatus;
    String pendingTitle;

    public Audio564293() {
        super("Audio564293_playlist.json", "Audio564293/playlist", R.string.Audio564293_activity_title,
                R.layout.audio_list_row_audio564293, R.layout.audio564293_track_info, R.array.Audio564293_track_files,
                R.array.Audio564293_track_titles, R.array.Audio564293_track_descriptions, R.array.Audio564293_track_types);
    }

    /**
     * Called by $16 with the stream's status.
     */
    static void applyTrack(final Audio564293 audio, final AudioItem item, final ItemData data) {
        audio.postItemData(item, data);
    }

    /**
     * Ends the fetch in progress: forgets it and blanks the fields, so a null result shows no old
     * values.
     */
    static void dismissProgress(Audio564293 audio) {
        audio.pendingTask = null;
        audio.pendingItem = null;
        audio.trackTitle = "";
        audio.artistName = "";
        audio.albumName = "";
        audio.genreName = "";
        audio.lyricsUrl = "";
        audio.trackUrl = "";
        audio.streamStatus = "";
    }

    /**
     * Puts the fields into dialog 2's views once the dialog exists; before that, onPrepareDialog
     * does it.
     */
    static void updateDisplay(Audio564293 audio) {
        if (!TrackInfoViews.showTitle(audio.trackInfoView, audio.trackTitle)) {
            return;
        }
        TrackInfoViews.showSection(audio.trackInfoView, R.id.artist_heading, R.id.artist_line, R.id.artist_text, audio.artistName);
        TrackInfoViews.showSection(audio.trackInfoView, R.id.album_heading, R.id.album_line, R.id.album_text, audio.albumName);
        TrackInfoViews.showSection(audio.trackInfoView, R.id.genre_heading, R.id.genre_line, R.id.genre_text, audio.genreName);
        TrackInfoViews.showSection(audio.trackInfoView, R.id.lyrics_heading, R.id.lyrics_line, R.id.lyrics_text, audio.lyricsUrl);
        TrackInfoViews.showSection(audio.trackInfoView, R.id.url_heading, R.id.url_line, R.id.url_text, audio.trackUrl);
        TrackInfoViews.showSection(audio.trackInfoView, R.id.status_heading, R.id.status_line, R.id.status_text, audio.streamStatus);
    }

    /**
     * A new track's info opens at the top.
     */
    static void prepareTrack(Audio564293 audio) {
        audio.scrollTrackInfoToTop();
    }

    @Override
    protected String getManagerPrefix() {
        return Audio564293_PlaylistManager.getPrefixKey();
    }

    @Override
    protected Class<?> getManagerClass() {
        return Audio564293_PlaylistManager.class;
    }

    @Override
    protected Intent createLoadIntent(String fileName) {
        return Audio564293_PlaylistManager.createLoadIntent(this, fileName);
    }

    @Override
    protected boolean isManagerLoading() {
        return Audio564293_PlaylistManager.isLoading(this);
    }

    @Override
    protected Playlist getManagerPlaylist() {
        return Audio564293_PlaylistManager.getLoadedPlaylist();
    }

    @Override
    protected void setManagerPlaylist(Playlist newPlaylist) {
        Audio564293_PlaylistManager.setLoadedPlaylist(newPlaylist);
    }

    @Override
    protected void fillTrackInfo(AudioItem item, String title, String status) {
        dismissProgress(this);
        trackTitle = title;
        streamStatus = status;
        trackUrl = item.uri;
        updateDisplay(this);
        ready = true;
        prepareTrack(this);
    }

    @Override
    protected void onTrackInfoClosed() {
        ready = false;
    }

    @Override
    protected void onPrepareTrackInfo() {
        if (ready) {
            updateDisplay(this);
        }
    }

    @Override
    protected String getFailedStreamUri() {
        return pendingTitle;
    }

    @Override
    protected ItemDataLoader.LoadListener newStatusListener(AudioItem item) {
        return new Audio564293$16(this, item);
    }

    @Override
    protected DialogListener newTagsListener(AudioItem item) {
        return new Audio564293$17(this, item);
    }

    @Override
    protected Runnable newAssetFailedTask(AudioItem item) {
        return new Audio564293$18(this, item);
    }

    @Override
    protected Runnable newNoItemTask() {
        return new Audio564293$19(this);
    }

    @Override
    protected void restoreTrackInfo(Bundle savedInstanceState) {
        ready = savedInstanceState.getBoolean("Ready");
        trackTitle = savedInstanceState.getString("TrackTitle");
        artistName = savedInstanceState.getString("ArtistName");
        albumName = savedInstanceState.getString("AlbumName");
        genreName = savedInstanceState.getString("GenreName");
        lyricsUrl = savedInstanceState.getString("LyricsUrl");
        trackUrl = savedInstanceState.getString("TrackUrl");
        streamStatus = savedInstanceState.getString("StreamStatus");
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putBoolean("Ready", ready);
        savedInstanceState.putString("TrackTitle", trackTitle);
        savedInstanceState.putString("ArtistName", artistName);
        savedInstanceState.putString("AlbumName", albumName);
        savedInstanceState.putString("GenreName", genreName);
        savedInstanceState.putString("LyricsUrl", lyricsUrl);
        savedInstanceState.putString("TrackUrl", trackUrl);
        savedInstanceState.putString("StreamStatus", streamStatus);
    }
}
