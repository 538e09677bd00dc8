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
 * A playlist screen: its tracks come from Audio564293_PlaylistManager, a tap plays one in
 * AudioService, and the context menu shows a track's info (dialog 3 while it loads, then dialog 2).
 */
public class Audio564293 extends MivorioActivity implements TrackListAdapter.TrackClickListener, TrackListAdapter.TrackContextMenuListener {
    private static final String MANAGER_EXTRA = "com.mivorio.dev842139.app1004651.PlaylistManager.extra.";
    private static final String PLAYLIST_FILE = "Audio564293_playlist.json";
    private static final String BROADCAST = Audio564293_PlaylistManager.getPrefixKey() + "broadcast.";
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    protected RecyclerView recyclerView;
    private LocalBroadcastManager localBroadcastManager;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private Playlist playlist;
    private AudioService audioService;
    private boolean serviceBound;
    private final Handler handler = new Handler();

    boolean ready;
    String trackTitle;
    String artistName;
    String albumName;
    String genreName;
    String lyricsUrl;
    String trackUrl;
    String streamStatus;
    String pendingTitle;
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
        Intent intent = Audio564293_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE);
        intent.putExtra(MANAGER_EXTRA + "MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
        startService(intent);
    }

    /**
     * Hands the manager an empty list named after this screen, which it fills from the resource
     * arrays, broadcasts as PLAYLIST_EXPANDED and saves.
     */
    private void expandPlaylist() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio564293/playlist";
        expander.ownerClassName = getClass().getName();
        Audio564293_PlaylistManager.setLoadedPlaylist(expander.build());

        Intent intent = new Intent(Audio564293_PlaylistManager.getPrefixKey() + "action.EXPAND", null,
                this, Audio564293_PlaylistManager.class);
        intent.putExtra(MANAGER_EXTRA + "FILES_RES_ID", R.array.Audio564293_track_files);
        intent.putExtra(MANAGER_EXTRA + "TITLES_RES_ID", R.array.Audio564293_track_titles);
        intent.putExtra(MANAGER_EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio564293_track_descriptions);
        intent.putExtra(MANAGER_EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio564293_track_types);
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
            recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio564293));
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
    static void applyTrack(final Audio564293 audio, final AudioItem item, final ItemData data) {
        audio.handler.post(new Runnable() {
            @Override
            public void run() {
                audio.removeDialog(3);
                dismissProgress(audio);
                audio.trackTitle = item.title;
                if (data != null && data != ItemData.empty()) {
                    String lineSeparator = System.getProperty("line.separator");
                    if (data.getSongTitle().length() > 0) {
                        audio.trackTitle = item.title + lineSeparator + lineSeparator + data.getSongTitle();
                    }
                    audio.streamStatus = audio.getString(data.serverStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                            + lineSeparator + audio.getString(R.string.metadata_current_listeners, data.currentListeners, data.uniqueListeners)
                            + lineSeparator + audio.getString(R.string.metadata_peak_listeners, data.peakListeners)
                            + lineSeparator + audio.getString(R.string.metadata_max_listeners, data.maxListeners)
                            + lineSeparator + audio.getString(R.string.metadata_bitrate, data.bitrate);
                }
                audio.trackUrl = item.uri;
                updateDisplay(audio);
                audio.ready = true;
                prepareTrack(audio);
                audio.showDialog(2);
            }
        });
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
        if (audio.trackInfoView == null) {
            return;
        }
        TextView titleText = (TextView) audio.trackInfoView.findViewById(R.id.title_text);
        titleText.setText(audio.trackTitle != null && audio.trackTitle.length() > 0 ? audio.trackTitle : audio.getString(R.string.track_has_no_title));
        audio.showSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, audio.artistName);
        audio.showSection(R.id.album_heading, R.id.album_line, R.id.album_text, audio.albumName);
        audio.showSection(R.id.genre_heading, R.id.genre_line, R.id.genre_text, audio.genreName);
        audio.showSection(R.id.lyrics_heading, R.id.lyrics_line, R.id.lyrics_text, audio.lyricsUrl);
        audio.showSection(R.id.url_heading, R.id.url_line, R.id.url_text, audio.trackUrl);
        audio.showSection(R.id.status_heading, R.id.status_line, R.id.status_text, audio.streamStatus);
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
    static void prepareTrack(Audio564293 audio) {
        if (audio.trackInfoView != null) {
            audio.trackInfoView.findViewById(R.id.scrollview).scrollTo(0, 0);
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
        return getString(R.string.Audio564293_activity_title);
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
        setToolbarTitle(R.string.Audio564293_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        if (savedInstanceState != null) {
            ready = savedInstanceState.getBoolean("Ready");
            trackTitle = savedInstanceState.getString("TrackTitle");
            artistName = savedInstanceState.getString("ArtistName");
            albumName = savedInstanceState.getString("AlbumName");
            genreName = savedInstanceState.getString("GenreName");
            lyricsUrl = savedInstanceState.getString("LyricsUrl");
            trackUrl = savedInstanceState.getString("TrackUrl");
            streamStatus = savedInstanceState.getString("StreamStatus");
        }

        // While the manager is busy its broadcast brings the list; otherwise the saved one is asked for.
        if (!Audio564293_PlaylistManager.isLoading(this)) {
            loadPlaylist();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio564293_track_info, null);
                return new AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        ready = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        ready = false;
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
        if (id == 2 && ready) {
            updateDisplay(this);
        } else if (id == 3) {
            // Dialog 3 starts the fetch each time it is prepared; every ending removes it again.
            final AudioItem item = pendingItem;
            if (item == null) {
                handler.post(new Audio564293$19(this));
            } else if (item.type.isLiveStream()) {
                // A stream whose status page failed before is not asked again.
                if (item.uri.equals(pendingTitle)) {
                    applyTrack(this, item, ItemData.empty());
                } else {
                    ItemDataLoader loader = new ItemDataLoader(new Audio564293$16(this, item));
                    pendingTask = loader;
                    loader.execute(item.uri);
                }
            } else if (item.isAsset()) {
                AssetTrackInfoTask assetTask = new AssetTrackInfoTask(new Audio564293$17(this, item));
                try {
                    assetTask.execute(getAssets().openFd(playlist.folder + "/" + item.uri));
                    pendingTask = assetTask;
                } catch (IOException e) {
                    handler.post(new Audio564293$18(this, item));
                }
            } else {
                RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(new Audio564293$17(this, item));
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
        savedInstanceState.putBoolean("Ready", ready);
        savedInstanceState.putString("TrackTitle", trackTitle);
        savedInstanceState.putString("ArtistName", artistName);
        savedInstanceState.putString("AlbumName", albumName);
        savedInstanceState.putString("GenreName", genreName);
        savedInstanceState.putString("LyricsUrl", lyricsUrl);
        savedInstanceState.putString("TrackUrl", trackUrl);
        savedInstanceState.putString("StreamStatus", streamStatus);
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ((BROADCAST + "PLAYLIST_LOADED").equals(action) || (BROADCAST + "PLAYLIST_EXPANDED").equals(action)) {
                showPlaylist(Audio564293_PlaylistManager.getLoadedPlaylist());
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
