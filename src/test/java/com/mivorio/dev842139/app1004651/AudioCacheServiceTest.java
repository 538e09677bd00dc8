/*
 * Drives AudioCacheService end to end under Robolectric. Each test opens a service the way a bound
 * screen would, feeds it start intents or direct calls, and then runs every helper service it
 * started until that helper stops itself. Downloads are fetched from a stub HTTP server that is
 * given a temporary folder. Every local cache broadcast is reduced to a short name in events, so
 * assertions can compare whole event sequences. Saved index files are read back from app storage,
 * and tearDown unregisters the receiver and empties the static cache registry after every test.
 */
package com.mivorio.dev842139.app1004651;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * AudioCacheService started with the intents the screens send and called as a bound screen calls it;
 * the helper services it starts run as started services, the downloads come from the stub server.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix shared by every action, broadcast and extra name, so P + "extra.FROM_URI" is the full
     * extra key.
     */
    private static final String P = "com.mivorio.dev842139.app1004651.";
    private static final String TONE = "http://media.example.test/audio/tone.mp3";
    private static final String OTHER = "http://other.example.test/audio/tone.mp3";
    private static final String OWN = "Audio564299_cache.dat", SHARED = "audio_cache.dat";
    /**
     * runStarted drives these helpers to completion; any other started service, such as a playback
     * intent, is only collected in others.
     */
    private static final List<String> HELPERS = List.of(P + "FileDownloader", P + "AudioCacheLoader",
            P + "AudioCacheSaver", P + "AudioCacheUpdater");

    @Rule public TemporaryFolder web = new TemporaryFolder();
    /**
     * Filled with i cast to a byte, a pattern that repeats every 256 bytes (index 300 holds 44),
     * so a truncated or shifted copy fails assertArrayEquals.
     */
    private final byte[] tone = new byte[150000];
    private StubHttpServer server;
    private Application app;
    private ServiceController<AudioCacheService> controller;
    /**
     * Broadcast names in arrival order, with the action prefix cut off and STATUS_CHANGE rewritten
     * as STATUS: plus the state.
     */
    private final List<String> events = new ArrayList<>();
    private final List<Intent> others = new ArrayList<>();
    /**
     * FILE extra of the latest ERROR broadcast; the error tests expect it to carry the failure
     * text.
     */
    private String errorText;
    private BroadcastReceiver receiver;
    private final List<ServiceController<AudioCacheService>> services = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        new File(web.getRoot(), "audio").mkdir();
        for (int i = 0; i < tone.length; i++)
            tone[i] = (byte) i;
        Files.write(new File(web.getRoot(), "audio/tone.mp3").toPath(), tone);
        Files.write(new File(web.getRoot(), "audio/page.html").toPath(), "<html></html>".getBytes("UTF-8"));
        server = new StubHttpServer(web.getRoot());
        server.routeHttp();
        // Every test starts with mounted storage; noDownloadWithoutMountedStorageOrANetwork
        // unmounts it to check that downloads are refused.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] { "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "STATUS_CHANGE", "SAVED" })
            filter.addAction(P + "AudioCache.broadcast." + name);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Cutting the prefix turns the full DOWNLOADED action into "DOWNLOADED", and a
                // status change carrying QUEUED into "STATUS:QUEUED".
                String name = intent.getAction().substring((P + "AudioCache.broadcast.").length());
                if (name.equals("STATUS_CHANGE"))
                    name = "STATUS:" + intent.getStringExtra(P + "extra.STATUS");
                if (name.equals("ERROR"))
                    errorText = intent.getStringExtra(P + "extra.FILE");
                events.add(name);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        server.close();
        // LocalBroadcastManager is a process-wide singleton: take this test's receivers off it.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        // Destroys every service that open created, not only the latest one held in controller.
        for (ServiceController<AudioCacheService> service : services)
            service.destroy();
        // The registry is static: forget the caches as a new process would.
        for (String name : new String[] { OWN, SHARED, "first.dat", "second.dat" })
            AudioCacheService.registerCache(name, null);
    }

    /** A new service that a screen has bound: it names the shared and its own index file. */
    private AudioCacheService open(String shared, String own) throws Exception {
        controller = Robolectric.buildService(AudioCacheService.class).create();
        services.add(controller);
        AudioCacheService service = controller.get();
        // With shared null nothing is queued for merging, and only the own index is selected.
        if (shared != null)
            service.queueMergeAndDelete(shared);
        service.selectFile(own);
        // Running the started helpers here lets loading and merging finish before the test acts,
        // and clearing events afterwards leaves each test only its own broadcasts.
        runStarted();
        events.clear();
        return service;
    }

    /**
     * Delivers an AudioCache action the way startService would, always with start id 1.
     */
    private void start(String action, String uri) {
        controller.withIntent(new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class)
                .putExtra(P + "extra.FROM_URI", uri)).startCommand(0, 1);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls every 5 ms for at most 2000 rounds, about ten seconds, idling the main looper each
        // round so that results posted back from worker threads get delivered; fails if the
        // condition is still false at the end.
        for (int i = 0; i < 2000 && !done.getAsBoolean(); i++) {
            Thread.sleep(5);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /** Runs each helper service the app started until it stops itself, as Android would; keeps the rest. */
    private void runStarted() throws Exception {
        idle();
        // The idle after each helper lets its results run on the main looper, so any intents they
        // start are queued before the next poll; the loop ends only when no started intent is
        // left.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; idle()) {
            String name = intent.getComponent().getClassName();
            if (!HELPERS.contains(name)) {
                others.add(intent);
                continue;
            }
            ServiceController<? extends Service> helper = Robolectric.buildService(
                    Class.forName(name).asSubclass(Service.class), intent).create().startCommand(0, 1);
            // Waiting for stopSelf means the helper's work is done before it is destroyed and the
            // next intent is taken.
            waitFor(() -> shadowOf(helper.get()).isStoppedBySelf());
            helper.destroy();
        }
    }

    /**
     * Leaves uri downloaded and saved, with the events of that first download cleared.
     */
    private AudioCacheService openAndDownload(String shared, String own, String uri) throws Exception {
        AudioCacheService service = open(shared, own);
        start("DOWNLOAD", uri);
        runStarted();
        events.clear();
        return service;
    }

    @Test
    public void downloadStoresTheFileAndSavesTheIndex() throws Exception {
        AudioCacheService service = open(SHARED, OWN);
        start("DOWNLOAD", TONE);
        runStarted();

        // The stored file must be a byte-for-byte copy placed directly in the cache directory.
        File file = new File(service.getFilePath(TONE));
        assertArrayEquals(tone, Files.readAllBytes(file.toPath()));
        assertEquals(new File(service.getCacheDirPath()), file.getParentFile());
        assertEquals(CacheItem.State.DOWNLOADED, service.getItem(TONE).state);
        assertTrue(service.getItem(TONE).downloaded);
        assertEquals(List.of("STATUS:QUEUED", "STATUS:DOWNLOADING", "DOWNLOADING", "STATUS:DOWNLOADED", "DOWNLOADED", "SAVED"), events);
        // The index in app storage must name the stored file and record its DOWNLOADED state.
        String index = new String(Files.readAllBytes(app.getFileStreamPath(OWN).toPath()), "UTF-8");
        assertTrue(index, index.contains(file.getName()) && index.contains("DOWNLOADED"));
    }

    @Test
    public void autoplayIntentIsSentWhenTheFileIsThere() throws Exception {
        AudioCacheService service = open(SHARED, OWN);
        PendingIntent play = PendingIntent.getService(app, 7,
                new Intent(P + "AudioService.action.PLAY", null, app, AudioService.class), 0);
        controller.withIntent(new Intent(P + "AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class)
                .putExtra(P + "extra.FROM_URI", TONE).putExtra(P + "extra.AUTOPLAY", true)
                .putExtra(P + "extra.AUTOPLAY_INTENT", play)).startCommand(0, 1);
        // The start command alone sends nothing; the play intent goes out only once the downloader
        // has run and the file exists.
        assertTrue(others.isEmpty());

        runStarted();
        assertEquals(1, others.size());
        assertEquals(P + "AudioService.action.PLAY", others.get(0).getAction());
        assertTrue(new File(service.getFilePath(TONE)).isFile());
    }

    @Test
    public void downloadFinishingAfterAFileSwitchIsRecordedInItsOwnIndex() throws Exception {
        AudioCacheService service = open(null, "first.dat");
        PendingIntent play = PendingIntent.getService(app, 7, new Intent(app, AudioService.class), 0);
        service.download(TONE, false, true, play);
        // The selection switches while the download is still queued; the finished item must be
        // recorded in first.dat, not in the newly selected index.
        service.selectFile("second.dat");
        runStarted();

        assertTrue(events.toString(), events.contains("DOWNLOADED"));
        assertEquals(1, others.size());
        assertFalse(service.hasItem(TONE));
        assertTrue(AudioCacheMap.read(app, "first.dat").isStored(TONE));
    }

    @Test
    public void cachedUrlIsNotDownloadedAgainAndAQueuedDownloadCanBeCancelled() throws Exception {
        AudioCacheService service = openAndDownload(SHARED, OWN, TONE);
        // A second download of a stored URL answers at once with NONE and ALREADY_IN_CACHE and
        // starts no helper.
        start("DOWNLOAD", TONE);
        idle();
        assertEquals(List.of("STATUS:NONE", "ALREADY_IN_CACHE"), events);
        assertNull(shadowOf(app).getNextStartedService());

        // The downloader is busy with a slow answer while OTHER waits in its queue.
        CountDownLatch slow = new CountDownLatch(1);
        // The handler holds its answer until slow is counted down, which keeps the downloader
        // busy.
        server.addHandler("/slow/", exchange -> {
            try {
                slow.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            StubHttpServer.send(exchange, 200, "audio/mpeg", tone);
        });
        service.download("http://media.example.test/slow/a.mp3");
        service.download(OTHER);
        // Cancelling a URL that is still only queued leaves it QUEUED until the downloader reaches
        // it.
        service.cancelDownload(OTHER);
        assertEquals(CacheItem.State.QUEUED, service.getItem(OTHER).state);
        ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class).create();
        // The cache service started the downloader three times; all three intents go to one
        // instance with start ids 1 to 3, as Android would deliver them.
        for (int id = 1; id <= 3; id++)
            downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, id);
        slow.countDown();
        // A stop-self id of 3 shows the downloader stopped after handling its last start.
        waitFor(() -> shadowOf(downloader.get()).getStopSelfId() == 3);
        downloader.destroy();
        runStarted();

        assertEquals(CacheItem.State.CANCELLED, service.getItem(OTHER).state);
        assertFalse(new File(service.getFilePath(OTHER)).exists());
        assertTrue(service.isStored("http://media.example.test/slow/a.mp3"));
    }

    @Test
    public void aCachedUrlRaisesNoDownloadCountSoTheNextDownloadEndsTheForeground() throws Exception {
        AudioCacheService service = openAndDownload(SHARED, OWN, TONE);
        start("DOWNLOAD", TONE);
        // TONE is already cached and adds no running download, so when OTHER finishes nothing is
        // left running and the service must leave the foreground.
        start("DOWNLOAD", OTHER);
        runStarted();

        assertEquals(List.of("STATUS:NONE", "ALREADY_IN_CACHE", "STATUS:QUEUED", "STATUS:DOWNLOADING", "DOWNLOADING",
                "STATUS:DOWNLOADED", "DOWNLOADED", "SAVED"), events);
        assertTrue(shadowOf(service).isForegroundStopped());
        String index = new String(Files.readAllBytes(app.getFileStreamPath(OWN).toPath()), "UTF-8");
        assertTrue(index, index.contains(new File(service.getFilePath(TONE)).getName())
                && index.contains(new File(service.getFilePath(OTHER)).getName()));
    }

    @Test
    public void deleteRemovesACachedFileAndIgnoresAnUnknownUrl() throws Exception {
        AudioCacheService service = openAndDownload(SHARED, OWN, TONE);
        File file = new File(service.getFilePath(TONE));
        // Deleting a local file needs no network.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        start("DELETE", TONE);
        waitFor(() -> events.contains("DELETED"));
        assertFalse(file.exists());
        assertEquals(CacheItem.State.NONE, service.getItem(TONE).state);
        assertFalse(service.getItem(TONE).downloaded);
        assertEquals(List.of("STATUS:NONE", "DELETED"), events);

        events.clear();
        // An unknown URL produces no broadcast and adds no item.
        start("DELETE", OTHER);
        runStarted();
        assertTrue(events.isEmpty());
        assertFalse(service.hasItem(OTHER));
    }

    @Test
    public void htmlAnswerAndUnreachableHostGiveAnErrorAndNoFile() throws Exception {
        AudioCacheService service = open(SHARED, OWN);
        String page = "http://media.example.test/audio/page.html";
        start("DOWNLOAD", page);
        runStarted();
        assertEquals(CacheItem.State.ERROR, service.getItem(page).state);
        assertTrue(events.toString(), events.contains("ERROR") && errorText.contains("text/html"));
        // The HTML answer is rejected with its content type in the error text and leaves nothing
        // in the cache directory.
        assertEquals(0, new File(service.getCacheDirPath()).list().length);

        int closedPort;
        // Binding port 0 on loopback and then closing the socket yields a port that nothing
        // listens on any more.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }
        // With the proxy port set to that closed port, the download cannot connect; it must end in
        // ERROR with a non-empty message and no file.
        System.setProperty("http.proxyPort", String.valueOf(closedPort));
        events.clear();
        start("DOWNLOAD", TONE);
        runStarted();
        assertEquals(CacheItem.State.ERROR, service.getItem(TONE).state);
        assertTrue(events.contains("ERROR") && errorText.length() > 0);
        assertEquals(0, new File(service.getCacheDirPath()).list().length);
    }

    @Test
    public void indexSurvivesARestartAndMergingTheSharedOneKeepsBoth() throws Exception {
        // An older start kept TONE in the shared index, a later one OTHER in the screen's own.
        openAndDownload(null, SHARED, TONE);
        // Destroying the service and clearing its registry entry forces the next open to read its
        // index from disk, as after a restart.
        controller.destroy();
        AudioCacheService.registerCache(SHARED, null);
        openAndDownload(null, OWN, OTHER);
        controller.destroy();
        AudioCacheService.registerCache(OWN, null);

        // Opening with SHARED queued for merging must find both URLs; the shared file is deleted
        // once the merge is done.
        AudioCacheService service = open(SHARED, OWN);
        assertTrue(service.isStored(TONE) && service.isStored(OTHER));
        waitFor(() -> !app.getFileStreamPath(SHARED).exists());
        controller.destroy();
        runStarted();
        AudioCacheService.registerCache(OWN, null);

        // After one more restart, the own index alone must still hold both URLs, and TONE's file
        // must still be on disk.
        service = open(SHARED, OWN);
        assertTrue(service.isStored(TONE) && service.isStored(OTHER));
        assertTrue(new File(service.getFilePath(TONE)).isFile());
    }

    @Test
    public void noDownloadWithoutMountedStorageOrANetwork() throws Exception {
        AudioCacheService service = open(SHARED, OWN);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        // download returns false with unmounted storage, and again with no active network; neither
        // call starts a helper or records an item.
        assertFalse(service.download(TONE));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(service.download(TONE));
        assertNull(shadowOf(app).getNextStartedService());
        assertFalse(service.hasItem(TONE));
    }

    @Test
    public void aFullCacheEvictsTheLeastRecentlyUsedItemAndDeletesItsFile() throws Exception {
        List<String> evicted = new ArrayList<>();
        // Capacity two; the listener records each evicted key together with whether its file was
        // deleted.
        AudioCacheMap cache = new AudioCacheMap(2, (key, path, deleted) -> evicted.add(key + " " + deleted));
        new File(cache.getCacheDir()).mkdirs();
        for (String uri : new String[] { TONE, OTHER }) {
            cache.setFileName(uri, cache.createFileName(uri));
            cache.setDownloaded(uri, true);
            Files.write(new File(cache.getFilePath(uri)).toPath(), tone);
        }
        File otherFile = new File(cache.getFilePath(OTHER));
        // Reading TONE makes it the most recently used entry, which leaves OTHER as the oldest.
        cache.getItem(TONE);
        // A third entry exceeds the capacity of two, so OTHER is evicted and its file deleted
        // while TONE's file stays.
        cache.setStatus("http://third.example.test/a.mp3", CacheItem.State.QUEUED);
        assertEquals(List.of(OTHER + " true"), evicted);
        assertFalse(cache.hasItem(OTHER) || otherFile.exists());
        assertTrue(new File(cache.getFilePath(TONE)).exists());
    }
}
