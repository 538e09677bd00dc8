/*
 * Callback for a tag read, with the TrackInfo result.
 */
package com.mivorio.dev842139.app1004651;

/** Receives the result of a tag read on the UI thread; info is null when the file can't be read. */
public interface DialogListener {
    void onTrackInfoLoaded(TrackInfo info);
}
