/*
 * Drives the two player screens through Robolectric activity controllers, with a real AudioService
 * and AudioCacheService wired in as the services they bind. Intents a screen sends are taken from
 * the app's started-service queue and handed over by hand. AudioService receives them through
 * onStartCommand, and playlist managers have onHandleIntent invoked directly. Answers come back as
 * local broadcasts once the main looper idles. Assertions then read views, toasts, the latest
 * dialog, shared preferences and service state. Static state that outlives a test, the
 * LocalBroadcastManager singleton and the DataSource transform, is reset around every test.
 */
package com.mivorio.dev842139.app1004651;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAppOpsManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Audio564299 and Audio564309 as Android starts them, with the real AudioService and
 * AudioCacheService bound to them (Robolectric binds nothing by itself) and Robolectric's
 * MediaPlayer, which plays every source for two seconds.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioScreensTest {
    /**
     * Prefix shared by actions, extras and broadcasts, so a PLAY intent's action is PKG +
     * "audio.action.PLAY".
     */
    private static final String PKG = "com.mivorio.dev842139.app1004651.";
    private final Application app = RuntimeEnvironment.getApplication();
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    // Held here: the binders hold the services weakly.
    private AudioService audioService;
    private AudioCacheService cacheService;

    @Before
    public void bindServices() {
        dropLocalBroadcastManager();
        audioService = Robolectric.buildService(AudioService.class).create().get();
        // A bindService call with an intent matching this one receives audioService through the
        // given binder.
        Intent start = new Intent(PKG + "audio.action.START", null, app, AudioService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(start, start.getComponent(),
                new ServiceBinder<AudioService>(audioService));
        cacheService = Robolectric.buildService(AudioCacheService.class).create().get();
        Intent cache = new Intent(app, AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cache, cache.getComponent(),
                new ServiceBinder<AudioCacheService>(cacheService));
        // Every source reports 2000 ms, which is why a playing track shows a total of "0:02".
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        // An asset's descriptor is named by its offset in the APK, so a test can name it too.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
    }

    @After
    public void resetStatics() {
        DataSource.reset();
        dropLocalBroadcastManager();
    }

    /** Its singleton outlives a test, and with it the receivers of the test's screens. */
    private static void dropLocalBroadcastManager() {
        // Clearing the static field makes the next getInstance build a fresh manager with no
        // receivers left from earlier screens.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The next intent the app started for the given service; the others, and the binds that
     * Robolectric also lists (START), are skipped.
     */
    private Intent nextStarted(Class<?> service) {
        // Skipped intents are taken off the queue for good, so a later call cannot find them.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (intent.getComponent().getClassName().equals(service.getName())
                    && !(PKG + "audio.action.START").equals(intent.getAction())) {
                return intent;
            }
        }
        return null;
    }

    /** Hands the screen's next AudioService intent to the service, as Android would. */
    private Intent deliver(String action) {
        Intent intent = nextStarted(AudioService.class);
        assertEquals(PKG + "audio.action." + action, intent.getAction());
        // Start id 1 is always used; the idle then delivers the state broadcasts the service sends
        // back to the screen.
        audioService.onStartCommand(intent, 0, 1);
        idle();
        return intent;
    }

    /** Runs the screen's next manager request; the manager answers with a local broadcast. */
    private void runManager(Class<? extends Service> manager, String action) throws Exception {
        Intent intent = nextStarted(manager);
        // For the manager class Audio564309_PlaylistManager and action "action.LOAD", the expected
        // action is the class name with "_PlaylistManager" replaced, followed by the action:
        // ...Audio564309.PlaylistManager.action.LOAD.
        assertEquals(manager.getName().replace("_PlaylistManager", ".PlaylistManager.") + action, intent.getAction());
        // onHandleIntent is called through reflection with access forced, on a freshly created
        // manager, synchronously on the test thread.
        Method handle = manager.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        handle.invoke(Robolectric.buildService(manager, intent).create().get(), intent);
        idle();
    }

    private static RecyclerView recycler(Activity activity) {
        RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
        // Without a measure and layout pass the recycler binds no rows; 480 by 1600 pixels is tall
        // enough for every row used here.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 1600);
        return recycler;
    }

    private static String rowTitle(Activity activity, int position) {
        View row = recycler(activity).findViewHolderForAdapterPosition(position).itemView;
        return ((TextView) row.findViewById(R.id.track_row_title)).getText().toString();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static boolean visible(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    private Audio564299 open299() {
        Audio564299 activity = Robolectric.buildActivity(Audio564299.class).setup().get();
        idle();
        return activity;
    }

    @Test
    public void audio564299ListsItsArraysWithoutItsManager() throws Exception {
        Audio564299 activity = open299();
        // The screen's fixed arrays give four rows, with the stream last, and no manager request
        // is started.
        assertEquals(4, recycler(activity).getAdapter().getItemCount());
        assertEquals("Chime", rowTitle(activity, 0));
        assertEquals("Mivorio Radio", rowTitle(activity, 3));
        assertNull(nextStarted(Audio564299_PlaylistManager.class));
        assertEquals(app.getString(R.string.no_track), text(activity, R.id.track_title));
        // With the cache service bound and the list there, the cache sync has gone over the list.
        AsyncTask<?, ?, ?> sync = ReflectionHelpers.getField(activity, "cacheSyncTask");
        assertEquals(Boolean.FALSE, sync.get(10, TimeUnit.SECONDS));
    }

    /**
     * Controller of the latest open309 screen, kept so a test can rotate it or take it through
     * pause, stop and destroy.
     */
    private ActivityController<Audio564309> screen;

    /** Opens Audio564309 on a fresh install: no saved list, so its feed is expanded and saved. */
    private Audio564309 open309(StubHttpServer server) throws Exception {
        // A feed with two enclosures; once expanded, the list has five rows with both episodes
        // first.
        Files.write(new File(folder.getRoot(), "feed.xml").toPath(), ("<rss version=\"2.0\"><channel>"
                + "<item><title>Episode 1</title><enclosure url=\"http://podcast.mivorio.test/e1.mp3\"/></item>"
                + "<item><title>Episode 2</title><enclosure url=\"http://podcast.mivorio.test/e2.mp3\"/></item>"
                + "</channel></rss>").getBytes("UTF-8"));
        server.routeHttp();
        screen = Robolectric.buildActivity(Audio564309.class).setup();
        Audio564309 activity = screen.get();
        idle();
        // LOAD finds no saved list, so the screen asks for EXPAND, which fetches the feed from the
        // stub server.
        runManager(Audio564309_PlaylistManager.class, "action.LOAD");
        runManager(Audio564309_PlaylistManager.class, "action.EXPAND");
        return activity;
    }

    @Test
    public void audio564309ExpandsItsFeedThroughItsManagerAndRefreshes() throws Exception {
        try (StubHttpServer server = new StubHttpServer(folder.getRoot())) {
            Audio564309 activity = open309(server);
            assertEquals(5, recycler(activity).getAdapter().getItemCount());
            assertEquals("Episode 1", rowTitle(activity, 0));
            assertEquals("Mivorio Radio", rowTitle(activity, 4));

            // Leaving saves the list; the next visit loads it (and saves it back) instead of expanding.
            screen.pause().stop().destroy();
            runManager(Audio564309_PlaylistManager.class, "action.SAVE");
            Audio564309 again = Robolectric.buildActivity(Audio564309.class).setup().get();
            idle();
            runManager(Audio564309_PlaylistManager.class, "action.LOAD");
            runManager(Audio564309_PlaylistManager.class, "action.SAVE");
            assertEquals(5, recycler(again).getAdapter().getItemCount());

            // Refresh expands again, with the spinner until the list comes back.
            MenuItem refresh = shadowOf(again).getOptionsMenu().findItem(R.id.refresh);
            // Refresh shows the expanded action view as a spinner until EXPAND's answer arrives,
            // and the answer collapses it.
            again.onOptionsItemSelected(refresh);
            assertTrue(refresh.isActionViewExpanded());
            runManager(Audio564309_PlaylistManager.class, "action.EXPAND");
            assertFalse(refresh.isActionViewExpanded());
            assertEquals(5, recycler(again).getAdapter().getItemCount());
        }
    }

    @Test
    public void tappedTrackPlaysAndTheControlsActOnTheService() {
        Audio564299 activity = open299();
        // Tapping row 1 sends PLAY with TRACK_INDEX 1, the "Bell" row.
        recycler(activity).findViewHolderForAdapterPosition(1).itemView.performClick();
        idle();
        assertEquals(1, deliver("PLAY").getIntExtra(PKG + "extra.TRACK_INDEX", -1));
        assertEquals(AudioService.State.Playing, audioService.getState());
        assertEquals("Bell", text(activity, R.id.track_title));
        // The 2000 ms duration from the media info provider is shown as "0:02".
        assertEquals("0:02", text(activity, R.id.time_total));
        assertTrue(visible(activity, R.id.pause));

        click(activity, R.id.pause);
        deliver("PAUSE");
        assertEquals(AudioService.State.Paused, audioService.getState());
        assertTrue(visible(activity, R.id.play));
        // Next sends SKIP, which moves the service from "Bell" to "Buzz".
        click(activity, R.id.next);
        deliver("SKIP");
        assertEquals("Buzz", audioService.getCurrentItem().title);

        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        // A user change to 1500 seeks the service to 1500 ms, and the current time shows "0:01",
        // so part seconds are dropped rather than rounded up.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
        idle();
        assertEquals(1500, audioService.getCurrentPosition());
        assertEquals("0:01", text(activity, R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatChangeIconToastServiceListAndStoredMode() {
        Audio564299 activity = open299();
        // Preferences file in which the screen stores the playlist and repeat modes the user
        // picks.
        SharedPreferences prefs = app.getSharedPreferences(PKG + "AudioActivity", 0);
        click(activity, R.id.indicator_shuffle);
        assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audioService.getPlaylist().shuffleMode);
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));

        click(activity, R.id.indicator_repeat);
        assertEquals(app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audioService.getRepeatMode());
        assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));
        ImageView repeat = (ImageView) activity.findViewById(R.id.indicator_repeat);
        // The repeat indicator's drawable must be the repeat-one icon once one track repeats.
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());

        // The menu items set the modes directly instead of cycling them, and the shuffle choice is
        // stored as well.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_all));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audioService.getRepeatMode());
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.shuffle_mode_off));
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audioService.getPlaylist().shuffleMode);
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
    }

    @Test
    public void repeatButtonCyclesOffOneAllOff() throws Exception {
        try (StubHttpServer server = new StubHttpServer(folder.getRoot())) {
            Audio564309 activity = open309(server);
            List<Playlist.RepeatMode> modes = new ArrayList<>();
            // Starting from OFF, four clicks give ONE_TRACK, ALL_TRACKS, OFF and ONE_TRACK, so the
            // last toast is the repeat-current-song text.
            for (int i = 0; i < 4; i++) {
                click(activity, R.id.indicator_repeat);
                modes.add(audioService.getRepeatMode());
            }
            assertEquals(Arrays.asList(Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS,
                    Playlist.RepeatMode.OFF, Playlist.RepeatMode.ONE_TRACK), modes);
            assertEquals(app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        }
    }

    private static String shown(int id) {
        TextView text = (TextView) ShadowDialog.getLatestDialog().findViewById(id);
        // Returns null for a hidden field, so assertNull on it checks that the dialog hides that
        // field.
        return text.getVisibility() == View.VISIBLE ? text.getText().toString() : null;
    }

    private static void trackInfo(Activity activity, int position) {
        // Builds a context item with group 6 and the row position as its id, and lets the
        // resulting work reach the UI.
        activity.onContextItemSelected(new RoboMenu(activity).add(6, position, 0, "Track info"));
        idle();
    }

    private static void finish(Object task) throws Exception {
        if (task != null) {
            ((AsyncTask<?, ?, ?>) task).get(20, TimeUnit.SECONDS);
        }
        idle();
    }

    @Test
    public void trackInfoOfAFileAnUnopenableAssetAndNoItem() throws Exception {
        // The transform names a descriptor after its start offset, so metadata added under that
        // name is what the retriever reads for this asset.
        AssetFileDescriptor chime = app.getAssets().openFd("Audio564299/chime.ogg");
        DataSource source = DataSource.toDataSource("asset@" + chime.getStartOffset());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Mivorio");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2026");
        Audio564299 activity = open299();

        trackInfo(activity, 0);
        finish(activity.trackInfoTask);
        assertEquals("Chime", shown(R.id.title_text));
        assertEquals("Mivorio", shown(R.id.artist_text));
        assertEquals("2026", shown(R.id.year_text));
        // No album metadata was added, so the album field stays hidden.
        assertNull(shown(R.id.album_text));
        assertEquals("A short high chime", shown(R.id.description_text));
        // The screen clears its task field once the info has been shown.
        assertNull(activity.trackInfoTask);

        // An asset that can't be opened shows the item's own fields.
        audioService.getPlaylist().getItem(1).uri = "missing.ogg";
        trackInfo(activity, 1);
        assertEquals("Bell", shown(R.id.title_text));
        assertNull(shown(R.id.artist_text));
        assertEquals("A ringing bell tone", shown(R.id.description_text));

        // Asking for the info dialog directly with no item chosen shows only a toast.
        activity.showDialog(3);
        idle();
        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackInfoOfALiveStreamFromItsStatusPageAndOfOneWhosePageFails() throws Exception {
        try (StubHttpServer server = new StubHttpServer(folder.getRoot())) {
            // Adds a live stream with a status page reporting 128 kbps and the current song.
            new StubLiveStream(new byte[] {0}, 128, "Night song").addTo(server);
            Audio564309 activity = open309(server);
            // Row 4 is the feed screen's live stream; its title is joined with the current song,
            // and the status page fills the stream field.
            trackInfo(activity, 4);
            finish(activity.pendingTask);
            assertEquals("Mivorio Radio\n\nNight song", shown(R.id.title_text));
            assertEquals("Server online\nListeners: 0 (0 unique)\nPeak listeners: 0\nMax listeners: 32\nBitrate: 128 kbps",
                    shown(R.id.shoutcast_text));
            // ...and still after a rotation.
            screen.recreate();
            idle();
            assertEquals("Mivorio Radio\n\nNight song", shown(R.id.title_text));
            assertEquals("The live stream", shown(R.id.description_text));
        }
        // Audio564299's stream has no status page here: the plain info, and no second request.
        try (StubHttpServer server = new StubHttpServer(folder.getRoot())) {
            server.routeHttp();
            Audio564299 activity = open299();
            trackInfo(activity, 3);
            finish(activity.trackInfoTask);
            assertEquals("Mivorio Radio", shown(R.id.title_text));
            assertNull(shown(R.id.shoutcast_text));
            assertEquals("The live stream", shown(R.id.description_text));
            ShadowDialog.getLatestDialog().dismiss();
            // A second request for the same stream reuses the info it already has: no task is
            // started and the title is unchanged.
            trackInfo(activity, 3);
            assertNull(activity.trackInfoTask);
            assertEquals("Mivorio Radio", shown(R.id.title_text));
        }
    }

    @Test
    public void setAsNotificationSoundAfterTheWriteSettingsAndStorageSteps() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowAppOpsManager appOps = shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE));
        // With WRITE_SETTINGS denied, confirming the dialog must lead to the system settings
        // screen.
        appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        Audio564299 activity = open299();
        activity.onContextItemSelected(new RoboMenu(activity).add(2, 0, 0, "Notification sound"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());

        appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // Returning RESULT_OK once the setting is allowed moves on to the storage permission
        // request.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        Intent set = nextStarted(SetRingtoneService.class);
        // The ringtone service is run synchronously; afterwards a default notification sound must
        // be set.
        Robolectric.buildService(SetRingtoneService.class, set).create().get().onHandleIntent(set);
        idle();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));

        // A live stream is refused, and so is a ringtone on a device without a phone.
        activity.onContextItemSelected(new RoboMenu(activity).add(3, 3, 0, "Alarm sound"));
        assertEquals(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
        // With no phone type the device cannot ring, so the ringtone request is refused with a
        // toast and no service is started.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        activity.onContextItemSelected(new RoboMenu(activity).add(1, 0, 0, "Ringtone"));
        assertEquals(app.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
        assertNull(nextStarted(SetRingtoneService.class));
    }

    private String sharedText(Activity activity) {
        // The share action is an ACTION_SEND activity whose text extra is checked.
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void shareATrackAndShareWhatIsPlaying() throws Exception {
        try (StubHttpServer server = new StubHttpServer(folder.getRoot())) {
            Audio564309 activity = open309(server);
            activity.onContextItemSelected(new RoboMenu(activity).add(4, 0, 0, "Share"));
            // A feed episode is shared as its title followed by its address.
            assertEquals("I'm listening to Episode 1 http://podcast.mivorio.test/e1.mp3", sharedText(activity));

            recycler(activity).findViewHolderForAdapterPosition(2).itemView.performClick();
            deliver("PLAY");
            activity.onOptionsItemSelected(new RoboMenuItem(R.id.share));
            // Sharing what is playing, row 2, gives only its title with no address after it.
            assertEquals("I'm listening to Intro", sharedText(activity));
        }
    }

    @Test
    public void shareTextNamesTheTagsThereAreAndAddsAWebAddress() throws Exception {
        Audio564299 activity = open299();
        AudioItem chime = audioService.getPlaylist().getItem(0);
        chime.artist = "Mivorio";
        chime.year = "2026";
        activity.onContextItemSelected(new RoboMenu(activity).add(4, 0, 0, "Share"));
        // With artist and year set, both are added in brackets after the title.
        assertEquals("I'm listening to Chime (Mivorio, 2026)", sharedText(activity));
        chime.title = "";
        activity.onContextItemSelected(new RoboMenu(activity).add(4, 0, 0, "Share"));
        // An empty title falls back to the item's file name.
        assertEquals("I'm listening to chime.ogg", sharedText(activity));

        // Audio564309 orders them album, artist, stream info.
        try (StubHttpServer server = new StubHttpServer(folder.getRoot())) {
            Audio564309 other = open309(server);
            AudioItem episode = ((Playlist) ReflectionHelpers.getField(other, "playlist")).getItem(1);
            episode.album = "Season 1";
            episode.shoutcast = "Mivorio Radio";
            // The feed screen lists album, then artist, then stream info in brackets, followed by
            // the episode's address.
            other.onContextItemSelected(new RoboMenu(other).add(4, 1, 0, "Share"));
            assertEquals("I'm listening to Episode 2 (Season 1, Mivorio Radio) http://podcast.mivorio.test/e2.mp3",
                    sharedText(other));
        }
    }

    private void broadcast(String name, String extra, String value) {
        // Sends the same kind of local broadcast the service sends, with one string extra, and
        // idles so receivers run.
        Intent intent = new Intent(PKG + "broadcast." + name);
        intent.putExtra(PKG + "extra." + extra, value);
        LocalBroadcastManager.getInstance(app).sendBroadcast(intent);
        idle();
    }

    @Test
    public void broadcastsMoveTheControlsOnlyForThisListAndStateSurvivesRotation() {
        ActivityController<Audio564299> controller = Robolectric.buildActivity(Audio564299.class).setup();
        Audio564299 activity = controller.get();
        idle();
        recycler(activity).findViewHolderForAdapterPosition(0).itemView.performClick();
        deliver("PLAY");
        Playlist mine = audioService.getPlaylist();
        assertEquals("Chime", text(activity, R.id.track_title));

        // The service now plays a list that is not this screen's, so the broadcasts that follow
        // must not change its controls.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("other", "Other/other");
        audioService.setPlaylist(expander.expand(new String[] {"a.ogg"}, new String[] {"A"}, new String[] {""},
                new String[] {"asset"}).build());
        broadcast("NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT", "A");
        broadcast("STATE_CHANGED", "STATE", "Paused");
        assertEquals("Chime", text(activity, R.id.track_title));
        assertTrue(visible(activity, R.id.pause));
        // Next then only moves this list's cursor.
        click(activity, R.id.next);
        // With another list playing, Next sends no SKIP and only moves this list's cursor from 0
        // to 1.
        assertNull(nextStarted(AudioService.class));
        assertEquals(1, mine.getCurrentIndex());
        // Gives the service back this screen's list before the rotation.
        audioService.setPlaylist(mine);

        // Rotated with the info dialog open: the new screen shows the same dialog, and its controls
        // follow the service again.
        audioService.getPlaylist().getItem(1).uri = "missing.ogg";
        trackInfo(activity, 1);
        // The recreated screen must restore the open info dialog and show the service's current
        // track and state again.
        activity = controller.recreate().get();
        idle();
        assertEquals("Bell", shown(R.id.title_text));
        assertEquals("A ringing bell tone", shown(R.id.description_text));
        assertEquals("Chime", text(activity, R.id.track_title));
        assertTrue(visible(activity, R.id.pause));

        // A track that can't be played stops the service, and the title says why.
        recycler(activity).findViewHolderForAdapterPosition(1).itemView.performClick();
        // Set after the tap but before PLAY reaches the service, so the service finds a track it
        // cannot play.
        audioService.getPlaylist().getItem(1).uri = "missing.ogg";
        deliver("PLAY");
        assertTrue(audioService.isStopped());
        assertEquals("Unable to play Bell", text(activity, R.id.track_title));
    }

    @Test
    public void theLaunchTrackPlaysOnceAndARotatedScreenLeavesItPaused() {
        // AutoPlayTrack 1 makes the first screen send PLAY for row 1; the rotated screen must not
        // send it again.
        Intent launch = new Intent(app, Audio564299.class).putExtra("AutoPlayTrack", 1);
        ActivityController<Audio564299> controller = Robolectric.buildActivity(Audio564299.class, launch).setup();
        idle();
        assertEquals(1, deliver("PLAY").getIntExtra(PKG + "extra.TRACK_INDEX", -1));
        click(controller.get(), R.id.pause);
        deliver("PAUSE");
        controller.recreate();
        idle();
        assertNull(nextStarted(AudioService.class));
        assertEquals(AudioService.State.Paused, audioService.getState());
    }

    /** Pauses a row and leaves the screen: the time stops blinking and stays shown. */
    private void leavePaused(ActivityController<? extends Activity> controller, int row) {
        Activity activity = controller.get();
        recycler(activity).findViewHolderForAdapterPosition(row).itemView.performClick();
        idle();
        deliver("PLAY");
        click(activity, R.id.pause);
        deliver("PAUSE");
        controller.pause().stop();
        // Two ticks of 500 ms each: a blinking time would be hidden on one of them, so it must
        // stay visible on both.
        for (int tick = 0; tick < 2; tick++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            assertTrue(visible(activity, R.id.time_current));
        }
    }

    @Test
    public void aPausedScreenThatIsLeftStopsBlinking() throws Exception {
        ActivityController<Audio564299> controller = Robolectric.buildActivity(Audio564299.class).setup();
        idle();
        leavePaused(controller, 0);
        try (StubHttpServer server = new StubHttpServer(folder.getRoot())) {
            open309(server);
            // screen holds the controller that open309 just built, so the feed screen can be left
            // the same way.
            leavePaused(screen, 2);
        }
    }
}
