/*
 * Counts started activities through lifecycle callbacks to tell a static listener when the app
 * enters or leaves the foreground, and exposes the application context through a static getter.
 * MultiDex is installed before onCreate runs. onCreate then stores the resources and context,
 * initializes Initializer and AdLoader, and configures the rating prompt.
 */
package com.mivorio.dev842139.app1004651;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.multidex.MultiDex;

public class MivorioApplication extends AirBopApplication {
  public static interface ForegroundListener {
    public void onForegroundChanged(boolean foreground);
  }
  private static Resources resources;
  private static Context appContext;
  /**
   * Returns null until onCreate has run, since appContext is only assigned there.
   */
  public static Context getContext() {
    return appContext; }

  public static ForegroundListener foregroundListener;
  static void dispatchForeground(boolean foreground) {
    if(foreground)
      AppUtils.onForeground();
    else
      AppUtils.onBackground(appContext);
  }
  // Number of started activities, used to detect foreground/background changes
  public int activityCount = 0;

  @Override
  protected void attachBaseContext(Context base) {
    super.attachBaseContext(base);
    // MultiDex must be installed here, before onCreate, so classes in secondary dex files can
    // load.
    MultiDex.install(this);
  }

  @Override
  public void onCreate() {
    super.onCreate();
    registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
      @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
      @Override public void onActivityStarted(Activity activity) {
        // Switching activities starts the new one before the old one stops, so the count goes 1,
        // 2, 1 and no change fires; only the first start and the last stop notify.
        if(++activityCount == 1) {
          if (foregroundListener != null)
            foregroundListener.onForegroundChanged(true); } }
      @Override public void onActivityResumed(Activity activity) {}
      @Override public void onActivityPaused(Activity activity) {}
      @Override public void onActivityStopped(Activity activity) {
        if(--activityCount == 0) {
          if (foregroundListener != null)
            foregroundListener.onForegroundChanged(false); } }
      @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
      @Override public void onActivityDestroyed(Activity activity) {} });
    resources = getResources();
    appContext = getApplicationContext();
    Initializer.init();
    AdLoader.init();
    // Configure the rating prompt, record the install date on first launch and count launches
    hotchemi.android.rate.AppRate rater = hotchemi.android.rate.AppRate.with(this);
    rater.setInstallDays(1);
    rater.setLaunchTimes(0);
    rater.setRemindInterval(2);
    rater.setMessage(R.string.rate_popup_text);
    rater.monitor();
  }
}
