/*
 * Passes Uris through unchanged: both methods return their argument and ignore everything else
 * given.
 */
package com.mivorio.dev842139.app1004651;

import android.net.Uri;

/** The Uris the web screens' intents are given. */
public final class IntentFactory {
    /** Each link's intent takes the link itself; the code is not read. */
    public static Uri prepareUri(Uri uri, int code) {
        return uri;
    }

    /** A link of another app's scheme is handed to that app as it is. */
    public static Uri toExternalUri(Uri uri) {
        return uri;
    }
}
