/*
 * Resolves the app's display name in two calls: getThemeColor yields a key and getAppName turns
 * that key into text.
 */
package com.mivorio.dev842139.app1004651;

import android.content.Context;

/** The app's name for the share text. */
public final class AppInfo {
    private AppInfo() {
    }

    /** The key getAppName reads: the application's label resource, -1 when it has none. */
    public static int getThemeColor(Context ctx) {
        int labelRes = ctx.getApplicationInfo().labelRes;
        return labelRes != 0 ? labelRes : -1;
    }

    public static String getAppName(Context ctx, int key) {
        if (key != -1) {
            return ctx.getString(key);
        }
        // Key -1 falls back to loading the label through the package manager.
        return ctx.getApplicationInfo().loadLabel(ctx.getPackageManager()).toString();
    }
}
