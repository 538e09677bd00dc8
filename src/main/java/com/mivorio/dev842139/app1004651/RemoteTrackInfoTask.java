/*
 * Runs the tag read off the UI thread. doInBackground points a MediaMetadataRetriever at the
 * address and reuses AssetTrackInfoTask's tag reading and release, and onPostExecute passes the
 * result to the DialogListener. Because AsyncTask already has cancel(boolean), the class meets
 * TrackInfoTask without adding code.
 */
package com.mivorio.dev842139.app1004651;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.util.HashMap;

/**
 * Reads the tags (artist, album, year, genre) of a remote audio file by its address and hands
 * them, or null when it can't be read, to the listener on the UI thread.
 */
public class RemoteTrackInfoTask extends AsyncTask<String, Void, TrackInfo> implements TrackInfoTask {
    private final DialogListener listener;

    public RemoteTrackInfoTask(DialogListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(params[0], new HashMap<String, String>());
            return AssetTrackInfoTask.readTags(retriever);
        } catch (RuntimeException e) {
            // A failed open or read becomes null, which the listener receives in place of tags.
            return null;
        } finally {
            // Runs on success and on failure, so the retriever is released even when null is
            // returned.
            AssetTrackInfoTask.release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        listener.onTrackInfoLoaded(info);
    }
}
