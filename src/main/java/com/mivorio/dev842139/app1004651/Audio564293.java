/*
 * Holds the track info dialog's text in seven string fields plus a ready flag, and fills them
 * along three paths: fillTrackInfo from a title and stream status, DialogResultListener from an
 * asset's tags, and ShowTrackInfoTask from the item alone. Each path first calls dismissProgress
 * to forget the pending fetch and blank every field, then sets what it has, pushes the fields to
 * the views with updateDisplay and sets ready. ready gates onPrepareTrackInfo, and the fields and
 * ready are saved to and restored from the instance-state Bundle under fixed keys.
 */
package com.mivorio.dev842139.app1004651;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

/**
 * A playlist screen: its tracks come from Audio564293_PlaylistManager, a tap plays one in
 * AudioService, and the context menu shows a track's info (dialog 3 while it loads, then dialog 2).
 */
public class Audio564293 extends AudioTrackListActivity {
    /**
     * True while the fields describe a shown track; set by each fill path and cleared by
     * onTrackInfoClosed.
     */
    boolean ready;
    String trackTitle;
    String artistName;
    String albumName;
    String genreName;
    String lyricsUrl;
    String trackUrl;
    String streamStatus;
    /**
     * Written only by TrackInfoProgressListener.onLoadFailed and read back through
     * getFailedStreamUri.
     */
    String failedStreamUri;

    public Audio564293() {
        // The base class receives this screen's playlist file name, a path, the title string, the
        // row and info layouts, and four arrays of track files, titles, descriptions and types.
        super("Audio564293_playlist.json", "Audio564293/playlist", R.string.Audio564293_activity_title,
                R.layout.audio_list_row_audio564293, R.layout.audio564293_track_info, R.array.Audio564293_track_files,
                R.array.Audio564293_track_titles, R.array.Audio564293_track_descriptions, R.array.Audio564293_track_types);
    }

    /**
     * Called by TrackInfoProgressListener with the stream's status.
     */
    static void applyTrack(final Audio564293 audio, final AudioItem item, final ItemData data) {
        // postItemData gets both the item fixed in the listener and the loaded data.
        audio.postItemData(item, data);
    }

    /**
     * Ends the fetch in progress: forgets it and blanks the fields, so a null result shows no old
     * values.
     */
    static void dismissProgress(Audio564293 audio) {
        audio.pendingTask = null;
        audio.pendingItem = null;
        // Every fill path sets its own fields right after this call, so any field it skips shows
        // empty; for example fillTrackInfo leaves artist, album, genre and lyrics as empty
        // strings.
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
        // If showTitle reports false, the six sections are skipped and keep whatever they showed.
        if (!TrackInfoViews.showTitle(audio.trackInfoView, audio.trackTitle)) {
            return;
        }
        // Each section is addressed by its heading, line and text view ids plus the field's value.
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
        // These six overrides are direct calls into Audio564293_PlaylistManager's static members;
        // the prefix comes from its getPrefixKey.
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
        // dismissProgress runs first because it blanks all fields; setting title, status and url
        // before it would lose them.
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
        // Only the flag is cleared; the fields keep their values, which still reach the saved
        // Bundle.
        ready = false;
    }

    @Override
    protected void onPrepareTrackInfo() {
        // While ready is false the views are left untouched.
        if (ready) {
            updateDisplay(this);
        }
    }

    @Override
    protected String getFailedStreamUri() {
        return failedStreamUri;
    }

    @Override
    protected ItemDataLoader.LoadListener newStatusListener(AudioItem item) {
        // Each factory gives its callback this activity and the item, and the callback writes
        // straight into this activity's fields.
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
        // Keys must match onSaveInstanceState exactly; a missing key gives false for ready and
        // null for a string, per Bundle.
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
        // super runs first so the base class's state goes into the same Bundle.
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

    /**
     * Forwards loaded data to applyTrack and records failing stream uris; the activity and item
     * are fixed when newStatusListener builds it.
     */
    static final class TrackInfoProgressListener implements ItemDataLoader.LoadListener {
        final Audio564293 activity;
        final AudioItem item;

        TrackInfoProgressListener(Audio564293 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void onItemDataLoaded(ItemData data) {
            Audio564293.applyTrack(activity, item, data);
        }

        @Override
        public void onLoadFailed(String streamUri, int code) {
            // Only codes -3 and -1 keep the stream's uri, as failedStreamUri. Other errors are
            // dropped.
            if(code == -3 || code == -1) {
                // For example code -2 leaves any uri stored by an earlier -3 or -1 in place.
                activity.failedStreamUri = streamUri; }
        }
    }

    /**
     * Receives the tags read for item, null when they could not be read, and shows dialog 2.
     */
    static final class DialogResultListener implements DialogListener {
        final Audio564293 activity;
        final AudioItem item;

        DialogResultListener(Audio564293 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void onTrackInfoLoaded(TrackInfo info) {
            // Dialog 3 and the progress indicator close first. Null info clears artist, album and
            // genre so old values are not shown. ready is set before prepareTrack.
            activity.removeDialog(3);
            Audio564293.dismissProgress(activity);
            // The title always comes from the playlist item, never from the tags.
            activity.trackTitle = item.title;
            if(info != null) {
                activity.artistName = info.artist;
                activity.albumName = info.album;
                activity.genreName = info.genre; }
            else {
                activity.artistName = "";
                activity.albumName = "";
                activity.genreName = ""; }
            activity.lyricsUrl = "";
            activity.trackUrl = item.uri;
            Audio564293.updateDisplay(activity);
            activity.ready = true;
            Audio564293.prepareTrack(activity);
            // showDialog comes after ready is true, so onPrepareTrackInfo, run when the dialog is
            // prepared, refills the views from these same fields.
            activity.showDialog(2);
        }
    }

    /**
     * Built by newAssetFailedTask; shows dialog 2 with only the item's title and uri.
     */
    static final class ShowTrackInfoTask implements Runnable {
        final Audio564293 activity;
        final AudioItem item;

        ShowTrackInfoTask(Audio564293 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void run() {
            // Ends in the same state as the null-info result, but prepareTrack runs here before the
            // track fields and ready are set.
            activity.removeDialog(3);
            Audio564293.dismissProgress(activity);
            Audio564293.prepareTrack(activity);
            activity.trackTitle = item.title;
            activity.artistName = "";
            activity.albumName = "";
            activity.genreName = "";
            activity.lyricsUrl = "";
            activity.trackUrl = item.uri;
            Audio564293.updateDisplay(activity);
            activity.ready = true;
            activity.showDialog(2);
        }
    }

    /**
     * Built by newNoItemTask; ends the loading dialog and reports the failure as a long toast.
     */
    static final class TrackInfoFailedTask implements Runnable {
        final Audio564293 activity;

        TrackInfoFailedTask(Audio564293 activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            activity.removeDialog(3);
            // Neither dialog 2 nor ready is touched here.
            Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
