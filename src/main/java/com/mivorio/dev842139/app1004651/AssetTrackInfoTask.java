/*
 * doInBackground points a MediaMetadataRetriever at the descriptor's byte range, readTags copies
 * four tags into a TrackInfo, and onPostExecute passes that TrackInfo, or null, to the
 * DialogListener given at construction.
 */
package com.mivorio.dev842139.app1004651;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Reads the tags (artist, album, year, genre) of an asset and hands them, or null when the asset
 * can't be read, to the listener on the UI thread. The descriptor is closed after the read.
 */
public class AssetTrackInfoTask extends AsyncTask<AssetFileDescriptor, Void, TrackInfo> implements TrackInfoTask {
    private final DialogListener listener;

    public AssetTrackInfoTask(DialogListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... params) {
        // Only the first descriptor passed to execute is used.
        AssetFileDescriptor afd = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length limit reading to this asset's own bytes within the
            // descriptor's file.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            // Runs on both the success and null paths: the retriever is released before the
            // descriptor is closed.
            release(retriever);
            try {
                afd.close();
            } catch (IOException e) {
                // nothing was written, so nothing is lost
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        listener.onTrackInfoLoaded(info);
    }

    /** The four tags the track info dialog shows; a missing tag stays null. */
    static TrackInfo readTags(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        info.genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
        return info;
    }

    /**
     * Shared helper; it swallows the IOException that release declares.
     */
    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            // release only frees native memory
        }
    }
}
