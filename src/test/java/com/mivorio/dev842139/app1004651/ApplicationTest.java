/*
 * Robolectric tests of app-wide behaviour. They cover launch counting for rating prompts, the
 * AppUtils foreground flag as activities start and stop, SlidingPanel's attribute parsing,
 * AspectRatioImageView's measuring, and attaching MivorioPreferencesFragment to a support
 * activity. Each test builds its own activities through Robolectric controllers. SizedDrawable
 * gives the image views a fixed intrinsic size, so their measured sizes can be worked out in
 * advance.
 */
package com.mivorio.dev842139.app1004651;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.app.AppCompatActivity;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import hotchemi.android.rate.AppRate;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ApplicationTest {
  @Test
  public void eachStartCountsALaunchAndKeepsTheInstallDate() {
    // AppRate keeps the first context it is given; each test has a new Application.
    ReflectionHelpers.setStaticField(AppRate.class, "singleton", null);
    MivorioApplication app = (MivorioApplication) RuntimeEnvironment.getApplication();
    SharedPreferences prefs = app.getSharedPreferences("android_rate_pref_file", 0);
    // Cleared so the counts start from zero whatever earlier runs stored.
    prefs.edit().clear().commit();
    app.onCreate();
    long installDate = prefs.getLong("android_rate_install_date", 0);
    assertNotEquals(0, installDate);
    assertEquals(1, prefs.getInt("android_rate_launch_times", 0));
    // A second onCreate acts as a second launch: the count rises while the install date keeps its
    // first value.
    app.onCreate();
    assertEquals(2, prefs.getInt("android_rate_launch_times", 0));
    assertEquals(installDate, prefs.getLong("android_rate_install_date", 0));
    // getContext is expected to return the application context.
    assertSame(app.getApplicationContext(), MivorioApplication.getContext());
  }

  @Test
  public void firstStartedActivityReportsForegroundAndLastStoppedBackground() {
    ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).create().start();
    assertTrue(AppUtils.foreground);
    ActivityController<Activity> second = Robolectric.buildActivity(Activity.class).create().start();
    // Stopping one of two started activities leaves the flag set; only the last stop clears it.
    first.stop();
    assertTrue(AppUtils.foreground);
    second.stop();
    assertFalse(AppUtils.foreground);
  }

  @Test
  public void viewsReadTheirAttributesAndAspectRatioFollowsTheDrawable() {
    Activity activity = Robolectric.buildActivity(Activity.class).create().get();
    SlidingPanel panel = new SlidingPanel(activity, Robolectric.buildAttributeSet()
        .addAttribute(R.attr.fadeDuration, "500").build());
    assertEquals(500, (int) ReflectionHelpers.getField(panel, "duration"));
    // 500 comes from the attribute; a panel built without attributes keeps 300.
    assertEquals(300, (int) ReflectionHelpers.getField(new SlidingPanel(activity, null), "duration"));
    assertNotNull(ReflectionHelpers.getField(panel, "fadeAnimation"));
    AspectRatioImageView image = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
        .addAttribute(R.attr.aspectFlags, "1").build());
    image.setImageDrawable(new SizedDrawable(100, 50));
    image.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST));
    // With the 2:1 drawable and an exact width of 300, the height follows as 300 * 50 / 100 = 150,
    // within the 1000 limit.
    assertEquals(300, image.getMeasuredWidth());
    assertEquals(150, image.getMeasuredHeight());

    // Both directions, bounded by a named ancestor at half its width.
    FrameLayout parent = new FrameLayout(activity);
    parent.setId(android.R.id.content);
    AspectRatioImageView bounded = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
        .addAttribute(R.attr.aspectFlags, "3").addAttribute(R.attr.widthRatio, "0.5")
        .addAttribute(R.attr.parentId, "@android:id/content").build());
    bounded.setImageDrawable(new SizedDrawable(200, 100));
    parent.addView(bounded);
    parent.setLayoutParams(new FrameLayout.LayoutParams(400, 400));
    bounded.measure(MeasureSpec.makeMeasureSpec(400, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(400, MeasureSpec.AT_MOST));
    // The 400-wide parent times the 0.5 ratio gives 200, and the 2:1 drawable then gives 100.
    assertEquals(200, bounded.getMeasuredWidth());
    assertEquals(100, bounded.getMeasuredHeight());

    // On a shown screen with no ancestor of that id, the specs alone bound it.
    Activity shown = Robolectric.buildActivity(Activity.class).setup().get();
    AspectRatioImageView unbounded = new AspectRatioImageView(shown, Robolectric.buildAttributeSet()
        .addAttribute(R.attr.aspectFlags, "3").addAttribute(R.attr.widthRatio, "0.5")
        .addAttribute(R.attr.parentId, "@android:id/list").build());
    unbounded.setImageDrawable(new SizedDrawable(200, 100));
    // setContentView attaches the view, so the parentId lookup runs on a real hierarchy that has
    // no android.R.id.list.
    shown.setContentView(unbounded);
    unbounded.measure(MeasureSpec.makeMeasureSpec(400, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(400, MeasureSpec.AT_MOST));
    // With no ancestor to bound it, the width takes the full 400 of the spec and the height 200
    // from the 2:1 drawable.
    assertEquals(400, unbounded.getMeasuredWidth());
    assertEquals(200, unbounded.getMeasuredHeight());
  }

  @Test
  public void preferencesFragmentAttachesUnderTheAppTheme() {
    AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    MivorioPreferencesFragment fragment = new MivorioPreferencesFragment();
    // commitNow attaches at once, so isAdded and the list view can be checked on the next line.
    activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
    assertTrue(fragment.isAdded());
    assertNotNull(fragment.getListView());
  }

  /** A drawable with a fixed intrinsic size. */
  static class SizedDrawable extends ColorDrawable {
    final int w, h;
    SizedDrawable(int w, int h) { super(0xff3f51b5); this.w = w; this.h = h; }
    @Override public int getIntrinsicWidth() { return w; }
    @Override public int getIntrinsicHeight() { return h; }
  }
}
