/*
 * Runs the two tag-reading AsyncTasks against Robolectric's metadata retriever shadow, which is
 * seeded with tags or an exception for a given data source. The listener records each delivered
 * TrackInfo and asserts that it runs on the main looper. finish waits for the background work and
 * then idles the main looper, so exactly one result should arrive per task.
 */
package com.mivorio.dev842139.app1004651;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** The tag reads deliver a TrackInfo, or null for a file that can't be read, on the UI thread. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {
    private final List<TrackInfo> results = new ArrayList<>();
    /**
     * Fails the test if a result is delivered off the main thread.
     */
    private final DialogListener listener = new DialogListener() {
        @Override
        public void onTrackInfoLoaded(TrackInfo info) {
            assertTrue(Looper.myLooper() == Looper.getMainLooper());
            results.add(info);
        }
    };

    private void finish(AsyncTask<?, Void, TrackInfo> task) throws Exception {
        // get only waits for the background read; the posted result is delivered at the idle that
        // follows.
        task.get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void assetTagsAreRead() throws Exception {
        // the screens open an asset track as <playlist folder>/<uri>
        AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets().openFd("Audio564299/chime.ogg");
        // Must equal the source the task builds from the same descriptor, offset and length, or
        // the shadow has no tags to return.
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Mivorio");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Soundboard tones");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2026");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_GENRE, "Tone");

        AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
        task.execute(afd);
        finish(task);

        assertEquals(1, results.size());
        TrackInfo info = results.get(0);
        assertEquals("Mivorio", info.artist);
        assertEquals("Soundboard tones", info.album);
        assertEquals("2026", info.year);
        assertEquals("Tone", info.genre);
    }

    @Test
    public void unreadableRemoteFileGivesNull() throws Exception {
        String uri = "http://podcast.mivorio.test/episode1.ogg";
        // Keyed by the uri with empty headers, so the task's read of this uri throws.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(uri, new HashMap<String, String>()),
                new IllegalArgumentException("not an audio file"));

        RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
        task.execute(uri);
        finish(task);

        assertEquals(1, results.size());
        // The failed read is delivered as null, not as an exception.
        assertNull(results.get(0));
    }
}
