/*
 * The scheme checks tell app links (mivorio) from web links (http or https). The text helpers turn
 * a link into a readable label, and toDialUri rewrites a phone link into a clean tel URI.
 */
package com.mivorio.dev842139.app1004651;

import android.net.Uri;
import android.telephony.PhoneNumberUtils;

/** Sorts the links a web screen meets and words them for its toasts. */
public final class UriClassifier {
    public static boolean isMivorioUri(Uri uri) {
        return "mivorio".equals(uri.getScheme());
    }

    public static boolean isWebUri(Uri uri) {
        return "http".equals(uri.getScheme()) || "https".equals(uri.getScheme());
    }

    /** The link as a reader sees it, with its escapes decoded. */
    public static String displayText(Uri uri) {
        return Uri.decode(uri.toString());
    }

    /** A web address without its scheme and trailing slash, e.g. "example.com/a". */
    public static String formatDisplayText(String text) {
        String shown = text.replaceFirst("^https?://", "");
        return shown.endsWith("/") ? shown.substring(0, shown.length() - 1) : shown;
    }

    /** tel: with the number alone, its spaces and separators dropped. */
    public static Uri toDialUri(Uri uri) {
        // getSchemeSpecificPart drops the scheme, e.g. "tel:12 34" gives "12 34", which normalizes
        // to "1234".
        return Uri.parse("tel:" + PhoneNumberUtils.normalizeNumber(uri.getSchemeSpecificPart()));
    }
}
