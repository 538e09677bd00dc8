package com.mivorio.dev842139.app1004651;

import android.content.Intent;
import android.os.Bundle;

/**
 * A playlist screen: its tracks come from Audio564296_PlaylistManager, a tap plays one in
 * AudioService, and the context menu shows a track's info (dialog 3 while it loads, then dialog 2).
 */
public class Audio564296 extends AudioTrackListActivity {
    boolean trackInfoAvailable;
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackComment;
    String trackDescription;
    String errorMessage;

    public Audio564296() {
        super("Audio564296_playlist.json", "Audio564296/playlist", R.string.Audio564296_activity_title,
                R.layout.audio_list_row_audio564296, R.layout.audio_track_info, R.array.Audio564296_track_files,
                R.array.Audio564296_track_titles, R.array.Audio564296_track_descriptions, R.array.Audio564296_track_types);
    }

    /**
     * Called by $16 with the stream's status.
     */
    void onItemDataLoaded(final AudioItem item, final ItemData info) {
        postItemData(item, info);
    }

    /**
     * Forgets the finished fetch and blanks the fields, so a null result shows no old values.
     */
    void stopTrackInfoRequest() {
        pendingTask = null;
        pendingItem = null;
        trackTitle = "";
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackComment = "";
        trackDescription = "";
    }

    /**
     * Puts the fields into dialog 2's views once the dialog exists; before that, onPrepareDialog
     * does it.
     */
    void applyTrackInfo() {
        TrackInfoViews.show(trackInfoView, trackTitle, trackArtist, trackAlbum, trackYear, trackComment, trackDescription);
    }

    /**
     * A new track's info opens at the top.
     */
    void prepareTrackInfoDialog() {
        scrollTrackInfoToTop();
    }

    @Override
    protected String getManagerPrefix() {
        return Audio564296_PlaylistManager.getActionPrefix();
    }

    @Override
    protected Class<?> getManagerClass() {
        return Audio564296_PlaylistManager.class;
    }

    @Override
    protected Intent createLoadIntent(String fileName) {
        return Audio564296_PlaylistManager.createLoadIntent(this, fileName);
    }

    @Override
    protected boolean isManagerLoading() {
        return Audio564296_PlaylistManager.isLoading(this);
    }

    @Override
    protected Playlist getManagerPlaylist() {
        return Audio564296_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setManagerPlaylist(Playlist newPlaylist) {
        Audio564296_PlaylistManager.setCurrentPlaylist(newPlaylist);
    }

    @Override
    protected void fillTrackInfo(AudioItem item, String title, String status) {
        stopTrackInfoRequest();
        trackTitle = title;
        trackComment = status;
        trackDescription = item.description;
        applyTrackInfo();
        trackInfoAvailable = true;
        prepareTrackInfoDialog();
    }

    @Override
    protected void onTrackInfoClosed() {
        trackInfoAvailable = false;
    }

    @Override
    protected void onPrepareTrackInfo() {
        if (trackInfoAvailable) {
            applyTrackInfo();
        }
    }

    @Override
    protected String getFailedStreamUri() {
        return errorMessage;
    }

    @Override
    protected ItemDataLoader.LoadListener newStatusListener(AudioItem item) {
        return new Audio564296$16(this, item);
    }

    @Override
    protected DialogListener newTagsListener(AudioItem item) {
        return new Audio564296$17(this, item);
    }

    @Override
    protected Runnable newAssetFailedTask(AudioItem item) {
        return new Audio564296$18(this, item);
    }

    @Override
    protected Runnable newNoItemTask() {
        return new Audio564296$19(this);
    }

    @Override
    protected void restoreTrackInfo(Bundle savedInstanceState) {
        trackInfoAvailable = savedInstanceState.getBoolean("TrackInfoAvailable");
        trackTitle = savedInstanceState.getString("TrackTitle");
        trackAlbum = savedInstanceState.getString("TrackAlbum");
        trackArtist = savedInstanceState.getString("TrackArtist");
        trackYear = savedInstanceState.getString("TrackYear");
        trackComment = savedInstanceState.getString("TrackComment");
        trackDescription = savedInstanceState.getString("TrackDescription");
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putBoolean("TrackInfoAvailable", trackInfoAvailable);
        savedInstanceState.putString("TrackTitle", trackTitle);
        savedInstanceState.putString("TrackAlbum", trackAlbum);
        savedInstanceState.putString("TrackArtist", trackArtist);
        savedInstanceState.putString("TrackYear", trackYear);
        savedInstanceState.putString("TrackComment", trackComment);
        savedInstanceState.putString("TrackDescription", trackDescription);
    }
}
