/*
 * Fetches a stream's status page on a background thread, strips any HTML tags and parses the first
 * seven comma-separated values into an ItemData. doInBackground records the stream URI and an
 * error code in fields, and onPostExecute reads them on the UI thread to choose between the
 * failure callback and the data callback.
 */
package com.mivorio.dev842139.app1004651;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Loads a live stream's status page, <stream base>/7.html: one line of comma-separated values,
 * current listeners, server status, peak listeners, max listeners, unique listeners, bitrate and
 * the song title. The listener gets the ItemData on the UI thread. On a failure it gets
 * onLoadFailed(the stream's uri, -1 when the page doesn't answer or -3 when it isn't in that
 * format), then onItemDataLoaded(ItemData.empty()).
 */
public class ItemDataLoader extends AsyncTask<String, Void, ItemData> implements TrackInfoTask {

    public interface LoadListener {
        void onItemDataLoaded(ItemData data);

        void onLoadFailed(String streamUri, int errorCode);
    }

    private final LoadListener listener;
    private String streamUri;
    private int errorCode;

    public ItemDataLoader(LoadListener listener) {
        this.listener = listener;
    }

    @Override
    protected ItemData doInBackground(String... params) {
        // Kept in a field so onPostExecute can name the stream in onLoadFailed.
        streamUri = params[0];
        String page;
        try {
            page = fetch(new URL(new URL(streamUri), "/7.html"));
        } catch (IOException e) {
            // Covers a malformed URI, a connect or read timeout, and an HTTP error.
            errorCode = -1;
            return null;
        }
        ItemData data = parse(page);
        if (data == null) {
            errorCode = -3;
        }
        return data;
    }

    @Override
    protected void onPostExecute(ItemData data) {
        if (data == null) {
            // On failure the listener always gets two calls: first onLoadFailed with the code,
            // then onItemDataLoaded with the shared empty instance, so callers can test for
            // failure with ==.
            listener.onLoadFailed(streamUri, errorCode);
            data = ItemData.empty();
        }
        listener.onItemDataLoaded(data);
    }

    private static String fetch(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // Ten-second limits on connecting and on each read keep a silent server from holding the
        // task indefinitely.
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        // stream servers give the status page only to browsers, and the stream to anyone else
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        try {
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            in.close();
            // The whole body is buffered before decoding as UTF-8, so multi-byte characters split
            // across reads stay intact.
            return out.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }

    /** null when the page is not the status line (inside its HTML tags, if any). */
    private static ItemData parse(String page) {
        // The limit of 7 leaves the remaining commas in the song title. Example:
        // "<body>12,1,40,100,33,128,Artist - Song, Live</body>" gives 12 current listeners, status
        // 1, bitrate 128 and title "Artist - Song, Live".
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        // Fewer than six commas means this is not the status line.
        if (fields.length < 7) {
            return null;
        }
        ItemData data = new ItemData();
        try {
            data.currentListeners = Integer.parseInt(fields[0].trim());
            data.serverStatus = Integer.parseInt(fields[1].trim());
            data.peakListeners = Integer.parseInt(fields[2].trim());
            data.maxListeners = Integer.parseInt(fields[3].trim());
            data.uniqueListeners = Integer.parseInt(fields[4].trim());
            data.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        data.songTitle = fields[6].trim();
        return data;
    }
}
