/*
 * Hosts one in-app web page screen: onCreate sets up a WebView, attaches WebClient for navigation
 * and load errors and ChromeClient for storage quota and location prompts, then loads a restored
 * state, a default page from resources, or an asset page named by an intent extra. WebClient
 * routes each link by its scheme, letting the WebView load ordinary pages and handing dial, mail,
 * map, store, video and SMS links to other apps through intents. Shared fields link the parts:
 * currentUrl feeds retry and refresh, loading and refreshItem drive the toolbar progress view,
 * resumed gates the error dialog, and geoCallback with geoOrigin hold a pending location prompt
 * until onRequestPermissionsResult answers it.
 */
package com.mivorio.dev842139.app1004651;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.mivorio.dev842139.app1004651.AdSettings.AdPosition;

import java.lang.reflect.InvocationTargetException;

public class Website759407 extends MivorioActivity {
    /**
     * Shared by every instance; isParentReachable delegates to it.
     */
    private static MivorioActivity.ParentChecker activityHelper = new MivorioActivity.ParentChecker();
    WebView webView;
    /**
     * -1 means not yet resolved; onCreate fills it once from ThemeResolver.
     */
    int themeId = -1;
    /**
     * Stays null until onCreateOptionsMenu runs, so showLoading and onPageFinished check for null
     * before touching it.
     */
    MenuItem refreshItem;
    /**
     * Last page whose load started, excluding about:blank, so retry and refresh return to the real
     * page rather than the blank placeholder.
     */
    private String currentUrl;
    /**
     * True between onResume and onPause; handleLoadError shows its dialog only while this is set.
     */
    private boolean resumed;
    private int savedPosition = -1;
    /**
     * When false, sms and smsto links go through openIntent; when true, non-web schemes take the
     * external-browser branch in handleUri.
     */
    private boolean customSchemeHandling = false;
    /**
     * Set by onPageStarted and cleared by onPageFinished; lets a menu created mid-load show the
     * progress view at once.
     */
    private boolean loading = false;
    private boolean geolocationEnabled = false;
    private boolean zoomEnabled = true;
    /**
     * Pending WebView location callback and its origin, kept while a permission dialog or request
     * is open; onRequestPermissionsResult answers and clears both.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;
    /**
     * Both location permissions are requested together with request code 1.
     */
    private static String[] locationPermissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    final class WebClient extends WebViewClient {
        /**
         * Last link handled or loaded; the about:blank branch of handleUri replays it.
         */
        String lastUrl = "";

        // Shows a retry dialog when the page currently being loaded fails.
        private void handleLoadError(WebView view, String failingUrl) {
            // Only a failure of the main page matters; a failing URL that differs from currentUrl
            // (for example a subresource) is ignored.
            if (currentUrl != null && currentUrl.equals(failingUrl)) {
                // Replacing the broken page with about:blank leaves currentUrl unchanged, because
                // onPageStarted skips blank pages.
                view.loadUrl("about:blank");
                // A dialog is shown only while the activity is in the foreground and not closing.
                if (resumed && !isFinishing()) {
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Website759407.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");
                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            if (currentUrl != null) {
                                // currentUrl still holds the failed page here, so Retry reloads
                                // it.
                                view.loadUrl(currentUrl);
                            }
                        }
                    });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();
                }
            }
        }

        /**
         * Returns false after a toast when the intent cannot be built or started; handleUri
         * ignores the result and reports the link as handled either way.
         */
        private boolean openIntent(Uri uri, String scheme) {
            lastUrl = uri.toString();
            try {
                Intent intent = IntentHelper.createSmsIntent(uri, scheme);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * Returns true when the link is consumed here so the WebView will not load it, and false
         * to let the WebView load it itself. Every branch except the two that return false opens
         * another app or shows a toast, and most record the link in lastUrl for later replay.
         */
        private boolean handleUri(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String url = uri.toString();
            // A URI accepted by UriClassifier.isMivorioUri is opened inside the app; on failure a
            // toast shows its display text, and the link is consumed either way.
            if (UriClassifier.isMivorioUri(uri)) {
                if (!IntentHelper.openMivorioUri(Website759407.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriClassifier.displayText(uri)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
                return true;
            } else if ("tel".equals(scheme)) {
                // Dial links are converted by UriClassifier.toDialUri before the ACTION_DIAL
                // intent is built.
                openActivityFor(Intent.ACTION_DIAL, IntentFactory.prepareUri(UriClassifier.toDialUri(uri), 5432), R.string.dialer_not_available);
                return true;
            } else if (!customSchemeHandling && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                openIntent(IntentFactory.prepareUri(uri, 5432), scheme);
                return true;
            } else if ("mailto".equals(scheme)) {
                openActivityFor(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(scheme)) {
                openActivityFor(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            } else if ("market".equals(scheme)) {
                openActivityFor(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(scheme)) {
                openActivityFor(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            } else if (customSchemeHandling) {
                // resolvedUri stays null if conversion fails, which selects which toast runs after
                // the block.
                String resolvedUrl = null;
                Uri resolvedUri = null;
                // Any failure below falls through to the error toasts after this block.
                openExternally:
                {
                    try {
                        // Web links are left to the WebView even in this mode.
                        if (UriClassifier.isWebUri(uri)) {
                            lastUrl = url;
                            return false;
                        }
                        resolvedUri = IntentFactory.toExternalUri(uri);
                        resolvedUrl = resolvedUri.toString();
                    } catch (Exception e) {
                        // Skips the browser attempt and falls through to the error toasts below.
                        break openExternally;
                    }
                    try {
                        try {
                            // A missing browser only shows a toast; the link still counts as
                            // handled.
                            IntentHelper.openInBrowser(view.getContext(), resolvedUrl);
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                        }
                        lastUrl = resolvedUrl;
                        return true;
                    } catch (Exception e) {
                    }
                }
                // Reached only after an exception; the toast text comes from the resolved URI when
                // one was produced, otherwise from the original.
                if (UriClassifier.isWebUri(uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriClassifier.formatDisplayText(UriClassifier.displayText(uri))), Toast.LENGTH_SHORT).show();
                    lastUrl = url;
                    return true;
                } else if (resolvedUri != null) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriClassifier.displayText(resolvedUri)), Toast.LENGTH_SHORT).show();
                    lastUrl = resolvedUrl;
                    return true;
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriClassifier.displayText(uri)), Toast.LENGTH_SHORT).show();
                    lastUrl = url;
                    return true;
                }
            } else if ("file:///android_asset/webkit/".equals(url)) {
                return false;
            } else {
                // Back on a blank page: handle the last special link again or reload the last page.
                if ("about:blank".equalsIgnoreCase(url)) {
                    // Example: after a failed tel: link, lastUrl is the dial URI, so it is
                    // dispatched through handleUri again; after a failed web page it is reloaded
                    // with loadUrl.
                    Uri lastUri = Uri.parse(lastUrl);
                    boolean handledScheme = false;
                    if (lastUri != null) {
                        String lastScheme = lastUri.getScheme();
                        if ("mivorio".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme) || "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme) || "sms".equals(lastScheme) || "smsto".equals(lastScheme)) {
                            handledScheme = true;
                        }
                    }
                    if (handledScheme) {
                        handleUri(view, lastUri);
                    } else {
                        view.loadUrl(lastUrl);
                    }
                    // Returning true stops the WebView from loading the blank page itself.
                    return true;
                }
                // Ordinary links are recorded and then loaded by the WebView.
                lastUrl = url;
                return false;
            }
        }

        /**
         * Records the link first, so lastUrl is set even when no app can take the intent; a zero
         * message id suppresses the toast.
         */
        private boolean openActivityFor(String action, Uri uri, int errorMessageRes) {
            lastUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                if (errorMessageRes != 0) {
                    Toast.makeText(getApplicationContext(), errorMessageRes, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        @Override
        public final void onLoadResource(WebView view, String url) {
        }

        @Override
        public final void onPageFinished(WebView view, String url) {
            // Collapsing the refresh item ends the progress view that showLoading expanded.
            loading = false;
            if (refreshItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
            }
            // Flushes cookies from this page load to storage.
            CookieSyncManager.getInstance().sync();
            if (url.equals("about:blank")) {
                // Once the error placeholder finishes loading, the whole back history is dropped,
                // so the back key in onKeyDown finds nothing to step back to.
                view.clearHistory();
            }
        }

        @Override
        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            if (!url.equals("about:blank")) {
                // currentUrl skips about:blank so retry and refresh keep pointing at the real
                // page.
                currentUrl = url;
            }
            loading = true;
            showLoading();
        }

        @Override
        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Older callback form; both overloads feed handleLoadError with the failing URL.
            handleLoadError(view, failingUrl);
        }

        @Override
        @TargetApi(android.os.Build.VERSION_CODES.N)
        public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            error.getErrorCode();
            handleLoadError(view, request.getUrl().toString());
        }

        @Override
        public final boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // After the renderer is gone the WebView cannot be used, so it is destroyed and
            // cleared; returning true keeps the app process alive, and later code checks webView
            // for null.
            if (webView != null) {
                webView.destroy();
                webView = null;
            }
            return true;
        }

        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        @TargetApi(android.os.Build.VERSION_CODES.N)
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Newer callback form; both overloads end in handleUri.
            return handleUri(view, request.getUrl());
        }

        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is consumed without loading anything.
            if (url == null || url.equals("")) {
                lastUrl = url;
                return true;
            }
            return handleUri(view, Uri.parse(url));
        }
    }

    final class ChromeClient extends WebChromeClient {
        private ChromeClient() {
        }

        @Override
        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Example: an estimated size of 5,000,000 bytes grants a quota of 10,000,000.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public final void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            // The third invoke argument is false each time, so the answer is not retained and
            // later pages ask again.
            if (!geolocationEnabled) {
                callback.invoke(origin, false, false);
            } else if (android.support.v4.content.ContextCompat.checkSelfPermission(Website759407.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && android.support.v4.content.ContextCompat.checkSelfPermission(Website759407.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                callback.invoke(origin, true, false);
            } else {
                // Held for the dialog buttons and for onRequestPermissionsResult.
                geoCallback = callback;
                geoOrigin = origin;
                if (ActivityCompat.shouldShowRequestPermissionRationale(Website759407.this, Manifest.permission.ACCESS_FINE_LOCATION) || ActivityCompat.shouldShowRequestPermissionRationale(Website759407.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    String rationaleMessage = getString(R.string.location_permission_request);
                    OnClickListener listener = new OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            // Negative denies; positive asks the system. Request code 1 must match
                            // the check in onRequestPermissionsResult.
                            switch (which) {
                                case DialogInterface.BUTTON_NEGATIVE:
                                    geoCallback.invoke(geoOrigin, false, false);
                                    return;
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Website759407.this, locationPermissions, 1);
                                    return;
                                default:
                                    return;
                            }
                        }
                    };
                    new android.support.v7.app.AlertDialog.Builder(Website759407.this).setMessage(rationaleMessage).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(new OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            // Dismissing the rationale dialog denies location, like the negative
                            // button.
                            geoCallback.invoke(geoOrigin, false, false);
                        }
                    }).create().show();
                    return;
                }
                // With no rationale needed, the system dialog is requested at once; its result
                // arrives in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(Website759407.this, locationPermissions, 1);
            }
        }
    }

    private static boolean isAssetPage(String url) {
        Uri uri = Uri.parse(url);
        String path = uri.getPath();
        if (!"file".equals(uri.getScheme()) || path == null) {
            return false;
        }
        for (String segment : uri.getPathSegments()) {
            // Backslashes are treated as separators too, so a "..\\" inside a single segment is
            // also caught.
            for (String part : segment.replace('\\', '/').split("/")) {
                if ("..".equals(part.trim())) {
                    return false;
                }
            }
        }
        return path.startsWith("/android_asset/Website759407");
    }

    /**
     * Calls a public no-argument WebView method by name through reflection; a missing method or a
     * failing call is ignored, and nothing happens when webView is null.
     */
    private void invokeWebViewMethod(String methodName) {
        if (webView != null) {
            try {
                WebView.class.getMethod(methodName).invoke(webView);
            } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            }
        }
    }

    /**
     * Expands the refresh item into its progress view; onPageFinished collapses it again.
     */
    protected final void showLoading() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Website759407_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Website";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Resolved only when still unset.
        if (themeId == -1) {
            themeId = ThemeResolver.getThemeId(this);
        }
        setToolbarTitle(R.string.Website759407_activity_title);
        // Must exist before onPause, onResume and onPageFinished use
        // CookieSyncManager.getInstance().
        CookieSyncManager.createInstance(this);
        webView = (WebView) findViewById(R.id.webView1);
        webView.setWebChromeClient(new ChromeClient());
        // WebView location access is switched on only when geolocationEnabled is set; the
        // ChromeClient prompt also checks that flag.
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new WebClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Database files go under the app's own data directory, built from its package name.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        if (Build.VERSION.SDK_INT > 7) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        // The single zoomEnabled flag controls pinch zoom, overview mode and wide viewport
        // together, while on-screen zoom buttons stay hidden.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                // Downloads are passed to an app that can view the URL and MIME type; if none
                // exists the URL opens in a browser.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    IntentHelper.openInBrowser(webView.getContext(), url);
                }
            }
        });
        String navUrl = "";
        Intent intent = getIntent();
        if (intent != null) {
            navUrl = intent.getStringExtra("com.mivorio.dev842139.app1004651.NAVIGATION_PAGE");
        }
        // Without a navigation extra, a saved WebView state wins over the default page, so
        // rotation keeps the user's history.
        if (navUrl == null || navUrl.equals("")) {
            if (savedInstanceState != null) {
                webView.restoreState(savedInstanceState);
            } else {
                String initialUrl = getString(R.string.Website759407_webview_content);

                webView.loadUrl(initialUrl);
            }
        } else {
            // The extra is appended to the asset folder path and loaded only if isAssetPage
            // accepts the result.
            String combined = "file:///android_asset/Website759407".concat(navUrl);

            if (isAssetPage(combined)) {
                webView.loadUrl(combined);
            } else {
                webView.loadUrl(getString(R.string.Website759407_webview_content));
            }
        }
        // The content ad is loaded into its layout here and again in onDelayedAdLoad.
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdPosition.CONTENT, true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        refreshItem = menu.findItem(R.id.refresh);
        // The menu can be built after a load has started, so the progress view is shown right away
        // in that case.
        if (loading) {
            showLoading();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdPosition.CONTENT, true);
    }

    @Override
    public void onDestroy() {
        // webView is null after onRenderProcessGone has already destroyed it.
        if (webView != null) {
            webView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key walks the WebView history first and leaves the screen only when no earlier
        // page remains.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != R.id.refresh) {
            return super.onOptionsItemSelected(item);
        }
        if (webView != null) {
            if (currentUrl != null) {
                // Loading currentUrl instead of reload() brings back the real page when the blank
                // error placeholder is showing.
                webView.loadUrl(currentUrl);
            } else {
                webView.reload();
            }
        }
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pauses the WebView and stops cookie syncing; clearing resumed stops handleLoadError from
        // opening dialogs while in the background.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        resumed = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean granted = true;
        // Only request code 1 with a pending location prompt is handled here; anything else goes
        // to the superclass.
        if (requestCode != 1 || geoCallback == null || geoOrigin == null) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }
        // Access is granted only if every result is granted. Example: results {GRANTED, DENIED}
        // give false, and an empty array, as from a cancelled request, also gives false.
        if (grantResults.length > 0) {
            for (int grantResult : grantResults) {
                if (grantResult != PackageManager.PERMISSION_GRANTED) {
                    granted = false;
                    break;
                }
            }
        } else {
            granted = false;
        }
        geoCallback.invoke(geoOrigin, granted, false);
        // Clearing both fields lets a later prompt start fresh and makes a repeated result fall
        // through to the superclass.
        geoCallback = null;
        geoOrigin = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Mirrors onPause: resumes the WebView, restarts cookie syncing and allows error dialogs
        // again.
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        resumed = true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (webView != null) {
            // onCreate restores this state only when no navigation extra is present.
            webView.saveState(outState);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }
}
