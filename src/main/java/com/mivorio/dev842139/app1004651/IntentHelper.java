/*
 * Builds and starts the intents for links handed on by the web screens: SMS links, links to this
 * app's own screens, and plain URLs.
 */
package com.mivorio.dev842139.app1004651;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

/** Intents for the links the web screens hand on. */
public final class IntentHelper {
    /** An sms: link is viewed, an smsto: link is sent to. */
    public static Intent createSmsIntent(Uri uri, String scheme) {
        // The scheme argument picks the action, not the Uri's own scheme. Example: "smsto" gives
        // ACTION_SENDTO; "sms" or any other value gives ACTION_VIEW.
        return new Intent("smsto".equals(scheme) ? Intent.ACTION_SENDTO : Intent.ACTION_VIEW, uri);
    }

    /**
     * Starts the screen of a mivorio://&lt;ScreenClassSimpleName&gt;[/&lt;page&gt;] link, with the
     * page path as NAVIGATION_PAGE. Returns false when this package has no such screen.
     */
    public static boolean openMivorioUri(Context ctx, Uri uri) {
        Intent intent = new Intent().setClassName(ctx, ctx.getPackageName() + "." + uri.getHost());
        // Resolving first avoids the ActivityNotFoundException startActivity would throw for an
        // unknown screen name.
        if (ctx.getPackageManager().resolveActivity(intent, 0) == null) {
            return false;
        }
        if (!TextUtils.isEmpty(uri.getPath())) {
            // The path keeps its leading slash, e.g. "/news".
            intent.putExtra("com.mivorio.dev842139.app1004651.NAVIGATION_PAGE", uri.getPath());
        }
        ctx.startActivity(intent);
        return true;
    }

    /** Opens the URL in the app that views it; throws ActivityNotFoundException when none does. */
    public static void openInBrowser(Context ctx, String url) {
        ctx.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }
}
