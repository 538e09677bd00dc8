/*
 * Supplies the lifecycle shared by every screen. onCreate sets the subclass's layout, turns the Up
 * arrow on or off from isParentReachable and may show the rating dialog. onPostCreate reports no
 * toolbar swatch, and the first onPostResume posts onDelayedAdLoad once. Up is handled by starting
 * the first listed parent other than the current screen, with CLEAR_TOP, and finishing this one.
 */
package com.mivorio.dev842139.app1004651;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import hotchemi.android.rate.AppRate;

/**
 * Base of every screen: the content view hook, the action bar with its title and Up to the
 * launcher, the toolbar swatch and delayed ad hooks, and the rating prompt.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /** Up is offered on every screen but the first of its parent list (the launcher). */
    public static class ParentChecker {
        public ParentChecker() {
        }

        // styleName names the look the screen is drawn in; every screen uses the material one.
        public boolean isReachable(Activity activity, String styleName) {
            // Only works for MivorioActivity instances, since it casts to read their parent list.
            String[] parents = ((MivorioActivity) activity).getParentClassNamesArray();
            // Example: parents [LauncherActivity, ListActivity]; on ListActivity this is true, on
            // LauncherActivity false, and with an empty list it is false.
            return parents.length > 0 && !parents[0].equals(activity.getClass().getName());
        }
    }

    /**
     * Per instance, so ads are loaded once after the first resume and not again on later resumes.
     */
    private boolean delayedAdLoadPosted;

    protected abstract boolean isParentReachable();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isToolbarEnabled();

    protected abstract void setContentView();

    /** Called once the screen has been shown; screens load their ads again here. */
    public void onDelayedAdLoad() {
    }

    /** The toolbar colours; -1 means none (there is no toolbar image to take a swatch from). */
    protected void onToolbarSwatchReady(int swatchColor, int titleTextColor) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The subclass layout is set before the action bar is used.
        setContentView();
        getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
        AppRate.showRateDialogIfMeetsConditions(this);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // No toolbar image is read, so subclasses always get -1 for both colours.
        onToolbarSwatchReady(-1, -1);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        if (!delayedAdLoadPosted) {
            delayedAdLoadPosted = true;
            // Posting to the decor view defers the hook until after the work already queued for
            // the resumed screen, so the ad load does not hold up the first display.
            getWindow().getDecorView().post(new Runnable() {
                @Override
                public void run() {
                    onDelayedAdLoad();
                }
            });
        }
    }

    protected void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
    }

    /**
     * The inflater and flag are ignored; this only delegates to the framework's menu creation.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Anything but Up, or Up on a screen that offers none, goes to the default handling.
        if (item.getItemId() != android.R.id.home || !isParentReachable()) {
            return super.onOptionsItemSelected(item);
        }
        // Example: parents [LauncherActivity, ListActivity] on ListActivity start
        // LauncherActivity. CLEAR_TOP brings back an existing instance and closes screens above
        // it; if every entry names this screen, the default handling runs.
        for (String name : getParentClassNamesArray()) {
            if (!name.equals(getClass().getName())) {
                startActivity(new Intent().setClassName(this, name).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }
}
