/*
 * Stores what the track info dialog shows in six string fields guarded by showingTrackInfo, and
 * fills them by three routes: fillTrackInfo with a title and stream status, DialogResultListener
 * with tags read from an asset, and ShowTrackInfoTask with just the item's title and description.
 * Each route calls clearTrackInfoState first, so whatever it does not set is empty, then calls
 * refreshTrackInfo and raises showingTrackInfo. TrackInfoFailedTask instead closes the loading
 * dialog and shows a toast. The flag and fields survive recreation through the instance-state
 * Bundle.
 */
package com.mivorio.dev842139.app1004651;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

/**
 * A playlist screen: its tracks come from Audio564297_PlaylistManager, a tap plays one in
 * AudioService, and the context menu shows a track's info (dialog 3 while it loads, then dialog 2).
 */
public class Audio564297 extends AudioTrackListActivity {
    /**
     * Raised by each fill route and lowered by onTrackInfoClosed; onPrepareTrackInfo refreshes the
     * views only while it is true.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    /**
     * Carries the stream status from fillTrackInfo; the tags and fallback routes leave it empty.
     */
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Only TrackInfoProgressListener writes it, for codes -3 and -1; getFailedStreamUri returns
     * it.
     */
    String failedStreamUri;

    public Audio564297() {
        // Gives the base class this screen's playlist file name, a path, title, row and info
        // layouts and the track files, titles, descriptions and types arrays.
        super("Audio564297_playlist.json", "Audio564297/playlist", R.string.Audio564297_activity_title,
                R.layout.audio_list_row_audio564297, R.layout.audio_track_info, R.array.Audio564297_track_files,
                R.array.Audio564297_track_titles, R.array.Audio564297_track_descriptions, R.array.Audio564297_track_types);
    }

    /**
     * Called by TrackInfoProgressListener with the stream's status.
     */
    void showTrackInfo(final AudioItem item, final ItemData info) {
        // postItemData receives the item bound into the listener along with the data.
        postItemData(item, info);
    }

    /**
     * Forgets the finished fetch and blanks the fields, so a null result shows no old values.
     */
    void clearTrackInfoState() {
        pendingTask = null;
        pendingItem = null;
        // Blanking every field here is what makes routes that set only some fields show the rest
        // empty; fillTrackInfo, for instance, sets only title, shoutcast and description.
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
    void refreshTrackInfo() {
        // Values go to the views as title, artist, album, year, shoutcast, description, not in
        // field declaration order.
        TrackInfoViews.show(trackInfoView, trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoShoutcast, trackInfoDescription);
    }

    /**
     * A new track's info opens at the top.
     */
    void resetTrackInfoView() {
        scrollTrackInfoToTop();
    }

    @Override
    protected String getManagerPrefix() {
        // The manager overrides below are direct static calls into Audio564297_PlaylistManager.
        return Audio564297_PlaylistManager.getActionPrefix();
    }

    @Override
    protected Class<?> getManagerClass() {
        return Audio564297_PlaylistManager.class;
    }

    @Override
    protected Intent createLoadIntent(String fileName) {
        return Audio564297_PlaylistManager.createLoadIntent(this, fileName);
    }

    @Override
    protected boolean isManagerLoading() {
        return Audio564297_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    protected Playlist getManagerPlaylist() {
        return Audio564297_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setManagerPlaylist(Playlist newPlaylist) {
        Audio564297_PlaylistManager.setCurrentPlaylist(newPlaylist);
    }

    @Override
    protected void fillTrackInfo(AudioItem item, String title, String status) {
        // Must come before the assignments below, or it would blank them.
        clearTrackInfoState();
        trackInfoTitle = title;
        trackInfoShoutcast = status;
        trackInfoDescription = item.description;
        refreshTrackInfo();
        showingTrackInfo = true;
        resetTrackInfoView();
    }

    @Override
    protected void onTrackInfoClosed() {
        // Only the flag drops; the fields keep their values and are still saved with the instance
        // state.
        showingTrackInfo = false;
    }

    @Override
    protected void onPrepareTrackInfo() {
        if (showingTrackInfo) {
            refreshTrackInfo();
        }
    }

    @Override
    protected String getFailedStreamUri() {
        return failedStreamUri;
    }

    @Override
    protected ItemDataLoader.LoadListener newStatusListener(AudioItem item) {
        // Every callback gets this activity and the item and writes directly into this activity's
        // fields.
        return new TrackInfoProgressListener(this, item);
    }

    @Override
    protected DialogListener newTagsListener(AudioItem item) {
        return new DialogResultListener(this, item);
    }

    @Override
    protected Runnable newAssetFailedTask(AudioItem item) {
        return new ShowTrackInfoTask(this, item);
    }

    @Override
    protected Runnable newNoItemTask() {
        return new TrackInfoFailedTask(this);
    }

    @Override
    protected void restoreTrackInfo(Bundle savedInstanceState) {
        // Keys here must equal those in onSaveInstanceState; Bundle returns false or null for a
        // missing key.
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
        // super first, so the base class's state is saved into the same Bundle.
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
    }

    /**
     * Holds the activity and item fixed by newStatusListener and sends loaded data to
     * showTrackInfo.
     */
    static final class TrackInfoProgressListener implements ItemDataLoader.LoadListener
    {
        final Audio564297 audio;
        final AudioItem item;

        TrackInfoProgressListener(Audio564297 audio, AudioItem audioitem)
        {
            this.audio = audio;
            this.item = audioitem;
        }

        @Override
        public final void onItemDataLoaded(ItemData track)
        {
            audio.showTrackInfo(item, track);
        }

        @Override
        public final void onLoadFailed(String streamUri, int errorCode)
        {
            // Only error codes -3 and -1 store the stream's uri in failedStreamUri; other codes are
            // ignored.
            if (errorCode == -3 || errorCode == -1)
            {
                // A later code such as -2 keeps the uri stored here.
                audio.failedStreamUri = streamUri;
            }
        }
    }

    /**
     * Gets the tags from the asset read, null when it failed, for the item this listener was built
     * with.
     */
    static final class DialogResultListener implements DialogListener
    {
        final Audio564297 audio;
        final AudioItem item;

        DialogResultListener(Audio564297 audio, AudioItem audioitem)
        {
            this.audio = audio;
            this.item = audioitem;
        }

        @Override
        public final void onTrackInfoLoaded(TrackInfo trackinfo)
        {
            // Replaces dialog 3 with dialog 2 filled from the item and trackinfo. A null trackinfo
            // leaves artist, album and year empty.
            audio.removeDialog(3);
            audio.clearTrackInfoState();
            // The title comes from the playlist item, never from the tags.
            audio.trackInfoTitle = item.title;
            if (trackinfo != null)
            {
                audio.trackInfoArtist = trackinfo.artist;
                audio.trackInfoAlbum = trackinfo.album;
                audio.trackInfoYear = trackinfo.year;
            } else
            {
                audio.trackInfoArtist = "";
                audio.trackInfoAlbum = "";
                audio.trackInfoYear = "";
            }
            // Shoutcast stays empty on this route; only fillTrackInfo sets it.
            audio.trackInfoShoutcast = "";
            audio.trackInfoDescription = item.description;
            audio.refreshTrackInfo();
            // The flag is true before showDialog, so onPrepareTrackInfo, run as dialog 2 is
            // prepared, refills the views from these same fields.
            audio.showingTrackInfo = true;
            audio.resetTrackInfoView();
            audio.showDialog(2);
        }
    }

    /**
     * Built by newAssetFailedTask; it scrolls the view to the top before the fields are set, not
     * after as the tags route does.
     */
    static final class ShowTrackInfoTask implements Runnable
    {
        final Audio564297 audio;
        final AudioItem item;

        ShowTrackInfoTask(Audio564297 audio, AudioItem audioitem)
        {
            this.audio = audio;
            this.item = audioitem;
        }

        @Override
        public final void run()
        {
            // Same display as the track-info listener, but artist, album and year are always empty.
            audio.removeDialog(3);
            audio.clearTrackInfoState();
            audio.resetTrackInfoView();
            audio.trackInfoTitle = item.title;
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
            audio.trackInfoShoutcast = "";
            audio.trackInfoDescription = item.description;
            audio.refreshTrackInfo();
            audio.showingTrackInfo = true;
            audio.showDialog(2);
        }
    }

    /**
     * Built by newNoItemTask; leaves dialog 2, the fields and showingTrackInfo untouched.
     */
    static final class TrackInfoFailedTask implements Runnable
    {
        final Audio564297 audio;

        TrackInfoFailedTask(Audio564297 audio)
        {
            this.audio = audio;
        }

        @Override
        public final void run()
        {
            // Closes dialog 3 and shows a long toast saying the track info could not be fetched.
            audio.removeDialog(3);
            Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
