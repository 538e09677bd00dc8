package com.mivorio.dev842139.app1004651;

import android.content.Context;

/** Stand-in for the SDK's foreground hooks: it records the state, with no SDK behind it. */
public final class AppUtils {
  public static volatile boolean foreground;

  public static void onForeground() {
    foreground = true;
  }

  public static void onBackground(Context ctx) {
    foreground = false;
  }
}
