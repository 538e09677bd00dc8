/*
 * Drives a playlist screen: onCreate asks the playlist manager service for the saved list unless
 * it is already loading, and PlaylistManagerReceiver turns the manager's local broadcasts into
 * either a shown list or a request to rebuild it from resource arrays. Between onStart and onStop
 * the screen is bound to AudioService and registered for those broadcasts. A row tap hands the
 * list to the bound service and starts a PLAY intent. The track info menu item sets pendingItem
 * and shows dialog 3, whose preparation starts one of three fetches whose listeners end in
 * postItemData, which swaps in dialog 2. pendingItem, pendingTask and trackInfoView are the state
 * these fetches and the subclass share.
 */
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

import java.io.IOException;

/**
 * A playlist screen: its tracks come from the screen's own PlaylistManager, a tap plays one in
 * AudioService, and the context menu shows a track's info (dialog 3 while it loads, then dialog 2).
 * Each screen keeps the track-info fields and helpers under the names its track info listeners
 * and tasks call, gives its resources to the constructor, and its manager's static names and its
 * listeners and tasks through the hooks below.
 */
public abstract class AudioTrackListActivity extends MivorioActivity implements TrackListAdapter.TrackClickListener, TrackListAdapter.TrackContextMenuListener {
    /**
     * Every extra key on manager intents is this prefix plus a suffix such as FILENAME or STATUS,
     * both when writing and when reading.
     */
    private static final String MANAGER_EXTRA = "com.mivorio.dev842139.app1004651.PlaylistManager.extra.";
    /**
     * One checker shared by all instances of every subclass; isParentReachable passes it this
     * activity and the string "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Set once by the subclass constructor; playlistFile names both the saved list that
     * loadPlaylist asks for and the file the expanded list is saved to.
     */
    private final String playlistFile;
    private final String playlistName;
    private final int titleResId;
    private final int rowLayoutResId;
    private final int trackInfoLayoutResId;
    /**
     * The four array ids are only forwarded in the EXPAND intent; this class never reads the
     * arrays itself.
     */
    private final int filesResId;
    private final int titlesResId;
    private final int descriptionsResId;
    private final int trackTypesResId;

    /**
     * Looked up in onCreate; showPlaylist and playTrackAt assume it is already set.
     */
    protected RecyclerView recyclerView;
    private LocalBroadcastManager localBroadcastManager;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Null until the first loaded or expanded list arrives; taps and the context menu do nothing
     * until then.
     */
    private Playlist playlist;
    private AudioService audioService;
    /**
     * Tells onStart whether to bind; onStop always resets it.
     */
    private boolean serviceBound;
    /**
     * A no-argument Handler uses the looper of the thread building the activity, so posted
     * runnables run there, after the current callback returns.
     */
    private final Handler handler = new Handler();

    /**
     * The track whose info is being fetched; it must be set before showDialog(3), since preparing
     * that dialog reads it.
     */
    AudioItem pendingItem;
    /**
     * The running fetch, kept so cancelling dialog 3 or destroying the screen can cancel it.
     */
    TrackInfoTask pendingTask;
    /**
     * Dialog 2's content view, set when that dialog is created and null before, which
     * scrollTrackInfoToTop checks.
     */
    View trackInfoView;

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is cast to ServiceBinder and its serviceRef dereferenced to reach the
            // service instance.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; the next onStart binds again.
            serviceBound = false;
        }
    };

    /**
     * The playlist's file and name, the screen's title, its row and dialog 2 layouts, and the
     * track arrays the manager expands.
     */
    protected AudioTrackListActivity(String playlistFile, String playlistName, int titleResId, int rowLayoutResId,
            int trackInfoLayoutResId, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId) {
        this.playlistFile = playlistFile;
        this.playlistName = playlistName;
        this.titleResId = titleResId;
        this.rowLayoutResId = rowLayoutResId;
        this.trackInfoLayoutResId = trackInfoLayoutResId;
        this.filesResId = filesResId;
        this.titlesResId = titlesResId;
        this.descriptionsResId = descriptionsResId;
        this.trackTypesResId = trackTypesResId;
    }

    /** The prefix of the manager's actions and broadcasts. */
    protected abstract String getManagerPrefix();

    /**
     * The class that the explicit EXPAND intent is addressed to.
     */
    protected abstract Class<?> getManagerClass();

    /**
     * loadPlaylist adds the age limit to the intent built here.
     */
    protected abstract Intent createLoadIntent(String fileName);

    /**
     * Checked once in onCreate, so a load already running is not requested twice.
     */
    protected abstract boolean isManagerLoading();

    /**
     * The receiver takes the list from here, never from the broadcast intent.
     */
    protected abstract Playlist getManagerPlaylist();

    /**
     * expandPlaylist stores the new list here before asking the manager to fill it.
     */
    protected abstract void setManagerPlaylist(Playlist newPlaylist);

    /**
     * Blanks the fields, then sets them from a stream's item, title and status (empty without
     * one), puts them into dialog 2's views and marks the info as shown.
     */
    protected abstract void fillTrackInfo(AudioItem item, String title, String status);

    /** Dialog 2 was closed: the info is no longer shown. */
    protected abstract void onTrackInfoClosed();

    /** Dialog 2 is being prepared: the fields go into its views if the info is shown. */
    protected abstract void onPrepareTrackInfo();

    /**
     * Called from onCreate only when there is saved state, before any load request.
     */
    protected abstract void restoreTrackInfo(Bundle savedInstanceState);

    /** The uri of the stream whose status page failed, kept by its progress listener. */
    protected abstract String getFailedStreamUri();

    /** The live stream's status load. */
    protected abstract ItemDataLoader.LoadListener newStatusListener(AudioItem item);

    /** The tag read. */
    protected abstract DialogListener newTagsListener(AudioItem item);

    /** The asset can't be opened. */
    protected abstract Runnable newAssetFailedTask(AudioItem item);

    /** No item is pending. */
    protected abstract Runnable newNoItemTask();

    /**
     * Asks the manager for the saved list if it is at most a day old. It answers with a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist() {
        Intent intent = createLoadIntent(playlistFile);
        // DAY_IN_MILLIS is 86,400,000 ms, so a list saved 25 hours earlier is past the limit.
        intent.putExtra(MANAGER_EXTRA + "MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
        startService(intent);
    }

    /**
     * Hands the manager an empty list named after this screen, which it fills from the resource
     * arrays, broadcasts as PLAYLIST_EXPANDED and saves.
     */
    private void expandPlaylist() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = playlistName;
        // The owner is the concrete subclass's name, not this abstract class, so each screen's
        // list is marked with its own screen.
        expander.ownerClassName = getClass().getName();
        setManagerPlaylist(expander.build());

        // The action uses the same prefix the receiver listens on.
        Intent intent = new Intent(getManagerPrefix() + "action.EXPAND", null, this, getManagerClass());
        intent.putExtra(MANAGER_EXTRA + "FILES_RES_ID", filesResId);
        intent.putExtra(MANAGER_EXTRA + "TITLES_RES_ID", titlesResId);
        intent.putExtra(MANAGER_EXTRA + "DESCRIPTIONS_RES_ID", descriptionsResId);
        intent.putExtra(MANAGER_EXTRA + "TRACK_TYPES_RES_ID", trackTypesResId);
        intent.putExtra(MANAGER_EXTRA + "FILENAME", playlistFile);
        // Saving lets a later loadPlaylist within the age limit find this list.
        intent.putExtra(MANAGER_EXTRA + "SAVE_AFTER_EXPANDING", true);
        startService(intent);
    }

    /**
     * A null list is ignored, leaving the screen as it was. The adapter is created on the first
     * list and given each later one, so later broadcasts replace the rows in place.
     */
    private void showPlaylist(Playlist newPlaylist) {
        if (newPlaylist == null) {
            return;
        }
        playlist = newPlaylist;
        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        if (adapter == null) {
            recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist, rowLayoutResId));
        } else {
            adapter.setPlaylist(playlist);
        }
    }

    /**
     * Playback starts at position 0 with resume off, and the PLAY intent is started so it can
     * outlive this binding.
     */
    private void playTrackAt(int index) {
        // Ignores taps before a list arrives, positions outside the list, and taps before the
        // service has connected.
        if (playlist == null || !playlist.isValidIndex(index) || audioService == null) {
            return;
        }
        playlist.setCurrentIndex(index);
        // The tapped row shows as the current one.
        recyclerView.getAdapter().notifyDataSetChanged();
        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
        audioService.setResumePlayback(false);
        // The action comes from the service and the class from its runtime type, so the PLAY
        // intent goes to the very service class that is bound.
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.mivorio.dev842139.app1004651.extra.TRACK_INDEX", index);
        startService(intent);
    }

    /**
     * Dialog 3 is replaced by dialog 2 on the handler, since this also runs from onPrepareDialog.
     * ItemData.empty() (no status) shows the title only.
     */
    void postItemData(final AudioItem item, final ItemData info) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Removed rather than dismissed, so the next showDialog(3) creates and prepares it
                // again and starts a new fetch.
                removeDialog(3);
                String title = item.title;
                String status = "";
                // Null and the shared empty instance, compared by identity, both leave the title
                // alone and the status empty.
                if (info != null && info != ItemData.empty()) {
                    String lineSeparator = System.getProperty("line.separator");
                    // The song title follows a blank line only when non-empty: a track titled A
                    // playing song B gives A, a blank line, then B.
                    if (info.getSongTitle().length() > 0) {
                        title = item.title + lineSeparator + lineSeparator + info.getSongTitle();
                    }
                    // Five lines: online or offline by whether serverStatus is non-zero, current
                    // and unique listeners, peak, max, then bitrate, each formatted by its string
                    // resource.
                    status = getString(info.serverStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                            + lineSeparator + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                            + lineSeparator + getString(R.string.metadata_peak_listeners, info.peakListeners)
                            + lineSeparator + getString(R.string.metadata_max_listeners, info.maxListeners)
                            + lineSeparator + getString(R.string.metadata_bitrate, info.bitrate);
                }
                fillTrackInfo(item, title, status);
                // Showing dialog 2 runs onPrepareDialog, which calls onPrepareTrackInfo to put the
                // fields just filled into its views.
                showDialog(2);
            }
        });
    }

    /**
     * A new track's info opens at the top.
     */
    void scrollTrackInfoToTop() {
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
        // Every subclass reports the same array of parent class names.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // The analytics title is the same string as the toolbar title.
        return getString(titleResId);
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
        // This layout must hold R.id.recycler, which onCreate looks up right after.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public void onTrackClicked(int position) {
        // The adapter position is used as the playlist index; playTrackAt checks the range.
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
        // Items of other groups, and positions that are no longer valid because the list changed,
        // go to the default handling.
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
        // Needed before onStart registers the receiver.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(titleResId);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        if (savedInstanceState != null) {
            restoreTrackInfo(savedInstanceState);
        }

        // While the manager is busy its broadcast brings the list; otherwise the saved one is asked for.
        if (!isManagerLoading()) {
            loadPlaylist();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                // A null root is passed since the dialog gives the view its parent; the field lets
                // scrollTrackInfoToTop and the subclass reach the views.
                trackInfoView = LayoutInflater.from(this).inflate(trackInfoLayoutResId, null);
                // OK and cancel both call onTrackInfoClosed, so the info is marked as not shown
                // however the dialog closes.
                return new AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        onTrackInfoClosed();
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        onTrackInfoClosed();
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
        if (id == 2) {
            onPrepareTrackInfo();
        } else if (id == 3) {
            // Dialog 3 starts the fetch each time it is prepared; every ending removes it again.
            final AudioItem item = pendingItem;
            if (item == null) {
                // Posted, so the task runs only after this preparation returns.
                handler.post(newNoItemTask());
            } else if (item.type.isLiveStream()) {
                // A stream whose status page failed before is not asked again.
                if (item.uri.equals(getFailedStreamUri())) {
                    // equals returns false when getFailedStreamUri is null, so then the status is
                    // fetched.
                    postItemData(item, ItemData.empty());
                } else {
                    // pendingTask is set before execute, so a cancel during the fetch reaches it.
                    ItemDataLoader loader = new ItemDataLoader(newStatusListener(item));
                    pendingTask = loader;
                    loader.execute(item.uri);
                }
            } else if (item.isAsset()) {
                AssetTrackInfoTask assetTask = new AssetTrackInfoTask(newTagsListener(item));
                try {
                    // The asset path is the playlist folder plus the uri, e.g. folder a and uri
                    // b.mp3 give a/b.mp3; openFd runs before execute, so a missing asset throws
                    // here and no task starts.
                    assetTask.execute(getAssets().openFd(playlist.folder + "/" + item.uri));
                    pendingTask = assetTask;
                } catch (IOException e) {
                    // Like the other endings, the failure task runs on the handler after
                    // preparation returns.
                    handler.post(newAssetFailedTask(item));
                }
            } else {
                // Every other item is fetched by its uri, with the same tags listener as assets.
                RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(newTagsListener(item));
                pendingTask = remoteTask;
                remoteTask.execute(item.uri);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // BIND_AUTO_CREATE creates the service if it isn't running; the START intent carries
        // player type 0.
        if (!serviceBound) {
            Intent intent = new Intent("com.mivorio.dev842139.app1004651.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev842139.app1004651.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // Registered once per start; all four actions are the manager prefix plus "broadcast."
        // plus a name, and the default category is added to the filter.
        if (playlistManagerReceiver == null) {
            String broadcast = getManagerPrefix() + "broadcast.";
            IntentFilter filter = new IntentFilter(broadcast + "PLAYLIST_LOADED");
            filter.addAction(broadcast + "PLAYLIST_NOT_LOADED");
            filter.addAction(broadcast + "PLAYLIST_EXPANDED");
            filter.addAction(broadcast + "ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // onStart binds every time, so a bind that hasn't connected yet is released too.
        unbindService(serviceConnection);
        serviceBound = false;
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
    }

    @Override
    public void onDestroy() {
        // An unfinished fetch is cancelled so it doesn't outlive the screen.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        // Dropped so the destroyed screen no longer references the service.
        audioService = null;
        super.onDestroy();
    }

    /**
     * Registered only between onStart and onStop, so a local broadcast sent while the screen is
     * stopped is not received here.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Built the same way as in onStart, so only the actions of this screen's manager
            // match.
            String broadcast = getManagerPrefix() + "broadcast.";
            // Both answers mean the manager now holds the list, which is read from it.
            if ((broadcast + "PLAYLIST_LOADED").equals(action) || (broadcast + "PLAYLIST_EXPANDED").equals(action)) {
                showPlaylist(getManagerPlaylist());
            } else if ((broadcast + "PLAYLIST_NOT_LOADED").equals(action)) {
                // No saved list, or a stale one: it is rebuilt from the arrays and saved.
                expandPlaylist();
            } else if (PlaylistStatus.ERROR_LOADING.name().equals(intent.getStringExtra(MANAGER_EXTRA + "STATUS"))) {
                // The ERROR broadcast of a failed load; errors of an expand or a save end here.
                expandPlaylist();
            }
        }
    }
}
