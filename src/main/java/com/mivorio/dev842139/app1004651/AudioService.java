/*
 * Plays the current Playlist, or one URL, with a single MediaPlayer at a time. onStartCommand
 * dispatches the action of each start intent, and bound clients get a ServiceBinder and read state
 * through the getters. Each track goes through prepare, which builds a new player in state
 * Preparing, then onPrepared, which sets Playing, shows the notification and starts. It ends in
 * completion, error or stop, and stop releases everything and ends the service. State changes go
 * out as local broadcasts, and a static registry of loaded playlists lets a PLAY wait for a
 * playlist loaded elsewhere.
 */
package com.mivorio.dev842139.app1004651;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Plays the current Playlist with MediaPlayer. Started with the action strings of the getters
 * below, bound through ServiceBinder, and reporting its state with local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener {
    /**
     * The common prefix of every action, extra and broadcast name the service uses.
     */
    private static final String P = "com.mivorio.dev842139.app1004651.";
    private static final String ACTION_URL = P + "audio.action.URL";
    private static final String ACTION_PAUSE_IF_PLAYING = P + "audio.action.PAUSE_IF_PLAYING";
    private static final String ACTION_PLAY_IF_PAUSED = P + "audio.action.PLAY_IF_PAUSED";
    private static final String EXTRA_TRACK_INDEX = P + "extra.TRACK_INDEX";
    private static final String EXTRA_PLAYLIST_ID = P + "extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = P + "extra.PLAYLIST_LOAD_INTENT";
    private static final String CHANNEL_ID = "audio";
    private static final int NOTIFICATION_ID = 1;

    /**
     * Stopped until a track is prepared, Preparing while prepareAsync runs, Playing or Paused
     * after onPrepared; every change goes through setPlaybackState and is broadcast.
     */
    public enum State { Stopped, Preparing, Playing, Paused }

    /**
     * Focused only after a granted request. A transient loss keeps Focused, so requestFocus does
     * not ask again after one.
     */
    protected enum FocusState { NoFocus, Focused }

    /**
     * prepare grants SEEK_TO to every playlist track but live streams and always to URL playback.
     */
    protected enum Capability { SEEK_TO }

    /**
     * The MediaPlayer of one track, with what it can do: a live stream can't seek.
     */
    protected static class Player {
        final MediaPlayer mediaPlayer;
        private final EnumSet<Capability> capabilities;

        Player(MediaPlayer mediaPlayer, EnumSet<Capability> capabilities) {
            this.mediaPlayer = mediaPlayer;
            this.capabilities = capabilities;
        }

        boolean hasCapability(Capability capability) {
            return capabilities.contains(capability);
        }

        void seekTo(int ms) {
            mediaPlayer.seekTo(ms);
        }
    }

    /**
     * Asks for and gives back audio focus, and follows its changes: a loss pauses, and a gain
     * (also a delayed one) resumes what a loss paused.
     */
    class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {
        /**
         * Resolved when onCreate constructs the helper, through the enclosing service's
         * getSystemService.
         */
        private final AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

        /**
         * The AudioFocusRequest pair is used from Android O on and the listener-based pair before
         * it; each returns true only for AUDIOFOCUS_REQUEST_GRANTED.
         */
        boolean requestAudioFocus(AudioFocusRequest request) {
            return audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean requestAudioFocus(int streamType) {
            return audioManager.requestAudioFocus(this, streamType, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean abandonAudioFocus(AudioFocusRequest request) {
            return audioManager.abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean abandonAudioFocus() {
            return audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        @Override
        public void onAudioFocusChange(int focusChange) {
            // Example: a transient loss calls pause(false), leaving pausedByUser false, so the
            // later gain calls resume; after a user pause(true) the flag is true and playback
            // stays paused.
            if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                focusState = FocusState.Focused;
                if (state == State.Paused && !pausedByUser) {
                    resume();
                }
            } else if (focusChange < 0) {
                // Every AUDIOFOCUS_LOSS* value is negative.
                if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                    // Only a permanent loss drops focusState, so the next requestFocus asks again.
                    focusState = FocusState.NoFocus;
                }
                // pause does nothing unless playing, so a loss while preparing or paused changes
                // nothing.
                pause(false);
            }
        }
    }

    /**
     * Loaded playlists by id. The managers call in on their worker threads, so the map is
     * concurrent and services waiting for a playlist are told on the main thread.
     */
    private static final ConcurrentHashMap<String, Playlist> loadedPlaylists = new ConcurrentHashMap<String, Playlist>();
    /**
     * Services whose PLAY waits for a playlist not yet loaded. Copy-on-write lets the main-thread
     * loop in onPlaylistLoaded run while services add or remove themselves.
     */
    private static final List<AudioService> waitingServices = new CopyOnWriteArrayList<>();

    /**
     * The playlist is stored before the post, so a PLAY handled in between finds it. Each waiting
     * service checks the id itself, and those waiting for other playlists ignore it.
     */
    public static void onPlaylistLoaded(final Playlist playlist) {
        loadedPlaylists.put(playlist.id, playlist);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (AudioService service : waitingServices) {
                    service.onWaitedPlaylist(playlist);
                }
            }
        });
    }

    /** Gets the playlist as it was before expansion: the one kept under its id is out of date. */
    public static void onPlaylistExpanded(Playlist sourcePlaylist) {
        // Dropping the entry makes a later PLAY with this id wait for a fresh load instead of
        // using the stale list.
        loadedPlaylists.remove(sourcePlaylist.id);
    }

    static Playlist getLoadedPlaylist(String id) {
        return loadedPlaylists.get(id);
    }

    protected FocusState focusState = FocusState.NoFocus;
    protected AudioFocusHelper focusListener;
    /**
     * Null whenever no MediaPlayer exists, before the first prepare and after releasePlayer.
     */
    protected Player player;
    /**
     * Where the next prepared track starts, in ms, when resume is on.
     */
    public int startPosition;

    private State state = State.Stopped;
    /**
     * Set through setResumePlayback; only when true does startPlayer seek to startPosition.
     */
    private boolean resumePlayback;
    /**
     * True from startPlayer until releasePlayer; position, duration and seeking check this flag,
     * not state.
     */
    private boolean prepared;
    /**
     * Records whether the last pause came from the user; a focus gain resumes only when it is
     * false.
     */
    private boolean pausedByUser;
    private Playlist playlist;
    private AudioItem currentItem;
    /**
     * Set only while playing an address from handleUrl, when currentItem is null.
     */
    private String currentUrl;
    private String nowPlayingText = "";
    private AudioFocusRequest audioFocusRequest;
    /**
     * The waiting PLAY: the playlist id it needs and the TRACK_INDEX it asked for, -1 meaning the
     * current track.
     */
    private String waitingPlaylistId;
    private int waitingTrackIndex;

    private final MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            onCompleted();
            // No current item means URL playback has ended, so the service stops rather than
            // consulting a playlist.
            if (currentItem == null) {
                stop();
                return;
            }
            // The playlist's repeat and shuffle modes pick the next track, or none after the last.
            if (playlist.next(Playlist.AdvanceReason.AUTOMATIC) != null) {
                playTrack(playlist.getCurrentIndex());
            } else {
                stop();
            }
        }
    };

    private final MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            fail();
            // Returning true marks the error as handled, so MediaPlayer does not also call the
            // completion listener.
            return true;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // The helper must exist before any playback, since requestFocus and getFocusRequest both
        // use it.
        focusListener = new AudioFocusHelper();
    }

    @Override
    public void onDestroy() {
        // Leaving waitingServices first keeps a later playlist load from reaching a destroyed
        // service.
        waitingServices.remove(this);
        releasePlayer();
        abandonFocus();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * START only creates the service for binding; unknown actions do nothing.
     */
    @Override
    public int onStartCommand(Intent startIntent, int flags, int startId) {
        if (startIntent != null) {
            String action = startIntent.getAction();
            // Subclasses can override the getters to change these six actions; URL,
            // PAUSE_IF_PLAYING and PLAY_IF_PAUSED are fixed.
            if (getPlayAction().equals(action)) {
                play(startIntent);
            } else if (getPauseAction().equals(action)) {
                pause(true);
            } else if (getStopAction().equals(action)) {
                stop();
            } else if (getSkipAction().equals(action)) {
                skip();
            } else if (getPreviousAction().equals(action)) {
                previous();
            } else if (getRewindAction().equals(action)) {
                rewind();
            } else if (ACTION_URL.equals(action)) {
                handleUrl(startIntent);
            } else if (ACTION_PAUSE_IF_PLAYING.equals(action)) {
                pauseIfPlaying();
            } else if (ACTION_PLAY_IF_PAUSED.equals(action)) {
                playIfPaused(startIntent);
            }
        }
        // With START_NOT_STICKY a killed process does not bring the service back until it is
        // started again.
        return START_NOT_STICKY;
    }

    public String getPlayAction() {
        return P + "audio.action.PLAY";
    }

    public String getPauseAction() {
        return P + "audio.action.PAUSE";
    }

    public String getStopAction() {
        return P + "audio.action.STOP";
    }

    public String getSkipAction() {
        return P + "audio.action.SKIP";
    }

    public String getRewindAction() {
        return P + "audio.action.REWIND";
    }

    public String getPreviousAction() {
        return P + "audio.action.PREVIOUS";
    }

    // Hooks for subclasses, called at the moments their names say.

    protected void onMediaChanged(String url, long id) {
    }

    protected void onSourceChanged(String id) {
    }

    protected void onStopped() {
    }

    protected void onCompleted() {
    }

    protected void onPlayStarted() {
    }

    protected void onPauseStarted() {
    }

    /**
     * The PLAYER_TYPE sent with STATE_CHANGED while playing and while paused.
     */
    int getPlayingType() {
        return 0;
    }

    int getPausedType() {
        return 0;
    }

    void requestFocus() {
        // Focus is requested only while not Focused, and Focused is recorded only when the request
        // is granted; the caller starts playback either way.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (focusState != FocusState.Focused && focusListener.requestAudioFocus(getFocusRequest())) {
                focusState = FocusState.Focused;
            }
        } else {
            if (focusState != FocusState.Focused && focusListener.requestAudioFocus(AudioManager.STREAM_MUSIC)) {
                focusState = FocusState.Focused;
            }
        }
    }

    /**
     * Built once, so that abandoning passes the object that requested.
     */
    AudioFocusRequest getFocusRequest() {
        if (audioFocusRequest == null) {
            // Delayed gain is accepted, so a request can come back as delayed rather than granted;
            // focusState stays NoFocus until onAudioFocusChange receives AUDIOFOCUS_GAIN.
            audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(getAudioAttributes())
                    .setAcceptsDelayedFocusGain(true)
                    .setOnAudioFocusChangeListener(focusListener)
                    .build();
        }
        return audioFocusRequest;
    }

    void abandonFocus() {
        // Focus is given back only when held, through the same API family that requested it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (focusState == FocusState.Focused && focusListener.abandonAudioFocus(getFocusRequest())) {
                focusState = FocusState.NoFocus;
            }
        } else {
            if (focusState == FocusState.Focused && focusListener.abandonAudioFocus()) {
                focusState = FocusState.NoFocus;
            }
        }
    }

    protected AudioAttributes getAudioAttributes() {
        return new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build();
    }

    /**
     * PLAY: TRACK_INDEX of the current playlist (or the current track without it). A PLAYLIST_ID
     * the service doesn't hold is taken from the loaded playlists, or else PLAYLIST_LOAD_INTENT is
     * sent and the track plays when that playlist arrives. The track already playing goes on, a
     * paused one resumes.
     */
    void play(Intent startIntent) {
        // Any earlier wait is cancelled first, so only the latest PLAY is remembered.
        waitingServices.remove(this);
        int index = startIntent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = startIntent.getStringExtra(EXTRA_PLAYLIST_ID);
        // A missing PLAYLIST_ID, or the id of the playlist already held, keeps the current
        // playlist.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            Playlist loaded = getLoadedPlaylist(playlistId);
            if (loaded == null) {
                // Example: PLAY with id X and index 3 while X isn't loaded stores X and 3;
                // onWaitedPlaylist plays index 3 once X arrives.
                waitingPlaylistId = playlistId;
                waitingTrackIndex = index;
                waitingServices.add(this);
                PendingIntent loadIntent = startIntent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
                if (loadIntent != null) {
                    try {
                        loadIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                        // A cancelled load intent means that playlist won't be loaded for this
                        // request, so the wait is dropped; with no load intent the service keeps
                        // waiting for some other load.
                        waitingServices.remove(this);
                    }
                }
                return;
            }
            setPlaylist(loaded);
        }
        playIndex(index);
    }

    private void onWaitedPlaylist(Playlist loaded) {
        // Other playlists arriving meanwhile are ignored; only the requested id ends the wait.
        if (loaded.id.equals(waitingPlaylistId)) {
            waitingServices.remove(this);
            setPlaylist(loaded);
            playIndex(waitingTrackIndex);
        }
    }

    private void playIndex(int index) {
        if (playlist == null) {
            return;
        }
        if (index == -1) {
            // -1 means the current track. If the playlist has none (index below 0), it means the
            // first track, so getCurrentIndex -1 becomes 0.
            index = Math.max(playlist.getCurrentIndex(), 0);
        }
        // An out-of-range index is ignored, leaving playback as it is.
        if (!playlist.isValidIndex(index)) {
            return;
        }
        // Asking again for the loaded track keeps its position: a playing one continues, a paused
        // one resumes, and a preparing one is left to finish.
        if (state != State.Stopped && AudioItem.areSameTrack(currentItem, playlist.getItem(index))) {
            if (state == State.Paused) {
                resume();
            }
            return;
        }
        playTrack(index);
    }

    private void playTrack(int index) {
        // The index is made current before preparing, so the playlist's next and previous move
        // from it. currentUrl is cleared because playback is now playlist-based.
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        currentUrl = null;
        prepare(currentItem.uri, currentItem.isAsset(), !currentItem.type.isLiveStream());
        onMediaChanged(currentItem.uri, index);
    }

    /**
     * Starts preparing a new MediaPlayer: an asset from assets/<folder>/<uri>, anything else from
     * its address. onPrepared starts it.
     */
    private void prepare(String uri, boolean asset, boolean seekable) {
        // The old player is released first, so at most one MediaPlayer exists.
        releasePlayer();
        MediaPlayer mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(completionListener);
        mediaPlayer.setOnErrorListener(errorListener);
        // AudioAttributes on a MediaPlayer exist from Lollipop on; earlier releases get the stream
        // type instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mediaPlayer.setAudioAttributes(getAudioAttributes());
        } else {
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        }
        player = new Player(mediaPlayer, seekable ? EnumSet.of(Capability.SEEK_TO) : EnumSet.noneOf(Capability.class));
        // State, title and TRACK_CHANGED go out before loading starts, so clients see Preparing
        // even when the source then fails.
        setPlaybackState(State.Preparing);
        setNowPlayingText(getCurrentTitle());
        sendLocalBroadcast(new Intent(P + "broadcast.TRACK_CHANGED"));
        try {
            if (asset) {
                String folder = playlist.folder;
                // Example: folder music and uri a.mp3 open assets path music/a.mp3, while a null
                // or empty folder uses a.mp3 alone.
                String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                AssetFileDescriptor afd = getAssets().openFd(path);
                mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // MediaPlayer lets the caller close the descriptor as soon as setDataSource
                // returns.
                afd.close();
            } else {
                mediaPlayer.setDataSource(uri);
            }
            mediaPlayer.prepareAsync();
        } catch (IOException | IllegalArgumentException e) {
            // A bad asset path or address ends here, while errors during async preparation arrive
            // through errorListener; both end in fail.
            fail();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // Called when prepareAsync completes. The notification call puts the service in the
        // foreground before playback starts.
        setPlaybackState(State.Playing);
        updateNotification(getCurrentTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        startPlayer();
    }

    protected void startPlayer() {
        prepared = true;
        requestFocus();
        // Example: with resume on and startPosition 30000, a URL track starts at 30 s, while a
        // live stream, lacking SEEK_TO, starts without seeking.
        if (resumePlayback && startPosition > 0 && player.hasCapability(Capability.SEEK_TO)) {
            player.seekTo(startPosition);
        }
        player.mediaPlayer.start();
        onPlayStarted();
    }

    private void resume() {
        // Reached only from the Paused state, where player is set; playback continues from the
        // paused position with no start-position seek.
        requestFocus();
        player.mediaPlayer.start();
        setPlaybackState(State.Playing);
        updateNotification(getCurrentTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        onPlayStarted();
    }

    /**
     * @param userRequest false when a focus loss pauses, so that regaining focus resumes.
     */
    protected void pause(boolean userRequest) {
        // While Preparing, Paused or Stopped this is a no-op, so pausedByUser keeps its previous
        // value.
        if (state != State.Playing) {
            return;
        }
        player.mediaPlayer.pause();
        pausedByUser = userRequest;
        setPlaybackState(State.Paused);
        updateNotification(getCurrentTitle() + " (" + getString(R.string.audio_notification_paused) + ")");
        onPauseStarted();
    }

    protected void stop() {
        // The wait is dropped and the player and focus released before Stopped is broadcast; the
        // service then leaves the foreground, runs onStopped and stops itself.
        waitingServices.remove(this);
        releasePlayer();
        abandonFocus();
        setPlaybackState(State.Stopped);
        stopForeground(true);
        onStopped();
        stopSelf();
    }

    /**
     * The next track in the playlist's order; after the last one it wraps with repeat ALL_TRACKS,
     * else it stops.
     */
    protected void skip() {
        // Without a playlist track, as during URL playback, skip does nothing.
        if (playlist == null || currentItem == null) {
            return;
        }
        // Completion passes AUTOMATIC and skip passes MANUAL; a null result stops the service.
        if (playlist.next(Playlist.AdvanceReason.MANUAL) != null) {
            playTrack(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    private void previous() {
        if (playlist == null || currentItem == null) {
            return;
        }
        // The track at the resulting index is always prepared anew, so if previous leaves the
        // index unchanged the current track restarts from the beginning.
        playlist.previous();
        playTrack(playlist.getCurrentIndex());
    }

    protected void rewind() {
        // Goes through seekTo, so nothing happens before preparation or on a live stream.
        seekTo(0);
    }

    /**
     * URL: plays the address in the intent's data, outside the playlist.
     */
    protected void handleUrl(Intent startIntent) {
        waitingServices.remove(this);
        // A null currentItem tells completion, skip and previous that this is URL playback. The
        // address is prepared as seekable and reported to onMediaChanged with id -1.
        currentItem = null;
        currentUrl = startIntent.getDataString();
        prepare(currentUrl, false, true);
        onMediaChanged(currentUrl, -1);
    }

    protected void pauseIfPlaying() {
        if (state == State.Playing) {
            pause(true);
        }
    }

    protected void playIfPaused(Intent startIntent) {
        // The intent isn't read; only a Paused player resumes.
        if (state == State.Paused) {
            resume();
        }
    }

    private void fail() {
        // stop leaves currentItem and currentUrl as they are, so the error message read afterwards
        // still names the failed track.
        stop();
        Intent intent = new Intent(P + "broadcast.ERROR");
        intent.putExtra(P + "extra.ERROR_MESSAGE", getString(R.string.audio_error_unable_to_play, getCurrentTitle()));
        sendLocalBroadcast(intent);
    }

    private void releasePlayer() {
        // Does nothing without a player; prepared is cleared either way.
        if (player != null) {
            player.mediaPlayer.release();
            player = null;
        }
        prepared = false;
    }

    protected void setPlaybackState(State s) {
        state = s;
        Intent intent = new Intent(P + "broadcast.STATE_CHANGED");
        intent.putExtra(P + "extra.STATE", s.name());
        // PLAYER_TYPE comes from the subclass hooks while Playing or Paused and is 0 otherwise;
        // with the base hooks it is always 0.
        intent.putExtra(P + "extra.PLAYER_TYPE", s == State.Playing ? getPlayingType() : s == State.Paused ? getPausedType() : 0);
        sendLocalBroadcast(intent);
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text;
        Intent intent = new Intent(P + "broadcast.NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra(P + "extra.NOW_PLAYING_TEXT", text);
        sendLocalBroadcast(intent);
    }

    private void sendLocalBroadcast(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Shows the service in the foreground with this text; a tap opens the playlist's screen.
     */
    protected void updateNotification(String text) {
        // The channel is created on every call from O on; creating an existing channel again does
        // not add a second one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        // The icon reflects state at the time of the call, which is why callers set the state
        // first.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(state == State.Playing ? android.R.drawable.ic_media_play : android.R.drawable.ic_media_pause)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(text)
                .setOngoing(true);
        // A tap opens the playlist's owner activity with fromNotification set; without an owner
        // the notification has no tap action.
        if (playlist != null && playlist.ownerClassName != null) {
            Intent open = new Intent();
            open.setClassName(this, playlist.ownerClassName);
            open.putExtra("fromNotification", true);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open, 0));
        }
        // Under the same NOTIFICATION_ID, each call both shows and updates the one notification.
        startForeground(NOTIFICATION_ID, builder.build());
    }

    protected String getCurrentTitle() {
        // The playlist item's title, or the address during URL playback; null before anything has
        // played.
        return currentItem != null ? currentItem.title : currentUrl;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public State getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    public boolean isStreaming() {
        return currentItem != null && currentItem.type.isLiveStream();
    }

    public boolean isPrepared() {
        return prepared;
    }

    /**
     * In ms; -1 while nothing is prepared.
     */
    public int getCurrentPosition() {
        return prepared ? player.mediaPlayer.getCurrentPosition() : -1;
    }

    /**
     * Also -1 until prepared, and MediaPlayer itself can report -1 when no duration is available,
     * as for a live stream.
     */
    public int getDuration() {
        return prepared ? player.mediaPlayer.getDuration() : -1;
    }

    public void seekTo(int ms) {
        // Ignored until prepared and for live streams; a seek that does happen is broadcast with
        // the requested position, not the one MediaPlayer lands on.
        if (prepared && player.hasCapability(Capability.SEEK_TO)) {
            player.seekTo(ms);
            Intent intent = new Intent(P + "broadcast.POSITION_CHANGED");
            intent.putExtra(P + "extra.SEEK_POSITION", ms);
            sendLocalBroadcast(intent);
        }
    }

    public void setResumePlayback(boolean resume) {
        resumePlayback = resume;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist newPlaylist) {
        // onSourceChanged fires only for a non-null list that isSameList doesn't match with the
        // held one; setting null clears the playlist without a callback.
        boolean changed = newPlaylist != null && !newPlaylist.isSameList(playlist);
        playlist = newPlaylist;
        if (changed) {
            onSourceChanged(newPlaylist.id);
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : null;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        // Changes the held playlist in place and is ignored when there is none.
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : null;
    }
}
