/*
 * Checks Playlist navigation under the repeat and shuffle modes, and that an AudioItem keeps its
 * fields through a Parcel. threeTracks builds a fresh list in which each track's uri, title and
 * description are all "a", "b" or "c".
 */
package com.mivorio.dev842139.app1004651;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private static final Playlist.AdvanceReason MANUAL = Playlist.AdvanceReason.MANUAL;

    private static Playlist threeTracks() {
        String[] names = { "a", "b", "c" };
        // Types asset, url and stream, one per track in that order.
        return new Playlist.PlaylistExpander("id", "Audio564299/list")
                .expand(names, names, names, new String[] { "asset", "url", "stream" }).build();
    }

    @Test
    public void nextAndPreviousFollowRepeatMode() {
        Playlist p = threeTracks();
        // On a new list next returns the first track, so the current index starts before 0.
        assertEquals("a", p.next(MANUAL).uri);
        assertEquals("b", p.next(MANUAL).uri);
        assertEquals("c", p.next(MANUAL).uri);
        // Past the end with no repeat, next gives null and the index stays on the last track.
        assertNull(p.next(MANUAL));
        assertEquals(2, p.getCurrentIndex());
        assertEquals("b", p.previous().uri);

        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.setCurrentIndex(2);
        // ALL_TRACKS wraps both ways: next from index 2 gives "a", and previous from "a" gives
        // "c".
        assertEquals("a", p.next(MANUAL).uri);
        assertEquals("c", p.previous().uri);

        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        p.setCurrentIndex(0);
        // ONE_TRACK repeats the track only on an AUTOMATIC advance; a MANUAL next still moves on.
        assertEquals("a", p.next(Playlist.AdvanceReason.AUTOMATIC).uri);
        assertEquals("b", p.next(MANUAL).uri);
    }

    @Test
    public void shuffleVisitsEveryTrackOnceFromTheCurrentOne() {
        Playlist p = threeTracks();
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.setCurrentIndex(1);
        // Shuffling from index 1 keeps the current track first; the two nexts then cover the
        // remaining two.
        p.shuffle();
        Set<String> seen = new HashSet<>();
        seen.add(p.getCurrentItem().uri);
        seen.add(p.next(MANUAL).uri);
        seen.add(p.next(MANUAL).uri);
        assertEquals(Set.of("a", "b", "c"), seen);
        assertNull(p.next(MANUAL));
        // shuffle leaves getItem order as built; only the playing order changes.
        assertEquals("c", p.getItem(2).uri);
    }

    @Test
    public void audioItemSurvivesAParcel() {
        AudioItem item = new AudioItem("Title", "http://media.example.test/ep1.mp3", "Desc", AudioItem.Type.URL);
        item.artist = "Artist";
        item.album = "Album";
        item.year = "2001";
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        // The read must start from the beginning of the data just written.
        parcel.setDataPosition(0);
        AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        assertTrue(copy.isSameTrack(item));
        assertTrue(copy.isDownloadable());
        // The shoutcast field was never set, so it comes back null.
        assertEquals("Title|Desc|Artist|Album|2001|null",
                copy.title + "|" + copy.description + "|" + copy.artist + "|" + copy.album + "|" + copy.year + "|" + copy.shoutcast);
    }
}
