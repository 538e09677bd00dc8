/*
 * Runs ItemDataLoader against a StubHttpServer that serves /7.html from a temporary folder,
 * created before and closed after each test. Each listener callback is written to calls, so a test
 * checks both the callback order and the thread each one ran on. load() runs the task for STREAM
 * and waits up to 20 s for its background work. It then idles the main looper so callbacks posted
 * there run before the assertions.
 */
package com.mivorio.dev842139.app1004651;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The live stream's status page (7.html) read through ItemDataLoader, and its failure codes. */
@RunWith(RobolectricTestRunner.class)
public class ItemDataLoaderTest {
    /**
     * The failure callback's first argument is compared with this exact string.
     */
    private static final String STREAM = "http://stream.mivorio.test:8000/live";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private StubHttpServer server;
    private final List<String> calls = new ArrayList<>();
    private ItemData loaded;

    @Before
    public void setUp() throws Exception {
        server = new StubHttpServer(folder.getRoot());
        server.routeHttp();
    }

    @After
    public void tearDown() {
        server.close();
    }

    private void load() throws Exception {
        ItemDataLoader task = new ItemDataLoader(new ItemDataLoader.LoadListener() {
            @Override
            public void onItemDataLoaded(ItemData data) {
                // "loaded" gets a suffix only when it is delivered off the main looper, so
                // "[loaded]" shows that success arrives on the UI thread.
                calls.add("loaded" + (Looper.myLooper() == Looper.getMainLooper() ? "" : " off the UI thread"));
                loaded = data;
            }

            @Override
            public void onLoadFailed(String html, int errorCode) {
                calls.add("failed " + html + " " + errorCode);
            }
        });
        task.execute(STREAM);
        // get blocks for at most 20 s and rethrows any failure of the background work; the idle
        // that follows runs the callbacks queued for the main thread.
        task.get(20, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void serveStatusPage(final String page) {
        // Answers with status 200 and text/html, and encodes the page as UTF-8.
        server.addHandler("/7.html", exchange -> StubHttpServer.send(exchange, 200, "text/html", page.getBytes("UTF-8")));
    }

    @Test
    public void statusLineFillsItemData() throws Exception {
        // The comma line gives, in order, current 5, status 1, peak 9, max 32, unique 7 and
        // bitrate 128. Everything after the sixth comma is the title, so the comma inside "Tones,
        // live" survives.
        serveStatusPage("<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>"
                + "5,1,9,32,7,128,Tones, live</body></html>");
        load();
        assertEquals("[loaded]", calls.toString());
        assertEquals(5, loaded.currentListeners);
        assertEquals(1, loaded.serverStatus);
        assertEquals(9, loaded.peakListeners);
        assertEquals(32, loaded.maxListeners);
        assertEquals(7, loaded.uniqueListeners);
        assertEquals(128, loaded.bitrate);
        assertEquals("Tones, live", loaded.getSongTitle());
    }

    @Test
    public void pageInAnotherFormatFailsWithMinus3ThenEmpty() throws Exception {
        serveStatusPage("<html><body>Welcome, listener</body></html>");
        load();
        // A failure reports -3, then onItemDataLoaded still runs with the shared ItemData.empty()
        // instance, which assertSame checks.
        assertEquals("[failed " + STREAM + " -3, loaded]", calls.toString());
        assertSame(ItemData.empty(), loaded);
    }

    @Test
    public void noAnswerFailsWithMinus1ThenEmpty() throws Exception {
        // Closing the exchange without a response leads to code -1.
        server.addHandler("/7.html", exchange -> exchange.close());  // the connection ends unanswered
        load();
        assertEquals("[failed " + STREAM + " -1, loaded]", calls.toString());
        assertSame(ItemData.empty(), loaded);
    }
}
