/*
 * Robolectric tests that drive the app's two web screens, Website759407 and Facebook69163, and
 * check the Intents, toasts, dialogs and loaded URLs that result. Each test builds a fresh
 * activity with start(). It then calls the WebViewClient, DownloadListener or WebChromeClient that
 * the activity installed on R.id.webView1 directly, as a WebView would. Results are read back
 * through shadows: started() takes the next started Intent, and ShadowToast gives the latest
 * toast. To test a case where no app can handle a link, a test turns on checkActivities(true),
 * which makes unresolved Intents throw, and turns it off again before the next check.
 */
package com.mivorio.dev842139.app1004651;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.webkit.GeolocationPermissions;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class WebScreensTest {
    /**
     * Ends with a dot so activity class names can be built by concatenation, e.g. PKG +
     * "Audio564299".
     */
    private static final String PKG = "com.mivorio.dev842139.app1004651.";
    private static final String INDEX = "file:///android_asset/Website759407/index.html";
    /**
     * Key of the extra that carries a path inside the site; bare screen links leave it out, as
     * checked for Audio564299.
     */
    private static final String PAGE_EXTRA = PKG + "NAVIGATION_PAGE";

    /**
     * setup() runs the activity through create, start, postCreate, resume and visible, so the
     * WebView and its clients are installed before the test touches them.
     */
    private static <T extends Activity> T start(Class<T> cls, Intent intent) {
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    private static ShadowWebView web(Activity a) {
        return shadowOf((WebView) a.findViewById(R.id.webView1));
    }

    /**
     * Calls the client's String overload directly. True means the app handled the URL itself;
     * false lets the WebView load it in place, as the https link shows.
     */
    private static boolean follow(Activity a, String url) {
        WebView view = a.findViewById(R.id.webView1);
        return shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url);
    }

    /**
     * Removes the Intent it returns, so each call sees the next one, and gives null when nothing
     * more was started.
     */
    private static Intent started(Activity a) {
        return shadowOf(a).getNextStartedActivity();
    }

    private static ShadowPackageManager packages() {
        return shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
    }

    // Job 1: the launcher, its index page and the internal links.
    @Test
    public void launcherLoadsIndexAndInternalLinksOpenScreens() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof MivorioApplication);
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // The launcher is found from the manifest's MAIN/LAUNCHER entry; get(0) throws if none is
        // declared.
        String launcher = app.getPackageManager().queryIntentActivities(main, 0).get(0).activityInfo.name;
        assertEquals(PKG + "Website759407", launcher);

        // The main Intent has no PAGE_EXTRA, so the screen opens at INDEX.
        Website759407 home = start(Website759407.class, main);
        assertEquals("Home", home.getTitle().toString());
        assertEquals(INDEX, web(home).getLastLoadedUrl());

        assertTrue(follow(home, "mivorio://Audio564299"));
        Intent audio = started(home);
        assertEquals(PKG + "Audio564299", audio.getComponent().getClassName());
        assertFalse(audio.hasExtra(PAGE_EXTRA));

        // An unknown screen name is still consumed (true), but starts nothing and only shows a
        // toast.
        assertTrue(follow(home, "mivorio://Nowhere"));
        assertNull(started(home));
        assertEquals("Failed to open mivorio://Nowhere", ShadowToast.getTextOfLatestToast());

        // Text after the screen name goes into PAGE_EXTRA with its leading slash, and
        // "/index.html" resolves back to INDEX under the site's asset folder.
        assertTrue(follow(home, "mivorio://Website759407/index.html"));
        Intent page = started(home);
        assertEquals("/index.html", page.getStringExtra(PAGE_EXTRA));
        assertEquals(INDEX, web(start(Website759407.class, page)).getLastLoadedUrl());

        // This path uses ".." and a backslash to climb from the Website759407 folder into
        // Facebook69163; the test expects the screen to ignore it and load INDEX.
        page.putExtra(PAGE_EXTRA, "/..\\../Facebook69163/index.html");
        assertEquals(INDEX, web(start(Website759407.class, page)).getLastLoadedUrl());
    }

    // Job 2: links by scheme, on both web screens.
    @Test
    public void linksOpenTheirAppsOrSayNoneCan() {
        // A null Intent gives each screen its default start page; both screens must handle links
        // the same way.
        for (Class<? extends Activity> cls : new Class[] {Website759407.class, Facebook69163.class}) {
            Activity a = start(cls, null);
            // Each row holds the link, the expected action and the expected data. For example,
            // "tel:+1%20555%200100" is decoded and its spaces dropped, which gives
            // "tel:+15550100"; sms opens with VIEW but smsto with SENDTO.
            String[][] links = {
                {"tel:+1%20555%200100", Intent.ACTION_DIAL, "tel:+15550100"},
                {"mailto:a@example.com", Intent.ACTION_VIEW, "mailto:a@example.com"},
                {"geo:0,0?q=park", Intent.ACTION_VIEW, "geo:0,0?q=park"},
                {"market://details?id=x", Intent.ACTION_VIEW, "market://details?id=x"},
                {"vnd.youtube:abc", Intent.ACTION_VIEW, "vnd.youtube:abc"},
                {"sms:555", Intent.ACTION_VIEW, "sms:555"},
                {"smsto:555", Intent.ACTION_SENDTO, "smsto:555"},
            };
            for (String[] link : links) {
                assertTrue(follow(a, link[0]));
                Intent intent = started(a);
                // The link is the failure message, so a broken row names itself.
                assertEquals(link[0], link[1], intent.getAction());
                assertEquals(link[2], intent.getDataString());
            }
            // Ordinary web links are not intercepted, so the WebView loads them itself.
            assertFalse(follow(a, "https://example.com/"));

            // No app is installed in the test environment, so every Intent now fails to resolve
            // and each scheme shows its own toast. sms shares the generic message. The check must
            // be turned off again before the second screen runs through the resolved cases.
            shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
            assertTrue(follow(a, "tel:555"));
            assertEquals("No dialer is available", ShadowToast.getTextOfLatestToast());
            assertTrue(follow(a, "mailto:a@example.com"));
            assertEquals("No email clients configured", ShadowToast.getTextOfLatestToast());
            assertTrue(follow(a, "geo:0,0"));
            assertEquals("No app found to open the map location", ShadowToast.getTextOfLatestToast());
            assertTrue(follow(a, "market://details?id=x"));
            assertEquals("No app found to open the market link", ShadowToast.getTextOfLatestToast());
            assertTrue(follow(a, "sms:555"));
            assertEquals("No app found to open the link", ShadowToast.getTextOfLatestToast());
            shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
        }
    }

    // Job 3: refresh with its spinner, the retry dialog, and Back through the history.
    @Test
    public void refreshRetryAndBack() {
        Facebook69163 a = start(Facebook69163.class, null);
        WebView view = a.findViewById(R.id.webView1);
        WebViewClient client = shadowOf(view).getWebViewClient();
        String url = "https://www.facebook.com/";
        // Facebook69163 opens at its fixed site address.
        assertEquals(url, shadowOf(view).getLastLoadedUrl());

        // The refresh item's expanded action view is the spinner: it opens on onPageStarted and
        // closes on onPageFinished.
        MenuItem refresh = a.refreshItem;
        client.onPageStarted(view, url, null);
        assertTrue(refresh.isActionViewExpanded());
        client.onPageFinished(view, url);
        assertFalse(refresh.isActionViewExpanded());

        // Loading about:blank first means the next check passes only if refresh loads the screen's
        // address again, not whatever page is showing.
        view.loadUrl("about:blank");
        assertTrue(shadowOf(a).clickMenuItem(R.id.refresh));
        assertEquals(url, shadowOf(view).getLastLoadedUrl());

        // A load error swaps the page for about:blank and opens a retry dialog, whose positive
        // button loads the address again.
        client.onReceivedError(view, WebViewClient.ERROR_HOST_LOOKUP, "offline", url);
        assertEquals("about:blank", shadowOf(view).getLastLoadedUrl());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The dialog button's click is posted to the main looper, so the reload only happens after
        // idling it.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(url, shadowOf(view).getLastLoadedUrl());

        // This tells the shadow there is history. Back then calls goBack once and keeps the
        // activity open.
        shadowOf(view).setCanGoBack(true);
        assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, shadowOf(view).getGoBackInvocations());
        assertFalse(a.isFinishing());

        // After the renderer died the page is gone, and back goes to the activity.
        assertTrue(client.onRenderProcessGone(view, null));
        // Its result isn't checked; what matters is that goBack is not called again once the
        // renderer is reported gone.
        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(1, shadowOf(view).getGoBackInvocations());
    }

    // Job 4: downloads open a viewer or the browser; geolocation is denied.
    @Test
    public void downloadsOpenAViewerOrTheBrowserAndGeolocationIsDenied() {
        Website759407 a = start(Website759407.class, null);
        String file = "https://example.com/a.mp3";
        // Without activity checks every startActivity succeeds, so the first attempt is recorded:
        // a VIEW of the file with its MIME type.
        web(a).getDownloadListener().onDownloadStart(file, "agent", "", "audio/mpeg", 10);
        Intent viewer = started(a);
        assertEquals("audio/mpeg", viewer.getType());
        assertEquals(file, viewer.getDataString());

        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Main");
        packages().addActivityIfNotPresent(browser);
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        // Implicit startActivity Intents carry CATEGORY_DEFAULT, so the filter needs it to match.
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("https");
        packages().addIntentFilterForActivity(browser, web);
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // With checks on, the typed Intent finds no viewer for audio/mpeg and fails. The app then
        // falls back to an untyped VIEW of the URL, which only the browser registered above can
        // resolve.
        web(a).getDownloadListener().onDownloadStart(file, "agent", "", "audio/mpeg", 10);
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
        Intent opened = started(a);
        assertNull(opened.getType());
        assertEquals(file, opened.getDataString());

        // The answer starts as true, so the check passes only if the callback runs and denies
        // access.
        final boolean[] answer = {true};
        web(a).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://example.com", new GeolocationPermissions.Callback() {
            @Override
            public void invoke(String origin, boolean allow, boolean retain) {
                answer[0] = allow;
            }
        });
        assertFalse(answer[0]);
    }

    // Job 5: Up returns to the launcher; the launcher itself has no Up.
    @Test
    public void upReturnsToTheLauncher() {
        Facebook69163 a = start(Facebook69163.class, null);
        // Facebook69163 shows Up in its action bar.
        assertTrue((a.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        assertTrue(shadowOf(a).clickMenuItem(android.R.id.home));
        Intent up = started(a);
        assertEquals(PKG + "Website759407", up.getComponent().getClassName());
        // Up starts the launcher with CLEAR_TOP and finishes this screen, rather than adding
        // another launcher on top of it.
        assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(a.isFinishing());

        Website759407 home = start(Website759407.class, null);
        assertEquals(0, home.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
    }
}
