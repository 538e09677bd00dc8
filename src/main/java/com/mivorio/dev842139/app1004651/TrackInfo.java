/*
 * Plain holder whose fields stay null unless a tag reader sets them.
 */
package com.mivorio.dev842139.app1004651;

/** Tags read from an audio file. */
public class TrackInfo {
    public String artist;
    public String album;
    public String year;
    public String genre;
}
