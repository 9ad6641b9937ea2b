/*
 * Starts MainActivity under Robolectric and checks its startup from outside. It covers which URL
 * the WebView loads given route data seeded into shared preferences, and how the readiness timers
 * load the error page and hide the splash. It also covers how pause and resume restart those
 * timers, the notification channel, the probe dialog, and the route manifest added as a
 * document-start script. Timing tests measure from startedAt and advance the main looper with
 * runUntil. Page readiness is simulated by answering the last evaluated script's callback.
 */
package com.obtavik.app;

import static android.content.Context.MODE_PRIVATE;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.webkit.WebView;

import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static final String PRIMARY = "https://app.example.com/";
    private static final String MIRROR = "https://mirror.example.net/";
    /**
     * The route tests place confirm and probe times whole hours back from now.
     */
    private static final long HOUR = 60L * 60L * 1000L;

    /**
     * Uptime taken just before setup; it is the zero point that runUntil measures from.
     */
    private long startedAt;
    private ActivityController<MainActivity> controller;

    @Before
    public void prepareDevice() {
        DeviceHost.prepare();
    }

    private MainActivity start() {
        startedAt = SystemClock.uptimeMillis();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    private static SharedPreferences prefs(String name) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, MODE_PRIVATE);
    }

    /**
     * Leaves the failover store as an earlier run would. Each time is an age before the wall
     * clock, and the origin has no trailing slash, matching how readyPageLoadRemembersItsOrigin
     * shows the app storing it.
     */
    private static void seedRoute(String origin, long confirmedAgo, long probedAgo) {
        long now = System.currentTimeMillis();
        prefs("paolo.route.failover").edit().putString("paolo.lastGoodOrigin", origin)
            .putLong("paolo.lastGoodOriginAt", now - confirmedAgo).putLong("paolo.lastPrimaryProbeAt", now - probedAgo).commit();
    }

    private String startedUrl() {
        return loadedUrl(start());
    }

    private static String loadedUrl(MainActivity activity) {
        return shadowOf(activity.getBridge().getWebView()).getLastLoadedUrl();
    }

    /** Runs the main looper until the given time after the start. */
    private void runUntil(long msAfterStart) {
        // The wait is the target minus the time already spent, so calls must come in rising order.
        // For example, runUntil(15_999) followed by runUntil(16_000) advances one millisecond.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(startedAt + msAfterStart - SystemClock.uptimeMillis()));
    }

    /** Gives the page's answer to the last script that the app evaluated. */
    private static void pageAnswers(MainActivity activity, String answer) {
        // Only the newest evaluateJavascript callback is answered, so each answer reaches
        // whichever check the app ran last.
        shadowOf(activity.getBridge().getWebView()).getLastEvaluatedJavascriptCallback().onReceiveValue(answer);
    }

    private static boolean splashShowing(MainActivity activity) {
        // dispatchOnPreDraw returns true when a pre-draw listener cancels the draw, which is how a
        // kept splash holds the first frame.
        return activity.findViewById(android.R.id.content).getViewTreeObserver().dispatchOnPreDraw();
    }

    @Test
    public void startsOnThePrimaryWithThePluginsRegistered() {
        MainActivity activity = start();
        assertEquals(PRIMARY, loadedUrl(activity));
        for (String plugin : new String[] {"SplashScreen", "Preferences", "InviteAlbum"}) {
            assertNotNull(plugin, activity.getBridge().getPlugin(plugin));
        }
    }

    @Test
    public void newerRouteCacheReordersOnlyAllowedCandidates() {
        SharedPreferences storage = prefs("CapacitorStorage");
        // A version 1 cache is ignored, since the built-in manifest is also version 1; only a
        // newer version may reorder.
        storage.edit().putString("paolo.routes.v1", "{\"version\":1,\"candidates\":[\"" + MIRROR + "\"]}").commit();
        assertEquals(PRIMARY, startedUrl());
        // A newer cache whose only candidate is not allowed leaves nothing usable, so the primary
        // stays.
        storage.edit().putString("paolo.routes.v1", "{\"version\":2,\"candidates\":[\"https://other.example.org/\"]}").commit();
        assertEquals(PRIMARY, startedUrl());
        storage.edit().putString("paolo.routes.v1", "{\"version\":2,\"candidates\":[\"" + MIRROR + "\",\"" + PRIMARY + "\"]}").commit();
        assertEquals(MIRROR, startedUrl());
    }

    @Test
    public void lastGoodMirrorHoldsForADayWithOnePrimaryProbe() {
        // Confirmed 2 h ago and probed 1 h ago, the mirror holds. Probed 25 h ago, the primary is
        // tried and the probe time is reset to now, within a second. Confirmed 25 h ago, the
        // memory is stale and the primary loads.
        seedRoute("https://mirror.example.net", 2 * HOUR, HOUR);
        assertEquals(MIRROR, startedUrl());
        seedRoute("https://mirror.example.net", 2 * HOUR, 25 * HOUR);
        assertEquals(PRIMARY, startedUrl());
        assertEquals(System.currentTimeMillis(), prefs("paolo.route.failover").getLong("paolo.lastPrimaryProbeAt", 0L), 1000L);
        seedRoute("https://mirror.example.net", 25 * HOUR, HOUR);
        assertEquals(PRIMARY, startedUrl());
    }

    @Test
    public void readyPageLoadRemembersItsOrigin() {
        MainActivity activity = start();
        WebView webView = activity.getBridge().getWebView();
        // The shadow otherwise reports progress 0, so this makes the load look finished.
        DeviceHost.shadowOfWebView(webView).setProgress(100);
        SharedPreferences route = prefs("paolo.route.failover");
        webView.loadUrl(MIRROR + "home");
        shadowOf(webView).getWebViewClient().onPageFinished(webView, MIRROR + "home");
        // A false answer stores nothing. Only true records the origin without path or trailing
        // slash, and stamps the confirm time and probe time with one value.
        pageAnswers(activity, "false");
        assertFalse(route.contains("paolo.lastGoodOrigin"));
        pageAnswers(activity, "true");
        assertEquals("https://mirror.example.net", route.getString("paolo.lastGoodOrigin", null));
        assertEquals(route.getLong("paolo.lastGoodOriginAt", 0L), route.getLong("paolo.lastPrimaryProbeAt", 0L));

        // A probe time of 1 shows that a ready primary updates the origin but leaves the probe
        // time untouched.
        route.edit().putLong("paolo.lastPrimaryProbeAt", 1L).commit();
        webView.loadUrl(PRIMARY);
        shadowOf(webView).getWebViewClient().onPageFinished(webView, PRIMARY);
        pageAnswers(activity, "true");
        assertEquals("https://app.example.com", route.getString("paolo.lastGoodOrigin", null));
        assertEquals(1L, route.getLong("paolo.lastPrimaryProbeAt", 0L));
    }

    @Test
    public void unansweredSplashLoadsTheErrorPageThenHidesTheSplash() {
        MainActivity activity = start();
        String errorUrl = activity.getBridge().getErrorUrl();
        // With no ready answer, the error page loads exactly at 16 s, and the splash hides 8 s
        // later, at 24 s.
        runUntil(15_999);
        assertEquals(PRIMARY, loadedUrl(activity));
        runUntil(16_000);
        assertEquals(errorUrl, loadedUrl(activity));
        runUntil(23_999);
        assertTrue(splashShowing(activity));
        runUntil(24_000);
        assertFalse(splashShowing(activity));
    }

    @Test
    public void readyPageKeepsItsRouteAndALoadingPageIsRearmedOnce() {
        MainActivity activity = start();
        // A true answer by 13 s keeps the primary loaded through 40 s, past both timers.
        runUntil(13_000);
        pageAnswers(activity, "true");
        runUntil(40_000);
        assertEquals(PRIMARY, loadedUrl(activity));

        activity = start();
        // At 50 percent progress, a false answer rearms the check once, to 21 s. The second false
        // answer there loads the error page instead of rearming.
        DeviceHost.shadowOfWebView(activity.getBridge().getWebView()).setProgress(50);
        runUntil(13_000);
        pageAnswers(activity, "false");
        runUntil(20_999);
        assertEquals(PRIMARY, loadedUrl(activity));
        runUntil(21_000);
        pageAnswers(activity, "false");
        assertEquals(activity.getBridge().getErrorUrl(), loadedUrl(activity));
    }

    @Test
    public void pauseDropsTheTimersAndResumeStartsThemAgain() {
        MainActivity activity = start();
        runUntil(10_000);
        // While paused from 10 s to 30 s nothing fires. Resume restarts the full 16 s wait, so the
        // error page comes at 46 s. The pause and resume that follow restart the 8 s splash wait,
        // ending at 54 s.
        controller.pause();
        runUntil(30_000);
        assertEquals(PRIMARY, loadedUrl(activity));
        controller.resume();
        runUntil(45_999);
        assertEquals(PRIMARY, loadedUrl(activity));
        runUntil(46_000);
        assertEquals(activity.getBridge().getErrorUrl(), loadedUrl(activity));
        controller.pause();
        controller.resume();
        runUntil(53_999);
        assertTrue(splashShowing(activity));
        runUntil(54_000);
        assertFalse(splashShowing(activity));
    }

    @Test
    public void signalChannelUsesItsStrings() {
        MainActivity activity = start();
        NotificationChannel channel = activity.getSystemService(NotificationManager.class)
            .getNotificationChannel(MainActivity.SIGNAL_NOTIFICATION_CHANNEL_ID);
        assertEquals(activity.getString(R.string.signal_notification_channel_name), channel.getName().toString());
        assertEquals(activity.getString(R.string.signal_notification_channel_description), channel.getDescription());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.getImportance());
    }

    @Test
    public void huaweiProbeReportsAndCopies() throws Exception {
        MainActivity activity = start();
        // The probe shows its dialog from a background thread, so awaitDialog pumps the main
        // looper until the dialog appears.
        AlertDialog dialog = (AlertDialog) DeviceHost.awaitDialog();
        String report = shadowOf(dialog).getMessage().toString();
        assertTrue(report, report.contains("AppId: 100000000"));
        // statusCode=1 is the code the token request's ApiException carries when the availability
        // check answers that the service is missing.
        assertTrue(report, report.contains("(异常)") && report.contains("ApiException statusCode=1"));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling lets the copy and the toast run before they are checked.
        shadowOf(getMainLooper()).idle();
        ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
        assertEquals("paolo-hms-probe", clipboard.getPrimaryClip().getDescription().getLabel().toString());
        assertEquals(report, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("已复制", ShadowToast.getTextOfLatestToast());
    }

    @Test
    @Config(instrumentedPackages = "androidx.webkit", shadows = {DocumentStartWebView.class, DocumentStartScripts.class})
    public void routeManifestIsSetBeforePageScripts() throws Exception {
        // The list is static and outlives a test, so it is cleared first.
        DocumentStartScripts.scripts.clear();
        start();
        List<String> ours = new ArrayList<>();
        for (String script : DocumentStartScripts.scripts) if (script.startsWith("* window.__paoloRoutes")) ours.add(script);
        assertEquals(1, ours.size());
        // Each entry puts its comma-joined rules before a space, so "* " at index 0 means the
        // first script was added for every origin.
        assertTrue(DocumentStartScripts.scripts.get(0).startsWith("* "));
        // Strips the prefix and the final statement character, leaving the JSON. Re-serialising it
        // with JSONObject and undoing its escaped slashes lets it be compared as text.
        String json = ours.get(0).substring("* window.__paoloRoutes = ".length(), ours.get(0).length() - 1);
        assertEquals("{\"version\":1,\"primary\":\"" + PRIMARY + "\",\"candidates\":[\"" + PRIMARY + "\",\"" + MIRROR
            + "\"],\"allowed\":[\"" + PRIMARY + "\",\"" + MIRROR + "\"]}", new JSONObject(json).toString().replace("\\/", "/"));
    }

    /** A WebView provider that supports document-start scripts, which Robolectric's doesn't. */
    @Implements(WebViewFeature.class)
    public static class DocumentStartWebView {
        @Implementation
        public static boolean isFeatureSupported(String feature) {
            // Only the document-start feature answers as supported, so the app takes that path
            // while other feature checks answer false.
            return WebViewFeature.DOCUMENT_START_SCRIPT.equals(feature);
        }
    }

    /** Records each document-start script with its origin rules, as "rules script". */
    @Implements(WebViewCompat.class)
    public static class DocumentStartScripts {
        static final List<String> scripts = new ArrayList<>();

        @Implementation
        public static Object addDocumentStartJavaScript(WebView webView, String script, Set<String> rules) {
            scripts.add(String.join(",", rules) + " " + script);
            return null;
        }
    }
}
