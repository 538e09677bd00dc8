package com.mivorio.dev842139.app1004651;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import java.io.IOException;

/**
 * A playlist screen: its tracks come from Audio564297_PlaylistManager, a tap plays one in
 * AudioService, and the context menu shows a track's info (dialog 3 while it loads, then dialog 2).
 */
public class Audio564297 extends MivorioActivity implements TrackListAdapter.TrackClickListener, TrackListAdapter.TrackContextMenuListener {
    private static final String MANAGER_EXTRA = "com.mivorio.dev842139.app1004651.PlaylistManager.extra.";
    private static final String PLAYLIST_FILE = "Audio564297_playlist.json";
    private static final String BROADCAST = Audio564297_PlaylistManager.getActionPrefix() + "broadcast.";
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    protected RecyclerView recyclerView;
    private LocalBroadcastManager localBroadcastManager;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private Playlist playlist;
    private AudioService audioService;
    private boolean serviceBound;
    private final Handler handler = new Handler();

    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    String lastBadHtml;
    AudioItem pendingItem;
    TrackInfoTask pendingTask;
    private View trackInfoView;

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Asks the manager for the saved list if it is at most a day old. It answers with a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist() {
        Intent intent = Audio564297_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE);
        intent.putExtra(MANAGER_EXTRA + "MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
        startService(intent);
    }

    /**
     * Hands the manager an empty list named after this screen, which it fills from the resource
     * arrays, broadcasts as PLAYLIST_EXPANDED and saves.
     */
    private void expandPlaylist() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio564297/playlist";
        expander.ownerClassName = getClass().getName();
        Audio564297_PlaylistManager.setCurrentPlaylist(expander.build());

        Intent intent = new Intent(Audio564297_PlaylistManager.getActionPrefix() + "action.EXPAND", null,
                this, Audio564297_PlaylistManager.class);
        intent.putExtra(MANAGER_EXTRA + "FILES_RES_ID", R.array.Audio564297_track_files);
        intent.putExtra(MANAGER_EXTRA + "TITLES_RES_ID", R.array.Audio564297_track_titles);
        intent.putExtra(MANAGER_EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio564297_track_descriptions);
        intent.putExtra(MANAGER_EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio564297_track_types);
        intent.putExtra(MANAGER_EXTRA + "FILENAME", PLAYLIST_FILE);
        intent.putExtra(MANAGER_EXTRA + "SAVE_AFTER_EXPANDING", true);
        startService(intent);
    }

    private void showPlaylist(Playlist newPlaylist) {
        if (newPlaylist == null) {
            return;
        }
        playlist = newPlaylist;
        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        if (adapter == null) {
            recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio564297));
        } else {
            adapter.setPlaylist(playlist);
        }
    }

    /**
     * Playback starts at position 0 with resume off, and the PLAY intent is started so it can
     * outlive this binding.
     */
    private void playTrackAt(int index) {
        if (playlist == null || !playlist.isValidIndex(index) || audioService == null) {
            return;
        }
        playlist.setCurrentIndex(index);
        // The tapped row shows as the current one.
        recyclerView.getAdapter().notifyDataSetChanged();
        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
        audioService.setResumePlayback(false);
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.mivorio.dev842139.app1004651.extra.TRACK_INDEX", index);
        startService(intent);
    }

    /**
     * Called by $16 with the stream's status. Dialog 3 is replaced by dialog 2 on the handler,
     * since this also runs from onPrepareDialog. ItemData.empty() (no status) shows the title only.
     */
    void showTrackInfo(final AudioItem item, final ItemData info) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                removeDialog(3);
                clearTrackInfoState();
                trackInfoTitle = item.title;
                if (info != null && info != ItemData.empty()) {
                    String lineSeparator = System.getProperty("line.separator");
                    if (info.getSongTitle().length() > 0) {
                        trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
                    }
                    trackInfoShoutcast = getString(info.serverStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                            + lineSeparator + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                            + lineSeparator + getString(R.string.metadata_peak_listeners, info.peakListeners)
                            + lineSeparator + getString(R.string.metadata_max_listeners, info.maxListeners)
                            + lineSeparator + getString(R.string.metadata_bitrate, info.bitrate);
                }
                trackInfoDescription = item.description;
                refreshTrackInfo();
                showingTrackInfo = true;
                resetTrackInfoView();
                showDialog(2);
            }
        });
    }

    /**
     * Forgets the finished fetch and blanks the fields, so a null result shows no old values.
     */
    void clearTrackInfoState() {
        pendingTask = null;
        pendingItem = null;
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
        if (trackInfoView == null) {
            return;
        }
        TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
        titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
        showSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
        showSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
        showSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
        showSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
        showSection(R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoDescription);
    }

    /**
     * A section's heading, line and text are shown together, or hidden together when the value is
     * empty.
     */
    private void showSection(int headingId, int lineId, int textId, String value) {
        int visibility = value != null && value.length() > 0 ? View.VISIBLE : View.GONE;
        trackInfoView.findViewById(headingId).setVisibility(visibility);
        trackInfoView.findViewById(lineId).setVisibility(visibility);
        TextView text = (TextView) trackInfoView.findViewById(textId);
        text.setText(value);
        text.setVisibility(visibility);
    }

    /**
     * A new track's info opens at the top.
     */
    void resetTrackInfoView() {
        if (trackInfoView != null) {
            trackInfoView.findViewById(R.id.scrollview).scrollTo(0, 0);
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio564297_activity_title);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public void onTrackClicked(int position) {
        playTrackAt(position);
    }

    // The track position is the item id and the action the group id, as in the other screens.
    @Override
    public void onCreateTrackContextMenu(ContextMenu contextMenu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        contextMenu.setHeaderTitle(playlist.getItem(position).title);
        contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (item.getGroupId() != 6 || playlist == null || !playlist.isValidIndex(item.getItemId())) {
            return super.onContextItemSelected(item);
        }
        pendingItem = playlist.getItem(item.getItemId());
        showDialog(3);
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio564297_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
        }

        // While the manager is busy its broadcast brings the list; otherwise the saved one is asked for.
        if (!Audio564297_PlaylistManager.isLoadingOrExpanding(this)) {
            loadPlaylist();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling stops the fetch; removeDialog makes the next request prepare anew.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                        }
                        pendingTask = null;
                        pendingItem = null;
                        removeDialog(3);
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2 && showingTrackInfo) {
            refreshTrackInfo();
        } else if (id == 3) {
            // Dialog 3 starts the fetch each time it is prepared; every ending removes it again.
            final AudioItem item = pendingItem;
            if (item == null) {
                handler.post(new Audio564297$19(this));
            } else if (item.type.isLiveStream()) {
                // A stream whose status page failed before is not asked again.
                if (item.uri.equals(lastBadHtml)) {
                    showTrackInfo(item, ItemData.empty());
                } else {
                    ItemDataLoader loader = new ItemDataLoader(new Audio564297$16(this, item));
                    pendingTask = loader;
                    loader.execute(item.uri);
                }
            } else if (item.isAsset()) {
                AssetTrackInfoTask assetTask = new AssetTrackInfoTask(new Audio564297$17(this, item));
                try {
                    assetTask.execute(getAssets().openFd(playlist.folder + "/" + item.uri));
                    pendingTask = assetTask;
                } catch (IOException e) {
                    handler.post(new Audio564297$18(this, item));
                }
            } else {
                RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(new Audio564297$17(this, item));
                pendingTask = remoteTask;
                remoteTask.execute(item.uri);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (!serviceBound) {
            Intent intent = new Intent("com.mivorio.dev842139.app1004651.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev842139.app1004651.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(BROADCAST + "PLAYLIST_LOADED");
            filter.addAction(BROADCAST + "PLAYLIST_NOT_LOADED");
            filter.addAction(BROADCAST + "PLAYLIST_EXPANDED");
            filter.addAction(BROADCAST + "ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
    }

    @Override
    public void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ((BROADCAST + "PLAYLIST_LOADED").equals(action) || (BROADCAST + "PLAYLIST_EXPANDED").equals(action)) {
                showPlaylist(Audio564297_PlaylistManager.getCurrentPlaylist());
            } else if ((BROADCAST + "PLAYLIST_NOT_LOADED").equals(action)) {
                // No saved list, or a stale one: it is rebuilt from the arrays and saved.
                expandPlaylist();
            } else if (PlaylistStatus.ERROR_LOADING.name().equals(intent.getStringExtra(MANAGER_EXTRA + "STATUS"))) {
                // The ERROR broadcast of a failed load; errors of an expand or a save end here.
                expandPlaylist();
            }
        }
    }
}
