/*
 * Robolectric tests for WebViewPlugin attached to a launched game activity. init() clears the
 * plugin's static layout, creates the plugin with the game object name Browser and reads its
 * private m_webView by reflection, so later asserts work directly on the real WebView and its
 * Robolectric shadow. Messages meant for Unity are read back as the last log line under the tag
 * Unity. The tests cover layout, visibility, margins, navigation and loading, the routing of
 * special URL schemes, and the JavaScript bridge.
 */
package com.galnenia.avabel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/** WebViewPlugin as Unity creates and calls it on the running game activity. */
@RunWith(RobolectricTestRunner.class)
public class WebViewPluginTest {
    private ExtendedUnityPlayerActivity activity;
    private WebViewPlugin plugin;
    private WebView webView;

    @Before
    public void init() {
        activity = GameActivityTest.launch().get();
        // The layout is kept in a static field for the process; each test starts a fresh game.
        ReflectionHelpers.setStaticField(WebViewPlugin.class, "layout", null);
        plugin = new WebViewPlugin();
        plugin.Init("Browser");
        // The field is read by name, so renaming m_webView breaks every test here.
        webView = ReflectionHelpers.getField(plugin, "m_webView");
    }

    private static String lastUnityMessage() {
        java.util.List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Unity");
        // Null when nothing has been sent to Unity yet; otherwise the latest message only.
        return logs.isEmpty() ? null : logs.get(logs.size() - 1).msg;
    }

    @Test
    public void initShowsLoadsAndDestroys() throws Exception {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // Child 0 of the content frame holds the Unity player view, so the plugin's layout sits at
        // index 1 with the WebView as its only child.
        FrameLayout layout = (FrameLayout) content.getChildAt(1);
        assertEquals(webView, layout.getChildAt(0));
        assertEquals(View.GONE, webView.getVisibility());
        plugin.SetVisibility(true);
        assertEquals(View.VISIBLE, webView.getVisibility());
        plugin.SetVisibility(false);
        assertEquals(View.GONE, webView.getVisibility());
        plugin.SetMargins(1, 2, 3, 4);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) webView.getLayoutParams();
        // SetMargins(1, 2, 3, 4) gives topMargin 2, so the second argument is the top margin.
        assertEquals(2, params.topMargin);

        ShadowWebView shadow = shadowOf(webView);
        plugin.LoadURL("https://news.example/a");
        assertEquals("https://news.example/a", shadow.getLastLoadedUrl());
        // The pages that loaded make the history.
        shadow.pushEntryToHistory("https://news.example/a");
        // With two history entries and the current one last, there is nothing ahead, and
        // GoForwardPage must not call goForward.
        shadow.pushEntryToHistory("https://news.example/b");
        assertFalse(plugin.CanGoForwardPage());
        plugin.GoForwardPage();
        assertEquals(0, shadow.getGoForwardInvocations());
        assertTrue(plugin.CanGoBackPage());
        // GoBackPage is called off the main thread; the back navigation happens only once the main
        // looper idles.
        Thread game = new Thread(plugin::GoBackPage);
        game.start();
        game.join();
        // The page goes back on the UI thread.
        assertEquals(0, shadow.getGoBackInvocations());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, shadow.getGoBackInvocations());
        // After going back one entry, the later page lies ahead again.
        assertTrue(plugin.CanGoForwardPage());
        plugin.GoForwardPage();
        assertEquals(1, shadow.getGoForwardInvocations());
        plugin.ReloadPage();
        assertEquals(1, shadow.getReloadInvocations());
        plugin.EvaluateJS("show(1)");
        // Script is run by loading a javascript: URL built from the given code.
        assertEquals("javascript:show(1)", shadow.getLastLoadedUrl());
        plugin.LoadData("<p>hi</p>");
        assertEquals("<p>hi</p>", shadow.getLastLoadDataWithBaseURL().data);
        // No assertion follows; the call only has to complete without an exception.
        plugin.PostURL("https://shop.example/buy", new byte[] { 1 });

        plugin.Destroy();
        // Destroy removes the WebView from the plugin's layout.
        assertEquals(0, layout.getChildCount());
    }

    @Test
    public void specialSchemesGoToUnity() {
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // Each pair is a URL and the Unity method it must reach; the message reads
        // WebViewObject.method(url) with the full URL.
        String[][] schemes = {
            { "mailto:help@game.example", "UrlLoading_mailto" },
            { "asobimopayment://item/1", "UrlLoading_GooglePayment" },
            { "ch360payment://1", "UrlLoading_Ch360Payment" },
            { "baidupayment://1", "UrlLoading_BaiduPayment" },
            { "xiaomipayment://1", "UrlLoading_XiaomiPayment" },
            { "youshipayment://1", "UrlLoading_YoushiPayment" },
            { "appchinapayment://1", "UrlLoading_AppchinaPayment" },
            { "wandoujiapayment://1", "UrlLoading_WandoujiaPayment" },
            { "yijiepayment://1", "UrlLoading_YijiePayment" },
            { "subscriptioncancel://1", "UrlLoading_GoogleCanceling" },
        };
        for (String[] scheme : schemes) {
            assertTrue(client.shouldOverrideUrlLoading(webView, scheme[0]));
            assertEquals("WebViewObject." + scheme[1] + "(" + scheme[0] + ")", lastUnityMessage());
        }
        assertNull(plugin.browserURLString());
        // This scheme is not sent to Unity; the plugin keeps the whole URL until
        // clearBrowserURLString is called.
        assertTrue(client.shouldOverrideUrlLoading(webView, "asobimobrowser://https://news.example"));
        assertEquals("asobimobrowser://https://news.example", plugin.browserURLString());
        plugin.clearBrowserURLString();
        assertNull(plugin.browserURLString());

        assertTrue(client.shouldOverrideUrlLoading(webView, "auonemkt://detail"));
        Intent au = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, au.getAction());
        // This scheme opens an ACTION_VIEW intent with the URL as data instead of being loaded in
        // the page.
        assertEquals(Uri.parse("auonemkt://detail"), au.getData());

        String before = lastUnityMessage();
        // An ordinary https URL returns false, leaving the WebView to load it, and sends Unity
        // nothing.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://news.example/"));
        assertEquals(before, lastUnityMessage());

        client.onPageStarted(webView, "https://news.example/", null);
        assertEquals("WebViewObject.OnPageStarted(https://news.example/)", lastUnityMessage());
        client.onPageFinished(webView, "https://news.example/");
        assertEquals("WebViewObject.OnPageFinished(https://news.example/)", lastUnityMessage());
        client.onReceivedError(webView, -2, "host lookup", "https://news.example/");
        // A load error reaches Unity as CallFromJS(onReceivedError), without the error code or
        // URL.
        assertEquals("WebViewObject.CallFromJS(onReceivedError)", lastUnityMessage());
    }

    @Test
    public void pageJavaScriptReachesUnity() {
        WebViewPluginInterface unity = (WebViewPluginInterface) shadowOf(webView).getJavascriptInterface("Unity");
        unity.call("closed");
        // JavaScript calls go to the game object named in Init, here Browser, whereas page events
        // go to WebViewObject.
        assertEquals("Browser.CallFromJS(closed)", lastUnityMessage());
    }
}
