/*
 * Keeps the track info dialog's six text fields plus a trackInfoAvailable flag and fills them
 * three ways: fillTrackInfo with a title and stream status, DialogResultListener with tags read
 * from an asset, and ShowTrackInfoTask with the item's title and description only. Each way starts
 * with stopTrackInfoRequest, which drops the pending fetch and blanks every field, then writes its
 * values, pushes them through applyTrackInfo and sets the flag. The flag decides whether
 * onPrepareTrackInfo refreshes the views, and all seven values go through the instance-state
 * Bundle under fixed keys.
 */
package com.mivorio.dev842139.app1004651;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

/**
 * A playlist screen: its tracks come from Audio564296_PlaylistManager, a tap plays one in
 * AudioService, and the context menu shows a track's info (dialog 3 while it loads, then dialog 2).
 */
public class Audio564296 extends AudioTrackListActivity {
    /**
     * True from a fill path until onTrackInfoClosed; onPrepareTrackInfo refreshes the views only
     * while it holds.
     */
    boolean trackInfoAvailable;
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    /**
     * Holds the stream status in fillTrackInfo and is empty on the other paths.
     */
    String trackComment;
    String trackDescription;
    /**
     * Set only by TrackInfoProgressListener for failure codes -3 and -1.
     */
    String failedStreamUri;

    public Audio564296() {
        // Passes the base class this screen's playlist file name, a path, title, row and info
        // layouts, and the four track arrays.
        super("Audio564296_playlist.json", "Audio564296/playlist", R.string.Audio564296_activity_title,
                R.layout.audio_list_row_audio564296, R.layout.audio_track_info, R.array.Audio564296_track_files,
                R.array.Audio564296_track_titles, R.array.Audio564296_track_descriptions, R.array.Audio564296_track_types);
    }

    /**
     * Called by TrackInfoProgressListener with the stream's status.
     */
    void onItemDataLoaded(final AudioItem item, final ItemData info) {
        // postItemData gets the listener's item together with the loaded data.
        postItemData(item, info);
    }

    /**
     * Forgets the finished fetch and blanks the fields, so a null result shows no old values.
     */
    void stopTrackInfoRequest() {
        pendingTask = null;
        pendingItem = null;
        // Because every field becomes empty here, a path that sets only some fields, such as
        // fillTrackInfo with title, comment and description, leaves artist, album and year empty.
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
        // The views take values in the order title, artist, album, year, comment, description,
        // which differs from the fields' declaration order.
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
        // The manager overrides below call Audio564296_PlaylistManager's static members directly;
        // the prefix comes from getActionPrefix.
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
        // This must come first, since it blanks the fields set on the next lines.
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
        // Only the flag is cleared; the fields keep their values and are still saved.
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
        return failedStreamUri;
    }

    @Override
    protected ItemDataLoader.LoadListener newStatusListener(AudioItem item) {
        // Each callback is built with this activity and the item and writes straight into this
        // activity's fields.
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
        // Keys must match those in onSaveInstanceState; Bundle gives false or null for a missing
        // key.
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
        // super goes first so the base class's state lands in the same Bundle.
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putBoolean("TrackInfoAvailable", trackInfoAvailable);
        savedInstanceState.putString("TrackTitle", trackTitle);
        savedInstanceState.putString("TrackAlbum", trackAlbum);
        savedInstanceState.putString("TrackArtist", trackArtist);
        savedInstanceState.putString("TrackYear", trackYear);
        savedInstanceState.putString("TrackComment", trackComment);
        savedInstanceState.putString("TrackDescription", trackDescription);
    }

    /**
     * Holds the activity and item fixed by newStatusListener; loaded data goes to onItemDataLoaded
     * on the activity.
     */
    static final class TrackInfoProgressListener implements ItemDataLoader.LoadListener {
        final Audio564296 audio;
        final AudioItem item;

        TrackInfoProgressListener(Audio564296 audio, AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void onItemDataLoaded(ItemData data) {
            audio.onItemDataLoaded(item, data);
        }

        @Override
        public final void onLoadFailed(String streamUri, int code) {
            // Only codes -3 and -1 store the stream's uri as the failed one. Other codes are
            // ignored.
            if (code == -3 || code == -1) {
                // A later code such as -2 leaves this stored uri in place.
                audio.failedStreamUri = streamUri;
            }
        }

    }

    /**
     * Receives the asset's tags, or null when they could not be read, and replaces dialog 3 with
     * dialog 2.
     */
    static final class DialogResultListener implements DialogListener {
        final Audio564296 audio;
        final AudioItem item;

        DialogResultListener(Audio564296 audio, AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void onTrackInfoLoaded(TrackInfo info) {
            // Dialog 3 is removed before dialog 2 is shown.
            audio.removeDialog(3);

            audio.stopTrackInfoRequest();

            // The title comes from the playlist item, not from the tags.
            audio.trackTitle = item.title;
            if (info != null) {
                audio.trackArtist = info.artist;
                audio.trackAlbum = info.album;
                audio.trackYear = info.year;
            } else {
                // Without info, these fields are cleared so values from an earlier track do not
                // remain.
                audio.trackArtist = "";
                audio.trackAlbum = "";
                audio.trackYear = "";
            }

            // The comment section, which holds stream status in fillTrackInfo, is empty on this
            // path.
            audio.trackComment = "";
            audio.trackDescription = item.description;

            audio.applyTrackInfo();

            audio.trackInfoAvailable = true;

            audio.prepareTrackInfoDialog();

            // trackInfoAvailable is true before showDialog, so onPrepareTrackInfo, run as the
            // dialog is prepared, refills the views from these fields.
            audio.showDialog(2);
        }

    }

    /**
     * Built by newAssetFailedTask; unlike the tags path, it scrolls the dialog to the top before
     * filling the fields.
     */
    static final class ShowTrackInfoTask implements Runnable {
        final Audio564296 audio;
        final AudioItem item;

        ShowTrackInfoTask(Audio564296 audio, AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void run() {
            // The fallback uses only the item's title and description. The other fields are
            // cleared so earlier values do not show.
            audio.removeDialog(3);

            audio.stopTrackInfoRequest();

            audio.prepareTrackInfoDialog();

            audio.trackTitle = item.title;
            audio.trackArtist = "";
            audio.trackAlbum = "";
            audio.trackYear = "";
            audio.trackComment = "";
            audio.trackDescription = item.description;

            audio.applyTrackInfo();

            audio.trackInfoAvailable = true;

            audio.showDialog(2);
        }
    }

    /**
     * Built by newNoItemTask; leaves dialog 2 and the flag as they are.
     */
    static final class TrackInfoFailedTask implements Runnable {
        final Audio564296 audio;

        TrackInfoFailedTask(Audio564296 audio) {
            this.audio = audio;
        }

        @Override
        public final void run() {
            // Removes dialog 3 and shows a long toast saying track info could not be fetched.
            audio.removeDialog(3);
            Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }

    }
}
