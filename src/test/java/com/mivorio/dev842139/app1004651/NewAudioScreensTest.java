/*
 * Drives four audio screens under Robolectric. Each test opens a screen and runs the playlist
 * manager requests that the screen started, calling the manager's onHandleIntent by reflection. It
 * then checks the row count, the PLAY intent that a row tap sends to AudioService, and the fields
 * the track info dialog shows or hides. Before each test a real AudioService is created and
 * registered as the bind target. Helpers share the shadow application's queue of started services
 * and drain it in order, so every intent one helper looks at is gone for later calls. The main
 * looper is idled after each step so broadcasts and posted results arrive before the assertions.
 */
package com.mivorio.dev842139.app1004651;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

/**
 * The four newer audio screens: each opens with the list its PlaylistManager loads or expands,
 * plays a tapped row in AudioService and shows track info through its own listeners and tasks.
 */
@RunWith(RobolectricTestRunner.class)
public class NewAudioScreensTest {
    /**
     * Prefix for action and extra names, so PKG + "audio.action.PLAY" is the full action a row tap
     * must send.
     */
    private static final String PKG = "com.mivorio.dev842139.app1004651.";
    private final Application app = RuntimeEnvironment.getApplication();
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    // Held here: the binder holds the service weakly.
    private AudioService audioService;

    @Before
    public void bindAudioService() {
        // Created once per test and kept in the field, so the instance handed to screens stays
        // alive for the whole test.
        audioService = Robolectric.buildService(AudioService.class).create().get();
        // Any bindService to the AudioService component now gets this binder wrapping the instance
        // above, rather than Robolectric creating a second service.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                new ServiceBinder<AudioService>(audioService));
    }

    private static void idle() {
        // Work posted to the main looper stays queued until this runs, so broadcasts, toasts and
        // AsyncTask results are only seen after it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The next intent the app started for the given service; the others are skipped. */
    private Intent nextStarted(Class<?> service) {
        // getNextStartedService removes each intent it returns, so intents for other services
        // skipped here are lost to later calls; an empty queue ends the loop with null.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (intent.getComponent().getClassName().equals(service.getName())) {
                return intent;
            }
        }
        return null;
    }

    /** Runs the screen's next manager request; the manager answers with a local broadcast. */
    private void runManager(Class<? extends Service> manager, String action) throws Exception {
        Intent intent = nextStarted(manager);
        // Expected action built from the class name: Audio564293_PlaylistManager with
        // "action.LOAD" gives the package, then Audio564293.PlaylistManager.action.LOAD. A missing
        // intent fails here with a NullPointerException.
        assertEquals(manager.getName().replace("_PlaylistManager", ".PlaylistManager.") + action, intent.getAction());
        // onHandleIntent is protected, so it is reached by reflection and run synchronously on the
        // test thread instead of on IntentService's worker thread.
        Method handle = manager.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        // A fresh manager instance built with the same intent handles it, separate from any
        // instance the screen started.
        handle.invoke(Robolectric.buildService(manager, intent).create().get(), intent);
        // The manager's local broadcast reaches the screen only once the looper idles.
        idle();
    }

    /** Opens a screen on a fresh install: no saved list, so the arrays are expanded and saved. */
    private <T extends Activity> T open(Class<T> screen, Class<? extends Service> manager, int tracks) throws Exception {
        // setup() takes the activity through create, start and resume, which is where the screen
        // sends its LOAD request.
        T activity = Robolectric.buildActivity(screen).setup().get();
        // The order is fixed: a fresh install has no saved list, so LOAD fails and only then does
        // the screen request EXPAND.
        runManager(manager, "action.LOAD");
        runManager(manager, "action.EXPAND");
        assertEquals(tracks, recycler(activity).getAdapter().getItemCount());
        return activity;
    }

    private static RecyclerView recycler(Activity activity) {
        RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
        // Measured and laid out by hand at a fixed 480 by 800, so the adapter binds view holders;
        // without a layout pass findViewHolderForAdapterPosition returns null.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 800);
        return recycler;
    }

    /** Tapping a row starts AudioService with PLAY and the row's index. */
    private void assertTapPlays(Activity activity, int position) {
        // The row must lie inside the 800-pixel layout, or no view holder exists and this throws a
        // NullPointerException.
        recycler(activity).findViewHolderForAdapterPosition(position).itemView.performClick();
        Intent play = nextStarted(AudioService.class);
        assertEquals(PKG + "audio.action.PLAY", play.getAction());
        // The -1 default keeps a missing extra apart from a real index 0.
        assertEquals(position, play.getIntExtra(PKG + "extra.TRACK_INDEX", -1));
    }

    /** With no item pending, dialog 3 gives way to the "unable to get track info" toast. */
    private void assertNoPendingItemToasts(Activity activity) {
        activity.showDialog(3);
        idle();
        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    private static String shown(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView text = (TextView) dialog.findViewById(id);
        // A hidden field gives null, so assertNull checks that the screen hid it rather than
        // showing empty text.
        return text.getVisibility() == View.VISIBLE ? text.getText().toString() : null;
    }

    /**
     * Builds the TrackInfo a tag read would deliver, so tests can call the listeners directly
     * without reading any file.
     */
    private static TrackInfo tags(String artist, String album, String year, String genre) {
        TrackInfo info = new TrackInfo();
        info.artist = artist;
        info.album = album;
        info.year = year;
        info.genre = genre;
        return info;
    }

    @Test
    public void audio564293() throws Exception {
        Audio564293 activity = open(Audio564293.class, Audio564293_PlaylistManager.class, 3);
        assertTapPlays(activity, 2);

        // The tags of a file track, the genre among them; the always empty lyrics stay hidden.
        AudioItem tone = Audio564293_PlaylistManager.getLoadedPlaylist().getItem(0);
        // Calls the listener as a finished tag read would; the item's own title and uri fill the
        // title and url fields, and the tags fill the rest.
        new Audio564293.DialogResultListener(activity, tone).onTrackInfoLoaded(tags("Mivorio", "Tones", "2024", "Ambient"));
        assertEquals("Low tone", shown(R.id.title_text));
        assertEquals("Ambient", shown(R.id.genre_text));
        assertEquals("tone_low.wav", shown(R.id.url_text));
        assertNull(shown(R.id.lyrics_text));
        assertNoPendingItemToasts(activity);

        // The next visit loads the saved list instead of expanding the arrays again.
        Audio564293 again = Robolectric.buildActivity(Audio564293.class).setup().get();
        // Only LOAD is expected this time: the file saved on the first visit is found, and the
        // null from nextStarted shows that no EXPAND followed.
        runManager(Audio564293_PlaylistManager.class, "action.LOAD");
        assertNull(nextStarted(Audio564293_PlaylistManager.class));
        assertEquals(3, recycler(again).getAdapter().getItemCount());
    }

    @Test
    public void audio564296() throws Exception {
        Audio564296 activity = open(Audio564296.class, Audio564296_PlaylistManager.class, 3);
        assertTapPlays(activity, 0);

        // Track info from the context menu: the asset's tags are read; this one has none.
        activity.onContextItemSelected(new RoboMenu(activity).add(6, 1, 0, "Track info"));
        ((AsyncTask<?, ?, ?>) activity.pendingTask).get(20, TimeUnit.SECONDS);
        // get only waits for the background read; the result reaches the dialog after the looper
        // idles.
        idle();
        assertEquals("Evening tone", shown(R.id.title_text));
        assertEquals("A brighter tone to end the day.", shown(R.id.description_text));
        // Both fields are hidden because the asset carries no tags.
        assertNull(shown(R.id.artist_text));
        assertNull(shown(R.id.year_text));

        // An asset that can't be opened shows the item's own fields.
        Audio564296_PlaylistManager.getCurrentPlaylist().getItem(0).uri = "missing.wav";
        activity.onContextItemSelected(new RoboMenu(activity).add(6, 0, 0, "Track info"));
        idle();
        assertEquals("Morning tone", shown(R.id.title_text));
        assertEquals("A calm tone to start the day.", shown(R.id.description_text));
        assertNoPendingItemToasts(activity);
    }

    @Test
    public void audio564297() throws Exception {
        Audio564297 activity = open(Audio564297.class, Audio564297_PlaylistManager.class, 3);
        assertTapPlays(activity, 1);

        AudioItem tone = Audio564297_PlaylistManager.getCurrentPlaylist().getItem(0);
        new Audio564297.DialogResultListener(activity, tone).onTrackInfoLoaded(tags("Mivorio", "Tones", "2024", null));
        assertEquals("Mivorio", shown(R.id.artist_text));
        assertEquals("2024", shown(R.id.year_text));
        // A file track's dialog hides the stream status field.
        assertNull(shown(R.id.shoutcast_text));

        // A stream whose status page failed is not asked again: track info from the context
        // menu shows its title and description at once.
        AudioItem stream = Audio564297_PlaylistManager.getCurrentPlaylist().getItem(2);
        // Reports a failed status page for the stream item with code -1, before the context menu
        // asks for its info.
        new Audio564297.TrackInfoProgressListener(activity, stream).onLoadFailed(stream.uri, -1);
        activity.onContextItemSelected(new RoboMenu(activity).add(6, 2, 0, "Track info"));
        idle();
        assertEquals("Mivorio stream", shown(R.id.title_text));
        assertEquals("The station's live programme.", shown(R.id.description_text));
        assertNoPendingItemToasts(activity);
    }

    @Test
    public void audio564298() throws Exception {
        // The stand-in hosts: the podcast feed, whose one episode takes its row, and the live stream.
        File feed = folder.newFile("feed.xml");
        // A feed with a single item; that item's enclosure becomes the screen's last row after
        // EXPAND.
        Files.write(feed.toPath(), ("<rss version=\"2.0\"><channel><item><title>Episode 1</title><description>The first"
                + " one.</description><enclosure url=\"http://podcast.mivorio.test/e1.mp3\" type=\"audio/mpeg\"/>"
                + "</item></channel></rss>").getBytes("UTF-8"));
        // The server is closed when the block ends, even when an assertion fails.
        try (StubHttpServer server = new StubHttpServer(folder.getRoot())) {
            // The bitrate of 128 and the song title set here reappear in the status dialog
            // asserted below.
            new StubLiveStream(new byte[] {0}, 128, "Night song").addTo(server);
            // Called before the screen opens, because the EXPAND request it triggers fetches the
            // feed.
            server.routeHttp();
            // Four rows in all, with the feed's one episode at index 3.
            Audio564298 activity = open(Audio564298.class, Audio564298_PlaylistManager.class, 4);
            assertEquals("Episode 1", Audio564298_PlaylistManager.getCurrentPlaylist().getItem(3).title);
            assertTapPlays(activity, 3);

            // Track info of the live stream: its status page, through the progress listener.
            activity.onContextItemSelected(new RoboMenu(activity).add(6, 2, 0, "Track info"));
            ((AsyncTask<?, ?, ?>) activity.pendingTask).get(20, TimeUnit.SECONDS);
            idle();
            // The title field joins the stream item's title and the current song with a blank
            // line.
            assertEquals("Mivorio on air\n\nNight song", shown(R.id.title_text));
            // Bitrate 128 comes from the live stream registered above; the listener counts match a
            // server no one has listened to.
            assertEquals("Server online\nListeners: 0 (0 unique)\nPeak listeners: 0\nMax listeners: 32\nBitrate: 128 kbps",
                    shown(R.id.shoutcast_text));

            // A file track's tags through the result listener; the stream's status is gone.
            AudioItem tone = Audio564298_PlaylistManager.getCurrentPlaylist().getItem(1);
            // This screen's result listener is a top-level class, not nested in the activity like
            // the others.
            new Audio564298DialogResultListener(activity, tone).onTrackInfoLoaded(tags("Mivorio", "Tones", "2023", null));
            assertEquals("Tones", shown(R.id.album_text));
            // Showing a file track's tags after the stream replaces the dialog, so the shoutcast
            // field is hidden again.
            assertNull(shown(R.id.shoutcast_text));
            assertNoPendingItemToasts(activity);
        }
    }
}
