/*
 * Exercises six playlist managers by calling each one's onHandleIntent directly. Every local
 * broadcast a request sends is recorded as "NAME:STATUS". Subclasses swap getResources for one
 * that answers the small array ids in ARRAYS, so expansion reads test data. A stub HTTP server
 * serves a feed file from a temporary folder for the podcast entry. start must run first in each
 * test, because intent, expand, load and handle all use the prefix and manager it sets. roundTrip
 * expands and saves a list, then loads it back and compares.
 */
package com.mivorio.dev842139.app1004651;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The six playlist managers, driven by the intents the screens send; the feed comes from the stub server. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagersTest {
    private static final String P = "com.mivorio.dev842139.app1004651.";
    /**
     * Shared prefix for the managers' extras, STATUS and FILENAME among them.
     */
    private static final String X = P + "PlaylistManager.extra.";
    /**
     * Small ints passed in the *_RES_ID extras in place of real array ids; only testArrays
     * resolves them.
     */
    private static final int FILES = 1, TITLES = 2, DESCRIPTIONS = 3, TYPES = 4, BAD_FILES = 5;
    private static final Map<Integer, String[]> ARRAYS = new HashMap<>();
    static {
        // Entries are matched by index across FILES, TITLES, DESCRIPTIONS and TYPES; the second
        // entry is a podcast feed that expands into its episodes.
        ARRAYS.put(FILES, new String[] { "tone_a.ogg", "http://feeds.example.test/feed.xml", "http://radio.example.test/live" });
        // Same as FILES except the feed path, which names no file in the served folder, so
        // fetching it fails.
        ARRAYS.put(BAD_FILES, new String[] { "tone_a.ogg", "http://feeds.example.test/missing.xml", "http://radio.example.test/live" });
        ARRAYS.put(TITLES, new String[] { "Tone A", "The podcast", "Radio" });
        ARRAYS.put(DESCRIPTIONS, new String[] { "A tone", "Episodes", "Live" });
        ARRAYS.put(TYPES, new String[] { "asset", "podcast", "stream" });
    }
    /**
     * Three items, where the middle one has no enclosure and is dropped, so the feed contributes
     * two episode rows.
     */
    private static final String FEED = "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Feed</title>"
            + "<item><title>Episode 1</title><description>First</description>"
            + "<enclosure url=\"http://media.example.test/ep1.mp3\" type=\"audio/mpeg\" length=\"3\"/></item>"
            + "<item><title>No audio</title></item>"
            + "<item><title>Episode 2</title><enclosure url=\"http://media.example.test/ep2.mp3\" type=\"audio/mpeg\"/></item>"
            + "</channel></rss>";

    /** Test data instead of the screens' R.array ids: each manager reads its arrays from these. */
    static Resources testArrays(Resources base) {
        // Built over the same assets, metrics and configuration; any id not in ARRAYS falls
        // through to the real resources.
        return new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
            @Override
            public String[] getStringArray(int id) {
                return ARRAYS.containsKey(id) ? ARRAYS.get(id) : super.getStringArray(id);
            }
        };
    }

    /**
     * Each subclass only overrides getResources; the parent's static playlist accessors stay
     * shared, so the tests read results through the parent classes.
     */
    public static class M293 extends Audio564293_PlaylistManager { @Override public Resources getResources() { return testArrays(super.getResources()); } }
    public static class M296 extends Audio564296_PlaylistManager { @Override public Resources getResources() { return testArrays(super.getResources()); } }
    public static class M297 extends Audio564297_PlaylistManager { @Override public Resources getResources() { return testArrays(super.getResources()); } }
    public static class M298 extends Audio564298_PlaylistManager { @Override public Resources getResources() { return testArrays(super.getResources()); } }
    public static class M299 extends Audio564299_PlaylistManager { @Override public Resources getResources() { return testArrays(super.getResources()); } }
    public static class M309 extends Audio564309_PlaylistManager { @Override public Resources getResources() { return testArrays(super.getResources()); } }

    @Rule public TemporaryFolder web = new TemporaryFolder();
    private StubHttpServer server;
    /**
     * Broadcasts in the order received; tests clear it between phases.
     */
    private final List<String> events = new ArrayList<>();
    private Context app;
    private String prefix;
    private IntentService manager;

    @Before
    public void setUp() throws Exception {
        // Written into the folder the server serves, so the feed entry in FILES resolves to this
        // content.
        Files.write(web.newFile("feed.xml").toPath(), FEED.getBytes("UTF-8"));
        server = new StubHttpServer(web.getRoot());
        server.routeHttp();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        // Closed after every test so each setUp gets a fresh server.
        server.close();
    }

    private void start(String screen, Class<? extends IntentService> managerClass) {
        // For "Audio564309" this gives the package, then Audio564309.PlaylistManager., the start
        // of every action and broadcast name.
        prefix = P + screen + ".PlaylistManager.";
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR" }) {
            filter.addAction(prefix + "broadcast." + name);
        }
        // Lets broadcasts that carry the default category still match this filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Strips the prefix and "broadcast.", so a successful save records
                // "PLAYLIST_SAVED:null" because no STATUS extra is sent.
                events.add(intent.getAction().substring(prefix.length() + "broadcast.".length())
                        + ":" + intent.getStringExtra(X + "STATUS"));
            }
        }, filter);
        // Created without onStartCommand; each request then goes through handle.
        manager = Robolectric.buildService(managerClass).create().get();
    }

    private Intent intent(String action, String filename) {
        // An explicit intent for the manager's concrete subclass; the filename may be null, as
        // saveNeedsAFileName sends.
        return new Intent(prefix + "action." + action, null, app, manager.getClass()).putExtra(X + "FILENAME", filename);
    }

    // What each screen does: hand the shell to the manager, then EXPAND its arrays with save.
    private void expand(Consumer<Playlist> setShell, int filesId, String filename) {
        // An empty shell with name and owner set, placed in the manager's static slot before
        // EXPAND fills it with tracks.
        Playlist.PlaylistExpander shell = new Playlist.PlaylistExpander(app);
        shell.name = "Audio564309/playlist_5";
        shell.ownerClassName = P + "Audio564309";
        setShell.accept(shell.build());
        // The ids here are the ARRAYS keys; SAVE_AFTER_EXPANDING makes one request send both
        // EXPANDED and SAVED.
        handle(intent("EXPAND", filename).putExtra(X + "FILES_RES_ID", filesId).putExtra(X + "TITLES_RES_ID", TITLES)
                .putExtra(X + "DESCRIPTIONS_RES_ID", DESCRIPTIONS).putExtra(X + "TRACK_TYPES_RES_ID", TYPES)
                .putExtra(X + "SAVE_AFTER_EXPANDING", true));
    }

    private void load(String filename) {
        // 86400000 ms is one day; staleFileIsNotLoaded backdates savedAt by two days to pass it.
        handle(intent("LOAD", filename).putExtra(X + "MAX_AGE_MILLISECS", 86400000L));
    }

    private void handle(Intent intent) {
        try {
            // Looked up on IntentService, where it is declared; invoke still dispatches to the
            // manager's own override.
            java.lang.reflect.Method m = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
            m.setAccessible(true);
            m.invoke(manager, intent);
        } catch (ReflectiveOperationException e) {
            // Reflection failures, including an exception thrown inside the manager, become a test
            // failure.
            throw new AssertionError(e);
        }
        // Local broadcasts are delivered to the receiver only once the looper idles.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<String> uris(Playlist p) {
        List<String> list = new ArrayList<>();
        for (int i = 0; i < p.size(); i++) {
            // Yields strings such as "ASSET tone_a.ogg", so order, type and uri are compared
            // together.
            list.add(p.getItem(i).type + " " + p.getUri(i));
        }
        return list;
    }

    private void roundTrip(String screen, Class<? extends IntentService> managerClass, Consumer<Playlist> setShell, Supplier<Playlist> get) {
        start(screen, managerClass);
        expand(setShell, FILES, "list.json");
        // Exactly these two in this order, with no status extra on either.
        assertEquals(List.of("PLAYLIST_EXPANDED:null", "PLAYLIST_SAVED:null"), events);
        Playlist expanded = get.get();
        // The podcast row is replaced by its two episodes in feed order, so the stream moves from
        // index 2 to index 3.
        assertEquals(List.of("ASSET tone_a.ogg", "URL http://media.example.test/ep1.mp3", "URL http://media.example.test/ep2.mp3",
                "STREAM http://radio.example.test/live"), uris(expanded));
        assertEquals("Episode 1", expanded.getItem(1).title);
        // The folder is the part of the shell's name before the slash.
        assertEquals("Audio564309", expanded.folder);
        assertEquals(P + "Audio564309", expanded.ownerClassName);
        // The save went to the app's files directory under the given filename.
        assertTrue(new File(app.getFilesDir(), "list.json").isFile());

        events.clear();
        load("list.json");
        assertEquals(List.of("PLAYLIST_LOADED:null"), events);
        Playlist loaded = get.get();
        assertEquals(uris(expanded), uris(loaded));
        assertEquals(expanded.name, loaded.name);
        // Loading also registers the list with AudioService under its id.
        assertEquals(loaded, AudioService.getLoadedPlaylist(loaded.id));
    }

    @Test
    public void audio564293RoundTrip() {
        roundTrip("Audio564293", M293.class, Audio564293_PlaylistManager::setLoadedPlaylist, Audio564293_PlaylistManager::getLoadedPlaylist);
    }

    @Test
    public void audio564296RoundTrip() {
        roundTrip("Audio564296", M296.class, Audio564296_PlaylistManager::setCurrentPlaylist, Audio564296_PlaylistManager::getCurrentPlaylist);
    }

    @Test
    public void audio564297RoundTrip() {
        roundTrip("Audio564297", M297.class, Audio564297_PlaylistManager::setCurrentPlaylist, Audio564297_PlaylistManager::getCurrentPlaylist);
    }

    @Test
    public void audio564298RoundTrip() {
        roundTrip("Audio564298", M298.class, Audio564298_PlaylistManager::setCurrentPlaylist, Audio564298_PlaylistManager::getCurrentPlaylist);
    }

    @Test
    public void audio564299RoundTrip() {
        // This manager keeps its list through setSharedPlaylist and getSharedPlaylist rather than
        // the current playlist accessors.
        roundTrip("Audio564299", M299.class, Audio564299_PlaylistManager::setSharedPlaylist, Audio564299_PlaylistManager::getSharedPlaylist);
    }

    @Test
    public void audio564309RoundTrip() {
        roundTrip("Audio564309", M309.class, Audio564309_PlaylistManager::setCurrentPlaylist, Audio564309_PlaylistManager::getCurrentPlaylist);
    }

    @Test
    public void staleFileIsNotLoaded() throws Exception {
        start("Audio564309", M309.class);
        expand(Audio564309_PlaylistManager::setCurrentPlaylist, FILES, "old.json");
        File file = new File(app.getFilesDir(), "old.json");
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        // Rewrites the saved timestamp to two days ago, past the one-day MAX_AGE that load sends.
        json.put("savedAt", System.currentTimeMillis() - 2 * 86400000L);
        Files.write(file.toPath(), json.toString().getBytes("UTF-8"));
        events.clear();
        load("old.json");
        assertEquals(List.of("PLAYLIST_NOT_LOADED:STALE"), events);
        // The manager also keeps STALE as its status, readable after the broadcast.
        assertEquals(PlaylistStatus.STALE, Audio564309_PlaylistManager.getStatus(manager));
    }

    @Test
    public void missingFileIsNotFound() {
        start("Audio564296", M296.class);
        // No file was ever saved under this name, so the load reports NOT_FOUND.
        load("none.json");
        assertEquals(List.of("PLAYLIST_NOT_LOADED:NOT_FOUND"), events);
    }

    @Test
    public void saveNeedsAFileName() {
        start("Audio564299", M299.class);
        // A list with id "id" and no tracks is enough for SAVE.
        Audio564299_PlaylistManager.setSharedPlaylist(new Playlist.PlaylistExpander("id", "Audio564299/list").build());
        handle(intent("SAVE", "saved.json"));
        // A null filename ends in ERROR with ERROR_SAVING, while the first save still wrote its
        // file.
        handle(intent("SAVE", null));
        assertEquals(List.of("PLAYLIST_SAVED:null", "ERROR:ERROR_SAVING"), events);
        assertTrue(new File(app.getFilesDir(), "saved.json").isFile());
    }

    @Test
    public void cancelEndsTheLoad() {
        start("Audio564309", M309.class);
        // Sent through onStartCommand, unlike the other requests; the LOAD handled after it then
        // ends with CANCELLED_LOADING.
        manager.onStartCommand(intent("CANCEL", null), 0, 1);
        load("list.json");
        assertEquals(List.of("ERROR:CANCELLED_LOADING"), events);
        assertEquals(PlaylistStatus.CANCELLED_LOADING, Audio564309_PlaylistManager.getStatus(manager));
        // After the cancel the manager reports itself idle.
        assertFalse(Audio564309_PlaylistManager.isLoadingOrExpanding(manager));
    }

    @Test
    public void badFeedLeavesTheOtherTracks() {
        start("Audio564297", M297.class);
        // The feed fetch fails here, yet expansion and saving still both report success.
        expand(Audio564297_PlaylistManager::setCurrentPlaylist, BAD_FILES, "bad.json");
        assertEquals(List.of("PLAYLIST_EXPANDED:null", "PLAYLIST_SAVED:null"), events);
        // The podcast row is dropped whole, and the other two keep their order.
        assertEquals(List.of("ASSET tone_a.ogg", "STREAM http://radio.example.test/live"),
                uris(Audio564297_PlaylistManager.getCurrentPlaylist()));
    }
}
