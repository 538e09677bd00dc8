/*
 * Holds an ordered list of AudioItems with a current index and a shuffle permutation, and moves
 * through them with next and previous according to the repeat and shuffle modes. PlaylistExpander
 * turns parallel resource arrays into tracks, fetching podcast RSS feeds into one track per
 * enclosure, and build() makes the Playlist, shuffling it once if asked. PlaylistLoader writes a
 * Playlist's text fields, modes and tracks to a private JSON file and reads them back in two
 * steps, loadHeader then readPlaylist. Both helpers report their progress through a volatile
 * LoadState that a cancel can set from another thread.
 */
package com.mivorio.dev842139.app1004651;

import android.content.Context;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A list of tracks with its metadata, play order, current track and modes. PlaylistExpander builds
 * one from the track arrays; PlaylistLoader saves it as JSON in the app's files folder and reads
 * it back.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum UpdateMode { AUTOMATIC }

    /** Why next() is called: MANUAL always moves on, AUTOMATIC (a track ended) repeats ONE_TRACK. */
    public enum AdvanceReason { MANUAL, AUTOMATIC }

    /**
     * The one type value that means a feed to fetch instead of a single track.
     */
    static final String TYPE_PODCAST = "podcast";

    /**
     * The same fourteen fields, in this order, are saved and restored through getFields and
     * setFields.
     */
    public String id, name, title, folder, ownerClassName, description, author, imageUrl,
            category, info, album, link, artistType, albumType;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public AudioService.State playerState = AudioService.State.Stopped;

    /**
     * Track order as given; currentIndex and shuffleOrder both refer to positions in this list.
     */
    private final List<AudioItem> items = new ArrayList<AudioItem>();
    // Item indexes in shuffled play order; followed only in SHUFFLE mode.
    private final List<Integer> shuffleOrder = new ArrayList<Integer>();
    /**
     * -1 means no current track; it stays -1 after building or loading until the caller sets one.
     */
    private int currentIndex = -1;

    private void setItems(List<AudioItem> tracks) {
        items.addAll(tracks);
        // shuffleOrder starts as the identity, e.g. [0, 1, 2] for three tracks. Both callers pass
        // a fresh Playlist, so items and shuffleOrder start empty and stay the same length.
        for (int i = 0; i < items.size(); i++) {
            shuffleOrder.add(i);
        }
        // The shuffle order is never saved, so a SHUFFLE list gets a new random order each time it
        // is built or loaded. Setting shuffleMode later does not reshuffle; call shuffle() for
        // that.
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            shuffle();
        }
    }

    /** True when one of the track types is a podcast feed to expand. */
    public static boolean isExpandable(Context context, int typesArrayId, int filesArrayId) {
        String[] types = context.getResources().getStringArray(typesArrayId);
        String[] files = context.getResources().getStringArray(filesArrayId);
        // types and files are read at the same index; a podcast entry with an empty file string
        // does not count.
        for (int i = 0; i < types.length; i++) {
            if (TYPE_PODCAST.equals(types[i]) && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    /** Called before a list comparison; the comparisons keep no state, so there is nothing to reset. */
    public static void beginCompare() {
    }

    /** The same logical list: the same id. */
    public boolean isSameList(Playlist other) {
        // A list with a null id matches nothing, not even itself.
        return other != null && id != null && id.equals(other.id);
    }

    /** The same list with the same tracks in the same order. */
    public boolean isIdentical(Object other) {
        // Takes any Object; anything that is not a Playlist gives false.
        return other instanceof Playlist && isSameList((Playlist) other) && hasSameTracks((Playlist) other);
    }

    public boolean isSameObject(Playlist other) {
        return this == other;
    }

    /** The same track URIs in the same order. */
    public boolean hasSameTracks(Playlist other) {
        // Compares only URIs position by position, so the same tracks in another order are not the
        // same.
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < size(); i++) {
            if (!getUri(i).equals(other.getUri(i))) {
                return false;
            }
        }
        return true;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return items.get(index);
    }

    public String getUri(int index) {
        return items.get(index).uri;
    }

    public int size() {
        return items.size();
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameTrack(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * -1 is the no-track value, so it never counts as current even when currentIndex is -1.
     */
    public boolean isCurrentIndex(int index) {
        return index != -1 && index == currentIndex;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * Not range-checked; getCurrentItem returns null while the index is outside the list.
     */
    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public AudioItem getCurrentItem() {
        return isValidIndex(currentIndex) ? items.get(currentIndex) : null;
    }

    /** A new random play order that starts with the current track. */
    public void shuffle() {
        // Example: order [0,1,2,3] with current 2 may shuffle to [3,0,2,1]; 2 is then moved to the
        // front, giving [2,3,0,1]. remove takes an Integer so it removes by value; an int would
        // remove by position.
        Collections.shuffle(shuffleOrder);
        if (currentIndex != -1) {
            shuffleOrder.remove(Integer.valueOf(currentIndex));
            shuffleOrder.add(0, currentIndex);
        }
    }

    // Position of the current track in the play order, -1 when there is none.
    private int playPosition() {
        // In SHUFFLE the play position is where the current index sits in shuffleOrder, -1 when
        // there is no current track.
        return shuffleMode == ShuffleMode.SHUFFLE ? shuffleOrder.indexOf(currentIndex) : currentIndex;
    }

    private AudioItem moveTo(int position) {
        // Example: SHUFFLE with order [2,0,1] and position 1 makes item 0 current.
        currentIndex = shuffleMode == ShuffleMode.SHUFFLE ? shuffleOrder.get(position) : position;
        return items.get(currentIndex);
    }

    /** Steps back in play order; at the start it wraps with ALL_TRACKS and stays put otherwise. */
    public AudioItem previous() {
        if (items.isEmpty()) {
            return null;
        }
        // With no current track this is -2, so the wrap rule below picks the last or the first
        // track.
        int position = playPosition() - 1;
        if (position < 0) {
            // Example: 4 tracks at the start gives position 3 with ALL_TRACKS and position 0, the
            // same track, otherwise.
            position = repeatMode == RepeatMode.ALL_TRACKS ? items.size() - 1 : 0;
        }
        return moveTo(position);
    }

    /**
     * Steps on in play order. A track that ended (AUTOMATIC) is repeated with ONE_TRACK. At the end
     * the list wraps with ALL_TRACKS; otherwise null is returned and the current track is kept.
     */
    public AudioItem next(AdvanceReason reason) {
        if (items.isEmpty()) {
            return null;
        }
        // Only an automatic advance repeats; a MANUAL next moves on even with ONE_TRACK.
        if (reason == AdvanceReason.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) {
            return getCurrentItem();
        }
        // With no current track this is 0, the first in play order. Example: SEQUENTIAL with 3
        // tracks: current 1 gives position 2; current 2 gives 3, past the end.
        int position = playPosition() + 1;
        if (position >= items.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                // currentIndex is left on the last track, so a later previous() still steps back
                // from there.
                return null;
            }
            position = 0;
        }
        return moveTo(position);
    }

    private static String optString(JSONObject json, String key) {
        // isNull is true for a missing key and for JSONObject.NULL, so both read back as null.
        return json.isNull(key) ? null : json.optString(key);
    }

    /**
     * Saves a playlist as JSON, with its save time, in the app's files folder and reads it back:
     * loadHeader reads the file and its save time, readPlaylist then makes the Playlist.
     */
    public static class PlaylistLoader {

        /**
         * PENDING before work starts, LOADING or SAVING while it runs, then DONE, FAILED or
         * CANCELLED.
         */
        public enum LoadState { PENDING, LOADING, SAVING, DONE, FAILED, CANCELLED }

        /**
         * Key order must match getFields and setFields, which map the same positions: 0 is id, 13
         * is albumType.
         */
        private static final String[] FIELDS = { "id", "name", "title", "folder", "ownerClassName",
            "description", "author", "imageUrl", "category", "info", "album", "link", "artistType",
            "albumType" };
        /**
         * Key order must match the trackValues array in save(); the track type is stored apart,
         * under "type".
         */
        private static final String[] TRACK_FIELDS = { "title", "uri", "description", "artist",
            "album", "year", "shoutcast" };

        /**
         * volatile, so a state set on another thread, such as CANCELLED, is seen at the worker's
         * next check.
         */
        public volatile LoadState state = LoadState.PENDING;
        /** When the loaded file was saved, in ms since the epoch. */
        public long lastLoadMillis;
        /**
         * Set only by the saving constructor; save() reads its fields, modes and items.
         */
        private Playlist playlist;
        /**
         * The parsed file, kept from loadHeader for readPlaylist; readPlaylist needs a successful
         * loadHeader first.
         */
        private JSONObject json;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist toSave) {
            playlist = toSave;
        }

        // A cancel from another thread is never overwritten.
        private void setState(LoadState newState) {
            // A CANCELLED state stays as it is, whichever step runs next.
            if (state != LoadState.CANCELLED) {
                state = newState;
            }
        }

        /** Reads the file; throws FileNotFoundException when there is none. */
        public void loadHeader(Context context, String filename) throws IOException {
            // A cancelled loader reads nothing and json stays unset.
            if (isCancelled()) {
                return;
            }
            setState(LoadState.LOADING);
            try {
                InputStream in = context.openFileInput(filename);
                try {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        bytes.write(buffer, 0, n);
                    }
                    // The file is buffered whole and decoded as UTF-8, the encoding save() writes.
                    json = new JSONObject(bytes.toString("UTF-8"));
                    // A missing or non-numeric savedAt throws JSONException and is reported as not
                    // a playlist file.
                    lastLoadMillis = json.getLong("savedAt");
                } finally {
                    in.close();
                }
            } catch (IOException e) {
                setState(LoadState.FAILED);
                // Any I/O failure, a missing file included, is marked FAILED and rethrown
                // unchanged.
                throw e;
            } catch (JSONException e) {
                setState(LoadState.FAILED);
                throw new IOException("Not a playlist file: " + filename, e);
            }
        }

        public Playlist readPlaylist(Context context) throws IOException {
            try {
                Playlist result = new Playlist();
                String[] values = new String[FIELDS.length];
                for (int i = 0; i < FIELDS.length; i++) {
                    // Values are read in FIELDS order, and setFields maps the same positions onto
                    // the new Playlist.
                    values[i] = optString(json, FIELDS[i]);
                }
                result.setFields(values);
                // valueOf throws IllegalArgumentException for a name that is not a constant; it is
                // caught below with the JSON errors.
                result.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                result.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                JSONArray tracks = json.getJSONArray("tracks");
                List<AudioItem> list = new ArrayList<AudioItem>();
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject t = tracks.getJSONObject(i);
                    // Unlike the optional text fields, type must be present, and it must name an
                    // AudioItem.Type constant.
                    AudioItem item = new AudioItem(optString(t, "title"), optString(t, "uri"),
                            optString(t, "description"), AudioItem.Type.valueOf(t.getString("type")));
                    item.artist = optString(t, "artist");
                    item.album = optString(t, "album");
                    item.year = optString(t, "year");
                    item.shoutcast = optString(t, "shoutcast");
                    list.add(item);
                }
                // Tracks are attached only once all of them parsed, so a bad track fails the whole
                // read and no partial list is returned.
                result.setItems(list);
                setState(LoadState.DONE);
                return result;
            } catch (JSONException | IllegalArgumentException e) {
                setState(LoadState.FAILED);
                throw new IOException("Not a playlist file", e);
            }
        }

        public void save(Context context, String filename) throws IOException {
            // Unlike loadHeader, save does not return early on a cancel; a CANCELLED state stays
            // as it is throughout.
            setState(LoadState.SAVING);
            try {
                JSONObject out = new JSONObject();
                // The write time in ms; loadHeader reads it back into lastLoadMillis.
                out.put("savedAt", System.currentTimeMillis());
                String[] values = playlist.getFields();
                for (int i = 0; i < FIELDS.length; i++) {
                    // Null strings are written as JSONObject.NULL so the key is present; optString
                    // turns them back into null on reading.
                    out.put(FIELDS[i], values[i] == null ? JSONObject.NULL : values[i]);
                }
                out.put("repeatMode", playlist.repeatMode.name());
                out.put("shuffleMode", playlist.shuffleMode.name());
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    // Values must be listed in TRACK_FIELDS order.
                    String[] trackValues = { item.title, item.uri, item.description, item.artist,
                        item.album, item.year, item.shoutcast };
                    JSONObject t = new JSONObject();
                    for (int i = 0; i < TRACK_FIELDS.length; i++) {
                        t.put(TRACK_FIELDS[i], trackValues[i] == null ? JSONObject.NULL : trackValues[i]);
                    }
                    t.put("type", item.type.name());
                    tracks.put(t);
                }
                out.put("tracks", tracks);
                // MODE_PRIVATE replaces any file of that name; the complete JSON text is written
                // in one call.
                FileOutputStream file = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    file.write(out.toString().getBytes("UTF-8"));
                } finally {
                    file.close();
                }
                setState(LoadState.DONE);
            } catch (IOException e) {
                setState(LoadState.FAILED);
                throw e;
            } catch (JSONException e) {
                setState(LoadState.FAILED);
                throw new IOException(e);
            }
        }

        public boolean isPending() {
            return state == LoadState.PENDING;
        }

        public boolean isRunning() {
            return state == LoadState.LOADING || state == LoadState.SAVING;
        }

        /**
         * True in every state but PENDING, finished ones included.
         */
        public boolean isStarted() {
            return state != LoadState.PENDING;
        }

        public boolean isLoading() {
            return state == LoadState.LOADING;
        }

        public boolean isSaving() {
            return state == LoadState.SAVING;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoadState.FAILED;
        }

        /**
         * True for either way of stopping early: CANCELLED or FAILED.
         */
        public boolean isInterrupted() {
            return state == LoadState.CANCELLED || state == LoadState.FAILED;
        }
    }

    // The string fields in PlaylistLoader.FIELDS order.
    private String[] getFields() {
        return new String[] { id, name, title, folder, ownerClassName, description, author, imageUrl,
            category, info, album, link, artistType, albumType };
    }

    /**
     * The inverse of getFields: v needs fourteen entries in FIELDS order.
     */
    private void setFields(String[] v) {
        id = v[0]; name = v[1]; title = v[2]; folder = v[3]; ownerClassName = v[4]; description = v[5];
        author = v[6]; imageUrl = v[7]; category = v[8]; info = v[9]; album = v[10]; link = v[11];
        artistType = v[12]; albumType = v[13];
    }

    /**
     * Builds a Playlist from the four track arrays (file or address, title, description, type). A
     * podcast entry is fetched over http and becomes one url track per feed item with an enclosure;
     * a feed that can't be had adds nothing.
     */
    public static class PlaylistExpander {
        /**
         * Copied one to one onto the Playlist by build().
         */
        public String name, title, ownerClassName, description, author, imageUrl, category, info,
                album, link, artistType, albumType;
        public UpdateMode updateMode;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        /**
         * Set only by the two-argument constructor; when null, build() uses name as the id.
         */
        private String id;
        private final List<AudioItem> tracks = new ArrayList<AudioItem>();
        /**
         * Uses PlaylistLoader's states but only ever holds PENDING, LOADING, DONE or CANCELLED;
         * volatile so a cancel() from another thread is seen by expand() between entries.
         */
        private volatile PlaylistLoader.LoadState state = PlaylistLoader.LoadState.PENDING;

        /**
         * Keeps nothing from the context; id and name stay null unless set.
         */
        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public PlaylistExpander addTracks(Context context, int filesArrayId, int titlesArrayId,
                int descriptionsArrayId, int typesArrayId) {
            return expand(context.getResources().getStringArray(filesArrayId),
                    context.getResources().getStringArray(titlesArrayId),
                    context.getResources().getStringArray(descriptionsArrayId),
                    context.getResources().getStringArray(typesArrayId));
        }

        /**
         * The four arrays are read at the same index, and the length of files sets how many
         * entries there are. Each call appends to the tracks already gathered.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            if (isCancelled()) {
                return this;
            }
            state = PlaylistLoader.LoadState.LOADING;
            // The cancel is checked before each entry, so a cancel during a slow feed takes effect
            // at the next one.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                if (TYPE_PODCAST.equals(types[i])) {
                    addFeed(files[i]);
                } else {
                    // The type text is upper-cased to an AudioItem.Type name, e.g. "url" becomes
                    // URL; an unknown type throws IllegalArgumentException out of expand.
                    tracks.add(new AudioItem(titles[i], files[i], descriptions[i],
                            AudioItem.Type.valueOf(types[i].toUpperCase(java.util.Locale.US))));
                }
            }
            // A cancelled run stays CANCELLED, and the tracks added before the cancel remain.
            if (!isCancelled()) {
                state = PlaylistLoader.LoadState.DONE;
            }
            return this;
        }

        /**
         * Reads an RSS-style feed: each <item> with an <enclosure url> becomes one track, titled
         * and described by that item's <title> and <description>.
         */
        private void addFeed(String feedUrl) {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(feedUrl).openConnection();
                // Fifteen-second limits on connecting and on each read bound how long one feed can
                // hold up the loop.
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                try {
                    // Any status but 200 adds nothing from this feed.
                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        return;
                    }
                    InputStream in = connection.getInputStream();
                    XmlPullParser parser = Xml.newPullParser();
                    // A null encoding lets the parser take it from the document.
                    parser.setInput(in, null);
                    String itemTitle = null, itemDescription = null, enclosure = null;
                    boolean inItem = false;
                    // getName() is null for text and other non-tag events, which the string checks
                    // below treat as no match.
                    for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                        String tag = parser.getName();
                        if (event == XmlPullParser.START_TAG) {
                            if ("item".equals(tag)) {
                                inItem = true;
                                // Values are reset at each item so one item's title or enclosure
                                // cannot carry into the next; the inItem flag skips tags outside
                                // items, such as the channel's own title.
                                itemTitle = itemDescription = enclosure = null;
                            } else if (inItem && "title".equals(tag)) {
                                itemTitle = parser.nextText();
                            } else if (inItem && "description".equals(tag)) {
                                itemDescription = parser.nextText();
                            } else if (inItem && "enclosure".equals(tag)) {
                                enclosure = parser.getAttributeValue(null, "url");
                            }
                        } else if (event == XmlPullParser.END_TAG && "item".equals(tag)) {
                            inItem = false;
                            // Items without an enclosure are dropped; title and description may be
                            // null.
                            if (enclosure != null) {
                                tracks.add(new AudioItem(itemTitle, enclosure, itemDescription, AudioItem.Type.URL));
                            }
                        }
                    }
                } finally {
                    connection.disconnect();
                }
            } catch (IOException | XmlPullParserException e) {
                // The feed can't be had: its episodes are left out and the other tracks stay.
                e.printStackTrace();
            }
        }

        public Playlist build() {
            Playlist playlist = new Playlist();
            // Example: name "music/rock" with no id gives id "music/rock" and folder "music".
            // "/rock" or "rock" give no folder, since the slash must come after the first
            // character.
            playlist.id = id != null ? id : name;
            playlist.name = name;
            int slash = name != null ? name.indexOf('/') : -1;
            playlist.folder = slash > 0 ? name.substring(0, slash) : null;
            playlist.title = title;
            playlist.ownerClassName = ownerClassName;
            playlist.description = description;
            playlist.author = author;
            playlist.imageUrl = imageUrl;
            playlist.category = category;
            playlist.info = info;
            playlist.album = album;
            playlist.link = link;
            playlist.artistType = artistType;
            playlist.albumType = albumType;
            playlist.repeatMode = repeatMode;
            playlist.shuffleMode = shuffleMode;
            // Runs after shuffleMode is copied, so a SHUFFLE list gets its random order here; the
            // tracks are copied into the Playlist's own list.
            playlist.setItems(tracks);
            return playlist;
        }

        public void cancel() {
            // Only marks the state; expand() sees it before its next entry, and a feed being read
            // is read to its end first.
            state = PlaylistLoader.LoadState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoadState.CANCELLED;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoadState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoadState.LOADING;
        }

        public boolean isStarted() {
            return state != PlaylistLoader.LoadState.PENDING;
        }

        public boolean isInterrupted() {
            return state == PlaylistLoader.LoadState.CANCELLED;
        }
    }
}
