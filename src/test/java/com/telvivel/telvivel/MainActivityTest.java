/*
 * Drives MainActivity under Robolectric through its WebView client, chrome client, buttons and
 * lifecycle. It checks what the view loads, which intents start, what is saved as the last path,
 * and how the status bar and refresh control change. Each test starts from a fresh activity whose
 * home page has already loaded, because start() waits for it. Loads arrive after a background
 * network check, so any assertion on a newly requested URL goes through loaded(), which sleeps and
 * drains the main looper until that URL shows up. Going offline means clearing the shadow
 * connectivity manager's active network.
 */
package com.telvivel.telvivel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.util.Scanner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Tests build in-site links by appending a path to this value; the error page and the saved
     * last path carry only that path, such as "/cars" for HOME + "/cars".
     */
    private static final String HOME = "https://www.car.example";
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView webView;
    private ShadowWebView shadowWebView;
    private WebViewClient client;

    @Before
    public void start() throws Exception {
        // Config holds static fields that tests share, so they are set back before every activity
        // is built; the push tests expect the same starting values.
        Config.override_url = "";
        Config.check_dns_required = true;
        // The topic set lives in one static FirebaseMessaging instance, so it is cleared to make
        // sure that a later "all" subscription comes from this activity's start.
        FirebaseMessaging.getInstance().getSubscribedTopics().clear();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        webView = activity.findViewById(R.id.webview);
        shadowWebView = shadowOf(webView);
        client = shadowWebView.getWebViewClient();
        // Waiting for the home load here keeps it from landing in the middle of a test and
        // overwriting the URL that the test checks.
        loaded(webView, HOME);
    }

    /** Runs the main looper until the load that the network check's thread posts has reached the view. */
    static String loaded(WebView view, String url) throws InterruptedException {
        // Runs at most 1000 rounds of a 10 ms sleep plus a looper drain, about ten seconds in all.
        // The sleep lets the check thread finish, and idle() runs whatever it posted to the main
        // thread.
        for (int i = 0; i < 1000 && !url.equals(shadowOf(view).getLastLoadedUrl()); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // On timeout this still returns whatever was loaded last, so the caller's assertEquals
        // shows the actual URL instead of failing silently.
        return shadowOf(view).getLastLoadedUrl();
    }

    private static WebResourceRequest request(String url, boolean mainFrame) {
        // The proxy answers isForMainFrame with the given flag and every other method with the
        // parsed Uri. Code under test may therefore call only isForMainFrame and getUrl, because
        // any other method with a non-Uri return type fails with ClassCastException.
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[]{WebResourceRequest.class},
                (proxy, method, args) -> method.getName().equals("isForMainFrame") ? mainFrame : Uri.parse(url));
    }

    private boolean open(String url) {
        // A true result means the activity handles the link itself, so the WebView does not load
        // it directly.
        return client.shouldOverrideUrlLoading(webView, request(url, true));
    }

    private String lastPath() {
        // Holds only the path part, so the home page is saved as "" and HOME + "/cars/1" is saved
        // as "/cars/1".
        return PreferenceManager.getDefaultSharedPreferences(activity).getString("last_url", null);
    }

    private void goOffline() {
        // With no active network info, the activity's connectivity check sees the device as
        // offline.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    @Test
    public void startLoadsHomeWithRefererAndSubscribes() {
        assertEquals(HOME, shadowWebView.getLastLoadedUrl());
        assertEquals(HOME, shadowWebView.getLastAdditionalHttpHeaders().get("Referer"));
        assertTrue(FirebaseMessaging.getInstance().getSubscribedTopics().contains("all"));
        assertTrue(webView.getSettings().getUserAgentString().endsWith("; carapp/3.0"));
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(webView.getSettings().getDomStorageEnabled());
        // The start saves the home page's path, which is empty.
        assertEquals("", lastPath());
    }

    @Test
    public void offlineAndMainFrameErrorsShowErrorPage() throws Exception {
        // Waiting for /cars makes it the saved path that the error page must carry.
        open(HOME + "/cars");
        loaded(webView, HOME + "/cars");
        goOffline();
        activity.findViewById(R.id.refresh_button).performClick();
        // dark=false because no theme-color message has arrived yet in this test.
        assertEquals("file:///android_asset/error.html?url=/cars&dark=false",
                loaded(webView, "file:///android_asset/error.html?url=/cars&dark=false"));

        // Blanking the view first makes the next load visible. An error on a subresource leaves
        // the view unchanged, while an error on the main frame loads the error page with the saved
        // path.
        webView.loadUrl("about:blank");
        client.onReceivedError(webView, request(HOME + "/app.js", false), null);
        assertEquals("about:blank", shadowWebView.getLastLoadedUrl());
        client.onReceivedError(webView, request(HOME + "/cars", true), null);
        assertEquals("file:///android_asset/error.html?url=/cars&dark=false", shadowWebView.getLastLoadedUrl());

        try (InputStream page = activity.getAssets().open("error.html")) {
            // Ties the asset to HOME: the error page's script builds its retry link by prefixing
            // the site to its url parameter.
            assertTrue(new Scanner(page).useDelimiter("\\A").next().contains("'https://www.car.example' + (params.get('url')"));
        }
    }

    @Test
    public void unresolvedSiteCountsAsOffline() {
        assertNotNull(resolve("www.car.example"));
        // The ".invalid" top-level domain is reserved and never resolves, so get() stays null.
        assertNull(resolve("nowhere.invalid"));
    }

    private static java.net.InetAddress resolve(String host) {
        DNSResolver resolver = new DNSResolver(host);
        // run() is called directly, so the lookup finishes on this thread before get() reads the
        // result.
        resolver.run();
        return resolver.get();
    }

    @Test
    public void linksLoadInsideOrOpenOutside() throws Exception {
        // true here does not mean the page is already loaded. The load follows once the network
        // check passes, as the next two lines show.
        assertTrue(open(HOME + "/cars/1"));
        // The tap returns before the network check, which may wait on DNS, has run.
        assertEquals(HOME, shadowWebView.getLastLoadedUrl());
        assertEquals(HOME + "/cars/1", loaded(webView, HOME + "/cars/1"));
        assertEquals("/cars/1", lastPath());

        // This special path copies the page currently shown, not the link itself, and leaves the
        // view on /cars/1.
        open(HOME + "/copy_current_link");
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(HOME + "/cars/1", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // Each pair holds a link and the intent action it must start. A PDF on the site itself is
        // handed out like a foreign host, and a tel link is dialed rather than viewed.
        String[][] outside = {{"tel:0123", Intent.ACTION_DIAL}, {"mailto:a@car.example", Intent.ACTION_VIEW},
                {"https://other.example/page", Intent.ACTION_VIEW}, {HOME + "/docs/manual.pdf", Intent.ACTION_VIEW}};
        for (String[] link : outside) {
            assertTrue(open(link[0]));
            assertStarted(link[1], link[0]);
        }
        // None of the outside links replaced the page in the view.
        assertEquals(HOME + "/cars/1", shadowWebView.getLastLoadedUrl());
    }

    private void assertStarted(String action, String url) {
        // getNextStartedActivity removes the intent it returns, so successive calls check intents
        // in the order they were started.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(action, intent.getAction());
        assertEquals(url, intent.getDataString());
    }

    @Test
    public void newWindowOpensOutside() {
        // onCreateWindow puts a new WebView into the transport. That view's own client then sends
        // the popup's link out through a view intent.
        WebView.WebViewTransport transport = webView.new WebViewTransport();
        Message message = Message.obtain(new Handler(Looper.getMainLooper()), 0, transport);
        assertTrue(shadowWebView.getWebChromeClient().onCreateWindow(webView, false, true, message));
        WebView window = transport.getWebView();
        assertTrue(shadowOf(window).getWebViewClient().shouldOverrideUrlLoading(window, "https://other.example/popup"));
        assertStarted(Intent.ACTION_VIEW, "https://other.example/popup");
    }

    private void console(String text) {
        // Console messages of the form "theme-color:N" are how the page reports its theme to the
        // activity.
        shadowWebView.getWebChromeClient().onConsoleMessage(new ConsoleMessage(text, "", 1, ConsoleMessage.MessageLevel.LOG));
    }

    @Test
    public void themeColorSetsStatusBarAndNextStart() throws Exception {
        // 0 selects the light bar color #f5f5f5 and dark mode "0"; 1 selects #252525 and "1".
        console("theme-color:0");
        assertEquals(Color.parseColor("#f5f5f5"), activity.getWindow().getStatusBarColor());
        assertEquals("0", activity.GetDarkMode());
        console("theme-color:1");
        assertEquals(Color.parseColor("#252525"), activity.getWindow().getStatusBarColor());
        assertEquals("1", activity.GetDarkMode());

        goOffline();
        // The next activity starts offline and reaches the error page with dark=true, so the last
        // theme survives into a new start. Its url is empty because the saved path is the home
        // page's.
        MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("file:///android_asset/error.html?url=&dark=true",
                loaded(next.findViewById(R.id.webview), "file:///android_asset/error.html?url=&dark=true"));
    }

    @Test
    @org.robolectric.annotation.Config(qualifiers = "+night")
    public void nightModeCallsAppDarkMode() {
        client.onPageFinished(webView, HOME);
        assertEquals("javascript:appDarkMode();", shadowWebView.getLastLoadedUrl());
    }

    @Test
    public void refreshShowsWhileLoadingAndReloads() throws Exception {
        View refresh = activity.findViewById(R.id.refresh_button);
        client.onPageFinished(webView, HOME);
        assertEquals(HOME, shadowWebView.getLastLoadedUrl());
        // The refresh control hides after a clean finish and shows while loading. A main-frame
        // error keeps it visible even after the page finishes.
        assertEquals(View.INVISIBLE, refresh.getVisibility());
        client.onPageStarted(webView, HOME, null);
        assertEquals(View.VISIBLE, refresh.getVisibility());
        client.onReceivedError(webView, request(HOME, true), null);
        client.onPageFinished(webView, HOME);
        assertEquals(View.VISIBLE, refresh.getVisibility());

        open(HOME + "/cars");
        webView.loadUrl("about:blank");
        // Refresh reloads the last opened path, not what the view currently shows.
        refresh.performClick();
        assertEquals(HOME + "/cars", loaded(webView, HOME + "/cars"));
    }

    @Test
    public void backGoesBackThenHome() {
        shadowWebView.setCanGoBack(true);
        // With history present, back navigates inside the view; without it, the activity starts
        // the home screen instead of finishing.
        activity.onBackPressed();
        assertEquals(1, shadowWebView.getGoBackInvocations());
        shadowWebView.setCanGoBack(false);
        activity.onBackPressed();
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void resumeAfterAnHourReloads() throws Exception {
        webView.loadUrl("about:blank");
        controller.pause().resume();
        // The 800 ms sleep gives any check started by resume time to post a load; after a short
        // pause none comes.
        Thread.sleep(800);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("about:blank", shadowWebView.getLastLoadedUrl());

        controller.pause();
        // Shifting the last active time back by 3601, just past 3600, makes the pause look longer
        // than an hour. The reload is not immediate: it arrives only after the network check and
        // goes to the home page, since the saved path is empty.
        activity.last_active_time -= 3601;
        controller.resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("about:blank", shadowWebView.getLastLoadedUrl());
        Thread.sleep(800);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(HOME, loaded(webView, HOME));
    }

    @Test
    public void loadsAreDroppedWhileDataPageShows() throws Exception {
        webView.loadUrl("data:text/html,<p>wait</p>");
        // While a data: page shows, this load is dropped.
        activity.loadUrl(webView, HOME + "/cars", false);
        assertEquals("data:text/html,<p>wait</p>", shadowWebView.getLastLoadedUrl());
        // Moving LastUrlTime back by 5 makes the previous load look older, and the same call then
        // goes through. The drop therefore lasts only a short time after a load.
        activity.LastUrlTime -= 5;
        activity.loadUrl(webView, HOME + "/cars", false);
        assertEquals(HOME + "/cars", loaded(webView, HOME + "/cars"));
    }
}
