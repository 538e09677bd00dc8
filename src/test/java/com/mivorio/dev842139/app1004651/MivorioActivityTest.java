/*
 * Robolectric lifecycle tests of Website759407. A subclass counts the base's calls to its swatch
 * and delayed-ad hooks through setup and a full pause-to-resume cycle. A second test shows that
 * the AppRate prompt appears only when the install-days threshold is met.
 */
package com.mivorio.dev842139.app1004651;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import hotchemi.android.rate.AppRate;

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
        /**
         * Counters and a flag that the test reads after driving the lifecycle.
         */
        int swatches;
        boolean swatchAfterCreate;
        int delayedAdLoads;

        @Override
        protected void onToolbarSwatchReady(int swatchColor, int titleTextColor) {
            swatches++;
            // Records whether, at this call, webView was already set and both colours were -1.
            swatchAfterCreate = webView != null && swatchColor == -1 && titleTextColor == -1;
        }

        @Override
        public void onDelayedAdLoad() {
            // super runs first, so the base's own ad loading still takes place before the count
            // rises.
            super.onDelayedAdLoad();
            delayedAdLoads++;
        }
    }

    @Test
    public void swatchFollowsTheScreensOnCreateAndTheDelayedAdLoadsOnce() {
        // setup() runs create, start, postCreate, resume and visible in turn.
        ActivityController<CountingWebsite> controller = Robolectric.buildActivity(CountingWebsite.class).setup();
        CountingWebsite a = controller.get();
        assertEquals(1, a.swatches);
        assertTrue(a.swatchAfterCreate);
        assertEquals(1, a.delayedAdLoads);

        controller.pause().stop().restart().start().resume().postResume();
        // A second pass through resume must not load the delayed ad again.
        assertEquals(1, a.delayedAdLoads);
    }

    @Test
    public void ratingPromptShowsOnlyOnceTheInstallIsOldEnough() {
        Robolectric.buildActivity(Website759407.class).setup();
        // With the default install-days setting, a fresh install shows no dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // The app asks for a day; the rater is one per process, so the setting is put back.
        AppRate.with(RuntimeEnvironment.getApplication()).setInstallDays(0);
        try {
            Robolectric.buildActivity(Website759407.class).setup();
        } finally {
            // Restored in finally so that later tests in the same process see 1 even if setup
            // throws.
            AppRate.with(RuntimeEnvironment.getApplication()).setInstallDays(1);
        }
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(prompt.isShowing());
        // The dialog's message must be the app's rate_popup_text string.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.rate_popup_text),
                shadowOf(prompt).getMessage().toString());
    }
}
