/*
 * Hosts a WebView screen that shows bundled HTML pages and decides where every link on those pages
 * goes. It shows either the page named by an intent extra under the app's asset folder or a
 * default URL from resources. onCreate configures the WebView and attaches HtmlChromeClient, which
 * answers location prompts through runtime permission checks, and HtmlViewClient, which decides
 * per URL scheme whether to load in place or hand the link to another app. The clients share
 * activity state: pageLoading and refreshMenuItem tie page load events to the toolbar refresh
 * animation. The pending geolocation callback and origin carry a location prompt across the
 * permission request to onRequestPermissionsResult.
 */
package com.garnonia.mccaradabrazil;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Html114174 extends AndromoActivity {
    /**
     * Shared by all instances; isParentReachable passes it this context and the "material" string
     * and returns its answer.
     */
    private static AndromoActivity.ActivityHelper parentChecker;
    /**
     * Both location permissions are requested together with request code 1, the code
     * onRequestPermissionsResult checks for.
     */
    private static String[] locationPermissions;
    int adState;
    /**
     * When true, HtmlViewClient sends non-web links through the external-scheme branch instead of
     * loading them, and no longer treats sms/smsto as a special case.
     */
    private boolean externalSchemesEnabled;
    private boolean geolocationEnabled;
    private int magnifyingGlassState;
    MenuItem refreshMenuItem;
    /**
     * Set when a page asks for location but runtime permission is missing, and held until the
     * permission result or the dialog answer is delivered to it; onRequestPermissionsResult clears
     * both fields after invoking it.
     */
    private GeolocationPermissions.Callback pendingGeoCallback;
    private String pendingGeoOrigin;
    /**
     * True between onPageStarted and onPageFinished, so a menu created mid-load still shows the
     * refresh animation.
     */
    private boolean pageLoading;
    /**
     * Drives the built-in zoom, zoom support, overview mode and wide viewport settings together in
     * onCreate.
     */
    private boolean zoomEnabled;
    WebView webView;

    static {
        parentChecker = new AndromoActivity.ActivityHelper();
        locationPermissions = new String[]{"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"};
    }

    public Html114174() {
        super();
        // -1 marks the ad state as not yet fetched; onCreate only queries AnalyticsHelper while it
        // is still -1.
        this.adState = -1;
        this.magnifyingGlassState = -1;
        this.externalSchemesEnabled = false;
        this.pageLoading = false;
        this.geolocationEnabled = false;
        this.zoomEnabled = true;
        this.pendingGeoCallback = null;
        this.pendingGeoOrigin = null;
    }

    // Calls a no-argument WebView method (e.g. onPause/onResume) by reflection.
    private void invokeWebViewMethod(String methodName) {
        // Any lookup or invocation failure is ignored, so the activity lifecycle continues even
        // when the call cannot be made.
        if (this.webView != null) {
            try {
                Method method = WebView.class.getMethod(methodName);
                method.invoke(this.webView);
            }
            catch (NoSuchMethodException e) {
            }
            catch (IllegalAccessException e) {
            }
            catch (InvocationTargetException e) {
            }
        }
    }

    protected final void startRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            // Expanding the refresh item's action view is what shows the loading animation;
            // onPageFinished collapses it again.
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Html114174_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "HTML Archive";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return Html114174.parentChecker.isReachable(((Context)this), "material");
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
        if(this.adState == -1) {
            this.adState = AnalyticsHelper.getAdState(this);
        }

        this.setToolbarTitle(R.string.Html114174_activity_title);
        // The cookie sync manager must exist before onPause, onResume and onPageFinished call
        // getInstance on it.
        CookieSyncManager.createInstance(this);
        this.webView = (WebView)this.findViewById(R.id.webView1);
        this.webView.setWebChromeClient(new HtmlChromeClient());
        if(this.geolocationEnabled) {
            this.webView.getSettings().setGeolocationEnabled(true);
        }

        this.webView.setWebViewClient(new HtmlViewClient());
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        this.webView.getSettings().setLightTouchEnabled(true);
        this.webView.getSettings().setDatabaseEnabled(true);
        // Web databases are stored under the app's private databases folder.
        this.webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
        this.webView.getSettings().setDomStorageEnabled(true);
        if(Build.VERSION.SDK_INT >= 21) {
            // Mode 2 is the platform's compatibility mode for mixed content, letting some insecure
            // subresources load on secure pages; third-party cookies are accepted for this WebView
            // as well.
            this.webView.getSettings().setMixedContentMode(2);
            CookieManager.getInstance().setAcceptThirdPartyCookies(this.webView, true);
        }

        if(Build.VERSION.SDK_INT > 7) {
            this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        this.webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
        this.webView.getSettings().setDisplayZoomControls(false);
        this.webView.getSettings().setSupportZoom(this.zoomEnabled);
        this.webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
        this.webView.getSettings().setUseWideViewPort(this.zoomEnabled);
        // Downloads are handed to an app that can view the URL with its MIME type; if none exists,
        // IntentUtils.openUrl gets the raw URL instead.
        this.webView.setDownloadListener(new DownloadListener() {
            @Override
            public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
                Intent mediaIntent = new Intent("android.intent.action.VIEW");
                mediaIntent.setDataAndType(Uri.parse(url), mimeType);
                try {
                    Html114174.this.startActivity(mediaIntent);
                    return;
                }
                catch(ActivityNotFoundException e) {
                    IntentUtils.openUrl(Html114174.this.webView.getContext(), url);
                    return;
                }
            }
        });

        String pageUrl = "";
        Intent mIntent = this.getIntent();
        if(mIntent != null) {
            pageUrl = mIntent.getStringExtra("com.garnonia.mccaradabrazil.NAVIGATION_PAGE");
        }

        // With no page extra, a saved WebView state wins over the default page, so recreation
        // keeps the current page and history; only a fresh start loads the default content string.
        if(pageUrl == null || pageUrl.equals("")) {
            if(savedInstanceState != null) {
                this.webView.restoreState(savedInstanceState);
            }
            else {
                this.webView.loadUrl(this.getString(R.string.Html114174_webview_content));
            }
        }
        else {
            // The extra is appended directly to the asset base with no separator added, so it must
            // start with one; for example an extra of "/a.html" loads a.html inside the Html114174
            // asset folder.
            pageUrl = "file:///android_asset/Html114174" + pageUrl;
            this.webView.loadUrl(pageUrl);
        }

        AdManager.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout), AdConfig.AdPosition.CONTENT);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        this.refreshMenuItem = menu.findItem(R.id.refresh);
        // The menu may be created after onPageStarted already ran while refreshMenuItem was still
        // null, so the animation is started here for a load in progress.
        if(this.pageLoading) {
            this.startRefreshAnimation();
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout), AdConfig.AdPosition.CONTENT);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Key code 4 is the back key: it steps back through the WebView history first and only
        // leaves the activity when there is no history.
        if((keyCode == 4) && (this.webView.canGoBack())) {
            this.webView.goBack();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if(itemId == R.id.refresh) {
            if(this.webView != null) {
                // Returns true even when the WebView is absent, so the item is consumed either
                // way.
                this.webView.reload();
            }

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        this.invokeWebViewMethod("onPause");
        // Cookie syncing stops while paused and is restarted in onResume.
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean granted;
        // Only results for request code 1 with a pending prompt are handled here; anything else
        // goes to the superclass.
        if((requestCode != 1) || (this.pendingGeoCallback == null) || (this.pendingGeoOrigin == null)) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }

        // Location is granted only if every requested permission was granted.
        if(grantResults.length > 0) {
            granted = true;
            int count = grantResults.length;
            int index;
            for(index = 0; index < count; ++index) {
                if(grantResults[index] == 0) {
                    continue;
                }

                granted = false;
                break;
            }
        }
        else {
            granted = false;
        }

        // The page's prompt is answered without retaining the decision (last argument false), and
        // the pending pair is cleared so a later result cannot reuse it.
        this.pendingGeoCallback.invoke(this.pendingGeoOrigin, granted, false);
        this.pendingGeoCallback = null;
        this.pendingGeoOrigin = null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        this.invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves history and the current page into the bundle that onCreate passes to restoreState.
        this.webView.saveState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.webview_main);
    }

    /**
     * Grows web database quotas on demand and mediates location prompts between pages and runtime
     * permissions.
     */
    private final class HtmlChromeClient extends WebChromeClient {
        private HtmlChromeClient() {
        }

        @Override
        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota, long estimatedDatabaseSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // The new quota is twice the estimate: a database estimated at 5 MB gets 10 MB,
            // leaving room before the next quota callback.
            quotaUpdater.updateQuota(2 * estimatedDatabaseSize);
        }

        @Override
        public final void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            // When geolocation is off, every request is denied at once in the else branch.
            if(Html114174.this.geolocationEnabled) {
                boolean fineLocation = ContextCompat.checkSelfPermission(Html114174.this, "android.permission.ACCESS_FINE_LOCATION") == 0;
                boolean coarseLocation = ContextCompat.checkSelfPermission(Html114174.this, "android.permission.ACCESS_COARSE_LOCATION") == 0;

                // With both permissions already held, the page is granted immediately and nothing
                // is stored.
                if (fineLocation && coarseLocation) {
                    callback.invoke(origin, true, false);
                    return;
                }

                Html114174.this.pendingGeoCallback = callback;
                Html114174.this.pendingGeoOrigin = origin;

                // Without a rationale to show, the system request goes out directly; otherwise a
                // dialog explains why first and its answer decides.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(Html114174.this, "android.permission.ACCESS_FINE_LOCATION") &&
                        !ActivityCompat.shouldShowRequestPermissionRationale(Html114174.this, "android.permission.ACCESS_COARSE_LOCATION")) {
                    ActivityCompat.requestPermissions(Html114174.this, locationPermissions, 1);
                } else {
                    String message = Html114174.this.getString(R.string.location_permission_request);

                    // One listener serves both buttons: which -2 (negative) denies the page and
                    // which -1 (positive) starts the system permission request.
                    DialogInterface.OnClickListener negativeListener = new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            if (which == -2) {
                                Html114174.this.pendingGeoCallback.invoke(Html114174.this.pendingGeoOrigin, false, false);
                            } else if (which == -1) {
                                ActivityCompat.requestPermissions(Html114174.this, locationPermissions, 1);
                            }
                        }
                    };

                    // Dismissing the dialog without pressing a button also denies the page.
                    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            Html114174.this.pendingGeoCallback.invoke(Html114174.this.pendingGeoOrigin, false, false);
                        }
                    };

                    new android.support.v7.app.AlertDialog.Builder(Html114174.this)
                            .setMessage(message)
                            .setPositiveButton(android.R.string.ok, negativeListener)
                            .setNegativeButton(android.R.string.cancel, negativeListener)
                            .setOnCancelListener(cancelListener)
                            .create()
                            .show();
                }
            } else {
                callback.invoke(origin, false, false);
            }
        }
    }

    /**
     * Decides per URL whether the WebView loads it itself (return false) or the app handles it
     * (return true), remembering in lastUrl the last URL it dealt with.
     */
    private final class HtmlViewClient extends WebViewClient {
        /**
         * Starts empty; the about:blank case reads it to retry the previous link.
         */
        String lastUrl;

        private HtmlViewClient() {
            this.lastUrl = "";
        }

        /**
         * Used for sms/smsto links; if no app can be started, a toast is shown and false is
         * returned.
         */
        private boolean openExternalIntent(Uri uri, String scheme) {
            this.lastUrl = uri.toString();
            try {
                Intent intent = IntentUtils.createSmsIntent(uri, scheme);
                Html114174.this.startActivity(intent);
                return true;
            }
            catch(Exception e) {
                Toast.makeText(Html114174.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * Checks run in a fixed order: internal links, tel, sms/smsto (only when external schemes
         * are off), mailto, geo, market and vnd.youtube each start an intent and return true. With
         * external schemes on, everything else is settled in the next block; otherwise the webkit
         * asset URL and ordinary URLs load in place and about:blank retries lastUrl.
         */
        private boolean handleUrlLoading(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String url = uri.toString();
            if(UrlUtils.isInternalLink(uri)) {
                // A failed internal open still returns true, so the WebView never tries to load
                // the internal link itself.
                if(!IntentUtils.openInternalLink(Html114174.this, uri)) {
                    Toast.makeText(Html114174.this.getApplicationContext(), Html114174.this.getString(R.string.failed_to_open_url, new Object[] {UrlUtils.toDisplayString(uri)}), Toast.LENGTH_SHORT).show();
                }
                this.lastUrl = uri.toString();
                return true;
            }

            if("tel".equals(scheme)) {
                // The DIAL action only opens the dialer with the number filled in; it does not
                // place the call.
                this.startIntentWithFallback("android.intent.action.DIAL", IntentFactory.buildUri(UrlUtils.toPhoneUri(uri), 5432), R.string.dialer_not_available);
                return true;
            }

            if(!Html114174.this.externalSchemesEnabled && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                this.openExternalIntent(IntentFactory.buildUri(uri, 5432), scheme);
                return true;
            }

            if("mailto".equals(scheme)) {
                this.startIntentWithFallback("android.intent.action.VIEW", IntentFactory.buildUri(uri, 5418), R.string.no_email_clients_configured);
                return true;
            }

            if("geo".equals(scheme)) {
                this.startIntentWithFallback("android.intent.action.VIEW", IntentFactory.buildUri(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            }

            if("market".equals(scheme)) {
                this.startIntentWithFallback("android.intent.action.VIEW", IntentFactory.buildUri(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            }

            if("vnd.youtube".equals(scheme)) {
                this.startIntentWithFallback("android.intent.action.VIEW", IntentFactory.buildUri(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            }

            if(Html114174.this.externalSchemesEnabled) {
                Uri externalUri = null;
                String externalUrl = null;
                // Any exception inside this labeled block jumps past it to the failure reporting
                // below; success returns from inside.
                openExternally: {
                    try {
                        // Web links keep loading inside the WebView even in external mode.
                        if(UrlUtils.isWebLink(uri)) {
                            this.lastUrl = url;
                            return false;
                        }

                        externalUri = IntentFactory.toExternalUri(uri);
                        externalUrl = externalUri.toString();
                    }
                    catch(Exception e) {
                        break openExternally;
                    }
                    try {
                        try {
                            IntentUtils.openUrl(view.getContext(), externalUrl);
                        }
                        catch(ActivityNotFoundException e) {
                            Toast.makeText(Html114174.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                        }

                        // Reached whether or not an app was found; the missing-app case has
                        // already been reported by toast.
                        this.lastUrl = externalUrl;
                        return true;
                    }
                    catch(Exception e) {
                    }
                }

                // Opening the link externally failed: report it to the user.
                if(UrlUtils.isWebLink(uri)) {
                    Context appContext = Html114174.this.getApplicationContext();
                    Html114174 activity = Html114174.this;
                    Object[] formatArgs = new Object[]{UrlUtils.formatForDisplay(UrlUtils.toDisplayString(uri))};
                    Toast.makeText(appContext, activity.getString(R.string.failed_to_open_url, formatArgs), Toast.LENGTH_SHORT).show();
                    this.lastUrl = url;
                    return true;
                }

                // externalUri is only non-null if conversion succeeded before a later step failed,
                // so the converted form is shown in the message.
                if(externalUri != null) {
                    Toast.makeText(Html114174.this.getApplicationContext(), Html114174.this.getString(R.string.failed_to_open_url, new Object[] {UrlUtils.toDisplayString(externalUri)}), Toast.LENGTH_SHORT).show();
                    this.lastUrl = externalUrl;
                    return true;
                }

                Context appContext = Html114174.this.getApplicationContext();
                Html114174 activity = Html114174.this;
                Object[] formatArgs = new Object[]{UrlUtils.toDisplayString(uri)};
                Toast.makeText(appContext, activity.getString(R.string.failed_to_open_url, formatArgs), Toast.LENGTH_SHORT).show();
                this.lastUrl = url;
                return true;
            }

            // This asset URL is loaded by the WebView without updating lastUrl.
            if("file:///android_asset/webkit/".equals(url)) {
                return false;
            }

            // A blank page after a special link: retry that link instead of showing the blank page.
            if("about:blank".equalsIgnoreCase(url)) {
                Uri lastUri = Uri.parse(this.lastUrl);
                // For example, after a mailto link the WebView moving to about:blank replays
                // mailto through handleUrlLoading; for any other scheme lastUrl is simply
                // reloaded.
                boolean isSpecialScheme = lastUri != null ? ("andromo".equals(lastUri.getScheme()) || "tel".equals(lastUri.getScheme()) || "mailto".equals(lastUri.getScheme()) || "geo".equals(lastUri.getScheme()) || "market".equals(lastUri.getScheme()) || "vnd.youtube".equals(lastUri.getScheme()) || "sms".equals(lastUri.getScheme()) || "smsto".equals(lastUri.getScheme()) ? true : false) : false;
                if(isSpecialScheme) {
                    this.handleUrlLoading(view, lastUri);
                    return true;
                }

                view.loadUrl(this.lastUrl);
                return true;
            }

            this.lastUrl = url;
            return false;
        }

        /**
         * Records the target in lastUrl before trying, so about:blank can replay it even when no
         * app was found; an errorMessageId of 0 suppresses the toast.
         */
        private boolean startIntentWithFallback(String action, Uri uri, int errorMessageId) {
            this.lastUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                Html114174.this.startActivity(intent);
                return true;
            }
            catch(Exception e) {
                if(errorMessageId != 0) {
                    Toast.makeText(Html114174.this.getApplicationContext(), errorMessageId, Toast.LENGTH_SHORT).show();
                }

                return false;
            }
        }

        @Override
        public final void onLoadResource(WebView view, String url) {
        }

        @Override
        public final void onPageFinished(WebView view, String url) {
            Html114174.this.pageLoading = false;
            if(Html114174.this.refreshMenuItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(Html114174.this.refreshMenuItem);
            }

            // Flushes cookies set by the finished page to storage.
            CookieSyncManager.getInstance().sync();
        }

        @Override
        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            Html114174.this.pageLoading = true;
            Html114174.this.startRefreshAnimation();
        }

        @Override
        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        }

        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        @TargetApi(value=24) public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return this.handleUrlLoading(view, request.getUrl());
        }

        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Null or empty URLs are swallowed: returning true stops the WebView from loading
            // anything.
            if(url == null || url.equals("")) {
                this.lastUrl = url;
                return true;
            }

            return this.handleUrlLoading(view, Uri.parse(url));
        }
    }
}
