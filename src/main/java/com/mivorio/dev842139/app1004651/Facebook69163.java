/*
 * Shows one web page in a WebView: either a bundled asset page picked by an intent extra, a saved
 * state, or a configured start page. Link taps are sorted by URI scheme and either loaded in place
 * or handed to other apps. Load failures show a retry dialog. onCreate sets up the WebView and
 * installs PageWebViewClient for navigation and errors, and GeolocationChromeClient for storage
 * quota and location prompts. Both clients share activity fields: pageUrl holds the page being
 * loaded, pageLoading and refreshItem drive the refresh menu item, and isResumed decides whether
 * dialogs may appear. A location prompt parks its callback in pendingCallback and pendingOrigin
 * until onRequestPermissionsResult answers it.
 */
package com.mivorio.dev842139.app1004651;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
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

import java.lang.reflect.InvocationTargetException;

public class Facebook69163 extends MivorioActivity {

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView(){
        // The layout must contain webView1 and contentAdLayout, because onCreate and
        // onDelayedAdLoad look both up by id.
        setContentView(R.layout.webview_main);
    }
    /**
     * Decides for each navigation whether the WebView loads it or another app handles it, and
     * turns main-page load errors into a retry dialog. lastUrl remembers the last link seen so
     * that a later about:blank navigation can replay it.
     */
    final class PageWebViewClient extends WebViewClient {
        /**
         * Written by handleUri, openIntent and launchIntent, and read back only in the about:blank
         * branch of handleUri.
         */
        String lastUrl = "";

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // handleError loads about:blank over a failed page. Skipping it here keeps pageUrl on
            // the real failed address, which Retry and the refresh item reload.
            if (!url.equals("about:blank")) {
                pageUrl = url;
            }

            // If the menu is not created yet, refreshItem is null and startRefreshing does
            // nothing. onCreateOptionsMenu then reads pageLoading and starts it there.
            pageLoading = true;
            startRefreshing();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // The flag is cleared first, so a menu built after this point does not show the
            // loading state.
            pageLoading = false;
            if (refreshItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
            }

            // Pushes cookies to persistent storage after every finished page.
            // CookieSyncManager.createInstance in onCreate must run before this getInstance call.
            CookieSyncManager.getInstance().sync();

            // Once the error placeholder finishes, the whole back list is dropped. canGoBack in
            // onKeyDown then returns false, and Back leaves the activity instead of stepping
            // through earlier pages.
            if (url.equals("about:blank")) {
                view.clearHistory();
            }
        }

        @Override
        public void onLoadResource(WebView view, String url) {
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        /**
         * Newer platform overload; it feeds the same handleUri as the String overload below.
         */
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            Uri uri = request.getUrl();
            return handleUri(view, uri);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is swallowed: returning true stops the WebView from loading it,
            // and lastUrl takes that value.
            if (url == null || url.equals("")) {
                lastUrl = url;
                return true;
            }
            Uri uri = Uri.parse(url);
            return handleUri(view, uri);
        }

        /**
         * Any exception from building or starting the SMS intent is caught and shown as a toast,
         * including the case where no app is found. handleUri ignores the returned flag and still
         * consumes the link.
         */
        private boolean openIntent(Uri uri, String scheme) {
            lastUrl = uri.toString();

            try{
                Intent intent = IntentHelper.createSmsIntent(uri,scheme);
                startActivity(intent);
                return true;
            }catch(Exception ignore){
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * Returns true when the navigation is consumed and the WebView must not load it, and false
         * to let the WebView load it. Branches are tried in order, so a scheme matched early never
         * reaches the native-intent, asset, about:blank or default branches.
         */
        private boolean handleUri(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String url = uri.toString();

            // mivorio links are always consumed, even when opening them fails. The user just sees
            // a toast.
            if (UriClassifier.isMivorioUri(uri)) {
                if (!IntentHelper.openMivorioUri(Facebook69163.this,uri)) {
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.failed_to_open_url, UriClassifier.displayText(uri)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
                return true;
            }
            else if ("tel".equals(scheme)) {
                // ACTION_DIAL only opens the dialer with the number filled in; no call is placed
                // without the user.
                launchIntent(Intent.ACTION_DIAL, IntentFactory.prepareUri(UriClassifier.toDialUri(uri), 5432), R.string.dialer_not_available);
                return true;
            }
            else if (!useNativeIntents && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                openIntent(IntentFactory.prepareUri(uri, 5432), scheme);
                return true;
            }
            else if ("mailto".equals(scheme)) {
                // mailto, geo, market and vnd.youtube links all go out as ACTION_VIEW.
                // launchIntent shows the given message if no app takes the intent, and the link is
                // consumed either way so the WebView never tries to render these schemes.
                launchIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_email_clients_configured);
                return true;
            }
            else if ("geo".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            }
            else if ("market".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            }
            else if ("vnd.youtube".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            }
            else if (useNativeIntents) {
                Uri androUri = null;
                String androUrl = null;
                try {
                    if (UriClassifier.isWebUri(uri)) {
                        lastUrl = url;
                        return false;
                    }

                    androUri = IntentFactory.toExternalUri(uri);
                    androUrl = androUri.toString();

                    try {
                        IntentHelper.openInBrowser(view.getContext(), androUrl);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = androUrl;
                    return true;
                } catch (Exception e) {
                    // falls through to the failure message below
                }

                // The failure toast depends on how far the attempt got. A web URI gets formatted
                // display text. A converted URI shows its own text and becomes lastUrl. Otherwise
                // the original URI's text is shown. Every path returns true.
                String failLink;
                if (UriClassifier.isWebUri(uri)) {
                    failLink = UriClassifier.displayText(uri);
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriClassifier.formatDisplayText(failLink)), Toast.LENGTH_SHORT).show();
                }
                else if (androUri != null) {
                    failLink = UriClassifier.displayText(androUri);
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, failLink), Toast.LENGTH_SHORT).show();
                    lastUrl = androUrl;
                    return true;
                }
                else {
                    failLink = UriClassifier.displayText(uri);
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, failLink), Toast.LENGTH_SHORT).show();
                }

                lastUrl = url;
                return true;
            }
            else if("file:///android_asset/webkit/".equals(url)) {
                return false;
            }
            else if("about:blank".equalsIgnoreCase(url)) {
                Uri lastUri = Uri.parse(lastUrl);

                boolean shouldLaunchLastLink;
                if (lastUri != null) {
                    scheme = lastUri.getScheme();
                    shouldLaunchLastLink = "mivorio".equals(scheme) ||
                            "tel".equals(scheme) ||
                            "mailto".equals(scheme) ||
                            "geo".equals(scheme) ||
                            "market".equals(scheme) ||
                            "vnd.youtube".equals(scheme) ||
                            "sms".equals(scheme) ||
                            "smsto".equals(scheme);
                } else {
                    shouldLaunchLastLink = false;
                }

                if (shouldLaunchLastLink) {
                    handleUri(view, lastUri);
                }
                else {
                    view.loadUrl(lastUrl);
                }
                return true;
            }
            else {
                // Every other URL loads in the WebView and is remembered for a possible
                // about:blank replay.
                lastUrl = url;
                return false;
            }
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            error.getErrorCode();
            // The request-based overload also fires for sub-resources such as images. handleError
            // filters those out by comparing against pageUrl.
            handleError(view, request.getUrl().toString());
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            handleError(view, failingUrl);
        }

        // Shows a retry dialog when the current page itself failed to load
        private void handleError(final WebView view, String failingUrl) {
            if (pageUrl != null && pageUrl.equals(failingUrl)) {
                // Replaces the error page with a blank one. onPageStarted does not copy
                // about:blank into pageUrl, so the failed address survives for Retry.
                view.loadUrl("about:blank");

                // The dialog appears only between onResume and onPause and while the activity is
                // not finishing. This avoids opening a window for an activity that is in the
                // background or going away.
                if (isResumed && !isFinishing()) {
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Facebook69163.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");
                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            if (pageUrl != null) {
                                // pageUrl is read at click time, so Retry loads whatever main page
                                // was last started, not necessarily the one that failed.
                                view.loadUrl(pageUrl);
                            }
                        }
                    });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();
                }
            }
        }

        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // The crashed WebView is destroyed and the field set to null. Every later use in this
            // activity checks for null, so refresh and Back stop touching it. Returning true tells
            // the platform the crash was handled, so the app process is kept alive.
            if (webView != null) {
                webView.destroy();
                webView = null;
            }
            return true;
        }

        /**
         * lastUrl is set before the attempt, so even a failed launch is remembered for the
         * about:blank replay. An errorMessageRes of 0 suppresses the toast; all callers in this
         * class pass a message.
         */
        private boolean launchIntent(String action, Uri intentUri, int errorMessageRes) {
            lastUrl = intentUri.toString();

            boolean result;
            try {
                Intent intent = new Intent(action, intentUri);
                startActivity(intent);
                result = true;
            } catch (Exception e) {
                if (errorMessageRes != 0) {
                    Toast.makeText(getApplicationContext(), errorMessageRes, Toast.LENGTH_SHORT).show();
                }
                result = false;
            }
            return result;
        }
    }

    /**
     * Main-frame URL of the most recent non-blank page start. It is null until the first page
     * starts, and then the refresh item falls back to reload().
     */
    private String pageUrl;
    /**
     * Null until onCreateOptionsMenu runs; every use checks for null first.
     */
    MenuItem refreshItem;
    /**
     * True only between onResume and onPause; handleError reads it before showing its dialog.
     */
    private boolean isResumed;
    /**
     * Set in onPageStarted and cleared in onPageFinished, so a menu created mid-load can start the
     * loading indicator.
     */
    private boolean pageLoading;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // -1 marks the theme as not resolved yet, so ThemeResolver is consulted only when no value
        // has been assigned.
        if (themeResId == -1) {
            themeResId = ThemeResolver.getThemeId(this);
        }
        setToolbarTitle(R.string.Facebook69163_activity_title);
        // Must run before any CookieSyncManager.getInstance() call in onResume, onPause or
        // onPageFinished, which would otherwise fail.
        CookieSyncManager.createInstance(this);
        webView = (WebView) findViewById(R.id.webView1);
        webView.setWebChromeClient(new GeolocationChromeClient());
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new PageWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // The WebSQL database location is built from the package name, under the app's own data
        // directory.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);

        // Mixed-content mode and third-party cookie settings exist only from Lollipop on, so older
        // devices skip them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        // setPluginState exists only above API level 7.
        if (Build.VERSION.SDK_INT > 7) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        // One flag drives zooming, overview mode and wide viewport together, while on-screen zoom
        // buttons stay hidden so only pinch zoom is offered.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);
        webView.setDownloadListener(new DownloadListener() {
            public void onDownloadStart(String url, String userAgent, String contentDisposition,
                                        String mimeType, long contentLength) {
                // Asks the system to open the download URL with its MIME type. If no app accepts
                // it, the URL is handed to the browser instead.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimeType);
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
        if (navUrl == null || navUrl.equals("")) {
            if (savedInstanceState != null) {
                webView.restoreState(savedInstanceState);
            } else {
                String webViewPage = getString(R.string.Facebook69163_webview_content);
                webView.loadUrl(webViewPage);
            }
        } else {
            String pageFile = "file:///android_asset/Facebook69163".concat(navUrl);
            webView.loadUrl(pageFile);
        }
        // onDelayedAdLoad repeats this call for the same container.
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdSettings.AdPosition.CONTENT, false);

    }

    // Calls a WebView lifecycle method reflectively, ignoring failures
    private void invokeWebViewMethod(String methodName) {
        // Reflection lets the same code call WebView lifecycle methods by name. A missing,
        // inaccessible or throwing method is silently skipped, and nothing happens once webView is
        // null after a render crash.
        if (webView != null) {
            try {
                WebView.class.getMethod(methodName).invoke(webView);
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e2) {
            } catch (InvocationTargetException e3) {
            }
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
    protected boolean isParentReachable() {
        // Asks the shared static ParentChecker about reachability for the "material" key.
        return helper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Facebook69163_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Website";
    }

    @Override
    public void onPause() {
        // The WebView is paused and cookie syncing stopped. isResumed becomes false so load errors
        // no longer open dialogs.
        super.onPause();
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        isResumed = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Mirrors onPause: the WebView resumes, syncing restarts, and dialogs are allowed again.
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        isResumed = true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (webView != null) {
            // Writes the WebView's history into the bundle that onCreate later passes to
            // restoreState.
            webView.saveState(outState);
        }
    }

    @Override
    public void onDestroy() {
        if (webView != null) {
            // Destroyed before super.onDestroy so the WebView is released while the activity is
            // still intact; skipped if a render crash already did this.
            webView.destroy();
        }
        super.onDestroy();
    }

    /**
     * Becomes null after onRenderProcessGone, so every later use checks for null first.
     */
    WebView webView;
    int themeResId = -1;
    private int unusedMode = -1;
    private boolean useNativeIntents = false;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        // A page may already be loading when the menu is built; pageLoading makes the indicator
        // start now instead of waiting for the next page start.
        refreshItem = menu.findItem(R.id.refresh);
        if (pageLoading) {
            startRefreshing();
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * The refresh item's action view is expanded while a page loads and collapsed in
     * onPageFinished.
     */
    protected final void startRefreshing() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the refresh item is handled here; every other item goes to the base class.
        if (item.getItemId() != R.id.refresh) {
            return super.onOptionsItemSelected(item);
        }
        if (webView != null) {
            // pageUrl is preferred over reload(), so after an error the failed page is fetched
            // again instead of the blank placeholder.
            if (pageUrl != null) {
                webView.loadUrl(pageUrl);
            } else {
                webView.reload();
            }
        }
        return true;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdSettings.AdPosition.CONTENT, false);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back walks the WebView history while there is any; otherwise, or after a crash, the key
        // gets the default handling.
        if (keyCode != KeyEvent.KEYCODE_BACK || webView == null || !webView.canGoBack()) {
            return super.onKeyDown(keyCode, event);
        }
        webView.goBack();
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Both location permissions are requested together, and onRequestPermissionsResult allows only
     * if every result is granted.
     */
    private static String[] LOCATION_PERMISSIONS = new String[]{
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION};
    private static MivorioActivity.ParentChecker helper = new MivorioActivity.ParentChecker();
    /**
     * Matched in onRequestPermissionsResult to tell this request apart from others.
     */
    private static final int REQUEST_GEOLOCATION_PERMISSION = 1;
    /**
     * Holds the WebView's unanswered geolocation prompt until the permission flow ends; a second
     * prompt overwrites the first.
     */
    private GeolocationPermissions.Callback pendingCallback = null;
    private String pendingOrigin = null;

    final class GeolocationChromeClient extends WebChromeClient {
        private GeolocationChromeClient() {
        }

        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize,
                                            long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the size the page asked for; for example, a 5 MB estimate gets a 10 MB
            // quota.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            // With geolocation turned off, every prompt is denied at once. The third invoke
            // argument, false, tells WebView not to remember the answer.
            if (geolocationEnabled) {
                boolean hasFineLocationPermission = android.support.v4.content.ContextCompat.checkSelfPermission(Facebook69163.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
                // Coarse access is checked only after fine access is granted, and the prompt is
                // approved without asking only when both are held.
                boolean hasCoarseLocationPermission = hasFineLocationPermission
                        && android.support.v4.content.ContextCompat.checkSelfPermission(Facebook69163.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
                if (hasFineLocationPermission && hasCoarseLocationPermission) {
                    callback.invoke(origin, true, false);
                    return;
                }

                // The callback is stored before any dialog or request, so whichever path answers
                // later can find it.
                pendingCallback = callback;
                pendingOrigin = origin;
                // A rationale dialog appears if the system says one is needed for either
                // permission; otherwise the system request goes out directly.
                boolean shouldShowPermissionRationale = ActivityCompat.shouldShowRequestPermissionRationale(Facebook69163.this, Manifest.permission.ACCESS_FINE_LOCATION)
                        || ActivityCompat.shouldShowRequestPermissionRationale(Facebook69163.this, Manifest.permission.ACCESS_COARSE_LOCATION);

                if (shouldShowPermissionRationale) {
                    String rationaleMessage = getString(R.string.location_permission_request);
                    final android.content.DialogInterface.OnClickListener onClickListener = new android.content.DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int button) {
                            // OK starts the system request and Cancel denies the origin. Any other
                            // button leaves the prompt pending.
                            switch (button) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    requestGeolocationPermissions();
                                    return;
                                case DialogInterface.BUTTON_NEGATIVE:
                                    pendingCallback.invoke(pendingOrigin, false, false);
                                    return;
                                default:
                                    return;
                            }
                        }
                    };

                    DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // Dismissing the dialog with Back or a tap outside denies the origin,
                            // just like Cancel.
                            pendingCallback.invoke(pendingOrigin, false, false);
                        }
                    };

                    new android.support.v7.app.AlertDialog.Builder(Facebook69163.this)
                            .setMessage(rationaleMessage)
                            .setPositiveButton(android.R.string.ok, onClickListener)
                            .setNegativeButton(android.R.string.cancel, onClickListener)
                            .setOnCancelListener(onCancelListener)
                            .create()
                            .show();
                }
                else {
                    requestGeolocationPermissions();
                }
            }
            else {
                callback.invoke(origin, false, false);
            }
        }
    }

    private void requestGeolocationPermissions() {
        ActivityCompat.requestPermissions(this, LOCATION_PERMISSIONS, REQUEST_GEOLOCATION_PERMISSION);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only this activity's request code with a pending callback is handled. An empty result
        // array, as when the request is interrupted, counts as a denial. For example, grant
        // results [GRANTED, DENIED] give allow = false.
        if (requestCode == REQUEST_GEOLOCATION_PERMISSION && pendingCallback != null && pendingOrigin != null) {
            boolean allow = false;
            if (grantResults.length > 0) {
                boolean allPermissionsGranted = true;
                for (int grantResult: grantResults) {
                    if (grantResult != PackageManager.PERMISSION_GRANTED) {
                        allPermissionsGranted = false;
                        break;
                    }
                }
                allow = allPermissionsGranted;
            }
            pendingCallback.invoke(pendingOrigin, allow, false);
            // Cleared after answering, so a repeated result can't invoke the same callback twice.
            pendingCallback = null;
            pendingOrigin = null;
            return;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Off by default: the WebView setting in onCreate is skipped and every location prompt is
     * denied.
     */
    private boolean geolocationEnabled = false;
    /**
     * On by default, enabling the five zoom-related WebView settings in onCreate.
     */
    private boolean zoomEnabled = true;
}
