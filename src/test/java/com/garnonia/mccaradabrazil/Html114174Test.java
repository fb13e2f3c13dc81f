/*
 * Tests the Html114174 screen, a WebView page opened from the start screen. open() taps its
 * Dashboard entry and builds the activity from the intent the dashboard started, so the tests go
 * through the real launch path. follow() calls the WebViewClient's shouldOverrideUrlLoading
 * directly, and that call decides each link: false keeps the link in the WebView, true means the
 * screen handled it by starting an activity or showing a toast. The EXTERNAL table drives two
 * tests, one where every link resolves and one where none does.
 */
package com.garnonia.mccaradabrazil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import java.io.InputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Html114174Test {
    private static final String INDEX = "file:///android_asset/Html114174/index.html";
    private static final String PAGE2 = "file:///android_asset/Html114174/page2.html";

    /** The links of index.html that leave for another app: link, action, data, toast without app. */
    private static final Object[][] EXTERNAL = {
        {"tel:+55-11-5550-0100", Intent.ACTION_DIAL, "tel:%2B551155500100", R.string.dialer_not_available},
        {"sms:+5511555000100?body=Hello%20MC%20Carada", Intent.ACTION_SENDTO, "sms:%2B5511555000100", R.string.no_app_found_to_open_url},
        {"mailto:contact@example.com?subject=Hello", Intent.ACTION_VIEW, "mailto:contact@example.com?subject=Hello", R.string.no_email_clients_configured},
        {"geo:-23.5505,-46.6333?q=S%C3%A3o%20Paulo", Intent.ACTION_VIEW, "geo:-23.5505,-46.6333?q=S%C3%A3o%20Paulo", R.string.no_app_found_to_open_map_location},
        {"market://details?id=com.garnonia.mccaradabrazil", Intent.ACTION_VIEW, "market://details?id=com.garnonia.mccaradabrazil", R.string.no_app_found_to_open_market_link},
        {"vnd.youtube:M7lc1UVf-VE", Intent.ACTION_VIEW, "vnd.youtube:M7lc1UVf-VE", R.string.no_app_found_to_open_url},
    };

    /** Opens the page from the start screen, as a user does. */
    static Html114174 open() {
        Dashboard dashboard = DashboardTest.start();
        DashboardTest.tap(dashboard, R.string.Html114174_activity_title);
        Intent sent = shadowOf(dashboard).getNextStartedActivity();
        // Building from the recorded intent means any data or extras the dashboard put on it reach
        // the screen as they would on a device.
        Html114174 html = Robolectric.buildActivity(Html114174.class, sent).setup().get();
        // Lets the work posted during creation run before the tests look at the WebView.
        ShadowLooper.idleMainLooper();
        return html;
    }

    /**
     * Returns the client's decision as the WebView would ask for it: false loads the URL in place,
     * true means the screen took it over.
     */
    static boolean follow(Html114174 html, String url) {
        WebViewClient client = shadowOf(html.webView).getWebViewClient();
        return client.shouldOverrideUrlLoading(html.webView, url);
    }

    @Test
    public void showsBundledPage() throws Exception {
        Html114174 html = open();
        // The bundled index is loaded from its asset URL, and the asset must exist and start with
        // a non-zero byte, so an empty or missing file fails.
        assertEquals(INDEX, shadowOf(html.webView).getLastLoadedUrl());
        try (InputStream page = html.getAssets().open("Html114174/index.html")) {
            assertTrue(page.read() > 0);
        }
    }

    @Test
    public void bundledPageLinkOpensInside() {
        Html114174 html = open();
        // A page in the same asset folder stays in the WebView, so no activity is started.
        assertFalse(follow(html, PAGE2));
        assertNull(shadowOf(html).getNextStartedActivity());
    }

    @Test
    public void internalLinkOpensPageInNewScreen() {
        Html114174 html = open();
        assertTrue(follow(html, "andromo://Html114174/page2.html"));
        Intent sent = shadowOf(html).getNextStartedActivity();
        Html114174 next = Robolectric.buildActivity(Html114174.class, sent).setup().get();
        assertEquals(PAGE2, shadowOf(next.webView).getLastLoadedUrl());
    }

    @Test
    public void specialLinksLeaveForOtherApps() {
        Html114174 html = open();
        for (Object[] link : EXTERNAL) {
            assertTrue(follow(html, (String) link[0]));
            Intent sent = shadowOf(html).getNextStartedActivity();
            // The link is the assertion message, so a failure names its row. The expected data
            // shows how each URI is rewritten: the tel link loses its dashes and its plus is
            // escaped, and the sms query is dropped from the data.
            assertEquals(link[0] + "", link[1], sent.getAction());
            assertEquals(link[2], sent.getDataString());
        }
    }

    @Test
    public void specialLinksWithoutAppShowToast() {
        Html114174 html = open();
        // With activity checking on, none of the links resolve; each must still be claimed by the
        // screen and answered with the toast string in the fourth column of its row.
        shadowOf(html.getApplication()).checkActivities(true);
        for (Object[] link : EXTERNAL) {
            assertTrue(follow(html, (String) link[0]));
            assertEquals(html.getString((Integer) link[3]), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void smsLinkCarriesBody() {
        Html114174 html = open();
        follow(html, "sms:+5511555000100?body=Hello%20MC%20Carada");
        // The body is taken from the sms query, its percent escapes are decoded, and it is moved
        // to the sms_body extra, while the data keeps only the number.
        assertEquals("Hello MC Carada", shadowOf(html).getNextStartedActivity().getStringExtra("sms_body"));
    }

    @Test
    public void downloadIsOfferedToViewer() {
        Html114174 html = open();
        String url = "http://localhost:8931/stream.wav";
        // A plain http URL is left to the WebView. The download listener is then called the way
        // the WebView calls it for an attachment response, and the screen passes the URL and the
        // MIME type on to a viewer.
        assertFalse(follow(html, url));
        shadowOf(html.webView).getDownloadListener().onDownloadStart(url, "", "attachment", "audio/x-wav", 16044);
        Intent sent = shadowOf(html).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, sent.getAction());
        assertEquals(url, sent.getDataString());
        assertEquals("audio/x-wav", sent.getType());
    }

    @Test
    public void refreshReloadsWithProgress() {
        Html114174 html = open();
        WebViewClient client = shadowOf(html.webView).getWebViewClient();
        // The refresh item's action view stays expanded from page start to page finish as a
        // progress indicator, and choosing the item reloads the WebView exactly once.
        client.onPageStarted(html.webView, INDEX, null);
        assertTrue(html.refreshMenuItem.isActionViewExpanded());
        client.onPageFinished(html.webView, INDEX);
        assertFalse(html.refreshMenuItem.isActionViewExpanded());
        assertTrue(shadowOf(html).clickMenuItem(R.id.refresh));
        assertEquals(1, shadowOf(html.webView).getReloadInvocations());
    }

    @Test
    public void backGoesThroughHistoryThenHome() {
        Html114174 html = open();
        // the WebView's history after the page and a followed link to page2
        shadowOf(html.webView).pushEntryToHistory(INDEX);
        shadowOf(html.webView).pushEntryToHistory(PAGE2);
        // The first back steps back in the WebView's history to INDEX and keeps the screen; the
        // second, with no history left, finishes the activity.
        back(html);
        assertEquals(INDEX, html.webView.getUrl());
        assertFalse(html.isFinishing());
        back(html);
        assertTrue(html.isFinishing());
    }

    private static void back(Html114174 html) {
        // Sends a full key press, down then up, as a hardware back key would.
        html.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        html.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }
}
