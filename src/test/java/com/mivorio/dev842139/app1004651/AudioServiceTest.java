/*
 * Drives AudioService and SoundboardService through the entry points Android uses. Each test binds
 * a service, gives it a Playlist or a PLAY intent, then sends action intents through
 * onStartCommand and drains the main looper before it asserts. setUp registers every test URL with
 * ShadowMediaPlayer as 1000 ms media so that preparing it succeeds. It also collects every local
 * broadcast in order into the shared broadcasts list, which states() and received() read. Track
 * completion is reached by advancing the main looper's clock by one track length.
 */
package com.mivorio.dev842139.app1004651;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * AudioService and SoundboardService as Android drives them: created, bound through ServiceBinder
 * and sent their action intents; MediaPlayer is Robolectric's, fed with the media of each address.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Prefix for every action, extra, broadcast and class name the tests build.
     */
    private static final String P = "com.mivorio.dev842139.app1004651.";
    /**
     * urlPlaylist lists these in the order A, B, C, and the skip, previous and repeat assertions
     * depend on that order.
     */
    private static final String URL_A = "http://audio.test/a.mp3";
    private static final String URL_B = "http://audio.test/b.mp3";
    private static final String URL_C = "http://audio.test/c.mp3";

    private Application app;
    /**
     * Captured intents in arrival order; JUnit makes a new instance for each test, so every test
     * starts with an empty list.
     */
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        for (String url : new String[] { URL_A, URL_B, URL_C }) {
            // MediaInfo(1000, 0) means a 1000 ms duration and no preparation delay, which is why
            // getDuration returns 1000 and idling for 1000 ms reaches the end of a track.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
        IntentFilter filter = new IntentFilter();
        // Only these five actions are captured, so states() and received() see no other broadcast.
        for (String name : new String[] { "STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR" }) {
            filter.addAction(P + "broadcast." + name);
        }
        // LocalBroadcastManager delivers through the main looper, so an intent reaches this list
        // only after the looper is idled, which send() does.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    /**
     * Titles are "Track 0", "Track 1" and so on, one per file, and the same array is passed twice.
     * Expected texts such as "Track 1 (playing)" and "Unable to play Track 0" come from it.
     * ownerClassName is the class that the notification's content intent is later checked to open.
     */
    private static Playlist playlist(String id, String[] files, String[] types) {
        String[] titles = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            titles[i] = "Track " + i;
        }
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(id, "Tones/" + id);
        expander.ownerClassName = P + "Audio564299";
        return expander.expand(files, titles, titles, types).build();
    }

    private static Playlist urlPlaylist(String id) {
        return playlist(id, new String[] { URL_A, URL_B, URL_C }, new String[] { "url", "url", "url" });
    }

    /** Created and bound the way the screens do it, with START. */
    private static <T extends AudioService> T bind(Class<T> serviceClass) {
        // Creates the service with a START intent, then binds it with the same intent; the
        // binder's serviceRef hands back the instance.
        Intent start = new Intent(P + "audio.action.START", null, RuntimeEnvironment.getApplication(), serviceClass);
        T created = Robolectric.buildService(serviceClass, start).create().get();
        ServiceBinder<?> binder = (ServiceBinder<?>) created.onBind(start);
        // The cast returns the requested subclass, so SoundboardService tests reach its own fields
        // such as focusRequest.
        return serviceClass.cast(binder.serviceRef.get());
    }

    private static void send(AudioService service, Intent intent) {
        // Flags 0 and startId 1 stand in for a normal start; idling afterwards runs the work and
        // broadcasts queued on the main looper before the caller asserts.
        service.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void send(AudioService service, String action) {
        send(service, new Intent(action, null, RuntimeEnvironment.getApplication(), service.getClass()));
    }

    private static void play(AudioService service, int trackIndex) {
        // Uses the service's own play action, so one helper serves both services; the track index
        // goes in the TRACK_INDEX extra.
        Intent intent = new Intent(service.getPlayAction(), null, RuntimeEnvironment.getApplication(), service.getClass());
        intent.putExtra(P + "extra.TRACK_INDEX", trackIndex);
        send(service, intent);
    }

    /**
     * Returns the STATE extra of each STATE_CHANGED broadcast in arrival order, so a test can
     * compare the whole run as a string such as "[Preparing, Playing]".
     */
    private List<String> states() {
        List<String> states = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if ((P + "broadcast.STATE_CHANGED").equals(intent.getAction())) {
                states.add(intent.getStringExtra(P + "extra.STATE"));
            }
        }
        return states;
    }

    private boolean received(String name) {
        for (Intent intent : broadcasts) {
            if ((P + "broadcast." + name).equals(intent.getAction())) {
                return true;
            }
        }
        return false;
    }

    private ShadowAudioManager audioManager() {
        return shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE));
    }

    @Test
    public void playIndexPlaysThatTrackWithBroadcastsAndNotification() {
        AudioService service = bind(AudioService.class);
        // Mixes an asset track and a URL track; index 1 picks the URL, whose media setUp
        // registered.
        service.setPlaylist(playlist("job1", new String[] { "tone1.ogg", URL_B }, new String[] { "asset", "url" }));

        play(service, 1);

        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals(URL_B, service.getCurrentItem().uri);
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertTrue(service.isPrepared());
        assertEquals(1000, service.getDuration());
        // Exactly two transitions are expected, with nothing before Preparing and nothing after
        // Playing.
        assertEquals("[Preparing, Playing]", states().toString());
        assertTrue(received("TRACK_CHANGED"));
        assertEquals("Track 1", service.getNowPlayingText());
        assertNotNull(audioManager().getLastAudioFocusRequest());

        // The notification text joins the title and the state. Its content intent opens the
        // ownerClassName set in playlist() and carries fromNotification=true.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Track 1 (playing)", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(P + "Audio564299", open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromNotification", false));
    }

    @Test
    public void pauseResumeAndStop() {
        AudioService service = bind(AudioService.class);
        service.setPlaylist(urlPlaylist("job2"));
        play(service, 0);

        send(service, service.getPauseAction());
        assertEquals(AudioService.State.Paused, service.getState());
        assertEquals("Track 0 (paused)", shadowOf(service).getLastForegroundNotification().extras
                .getCharSequence(Notification.EXTRA_TEXT).toString());
        // Sent while already paused, this changes nothing and adds no STATE_CHANGED, which is why
        // the later sequence has no repeated Paused.
        send(service, P + "audio.action.PAUSE_IF_PLAYING");
        assertEquals(AudioService.State.Paused, service.getState());
        send(service, P + "audio.action.PLAY_IF_PAUSED");
        assertEquals(AudioService.State.Playing, service.getState());
        // Checks that the shadow MediaPlayer was really started, not just that the service reports
        // Playing.
        assertTrue(shadowOf(service.player.mediaPlayer).isReallyPlaying());
        send(service, P + "audio.action.PAUSE_IF_PLAYING");
        assertEquals(AudioService.State.Paused, service.getState());
        // PLAY of the paused track resumes it rather than starting it again.
        play(service, 0);
        assertEquals(AudioService.State.Playing, service.getState());
        // Resuming after a pause adds Playing without a new Preparing: Preparing, Playing, then
        // Paused, Playing, Paused, Playing.
        assertEquals("[Preparing, Playing, Paused, Playing, Paused, Playing]", states().toString());

        // Stopping releases the player and abandons the very request returned by getFocusRequest.
        // It also removes the foreground notification.
        send(service, service.getStopAction());
        assertEquals(AudioService.State.Stopped, service.getState());
        assertNull(service.player);
        assertSame(service.getFocusRequest(), audioManager().getLastAbandonedAudioFocusRequest());
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void skipPreviousAndCompletionFollowRepeatMode() {
        AudioService service = bind(AudioService.class);
        Playlist list = urlPlaylist("job3");
        service.setPlaylist(list);
        play(service, 0);

        // Skip then previous moves A to B and back to A.
        send(service, service.getSkipAction());
        assertEquals(URL_B, service.getCurrentItem().uri);
        send(service, service.getPreviousAction());
        assertEquals(URL_A, service.getCurrentItem().uri);

        // Each track is 1 s long: playing to its end moves on as the repeat mode says.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // Keeps the current Player, so the test can show that completing under ONE_TRACK replaces
        // it with a new Player on the same URL.
        AudioService.Player first = service.player;
        // 1000 ms matches the MediaInfo duration, so the track completes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertTrue(first != service.player);
        assertEquals(URL_A, service.getCurrentItem().uri);
        assertEquals(AudioService.State.Playing, service.getState());

        // Starting from the last track (index 2), ALL_TRACKS wraps to index 0 (URL_A), while OFF
        // stops the service.
        play(service, 2);
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(URL_A, service.getCurrentItem().uri);

        play(service, 2);
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(AudioService.State.Stopped, service.getState());
    }

    @Test
    public void playOfAnUnheldPlaylistLoadsItThenPlays() {
        AudioService service = bind(AudioService.class);
        // The PLAY intent names a playlist the service does not hold ("job4") and index 2, and
        // carries a PendingIntent that starts Audio564299_PlaylistManager with the LOAD action.
        Intent load = new Intent(P + "Audio564299.PlaylistManager.action.LOAD", null, app, Audio564299_PlaylistManager.class);
        Intent intent = new Intent(service.getPlayAction(), null, app, AudioService.class);
        intent.putExtra(P + "extra.TRACK_INDEX", 2);
        intent.putExtra(P + "extra.PLAYLIST_ID", "job4");
        intent.putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 0, load, 0));

        send(service, intent);

        // filterEquals compares action, data, type, component and categories but not extras. The
        // service stays Stopped until a playlist arrives.
        assertTrue(load.filterEquals(shadowOf(app).getNextStartedService()));
        assertEquals(AudioService.State.Stopped, service.getState());

        // What the playlist manager does once it has read the playlist, on its worker thread.
        AudioService.onPlaylistLoaded(urlPlaylist("job4"));
        // Idling lets the service act on the loaded playlist; the index 2 it held from the PLAY
        // intent selects URL_C.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("job4", service.getPlaylist().id);
        assertEquals(URL_C, service.getCurrentItem().uri);
        assertEquals(AudioService.State.Playing, service.getState());
    }

    @Test
    public void trackThatFailsToPrepareBroadcastsErrorAndStops() {
        String bad = "http://audio.test/missing.mp3";
        // setDataSource throws this IOException for the URL, so preparing the only track fails.
        ShadowMediaPlayer.addException(DataSource.toDataSource(bad), new IOException("not found"));
        AudioService service = bind(AudioService.class);
        service.setPlaylist(playlist("job5", new String[] { bad }, new String[] { "url" }));

        play(service, 0);

        // If several ERROR broadcasts arrived, the last one's message is kept.
        String message = null;
        for (Intent intent : broadcasts) {
            if ((P + "broadcast.ERROR").equals(intent.getAction())) {
                message = intent.getStringExtra(P + "extra.ERROR_MESSAGE");
            }
        }
        assertEquals("Unable to play Track 0", message);
        assertEquals(AudioService.State.Stopped, service.getState());
        // The run ends Preparing, then Stopped, with no Playing in between.
        assertEquals("[Preparing, Stopped]", states().toString());
    }

    @Test
    public void focusLossPausesAndGainResumes() {
        AudioService service = bind(AudioService.class);
        service.setPlaylist(urlPlaylist("focus"));
        play(service, 0);

        // A transient loss pauses; a later GAIN resumes only because the loss caused the pause.
        service.focusListener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertEquals(AudioService.State.Paused, service.getState());
        service.focusListener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(AudioService.State.Playing, service.getState());

        // A pause the user asked for stays paused when focus comes back.
        send(service, service.getPauseAction());
        service.focusListener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(AudioService.State.Paused, service.getState());
    }

    @Test
    public void soundboardActions() {
        String sb = P + "soundboard.action.";
        SoundboardService service = bind(SoundboardService.class);
        service.setPlaylist(urlPlaylist("sound"));

        play(service, 0);
        assertEquals(AudioService.State.Playing, service.getState());
        // The shadow records the framework AudioFocusRequest, which must be the service's own
        // focusRequest object.
        assertSame(service.focusRequest, audioManager().getLastAudioFocusRequest().audioFocusRequest);

        // PLAY of the clip while it plays starts it again from 0.
        shadowOf(service.player.mediaPlayer).setCurrentPosition(600);
        play(service, 0);
        assertEquals(0, service.getCurrentPosition());

        // Moves the position to 600 again so that REWIND has something to reset to 0.
        shadowOf(service.player.mediaPlayer).setCurrentPosition(600);
        send(service, sb + "REWIND");
        assertEquals(0, service.getCurrentPosition());
        send(service, sb + "SKIP");
        assertEquals(URL_B, service.getCurrentItem().uri);
        send(service, sb + "PAUSE");
        assertEquals(AudioService.State.Paused, service.getState());
        send(service, sb + "PLAY_IF_PAUSED");
        assertEquals(AudioService.State.Playing, service.getState());

        // Unplugged headphones pause it.
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AudioService.State.Paused, service.getState());

        // The URL action plays the intent's data URI directly. No playlist item becomes current,
        // and the now-playing text is the URI string.
        send(service, new Intent(sb + "URL", Uri.parse(URL_C), app, SoundboardService.class));
        assertEquals(AudioService.State.Playing, service.getState());
        assertNull(service.getCurrentItem());
        assertEquals(URL_C, service.getNowPlayingText());

        send(service, sb + "STOP");
        assertEquals(AudioService.State.Stopped, service.getState());
        // STOP abandons the same focusRequest object that was used to request focus.
        assertSame(service.focusRequest, audioManager().getLastAbandonedAudioFocusRequest());
    }
}
