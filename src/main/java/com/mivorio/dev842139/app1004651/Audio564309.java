/*
 * Runs a track-list screen that controls a bound audio playback service. It builds or loads the
 * playlist, shows it in a RecyclerView, and sends play, pause, stop, skip and seek requests to the
 * service as intents, while reading position and state directly from the bound instance. onStart
 * binds the playback and cache services and registers three local broadcast receivers; onStop
 * saves, cancels the cache sync, unbinds and unregisters them, so audioService and
 * audioCacheService can be null outside that span. Playlist loading and expansion run in a
 * separate playlist manager service, whose broadcasts replace the playlist field and merge it into
 * the playback service. Shuffle and repeat modes persist in shared preferences and are copied onto
 * both the screen's playlist and the service's playlist.
 */
package com.mivorio.dev842139.app1004651;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Receives clicks from the transport buttons through onClick and row clicks and context menu
 * requests from TrackListAdapter. The adapter is created in refreshAdapter with this activity
 * passed as all three listeners.
 */
public class Audio564309 extends MivorioActivity implements View.OnClickListener, TrackListAdapter.TrackClickListener, TrackListAdapter.TrackContextMenuListener {
    /**
     * Set to true in onRetainCustomNonConfigurationInstance and reset to false in onPause.
     */
    private boolean configChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private LocalBroadcastManager localBroadcastManager;

    private MenuItem refreshMenuItem;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private Playlist playlist;
    /**
     * Reset to null when the cache service disconnects.
     */
    private PendingLoad pendingLoad;
    private static boolean enabled = true;
    /**
     * Shared by all instances; isParentReachable passes it this activity to decide whether the
     * parent screen can be reached.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Live reference to the playback service, set when the bind connects and nulled in onDestroy.
     * Every use is guarded by a null check, because callbacks and clicks can arrive before the
     * bind completes.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * serviceBound becomes true on connect. serviceBinding marks a bind request that is in flight,
     * so onStart and playTrackAt don't issue a second bindService.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Bound in each onStart and unbound in onStop. While it is null, the download and delete
     * actions fall back to sending intents to AudioCacheService.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    /**
     * At most one sync runs at a time: startCacheSync cancels the previous task before it creates
     * a new one.
     */
    private Audio564309.CacheSyncTask cacheSyncTask;

    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Placeholder tints until applyTheme runs. primaryColor tints the play controls and active
     * mode icons; accentColor tints the inactive shuffle and repeat icons.
     */
    private int primaryColor = 0xdfffffff;
    private int accentColor = 0xdfffffff;
    private int toolbarColor;
    /**
     * A single Toast reused by showToast, so a new message replaces the one on screen instead of
     * queueing behind it.
     */
    private Toast toast = null;

    /**
     * True when the track resource arrays need expanding through the playlist manager. It decides
     * between loading and building in onCreate, saving in onStop and reloading in onRestart, and
     * it survives recreation through the saved state.
     */
    private boolean playlistExpandable;
    /**
     * Set to false in onCreate and consumed by onServiceConnected or refreshAdapter. Whichever of
     * them sees it first starts track 0 and clears it.
     */
    private boolean playFirstOnConnect;
    /**
     * The track info fields are shared by onCreate (restore), showTrackInfo (fill),
     * onPrepareDialog (display) and onSaveInstanceState (persist), so the dialog can be rebuilt
     * after a rotation.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Compared by isNotFailedStream to skip the Shoutcast lookup for a stream URI. It is restored
     * from the saved state, and volatile because info callbacks may read it off the UI thread.
     */
    volatile String failedStreamUri;
    /**
     * pendingItem is the track whose info is being fetched and pendingTask is the running fetch.
     * onDestroy and the progress dialog's cancel clear both and cancel the task.
     */
    AudioItem pendingItem;
    TrackInfoTask pendingTask;
    /**
     * Inflated once in onCreateDialog for dialog 2. onPrepareDialog and onSaveInstanceState read
     * its child views.
     */
    private View trackInfoView;
    int trackInfoScrollY;

    /**
     * Records a refresh spinner request that arrived before the menu item existed.
     * onCreateOptionsMenu replays it once the item is inflated.
     */
    private boolean progressRefreshing;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set when the playlist is
     * expandable.
     */
    private boolean needRefreshAction;
    /**
     * -1 until onCreate asks AppInfo for the theme color. The value is also passed to
     * AppInfo.getAppName for the share fallback text.
     */
    int themeColor = -1;
    /**
     * The text most recently given to setTrackTitle, kept even when the view is missing. It is
     * compared against the no_track string to decide whether a title may be overwritten, and it is
     * saved across recreation.
     */
    private String statusText;

    /**
     * None of these flags is reassigned in this class. They gate which context menu entries are
     * added and acted on, and whether the share action stays in the options menu.
     */
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;
    private boolean showShareMenu = true;
    private boolean blinkVisible = false;
    /**
     * Created with no looper argument, so it uses the looper of the thread that builds the
     * activity. Runnables posted from info callbacks therefore run on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Captured in onCreate from the default display.
     */
    private int displayRotation = -1;

    // Track index from the launching intent's "AutoPlayTrack" extra
    private int autoPlayTrack = -1;

    /**
     * Handles the playback service bind started in onStart or playTrackAt. Once connected, it
     * syncs the seek bar, reconciles playlists and consumes any pending autoplay request.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // We've bound to local service, cast the IBinder and get service instance
            ServiceBinder binder = (ServiceBinder) service;
            // The service reference may come back null; each step below checks audioService before
            // using it.
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            updateSeekBar();
            // Restarts the blinking time label if the service is paused on this screen's list,
            // because onStop stopped the blink.
            if (audioService != null && isCurrentPlaying() && audioService.getState() == AudioService.State.Paused) {
                if (blinkHelper != null) {
                    blinkHelper.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no tracks takes this screen's playlist, starting from the
                // beginning without resuming a saved position.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(false);
                } else {
                    // When the service already holds the same list, the screen adopts the
                    // service's instance, so both share one current index and state. The adapter
                    // is repointed so the rows reflect it.
                    if (playlist.isSameList(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);
                        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // The launching intent's track takes precedence over playFirstOnConnect, and both
                // flags are cleared so refreshAdapter doesn't start playback a second time.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstOnConnect = false;
                } else if (playFirstOnConnect) {
                    playTrackAt(0);
                    playFirstOnConnect = false;
                }
            }
            // The icons are refreshed even when no playlist exists yet, using the modes resolved
            // by getShuffleMode and getRepeatMode.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag drops here; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Handles the cache service bind made in each onStart.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // We've bound to local service, cast the IBinder and get service instance
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;
            // Queues a merge-and-delete of the shared cache file before selecting this screen's
            // own cache file. The sync starts only after both calls, and startCacheSync then also
            // requires a playlist.
            audioCacheService.queueMergeAndDelete("audio_cache.dat");
            audioCacheService.selectFile("Audio564309_cache.dat");
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // Any pending load is dropped together with the lost cache connection.
            pendingLoad = null;
        }
    };

    // Toggles the current time label while playback is paused
    private BlinkHelper blinkHelper = new BlinkHelper(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                // Each tick shows the label if blinkVisible is set and hides it otherwise, then
                // flips the flag. The label therefore alternates visible and invisible on
                // successive ticks until resetStatusBlink stops the helper and forces it visible.
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Builds the "listening to" share text for a track. Example: title "Song", album "A", artist
     * "B" and no shoutcast gives "Song (A, B)"; title "Song" with only a shoutcast "S" gives "Song
     * (S)". If the item is a URL, its uri follows after a space. An empty title falls back to the
     * bare uri. A null item formats an empty string into listening_to.
     */
    private String describeTrack(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String shoutcast = item.shoutcast;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasShoutcast = shoutcast != null && shoutcast.length() > 0;
                // The parenthesis is added only when at least one of album, artist or shoutcast is
                // non-empty. The parts are joined with ", " in that fixed order, skipping the
                // empty ones.
                if (hasAlbum || hasArtist || hasShoutcast) {
                    String trackText = title + " (";
                    if (hasAlbum) {
                        trackText += album;
                        if (hasArtist) {
                            trackText += ", " + artist;
                        }
                        if (hasShoutcast) {
                            trackText += ", " + shoutcast;
                        }
                    } else if (hasArtist) {
                        trackText += artist;
                        if (hasShoutcast) {
                            trackText += ", " + shoutcast;
                        }
                    } else if (hasShoutcast) {
                        trackText += shoutcast;
                    }
                    trackText += ")";
                    title = trackText;
                }
                text = item.isUrl() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else if (item.uri != null && item.uri.length() > 0) {
                text = item.uri;
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * requestCode selects the sound kind: 1 ringtone, 2 notification, 3 alarm. The second argument
     * carries the playlist position and is passed to setAsRingtone as its index.
     * Both are parked in the pending fields so the asynchronous permission and settings callbacks
     * can finish the job. -1 in either field means nothing is pending.
     */
    private void requestSoundPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        // Writing a sound file needs external storage access. If it is already granted, the switch
        // at the end applies the sound right away; otherwise the result arrives in
        // onRequestPermissionsResult under the same request code.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio564309.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;

                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showConfirmDialog(message, dialogClickListener, cancelListener);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Codes outside 1 to 3 fall through without any action, but the pending fields are
            // still cleared.
            switch (requestCode) {
                case 1:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load this screen's JSON playlist file, passing
     * maxAgeMillis through. onCreate passes 0 while restoring a track info dialog and a day
     * otherwise; onRestart passes a day. The result comes back as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev842139.app1004651.Audio564309.PlaylistManager.action.LOAD", null,
                this, Audio564309_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev842139.app1004651.PlaylistManager.extra.FILENAME", "Audio564309_playlist.json");
        intent.putExtra("com.mivorio.dev842139.app1004651.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Fills the track info fields and opens dialog 2. The work is posted to the handler, so
     * callers on any thread get it on the UI thread. The pending fetch fields are cleared first,
     * so the progress dialog's cancel listener finds nothing to cancel.
     */
    void showTrackInfo(final AudioItem item, final ItemData info) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Closes the "getting track info" progress dialog before the result dialog
                    // opens.
                    removeDialog(3);
                    // Metadata counts only when it is non-null and not the exact ItemData.empty()
                    // instance. Example: title "Radio" with song title "Tune" becomes "Radio", a
                    // blank line, then "Tune". The status block lists online state, listeners,
                    // peak, max and bitrate, one per line.
                    if (info != null && info != ItemData.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;
                        trackInfoShoutcast = getString(info.serverStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + lineSeparator + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                                + lineSeparator + getString(R.string.metadata_peak_listeners, info.peakListeners)
                                + lineSeparator + getString(R.string.metadata_max_listeners, info.maxListeners)
                                + lineSeparator + getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A fresh result always opens at the top of the description.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNotFailedStream(item.uri);
                }
            });
        }
    }

    /**
     * Clears the finished fetch and blanks the six track info fields; the caller sets them next.
     */
    void clearTrackInfo() {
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
     * Puts the six fields into the info dialog's views when they exist, as onPrepareDialog does;
     * an empty section hides its heading, divider and text.
     */
    void populateTrackInfoViews() {
        TrackInfoViews.show(trackInfoView, trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoShoutcast, trackInfoDescription);
    }

    /**
     * The next info dialog opens scrolled to the top.
     */
    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    /**
     * SEQUENTIAL resets the shuffle drawable and dims it with accentColor. SHUFFLE keeps the
     * current drawable and tints it with primaryColor, so the active mode stands out.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            Resources res = getResources();
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(res.getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = accentColor;
                    break;
                case SHUFFLE:
                    color = primaryColor;
                    break;
                default:
                    shuffleButton.setImageDrawable(res.getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to this screen's list and to the service's list, then updates the icon,
     * persists the choice and shows the optional toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode playlistMode, String statusMessage) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = playlistMode;
            if (playlistMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = playlistMode;
            // The service list is shuffled only if it doesn't hold the same tracks as the screen's
            // list. A shared instance, such as the one adopted on connect, was already shuffled
            // above and would otherwise be shuffled twice.
            boolean sameList = (playlist != null) ? servicePlaylist.hasSameTracks(playlist) : false;
            if (playlistMode == Playlist.ShuffleMode.SHUFFLE) {
                if (!sameList) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(playlistMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored under PLAYLIST_MODE, where loadShuffleMode reads it. commit writes
                // synchronously, so the next getShuffleMode call sees the new value.
                editor.putString("PLAYLIST_MODE", playlistMode.name());
                editor.commit();
            }
        }

        if (statusMessage != null && statusMessage.length() > 0) {
            showToast(statusMessage);
        }
    }

    /**
     * OFF shows the plain repeat icon in accentColor; ONE_TRACK switches to the repeat-one
     * drawable; ALL_TRACKS uses the plain drawable. Both active modes end up tinted with
     * primaryColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            Resources res = getResources();
            int color;
            switch (repeatMode) {
                case OFF:
                    repeatButton.setImageDrawable(res.getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = accentColor;
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(res.getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(res.getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.getColorFromAttr(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;
                default:
                    repeatButton.setImageDrawable(res.getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service gets the mode through its setter while the screen's playlist gets it directly.
     * The mode is persisted under REPEAT_MODE for getRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String statusMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (statusMessage != null && statusMessage.length() > 0) {
            showToast(statusMessage);
        }
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument. The cancel
     * listener covers dismissal by back or by touching outside the dialog.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener dialogClickListener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);

        builder.setMessage(message).setPositiveButton(android.R.string.ok, dialogClickListener).setNegativeButton(android.R.string.cancel, dialogClickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The pause button shows only when asked for and when this screen's list is the one the
     * service holds. Otherwise play shows, so controls for an unrelated list never look active.
     * Both buttons are looked up lazily.
     */
    private void updatePlayPauseButtons(boolean showPauseButton) {

        boolean isCurrent = showPauseButton && isCurrentPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isCurrent) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (isCurrent) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A null uri counts as failed, so no stream lookup starts for it.
     */
    private boolean isNotFailedStream(String uri) {
        return uri != null && !uri.equals(failedStreamUri);
    }

    /**
     * True only when the cache service is bound and the named file exists at the path it reports.
     * An empty or null name gives false without touching the file system.
     */
    private boolean cacheFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Opens a confirm dialog explaining the system write-settings permission. OK launches the
     * settings screen for this package with request code 50, and onActivityResult resumes the
     * chain from there.
     */
    private void requestWriteSettings(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev842139.app1004651"));
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;

                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };

        showConfirmDialog(message, dialogClickListener, cancelListener);
    }

    /**
     * Code 50 returns from the write-settings screen. If the permission is now granted and both
     * pending fields are still set, the storage permission step follows; otherwise the pending
     * request is abandoned.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        requestSoundPermission(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Cases 1–3 mirror the request codes from requestSoundPermission. The stored position in
        // pendingTrackIndex is used because the callback carries no track. An empty
        // grantResults, as when the request is interrupted, counts as denied.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending pair is cleared after every result, including unrelated codes passed to the
        // superclass.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Empty or null text shows nothing. The toast is created once with empty text and then has its
     * text replaced before each show.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * A textColor of -1 means "derive from the theme": primaryColor comes from the toolbar theme's
     * primary text color, if that attribute resolves. accentColor starts equal to primaryColor and
     * becomes the theme's secondary text color when the theme is found. Each control that exists
     * is then tinted.
     */
    private void applyTheme(int textColor) {
        if (textColor == -1) {
            int toolbarTheme = ThemeUtils.getResourceIdFromAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                primaryColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemeTextColors(this, toolbarTheme));
            }
        } else {
            primaryColor = textColor;
        }
        accentColor = primaryColor;
        int themeResId = ThemeUtils.getResourceIdFromAttr(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            accentColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemeTextColors(this, themeResId), primaryColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView txtView = (TextView) findViewById(R.id.track_title);
        if (txtView != null) {
            txtView.setTextColor(primaryColor);
        }
        txtView = (TextView) findViewById(R.id.time_current);
        if (txtView != null) {
            txtView.setTextColor(primaryColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        txtView = (TextView) findViewById(R.id.time_total);
        if (txtView != null) {
            txtView.setTextColor(primaryColor);
        }
    }

    /**
     * The checks run in order: storage mounted, playlist present, index valid, not a live stream,
     * and not a ringtone request on a device without telephony. Only when all pass does
     * SetRingtoneService start with the track, its folder and the type. Each failure shows its own
     * long toast.
     */
    private void setAsRingtone(int index, int ringtoneType) {
        if (isStorageMounted()) {
            AudioItem track = null;
            if (playlist != null) {
                if (playlist.isValidIndex(index)) {
                    track = playlist.getItem(index);
                }
                if (track != null) {
                    if (track.type.isLiveStream()) {
                        String typeName = getRingtoneTypeName(ringtoneType);
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                typeName), Toast.LENGTH_LONG).show();
                    } else if (!isCellularPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev842139.app1004651.SetRingtoneService.AUDIO_ITEM", track);
                        intent.putExtra("com.mivorio.dev842139.app1004651.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev842139.app1004651.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            String typeName = getRingtoneTypeName(ringtoneType);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    typeName), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The time views are found lazily and cached. Calls before the controls exist have no effect.
     */
    private void setTotalTime(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    private void setCurrentTime(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Moves the playlist cursor, then looks the track up through the adapter, so recyclerView must
     * already be set. Playback starts only with an item and a service: the playlist is handed
     * over, playback restarts from position 0, and a play intent carrying the index is sent.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        AudioItem track = adapter != null ? adapter.getItem(index) : null;
        if (track != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setResumePlayback(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev842139.app1004651.extra.TRACK_INDEX", index);

            startService(intent);

            // Dropping the cached title view forces setTrackTitle to look it up again.
            trackTitleView = null;
            // If no bind exists yet, it binds with the same play intent; the connection callback
            // then refreshes the seek bar. Otherwise the seek bar is refreshed now.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps the three RingtoneManager types to display names. Any other type throws
     * IllegalArgumentException, so callers must pass only those three.
     */
    private String getRingtoneTypeName(int type) {
        int nameResId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                nameResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                nameResId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(nameResId);
    }

    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * Asks the playlist manager to expand the track resource arrays into the JSON playlist and
     * save it afterwards. An empty playlist carrying the current modes is set as the manager's
     * current playlist first, because the manager reads it from there. The refresh spinner runs
     * until PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev842139.app1004651.Audio564309.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio564309_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio564309/playlist_5";
        expander.updateMode = Playlist.UpdateMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();

        Audio564309_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev842139.app1004651.PlaylistManager.extra.FILES_RES_ID", R.array.Audio564309_track_files);
        intent.putExtra("com.mivorio.dev842139.app1004651.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio564309_track_titles);
        intent.putExtra("com.mivorio.dev842139.app1004651.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio564309_track_descriptions);
        intent.putExtra("com.mivorio.dev842139.app1004651.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio564309_track_types);
        intent.putExtra("com.mivorio.dev842139.app1004651.PlaylistManager.extra.FILENAME", "Audio564309_playlist.json");
        intent.putExtra("com.mivorio.dev842139.app1004651.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Creates the adapter on the first call and repoints it on later calls. It then restores the
     * saved scroll position and restarts the cache sync.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            TrackListAdapter adapter = new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio564309);
            recyclerView.setAdapter(adapter);
        } else {
            TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();
        startCacheSync();
        // Autoplay is consumed here only when the service is already connected. It plays only if
        // the service is stopped, or paused on a different list, so it never interrupts playback
        // already in progress. Both flags are cleared either way.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isCurrentPlaylist = playlist.isSameList(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
                playFirstOnConnect = false;
            } else if (playFirstOnConnect) {
                boolean isCurrentPlaylist = playlist.isSameList(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrackAt(0);
                }
                playFirstOnConnect = false;
            }
        }
    }

    /**
     * These preferences hold the shuffle and repeat modes under a fixed file name. The list
     * position uses getPreferences, which is private to this activity.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev842139.app1004651.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * loadRepeatMode defaults to OFF when the key is absent, so the fallbacks to the playlist, the
     * service or OFF apply only when getPrefs yields null. getShuffleMode below works the same
     * way.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Enum.valueOf throws IllegalArgumentException if the stored text isn't an exact constant
     * name. The stored value is written only from RepeatMode.name() by setRepeatMode.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs = getPrefs();
        return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences prefs = getPrefs();
        return prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * Scrolls to the row index saved by savePlaylistState, or to row 0 if none was saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int lastIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(lastIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row, using 0 when none is fully visible (the layout manager
     * reports -1). It also saves the playlist's player state and current index, all in one commit.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null ) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service is connected and holds a list that isSameList considers equal to this
     * screen's list. It gates transport actions, seek handling and broadcast processing.
     */
    private boolean isCurrentPlaying() {
        return audioService != null && playlist != null && playlist.isSameList(audioService.getPlaylist());
    }

    /**
     * Before Android M, write-settings access needs no runtime grant, so the result is true.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Assumes a phone when no telephony manager is available.
     */
    private boolean isCellularPhone() {
        boolean result = true;
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null) {
            result = manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return result;
    }

    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * If the refresh menu item already exists, its action view is expanded now. Otherwise
     * progressRefreshing is set so onCreateOptionsMenu expands it later.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressRefreshing = false;
        } else {
            progressRefreshing = true;
        }
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressRefreshing = false;
    }

    /**
     * Updates the seek bar and current time from the service, then reposts itself after one second
     * while the service is playing. It stops on its own after a pause or stop. A position of -1 is
     * passed to the seek bar unchanged and the label shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int position = audioService.getCurrentPosition();
                String pos = "0:00";
                if (position != -1) {
                    seekBar.setProgress(position);
                    pos = TimeFormatter.format(position);
                } else {
                    seekBar.setProgress(position);
                }
                setCurrentTime(pos);
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Rebinds the seek bar and fills it from the service when this screen's list is current.
     * Otherwise it resets the controls to the "no track" state.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        if (audioService != null && isCurrentPlaying()) {
            seekBar.setEnabled(true);
            // The range and times are read only once the player is prepared. Before that, the bar
            // stays at 0.
            if (audioService.isPrepared()) {
                int duration = audioService.getDuration();
                seekBar.setMax(duration);

                // The service's now-playing text is used only when no title view is cached, no
                // title is recorded, or the title still says no_track, so a more specific title
                // set by a broadcast is kept.
                if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                String pos = "0:00";
                int position = audioService.getCurrentPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    pos = TimeFormatter.format(position);
                } else {
                    seekBar.setProgress(0);
                }
                setCurrentTime(pos);

                pos = "0:00";
                duration = audioService.getDuration();
                if (duration != -1) {
                    pos = TimeFormatter.format(duration);
                }
                setTotalTime(pos);

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }
            // A new listener is installed on each call. It ignores programmatic changes.
            seekBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress,
                                              boolean fromUser) {
                    if (!fromUser) {
                        // We're not interested in programmatically generated changes to
                        // the progress bar's position.
                        return;
                    }
                    if (audioService == null) {
                        return;
                    }

                    // Only user drags on the current list reach the service. The time label still
                    // follows the thumb either way.
                    if (isCurrentPlaying()) {
                        audioService.seekTo(progress);
                    }

                    String pos = TimeFormatter.format(progress);
                    setCurrentTime(pos);
                }

            });
            updatePlayPauseButtons(audioService.isPlaying());
        } else {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));

            // Stops any paused blink and forces the rows to redraw, so they lose their playing
            // markers.
            resetStatusBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Hands this screen's playlist to the manager through its static setter before starting the
     * save, because the manager reads the list from there. Completion comes back as
     * PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev842139.app1004651.Audio564309.PlaylistManager.action.SAVE", null,
                this, Audio564309_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev842139.app1004651.PlaylistManager.extra.FILENAME", "Audio564309_playlist.json");
        Audio564309_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Hands the freshly loaded playlist to the service, keeping the service's current track selected
    private void mergeServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Example: the service plays track X at its index 3, and X sits at index 5 in the
                // new list, so the new list's cursor becomes 5. If the service's index is -1 or no
                // longer points at its current item, the item is looked up in the new list, first
                // as an item and then by uri. A service holding an unrelated list is left alone,
                // and the method returns before setPlaylist.
                Playlist.beginCompare();
                if (!servicePlaylist.isIdentical(playlist)) {
                    if (!servicePlaylist.isSameList(newPlaylist)) {
                        return;
                    }
                    int servicePos = servicePlaylist.getCurrentIndex();
                    if (servicePos == -1 || !AudioItem.areSameTrack(servicePlaylist.getItem(servicePos), audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            servicePos = newPlaylist.indexOf(serviceItem);
                            if (servicePos == -1) {
                                servicePos = newPlaylist.indexOfUri(serviceItem.uri);
                            }
                        } else {
                            servicePos = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(servicePos)) {
                        newPlaylist.setCurrentIndex(servicePos);
                    }
                }
                // The service's current state is copied onto the new list before the service takes
                // it, so the rows draw the correct playing or paused marker.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Stops the blink and leaves the time label visible. It does nothing until the label has been
     * looked up.
     */
    private void resetStatusBlink() {
        if (blinkHelper != null && currentTimeView != null) {
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onUserLeaveHint() {
        // Override to prevent parent activity's onUserLeaveHint
    }

    /**
     * Reloads the content ad into the same layout that onCreate used.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdSettings.AdPosition.CONTENT, false);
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
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio564309_activity_title);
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

    /**
     * Negative positions are ignored; any other position starts that track.
     */
    @Override
    public void onTrackClicked(int position) {
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    // Context menu entries use the track position as item id and the action as group id
    @Override
    public void onCreateTrackContextMenu(ContextMenu contextMenu, int position) {
        // Ignores positions that are invalid for the current playlist. The track info entry
        // appears only when the row holds an item; otherwise a generic header is used.
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            contextMenu.setHeaderTitle(item.title);
            contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry needs both its flag and a telephony-capable device, matching the
        // check in setAsRingtone.
        if (showRingtoneOption && isCellularPhone()) {
            contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (showNotificationOption) {
            contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (showAlarmOption) {
            contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (showShareOption) {
            contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play restarts the playlist's current track from position 0 on the service; the index
            // defaults to 0 without a playlist. This path needs a connected service and does not
            // bind one.
            if (id == R.id.play) {
                if (audioService != null) {

                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, Audio564309.this, audioService.getClass());
                    int index = 0;
                    if (playlist != null) {
                        index = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.mivorio.dev842139.app1004651.extra.TRACK_INDEX", index);
                    intent.putExtra("com.mivorio.dev842139.app1004651.extra.PLAYER_TYPE", 0);

                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, Audio564309.this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, Audio564309.this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // While this list is current, previous and next are sent to the service. Otherwise
                // they only move the playlist cursor and redraw the rows, without starting
                // playback.
                if (isCurrentPlaying()) {
                        Intent intent = new Intent(audioService.getPreviousAction(), null, Audio564309.this, audioService.getClass());
                        startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isCurrentPlaying()) {
                    Intent intent = new Intent(audioService.getSkipAction(), null, Audio564309.this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {

                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between the two shuffle modes, based on the stored mode rather than the
                // icon.
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast for
                // each step.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * The item id holds the track position and the group id holds the action, as set in
     * onCreateTrackContextMenu. An id of -1 and unknown groups go to the superclass; every handled
     * group returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case 6:
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(position);
                    if (selected != null) {
                        pendingItem = selected;
                        // Records the track and opens the progress dialog. onPrepareDialog then
                        // starts the fetch for pendingItem.
                        showDialog(3);
                    }
                }
                break;
            case 1:
                if (showRingtoneOption) {
                    // Setting a sound is a two-step chain: the write-settings grant comes first,
                    // through the settings screen, and the storage permission second. The position
                    // travels through the pending fields between the steps.
                    if (canWriteSettings()) {
                        requestSoundPermission(1, position);
                    } else {
                        requestWriteSettings(1, position);
                    }
                }
                break;
            case 2:
                if (showNotificationOption) {
                    if (canWriteSettings()) {
                        requestSoundPermission(2, position);
                    } else {
                        requestWriteSettings(2, position);
                    }
                }
                break;
            case 3:
                if (showAlarmOption) {
                    if (canWriteSettings()) {
                        requestSoundPermission(3, position);
                    } else {
                        requestWriteSettings(3, position);
                    }
                }
                break;
            case 4:
                if (showShareOption) {
                    String shareText = "";
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(position);
                        if (selected != null) {
                            shareText = describeTrack(selected);
                            // If the track text comes back empty, the share text falls back to
                            // "listening to" the app name.
                            if (shareText.length() == 0) {
                                String appName = AppInfo.getAppName(this, themeColor);
                                shareText = getString(R.string.listening_to, appName);
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // Downloads the track and asks for playback when the download finishes. The play
            // intent, with the track index, playlist id and manager prefix, is wrapped in a
            // service PendingIntent. A second PendingIntent, which reloads the JSON playlist,
            // travels inside it as an extra.
            case 11:
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(position);
                    if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from RequestIdGenerator.
                        // PendingIntents that differ only in extras would otherwise match and
                        // reuse one another.
                        int requestCode = RequestIdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = selected.title;

                        Intent intent = new Intent("com.mivorio.dev842139.app1004651.audio.action.PLAY", null, Audio564309.this, AudioService.class);
                        intent.putExtra("com.mivorio.dev842139.app1004651.extra.TRACK_INDEX", position);
                        intent.putExtra("com.mivorio.dev842139.app1004651.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            intent.putExtra("com.mivorio.dev842139.app1004651.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        intent.putExtra("com.mivorio.dev842139.app1004651.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio564309_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.mivorio.dev842139.app1004651.extra.TITLE", title);
                        }

                        int flags = 0;
                        Intent loadIntent = Audio564309_PlaylistManager.createLoadIntent(this, "Audio564309_playlist.json");
                        PendingIntent pendingLoadIntent = PendingIntent.getService(this, RequestIdGenerator.next(),
                                loadIntent, flags);
                        intent.putExtra("com.mivorio.dev842139.app1004651.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, flags);

                        if (pendingIntent != null) {
                            // A bound cache service downloads directly. Otherwise a DOWNLOAD
                            // intent with autoplay set carries the same PendingIntent to the
                            // service.
                            if (audioCacheService != null) {
                                audioCacheService.download(selected.uri, false, true, pendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev842139.app1004651.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev842139.app1004651.extra.FROM_URI", selected.uri);
                                downloadIntent.putExtra("com.mivorio.dev842139.app1004651.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev842139.app1004651.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(position);
                    // Plain download without autoplay, only for downloadable tracks that are not
                    // live streams. A direct call is used when the cache service is bound and an
                    // intent otherwise.
                    if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent intent = new Intent("com.mivorio.dev842139.app1004651.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev842139.app1004651.extra.FROM_URI", selected.uri);
                            intent.putExtra("com.mivorio.dev842139.app1004651.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            audioCacheService.download(selected.uri);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling needs the bound cache service; without it, nothing happens.
                if (playlist != null && audioCacheService != null) {
                    AudioItem selected = playlist.getItem(position);
                    if (selected != null) {
                        audioCacheService.cancelDownload(selected.uri);
                    }
                }
                break;
            case 14:
            case 15:
                playTrackAt(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause and stop act only when the chosen row is the service's current track on
                // this list, so a menu on another row doesn't affect playback.
                if (audioService != null && playlist != null ) {
                    boolean isCurrent = playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    if (isCurrent) {
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, Audio564309.this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 17:
                if (audioService != null && playlist != null ) {
                    boolean isCurrent = playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    if (isCurrent) {
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, Audio564309.this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 18:
                if (playlist != null && audioService != null) {
                    boolean modified = false;

                    // Restarts the track from zero: the service seeks to 0 if this is the current
                    // track, and the cached progress for its uri resets. The rows are redrawn only
                    // if either step ran.
                    boolean isCurrent = playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    if (isCurrent) {
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);
                        audioService.seekTo(0);
                        modified = true;
                    }
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(position), 0);
                        modified = true;
                    }
                    if (modified) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(position);
                    if (selected != null) {
                        // Deletes the cached copy, directly through the bound service or with a
                        // DELETE intent when it isn't bound.
                        if (audioCacheService == null) {
                            Intent intent = new Intent("com.mivorio.dev842139.app1004651.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev842139.app1004651.extra.FROM_URI", selected.uri);
                            startService(intent);
                        } else {
                            audioCacheService.deleteCache(selected.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * The order matters: the music controls are inflated before their buttons are wired, and the
     * RecyclerView and layout manager exist before refreshAdapter can run. Saved state is restored
     * before the playlist decision, because a restored track info dialog changes the load age.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio564309_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // The inflated layout keeps the id from its own root instead of taking one from the
            // stub.
            stub.setInflatedId(View.NO_ID);
            // If inflation yields no view, the stub is hidden.
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = AppInfo.getThemeColor(this);
        }

        // restoringTrackInfo is true when a dialog was showing or an info fetch was in progress.
        // Such a restore loads the playlist with age 0 below.
        boolean restoringTrackInfo = false;
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            failedStreamUri = savedInstanceState.getString("LastBad7Html");

            AudioItem gettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
            pendingItem = gettingTrackInfo;
            if (gettingTrackInfo != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressRefreshing = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // Only a fresh start plays the launching intent's track; a recreated screen doesn't again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        playFirstOnConnect = false;

        // If the manager is idle, an expandable playlist is loaded and the refresh action enabled.
        // A non-expandable one is built directly from the resource arrays with the stored modes
        // and shown at once.
        if (!Audio564309_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio564309_track_types, R.array.Audio564309_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                if (showingTrackInfo || restoringTrackInfo) {
                    loadPlaylist(0);
                } else {
                    loadPlaylist(DateUtils.DAY_IN_MILLIS);
                }
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio564309/playlist_5";
                expander = expander
                    .addTracks(this, R.array.Audio564309_track_files, R.array.Audio564309_track_titles, R.array.Audio564309_track_descriptions, R.array.Audio564309_track_types);
                expander.updateMode = Playlist.UpdateMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshAdapter();
            }
        } else {
            // If the manager is already busy, the screen waits for its broadcast instead of
            // starting another job. The expandable flag is recomputed only on a fresh start, and
            // the spinner shows if an expansion is running.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio564309_track_types, R.array.Audio564309_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio564309_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume keys control music volume, not ringer volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdSettings.AdPosition.CONTENT, false);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // Passing -1 tints the controls from the toolbar theme until onToolbarSwatchReady supplies
        // a text color.
        applyTheme(-1);
    }

    /**
     * Dialog 2 is the track info view and dialog 3 is the indeterminate "getting track info"
     * progress. Dismissing dialog 2 in either way clears showingTrackInfo, so it isn't restored
     * after rotation.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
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
                break;
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running fetch and clears the pending
                // fields, so a late result finds nothing pending. removeDialog drops it so the
                // next request builds it again.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * A swatch of -1 leaves the controls background unchanged. The text color is always reapplied.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarSwatch, int selectedTextColor) {
        if (toolbarSwatch != -1) {
            toolbarColor = toolbarSwatch;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyTheme(selectedTextColor);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When sharing is enabled, the share action is pinned to the toolbar with its own icon;
        // otherwise it is removed.
        if (showShareMenu) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists. Any spinner requested before the
        // menu existed starts now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressRefreshing) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the radio item that matches the stored shuffle and repeat modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem mainShuffle = menu.findItem(R.id.shuffle_mode);
        if (mainShuffle != null) {
            SubMenu shuffleMenu = mainShuffle.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int id = (mode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = shuffleMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        MenuItem mainRepeat = menu.findItem(R.id.repeat_mode);
        if (mainRepeat != null) {
            SubMenu repeatMenu = mainRepeat.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (mode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                MenuItem item = repeatMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        // Handle item selection
        switch (item.getItemId()) {
            // The shuffle items leave handled false, so the superclass also receives them after
            // the mode changes. The repeat items count as handled only when a playlist exists.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.refresh:
                // Saves the scroll position and state before the expansion replaces the list.
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, Audio564309.this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            // The service's now-playing text, with the uri for URL items, is preferred while the
            // service is prepared. Otherwise the playlist's current track is described. If both
            // are empty, the text names the app.
            case R.id.share: {
                String shareText = "";
                if (audioService != null && audioService.isPrepared()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isUrl()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }
                } else if (playlist != null) {
                    int index = playlist.getCurrentIndex();
                    if (index != -1) {
                        shareText = describeTrack(playlist.getCurrentItem());
                    }
                }
                if (shareText.length() == 0) {
                    String appName = AppInfo.getAppName(this, themeColor);
                    shareText = getString(R.string.listening_to, appName);
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            }
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * When returning to a stopped screen with an expandable list, the manager status decides:
     * EXPANDED runs the expansion again and SAVED reloads with the one-day age. Ads are reloaded
     * first.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.reload();
            PlaylistStatus status = Audio564309_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the list position and player state each time the screen loses focus.
        savePlaylistState();
        configChanging = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Fills dialog 2 only while it is meant to be shown. Each section is hidden with
                // its heading and divider when its text is empty, and a missing title shows
                // track_has_no_title.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title);
                        titleText.setText(title);
                    }
                    View header = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }
                    header = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }
                    header = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }
                    header = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }
                    header = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The saved scroll offset is applied after layout by posting to
                                // the scroll view, because scrolling before the text is measured
                                // would clamp to 0.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3: {
                // Starts the fetch for the track chosen in the context menu, choosing a loader by
                // kind: live streams query the stream metadata, asset tracks read the bundled
                // file, and other tracks go through the remote task. Each loader's listener
                // reports back to this activity.
                final AudioItem item = pendingItem;
                if (item != null) {
                    // Live streams are queried for Shoutcast status only when isNotFailedStream
                    // reports their URI differs from failedStreamUri. Otherwise the info dialog
                    // opens with no status.
                    if (item.type.isLiveStream()) {
                        if (isNotFailedStream(item.uri)) {
                            pendingItem = item;
                            ItemDataLoader shoutcastTask = new ItemDataLoader(new Audio564309TrackInfoProgressListener(this, item));
                            pendingTask = shoutcastTask;
                            shoutcastTask.execute(new String[]{item.uri});
                            break;
                        }
                        // A stream whose URI matches the failed one opens the dialog with the
                        // empty metadata marker, so only its title and description show.
                        showTrackInfo(item, ItemData.empty());
                        break;
                    }
                    pendingItem = item;
                    DialogListener trackInfoListener = new Audio564309DialogResultListener(this, item);
                    if (item.isAsset()) {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(trackInfoListener);
                        pendingTask = assetTask;
                        try {
                            String fileName = item.uri;
                            String folder = playlist.folder;
                            // Example: folder "music" and uri "a.mp3" give "music/a.mp3"; a null
                            // or empty folder uses the uri alone.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Audio564309ShowTrackInfoTask(this, item));
                            }
                        }
                        break;
                    }
                    RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(trackInfoListener);
                    pendingTask = remoteTask;
                    remoteTask.execute(new String[]{item.uri});
                    break;
                }
                // Without a pending item, as after a cancel that raced with the dialog, a failure
                // task is posted instead.
                if (handler != null) {
                    handler.post(new Audio564309TrackInfoFailedTask(this));
                }
                break;
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // serviceBinding guards against a second bindService while the first bind is still
        // pending. onStop clears both flags after unbinding.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev842139.app1004651.audio.action.START", null, Audio564309.this, AudioService.class);

            intent.putExtra("com.mivorio.dev842139.app1004651.extra.PLAYER_TYPE", 0);

            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start; onStop unbinds it.
        bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        // Each receiver is registered only when its field is null. onStop unregisters it and nulls
        // the field, so registrations stay paired.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev842139.app1004651.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev842139.app1004651.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev842139.app1004651.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev842139.app1004651.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev842139.app1004651.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev842139.app1004651.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev842139.app1004651.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev842139.app1004651.Audio564309.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev842139.app1004651.Audio564309.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev842139.app1004651.Audio564309.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev842139.app1004651.Audio564309.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev842139.app1004651.Audio564309.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // If the service isn't connected yet, this resets the controls to "no track";
        // onServiceConnected fills them in later.
        updateSeekBar();
    }

    @Override
    public void onDestroy() {
        // Cancels an in-flight info fetch so it can't report to a destroyed activity.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;

        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is saved when the screen stops, unless the manager is already
        // saving or expanding.
        if (playlistExpandable) {
            if (!Audio564309_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // The cache sync stops at its next isCancelled check before the cache service is unbound.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        unbindService(cacheServiceConnection);
        cacheServiceBound = false;
        // Unbinding resets serviceBinding so the next onStart binds again. The service keeps
        // running if it was started with startService.
        // serviceBinding also covers a bind that hasn't connected yet or has lost its service.
        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The cached views are dropped so the next start looks them up again, and any spinner is
        // collapsed.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
        // The paused blink starts again when the service connects on the next start.
        resetStatusBlink();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Together with the fields below, this mirrors the keys that onCreate reads back. An
        // in-flight fetch is saved as its item, so onCreate can treat it as a restore in progress.
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", failedStreamUri);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // stored value is kept.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressRefreshing);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Applies the service's local broadcasts to the controls. Every broadcast is ignored unless
     * this screen's list is the service's current list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!isCurrentPlaying()) {
                return;
            }
            if ("com.mivorio.dev842139.app1004651.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("com.mivorio.dev842139.app1004651.extra.STATE");
                intent.getIntExtra("com.mivorio.dev842139.app1004651.extra.PLAYER_TYPE", 0);
                // State.valueOf requires the extra to hold an exact constant name.
                AudioService.State state = AudioService.State.valueOf(stateText);
                switch (state) {
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        resetStatusBlink();
                        // On stop, the title is blanked unless it already reads no_track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetStatusBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        resetStatusBlink();
                        break;
                    // A pause shows the play button and starts the blinking time label; resuming
                    // or stopping calls resetStatusBlink.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                        break;
                }
                // The rows redraw after every state change, so their playing markers follow the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev842139.app1004651.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int progress = intent.getIntExtra("com.mivorio.dev842139.app1004651.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormatter.format(progress));
                }
            } else if ("com.mivorio.dev842139.app1004651.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String newTitle = intent.getStringExtra("com.mivorio.dev842139.app1004651.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. A non-empty text is blanked while the service is
                // stopped and the title isn't already no_track.
                if (newTitle == null || newTitle.length() == 0) {
                    newTitle = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.State.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        newTitle = "";
                    }
                }
                setTrackTitle(newTitle);
            } else if ("com.mivorio.dev842139.app1004651.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev842139.app1004651.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev842139.app1004651.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev842139.app1004651.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev842139.app1004651.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies results from the playlist manager service. Loaded and expanded lists replace the
     * playlist field, a missing saved list triggers expansion, and an expansion error ends the
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev842139.app1004651.Audio564309.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Computed before the field is replaced. It is true when the service has no list
                // or holds the list being replaced, in which case the service is switched to the
                // new list after the merge.
                boolean wasCurrent = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameList(playlist));
                // The stored modes are kept over whatever the loaded list carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio564309_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    mergeServicePlaylist(playlist);

                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The merged list is written back through the manager right after loading.
                    savePlaylist();

                    if (wasCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateSeekBar();
                    if (audioService != null && isCurrentPlaying() && audioService.getState() == AudioService.State.Paused) {
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev842139.app1004651.Audio564309.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no saved list to load, the list is built from the resource arrays instead.
                expandPlaylist();
            } else if ("com.mivorio.dev842139.app1004651.Audio564309.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                boolean wasCurrent = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameList(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio564309_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // This path doesn't save, because the expansion request asked the manager to
                    // save after expanding.
                    mergeServicePlaylist(playlist);

                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (wasCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                hideRefreshAction();
            } else if ("com.mivorio.dev842139.app1004651.Audio564309.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev842139.app1004651.Audio564309.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev842139.app1004651.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // PlaylistStatus.valueOf requires an exact constant name. Only ERROR_EXPANDING
                    // has an effect, ending the spinner that expandPlaylist started.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Starts the cache sync once both the cache service and the playlist are there.
     */
    private void startCacheSync() {
        if (audioCacheService != null && playlist != null) {
            // Cancelling the previous task keeps its loop from writing statuses alongside the new
            // one.
            if (cacheSyncTask != null) {
                cacheSyncTask.cancel(true);
            }
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.audio = this;
            cacheSyncTask.execute();
        }
    }

    /**
     * Reconciles the cache service's records with the files on disk and with the playback state.
     * It reads the activity's fields through the audio reference, which must be set before
     * execute. It returns Boolean true when any record changed, so the rows are redrawn.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio564309 audio;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = audio.playlist;
            boolean result = false;
            if (currentPlaylist != null && audio.audioCacheService != null) {
                boolean cacheReadable = NetworkPolicy.isCacheReadable();
                boolean downloadAllowed = NetworkPolicy.isDownloadAllowed();
                // With the playback service connected, the loop also maintains PLAYING, STREAMING,
                // PAUSED and STOPPED statuses. Without it, only the downloaded flags are
                // reconciled.
                if (audio.audioService != null) {
                    boolean isPlaylistCurrent = audio.playlist.isSameList(audio.audioService.getPlaylist());
                    // When another list is current, the empty item is compared instead, so no
                    // track here counts as current.
                    AudioItem currentItem = isPlaylistCurrent ? audio.audioService.getCurrentItem() : AudioItem.empty();
                    int listSize = audio.playlist.size();
                    for (int pos = 0; pos < listSize && !isCancelled(); ++pos) {
                        AudioItem track = audio.playlist.getItem(pos);
                        if (track != null) {
                            String sourceUri = track.uri;
                            boolean isCurrent = track.isSameTrack(currentItem);
                            if (audio.audioCacheService.hasItem(sourceUri)) {
                                CacheItem cacheItem = audio.audioCacheService.getItem(sourceUri);
                                // A track marked downloaded loses the mark when the cache can't be
                                // read or its file is gone. A DOWNLOADED state without the mark
                                // gains it if the file exists, and otherwise drops back to NONE.
                                if (cacheItem.downloaded) {
                                    if (!(cacheReadable && audio.cacheFileExists(cacheItem.fileName))) {
                                        audio.audioCacheService.setFlag(sourceUri, false);
                                        result = true;
                                    }
                                } else if (cacheItem.state == CacheItem.State.DOWNLOADED) {
                                    if (cacheReadable && audio.cacheFileExists(cacheItem.fileName)) {
                                        audio.audioCacheService.setFlag(sourceUri, true);
                                    } else {
                                        audio.audioCacheService.setStatus(sourceUri, CacheItem.State.NONE);
                                    }
                                    result = true;
                                }
                                // The state is read from the CacheItem fetched before the updates
                                // above. A QUEUED track starts downloading only when the network
                                // policy allows it and the track is downloadable and not a live
                                // stream.
                                CacheItem.State state = cacheItem.state;
                                if (downloadAllowed && state == CacheItem.State.QUEUED) {
                                    if (track.isDownloadable() && !track.type.isLiveStream()) {
                                        audio.audioCacheService.download(track.uri);
                                    }
                                } else if ((state == CacheItem.State.PLAYING || state == CacheItem.State.STREAMING)
                                        && (!isPlaylistCurrent || !isCurrent)) {
                                    // No longer playing
                                    audio.audioCacheService.setStatus(sourceUri, CacheItem.State.STOPPED);
                                    result = true;
                                }
                            }
                            // Then update the current track
                            if (isPlaylistCurrent && isCurrent) {
                                if (audio.audioService.isPlaying()) {
                                    if (audio.audioService.isStreaming()) {
                                        audio.audioCacheService.setStatus(sourceUri, CacheItem.State.STREAMING);
                                    } else {
                                        audio.audioCacheService.setStatus(sourceUri, CacheItem.State.PLAYING);
                                    }
                                    result = true;
                                } else if (audio.audioService.isPaused()) {
                                    audio.audioCacheService.setStatus(sourceUri, CacheItem.State.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                } else {
                    int listSize = audio.playlist.size();
                    for (int pos = 0; pos < listSize && !isCancelled(); ++pos) {
                        AudioItem track = audio.playlist.getItem(pos);
                        if (track != null) {
                            String sourceUri = track.uri;
                            if (!audio.audioCacheService.hasItem(sourceUri)) {
                                continue;
                            }
                            CacheItem cacheItem = audio.audioCacheService.getItem(sourceUri);
                            // Only the downloaded flag is reconciled here, as in the branch above.
                            // Tracks without a cache record, with a consistent flag, or in another
                            // state are skipped before result is set.
                            if (cacheItem.downloaded) {
                                if (cacheReadable && audio.cacheFileExists(cacheItem.fileName)) {
                                    continue;
                                }
                                audio.audioCacheService.setFlag(sourceUri, false);
                            } else if (cacheItem.state == CacheItem.State.DOWNLOADED) {
                                if (cacheReadable && audio.cacheFileExists(cacheItem.fileName)) {
                                    audio.audioCacheService.setFlag(sourceUri, true);
                                } else {
                                    audio.audioCacheService.setStatus(sourceUri, CacheItem.State.NONE);
                                }
                            } else {
                                continue;
                            }
                            result = true;
                        }
                    }
                }
            }
            return result;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The Boolean returned by doInBackground. The rows redraw only when something changed,
            // the task wasn't cancelled, and the list view still exists.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && audio.recyclerView != null) {
                RecyclerView.Adapter adapter = audio.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

}
