/*
 * The cancel signature matches AsyncTask's, so AsyncTask subclasses meet it unchanged.
 */
package com.mivorio.dev842139.app1004651;

/** A running track-info fetch (stream status or tag read) that the screen can cancel. */
public interface TrackInfoTask {
    boolean cancel(boolean mayInterruptIfRunning);
}
