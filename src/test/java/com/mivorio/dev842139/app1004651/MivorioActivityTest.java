package com.mivorio.dev842139.app1004651;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MivorioActivityTest {
    /** The launcher screen, counting the base's calls into it. */
    public static class CountingWebsite extends Website759407 {
        int swatches;
        boolean swatchAfterCreate;
        int delayedAdLoads;

        @Override
        protected void onToolbarSwatchReady(int swatchColor, int titleTextColor) {
            swatches++;
            swatchAfterCreate = webView != null && swatchColor == -1 && titleTextColor == -1;
        }

        @Override
        public void onDelayedAdLoad() {
            super.onDelayedAdLoad();
            delayedAdLoads++;
        }
    }

    @Test
    public void swatchFollowsTheScreensOnCreateAndTheDelayedAdLoadsOnce() {
        ActivityController<CountingWebsite> controller = Robolectric.buildActivity(CountingWebsite.class).setup();
        CountingWebsite a = controller.get();
        assertEquals(1, a.swatches);
        assertTrue(a.swatchAfterCreate);
        assertEquals(1, a.delayedAdLoads);

        controller.pause().stop().restart().start().resume().postResume();
        assertEquals(1, a.delayedAdLoads);
    }

    @Test
    public void ratingPromptShowsOnceTheInstallIsADayOld() {
        Robolectric.buildActivity(Website759407.class).setup();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        long twoDaysAgo = System.currentTimeMillis() - 2 * 24 * 3600 * 1000L;
        RuntimeEnvironment.getApplication().getSharedPreferences("android_rate_pref_file", Context.MODE_PRIVATE)
                .edit().putLong("android_rate_install_date", twoDaysAgo).commit();
        Robolectric.buildActivity(Website759407.class).setup();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(prompt.isShowing());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.rate_popup_text),
                shadowOf(prompt).getMessage().toString());
    }
}
