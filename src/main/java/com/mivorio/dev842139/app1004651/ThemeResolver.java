/*
 * Asks PackageManager for the calling activity's own manifest entry, where getThemeResource gives
 * the application theme if the activity declares none. A lookup failure also falls back to the
 * application theme.
 */
package com.mivorio.dev842139.app1004651;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

/** The theme an activity is declared with in the manifest (the app's theme when it has none). */
public final class ThemeResolver {
    public static int getThemeId(Context ctx) {
        try {
            return ctx.getPackageManager().getActivityInfo(((Activity) ctx).getComponentName(), 0).getThemeResource();
        } catch (PackageManager.NameNotFoundException e) {
            return ctx.getApplicationInfo().theme;
        }
    }
}
