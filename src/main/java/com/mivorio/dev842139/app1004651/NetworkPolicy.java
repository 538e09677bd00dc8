/*
 * Answers, at call time, whether the audio cache can be read and whether a download may start,
 * from the shared storage state and, for downloads, the active network of the application context.
 */
package com.mivorio.dev842139.app1004651;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/** What the audio cache may do now, from the storage and network state of the app context. */
public final class NetworkPolicy {
    /** The cache folder lives on shared storage: it can be read when that is mounted. */
    public static boolean isCacheReadable() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    /** A download needs writable storage and a connected network. */
    public static boolean isDownloadAllowed() {
        // Read-only storage is enough for reading but not for a download, which has to write the
        // file.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
            return false;
        ConnectivityManager manager = (ConnectivityManager) MivorioApplication.getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when no network is active, which counts as not
        // allowed.
        NetworkInfo network = manager.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }
}
