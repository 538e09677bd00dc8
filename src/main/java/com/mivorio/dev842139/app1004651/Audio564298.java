/*
 * Keeps the track info dialog's six text fields and a showingTrackInfo flag for its playlist, with
 * Audio564298_PlaylistManager supplying and storing the playlist. fillTrackInfo blanks all fields
 * through clearTrackInfo, sets title, status and description, refreshes the views and raises the
 * flag; onTrackInfoClosed lowers it and onPrepareTrackInfo refreshes only while it is up. The four
 * factory methods give separate listener and task classes this activity and the item, and the flag
 * and fields are saved to and restored from the instance-state Bundle.
 */
package com.mivorio.dev842139.app1004651;

import android.content.Intent;
import android.os.Bundle;

/**
 * A playlist screen: its tracks come from Audio564298_PlaylistManager, a tap plays one in
 * AudioService, and the context menu shows a track's info (dialog 3 while it loads, then dialog 2).
 */
public class Audio564298 extends AudioTrackListActivity {
    /**
     * Set true in fillTrackInfo, cleared in onTrackInfoClosed; onPrepareTrackInfo refreshes only
     * while it is true.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    /**
     * Receives the stream status in fillTrackInfo.
     */
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Returned by getFailedStreamUri; no method in this class writes it.
     */
    String failedStreamUri;

    public Audio564298() {
        // Gives the base class this screen's playlist file name, a path, title, row and info
        // layouts and the four track arrays.
        super("Audio564298_playlist.json", "Audio564298/playlist", R.string.Audio564298_activity_title,
                R.layout.audio_list_row_audio564298, R.layout.audio_track_info, R.array.Audio564298_track_files,
                R.array.Audio564298_track_titles, R.array.Audio564298_track_descriptions, R.array.Audio564298_track_types);
    }

    /**
     * Called by Audio564298TrackInfoProgressListener with the stream's status.
     */
    void showTrackInfo(final AudioItem item, final ItemData info) {
        // postItemData gets the listener's item along with the loaded data.
        postItemData(item, info);
    }

    /**
     * Forgets the finished fetch and blanks the fields, so a null result shows no old values.
     */
    void clearTrackInfo() {
        pendingTask = null;
        pendingItem = null;
        // Since every field is blanked, fillTrackInfo's result shows artist, album and year empty.
        trackInfoTitle = "";
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoShoutcast = "";
        trackInfoDescription = "";
    }

    /**
     * Puts the fields into dialog 2's views once the dialog exists; before that, onPrepareDialog
     * does it.
     */
    void updateTrackInfoViews() {
        // Argument order is title, artist, album, year, shoutcast, description, unlike the
        // declaration order.
        TrackInfoViews.show(trackInfoView, trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoShoutcast, trackInfoDescription);
    }

    /**
     * A new track's info opens at the top.
     */
    void refreshTrackInfoDialog() {
        scrollTrackInfoToTop();
    }

    @Override
    protected String getManagerPrefix() {
        // The manager overrides call Audio564298_PlaylistManager's static members; the prefix
        // comes from getPrefsName.
        return Audio564298_PlaylistManager.getPrefsName();
    }

    @Override
    protected Class<?> getManagerClass() {
        return Audio564298_PlaylistManager.class;
    }

    @Override
    protected Intent createLoadIntent(String fileName) {
        return Audio564298_PlaylistManager.createLoadIntent(this, fileName);
    }

    @Override
    protected boolean isManagerLoading() {
        return Audio564298_PlaylistManager.isLoading(this);
    }

    @Override
    protected Playlist getManagerPlaylist() {
        return Audio564298_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setManagerPlaylist(Playlist newPlaylist) {
        Audio564298_PlaylistManager.setCurrentPlaylist(newPlaylist);
    }

    @Override
    protected void fillTrackInfo(AudioItem item, String title, String status) {
        // Runs first, because it blanks the fields assigned just after.
        clearTrackInfo();
        trackInfoTitle = title;
        trackInfoShoutcast = status;
        trackInfoDescription = item.description;
        updateTrackInfoViews();
        showingTrackInfo = true;
        refreshTrackInfoDialog();
    }

    @Override
    protected void onTrackInfoClosed() {
        // Only the flag is cleared; the fields still go into the saved Bundle.
        showingTrackInfo = false;
    }

    @Override
    protected void onPrepareTrackInfo() {
        if (showingTrackInfo) {
            updateTrackInfoViews();
        }
    }

    @Override
    protected String getFailedStreamUri() {
        return failedStreamUri;
    }

    @Override
    protected ItemDataLoader.LoadListener newStatusListener(AudioItem item) {
        // Each factory passes this activity and, except newNoItemTask, the item to the new object.
        return new Audio564298TrackInfoProgressListener(this, item);
    }

    @Override
    protected DialogListener newTagsListener(AudioItem item) {
        return new Audio564298DialogResultListener(this, item);
    }

    @Override
    protected Runnable newAssetFailedTask(AudioItem item) {
        return new Audio564298ShowTrackInfoTask(this, item);
    }

    @Override
    protected Runnable newNoItemTask() {
        return new Audio564298TrackInfoFailedTask(this);
    }

    @Override
    protected void restoreTrackInfo(Bundle savedInstanceState) {
        // Keys must match onSaveInstanceState; a missing key gives false or null, per Bundle.
        showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
        trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
        trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
        trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
        trackInfoYear = savedInstanceState.getString("TrackInfoYear");
        trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
        trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // super first so the base state shares this Bundle.
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
    }
}
