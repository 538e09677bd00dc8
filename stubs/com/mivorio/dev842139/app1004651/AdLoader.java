package com.mivorio.dev842139.app1004651;

import android.app.Activity;
import android.widget.LinearLayout;

/** Stand-in for the ads SDK: it shows no ads, and the ad layout stays empty. */
public final class AdLoader {
  public static void init() {
  }

  public static void loadAd(Activity activity, LinearLayout container, AdSettings.AdPosition position, boolean flag) {
  }

  public static void reload() {
  }
}
