/*
 * Hosts the Capacitor web app and, before the bridge loads, picks its start URL from a packaged
 * route manifest, an optional newer cached route list and a remembered last-good origin. It then
 * exposes that manifest to page scripts and records the origin of any loaded page that set the
 * window flag asking to hide the splash. A main-thread watchdog polls for the same flag; if it
 * never appears, the activity sends the WebView to the bridge's error URL and hides the native
 * splash itself. onCreate also creates a high-importance notification channel and, when a Huawei
 * app id is packaged, runs a background push-token probe whose result appears in a dialog.
 */
package com.obtavik.app;

import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import com.capacitorjs.plugins.splashscreen.SplashScreenPlugin;
import com.getcapacitor.BridgeActivity;
import com.getcapacitor.CapConfig;
import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginHandle;
import com.getcapacitor.WebViewListener;
import com.huawei.hms.aaid.HmsInstanceId;
import com.huawei.hms.api.HuaweiApiAvailability;
import com.huawei.hms.common.ApiException;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends BridgeActivity {

    /**
     * Scope passed with the app id to getToken in the push probe.
     */
    private static final String HUAWEI_TOKEN_SCOPE = "HCM";
    private static final String TAG = "PaoloHmsPushProbe";
    public static final String SIGNAL_NOTIFICATION_CHANNEL_ID = "paolo_signals_v2";
    private static final String ROUTE_PREFS = "paolo.route.failover";
    private static final String LAST_GOOD_ORIGIN = "paolo.lastGoodOrigin";
    private static final String LAST_GOOD_AT = "paolo.lastGoodOriginAt";
    private static final String LAST_PRIMARY_PROBE_AT = "paolo.lastPrimaryProbeAt";
    /**
     * 86,400,000 ms. Used both as the lifetime of a remembered good origin and as the minimum gap
     * between primary probes while a mirror is in use.
     */
    private static final long LAST_GOOD_ORIGIN_TTL_MS = 24L * 60L * 60L * 1000L;

    /**
     * Start route: the manifest's first candidate, replaced by the first entry of a newer cached
     * list, or else the config's https server URL. While null, preferredStartupUrl returns the
     * config URL unchanged.
     */
    private String primaryRouteUrl;
    /**
     * Version of the accepted packaged manifest, or 0. A cached list is used only when its version
     * is strictly greater.
     */
    private int packagedRouteVersion;
    /**
     * Ordered start URLs without duplicates; candidateForOrigin returns the first one whose origin
     * matches.
     */
    private final List<String> routeCandidates = new ArrayList<>();
    /**
     * https entries from the packaged manifest or config only. The cache can reorder candidates
     * drawn from this list but never add to it.
     */
    private final List<String> routeAllowed = new ArrayList<>();
    private boolean routeManifestDocumentStartScriptInstalled;

    // Watchdog delay before checking whether the page's JavaScript has asked to hide the splash.
    private static final long SPLASH_FALLBACK_TIMEOUT_MS = 13000L;
    // After navigating to the error page, give that page its own budget before
    // removing the native splash underneath it.
    private static final long SPLASH_ERROR_PAGE_HIDE_TIMEOUT_MS = 8000L;
    // If the readiness query does not answer inside this window, force the fallback.
    private static final long SPLASH_FALLBACK_FAIL_CLOSED_MS = 3000L;
    // A page that is still loading earns one extra watchdog extension; it is never rearmed again.
    private static final long SPLASH_FALLBACK_REARM_TIMEOUT_MS = 8000L;
    /**
     * Bound to the main looper, so every watchdog runnable and flag change runs on the UI thread
     * and the boolean fields need no locking.
     */
    private final Handler splashFallbackHandler = new Handler(Looper.getMainLooper());
    /**
     * Set once the page reports ready or the fallback is forced; from then on
     * scheduleSplashFallback does nothing.
     */
    private boolean splashFallbackResolved;
    private boolean splashFallbackForced;
    /**
     * True while the watchdog runnable is posted. This keeps the onResume that follows onCreate
     * from posting it a second time.
     */
    private boolean splashFallbackScheduled;
    private boolean splashFallbackRearmed;
    /**
     * Survives onPause, so onResume can repost the error-page hide that the pause cancelled.
     */
    private boolean splashErrorPageHidePending;
    private final Runnable splashFallbackRunnable = this::checkSplashFallback;
    private final Runnable splashFallbackFailClosedRunnable = this::forceSplashFallback;
    private final Runnable splashErrorPageHideRunnable = this::hideSplashAfterErrorPathNavigation;
    /**
     * Placeholder call for invoking the plugin's hide from native code. With a null message
     * handler and the dangling callback id, it has no JavaScript caller to answer.
     */
    private static final class SplashTimeoutPluginCall extends PluginCall {
        SplashTimeoutPluginCall() {
            super(null, "SplashScreen", CALLBACK_ID_DANGLING, "hide", new JSObject());
        }

        @Override
        public void resolve() {
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Registered before super.onCreate so the plugin is part of the bridge that gets built.
        registerPlugin(InviteAlbumPlugin.class);
        super.onCreate(savedInstanceState);
        ensureSignalNotificationChannel();
        runHuaweiPushTokenProbeIfEnabled();
        // Starts the 13 s watchdog. The scheduled flag makes the call in the first onResume a
        // no-op.
        scheduleSplashFallback();
    }

    @Override
    protected void load() {
        // Replaces the config before super.load, so the bridge starts at the rewritten server URL.
        config = loadConfigForPreferredRoute();
        installRouteManifestDocumentStartScript();
        // evaluateJavascript hands back a JSON-encoded result, so a true flag arrives as the
        // string "true". The URL is read before the asynchronous query, so the origin that gets
        // recorded is the one that was loaded.
        bridgeBuilder.addWebViewListener(new WebViewListener() {
            @Override
            public void onPageLoaded(WebView webView) {
                String loadedUrl = webView.getUrl();
                webView.evaluateJavascript("Boolean(window.__paoloSplashHideRequested)", ready -> {
                    if ("true".equals(ready)) rememberGoodOrigin(loadedUrl);
                });
            }
        });
        super.load();
    }

    /**
     * Builds the route lists from the manifest asset, then rewrites server.url to the preferred
     * start URL. A config without a server block, or any exception, falls back to the default
     * config loading.
     */
    private CapConfig loadConfigForPreferredRoute() {
        try {
            JSONObject rawConfig = readJsonAsset("capacitor.config.json");
            JSONObject server = rawConfig.optJSONObject("server");
            if (server == null) return CapConfig.loadDefault(this);
            loadRouteCandidates(server.optString("url", ""));
            String startupUrl = preferredStartupUrl(server.optString("url", ""));
            if (startupUrl != null) server.put("url", startupUrl);
            return new CapConfig(getAssets(), rawConfig);
        } catch (Exception e) {
            return CapConfig.loadDefault(this);
        }
    }

    /**
     * Copies the whole asset in 4 KB chunks and parses it as UTF-8 JSON. A missing asset or
     * malformed JSON throws to the caller.
     */
    private JSONObject readJsonAsset(String assetName) throws Exception {
        try (InputStream input = getAssets().open(assetName);
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            for (int read; (read = input.read(buffer)) != -1;) output.write(buffer, 0, read);
            return new JSONObject(output.toString("UTF-8"));
        }
    }

    private void loadRouteCandidates(String fallbackUrl) {
        routeCandidates.clear();
        routeAllowed.clear();
        primaryRouteUrl = null;
        packagedRouteVersion = 0;
        try {
            JSONObject manifest = readJsonAsset("public/route-config.json");
            int version = manifest.optInt("version", 0);
            String primary = manifest.optString("primary", "");
            JSONArray allowed = manifest.optJSONArray("allowed");
            JSONArray candidates = manifest.optJSONArray("candidates");
            if (version > 0 && isHttpsUrl(primary) && allowed != null && candidates != null) {
                for (int i = 0; i < allowed.length(); i++) {
                    // Non-string array entries become "", which fails the https check and is
                    // dropped.
                    String origin = allowed.opt(i) instanceof String ? (String) allowed.opt(i) : "";
                    if (isHttpsUrl(origin) && !routeAllowed.contains(origin)) routeAllowed.add(origin);
                }
                for (int i = 0; i < candidates.length(); i++) {
                    String url = candidates.opt(i) instanceof String ? (String) candidates.opt(i) : "";
                    // Candidates must match an allowed entry as an exact string, not only by
                    // origin.
                    if (routeAllowed.contains(url) && !routeCandidates.contains(url)) routeCandidates.add(url);
                }
                if (!routeCandidates.isEmpty() && primary.equals(routeCandidates.get(0))) {
                    packagedRouteVersion = version;
                    primaryRouteUrl = routeCandidates.get(0);
                    loadCachedRouteCandidates();
                }
            }
        } catch (Exception e) {
            // Missing or invalid manifest: fall back to the explicit Capacitor server URL below.
        }
        // When the manifest yielded no primary, an https config URL becomes the sole candidate and
        // the sole allowed entry. With a non-https config URL, primaryRouteUrl stays null.
        if (primaryRouteUrl == null && isHttpsUrl(fallbackUrl)) {
            primaryRouteUrl = fallbackUrl;
            routeCandidates.clear();
            routeCandidates.add(fallbackUrl);
            routeAllowed.clear();
            routeAllowed.add(fallbackUrl);
        }
    }

    private void loadCachedRouteCandidates() {
        try {
            String raw = getSharedPreferences("CapacitorStorage", Context.MODE_PRIVATE)
                .getString("paolo.routes.v1", null);
            if (raw == null) return;
            JSONObject cache = new JSONObject(raw);
            Object version = cache.opt("version");
            // Example with packaged version 3: a cached version of 3 or less, or one that is not a
            // number, is ignored, and a cached version of 4 is used.
            if (!(version instanceof Number) || ((Number) version).intValue() <= packagedRouteVersion) return;
            JSONArray candidates = cache.optJSONArray("candidates");
            if (candidates == null) return;
            // Every cache field is untrusted persisted text. The allowed list in this binary remains
            // authoritative; only whitelisted origins from a newer cached version may be reordered.
            List<String> cachedCandidates = new ArrayList<>();
            for (int i = 0; i < candidates.length(); i++) {
                String url = candidates.opt(i) instanceof String ? (String) candidates.opt(i) : "";
                // Each cached entry goes through the same exact-match check against routeAllowed.
                // A cached list [B, X, A], where X is not allowed, becomes [B, A], and B becomes
                // the primary.
                if (routeAllowed.contains(url) && !cachedCandidates.contains(url)) cachedCandidates.add(url);
            }
            if (cachedCandidates.isEmpty()) return;
            routeCandidates.clear();
            routeCandidates.addAll(cachedCandidates);
            primaryRouteUrl = routeCandidates.get(0);
        } catch (Exception e) {
            // Invalid persisted route cache is ignored.
        }
    }

    /**
     * Decides between the primary and a remembered mirror. Example: the mirror was saved 2 h ago
     * and the primary was last probed 30 h ago, so the primary is returned and the probe time is
     * stamped now. If the primary was probed 5 h ago, the mirror's candidate URL is returned.
     */
    private String preferredStartupUrl(String fallbackUrl) {
        if (primaryRouteUrl == null || routeCandidates.isEmpty()) return fallbackUrl;
        SharedPreferences prefs = getSharedPreferences(ROUTE_PREFS, Context.MODE_PRIVATE);
        String lastGood = prefs.getString(LAST_GOOD_ORIGIN, null);
        long lastGoodAt = prefs.getLong(LAST_GOOD_AT, 0L);
        long now = System.currentTimeMillis();
        String primaryOrigin = originOf(primaryRouteUrl);
        String lastGoodCandidate = candidateForOrigin(lastGood);
        // No remembered origin, an origin no longer among the candidates, or one older than 24 h
        // all lead to the primary.
        if (lastGoodCandidate == null || now - lastGoodAt > LAST_GOOD_ORIGIN_TTL_MS) return primaryRouteUrl;
        if (!primaryOrigin.equals(lastGood)
            && now - prefs.getLong(LAST_PRIMARY_PROBE_AT, 0L) >= LAST_GOOD_ORIGIN_TTL_MS) {
            // One daily primary probe, like a circuit-breaker half-open request: success writes the
            // primary origin back, failure leaves the working mirror in place.
            prefs.edit().putLong(LAST_PRIMARY_PROBE_AT, now).apply();
            return primaryRouteUrl;
        }
        return lastGoodCandidate;
    }

    /**
     * Called only when a loaded page has set the ready flag. The whitelist check compares origins,
     * so any path on an allowed origin counts.
     */
    private void rememberGoodOrigin(String url) {
        String origin = originOf(url);
        if (!isWhitelistedRoute(url)) return;
        long now = System.currentTimeMillis();
        SharedPreferences prefs = getSharedPreferences(ROUTE_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit().putString(LAST_GOOD_ORIGIN, origin).putLong(LAST_GOOD_AT, now);
        // prefs.getString still sees the previous value, because the edit is not applied yet; the
        // comparison is therefore against the old last-good origin. originOf(primaryRouteUrl) may
        // be null, and equals then returns false.
        if (!origin.equals(originOf(primaryRouteUrl)) && !origin.equals(prefs.getString(LAST_GOOD_ORIGIN, null))) {
            // Switching to a mirror starts the probe timer so the primary is not retried within
            // 24h of the switch; later loads of the same mirror leave it, so the daily probe comes.
            edit.putLong(LAST_PRIMARY_PROBE_AT, now);
        }
        edit.apply();
    }

    /**
     * Maps a stored origin back to the full candidate URL, including its path, so startup resumes
     * at that candidate rather than at the bare origin.
     */
    private String candidateForOrigin(String origin) {
        if (origin == null) return null;
        for (String candidate : routeCandidates) {
            if (origin.equals(originOf(candidate))) return candidate;
        }
        return null;
    }

    private boolean isWhitelistedRoute(String url) {
        String origin = originOf(url);
        if (origin == null) return false;
        for (String allowed : routeAllowed) if (origin.equals(originOf(allowed))) return true;
        return false;
    }

    /**
     * Does nothing if the script is already installed, if the WebView lacks document-start script
     * support, if either list is empty, or if the webview view cannot be found yet. In each of
     * these cases the flag stays false.
     */
    private void installRouteManifestDocumentStartScript() {
        if (routeManifestDocumentStartScriptInstalled
            || !WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)
            || routeCandidates.isEmpty() || routeAllowed.isEmpty()) return;
        WebView webView = findViewById(com.getcapacitor.android.R.id.webview);
        if (webView == null) return;
        try {
            JSONObject manifest = new JSONObject();
            manifest.put("version", packagedRouteVersion);
            // routeCandidates.get(0) is the effective primary, so a newer cached order is what
            // pages see.
            manifest.put("primary", routeCandidates.get(0));
            manifest.put("candidates", new JSONArray(routeCandidates));
            manifest.put("allowed", new JSONArray(routeAllowed));
            // Expose the route manifest to page scripts before any of them run.
            WebViewCompat.addDocumentStartJavaScript(
                webView,
                "window.__paoloRoutes = " + manifest + ";",
                Collections.singleton("*")
            );
            routeManifestDocumentStartScriptInstalled = true;
        } catch (Exception e) {
            // The manifest script is optional; startup continues without it.
        }
    }

    private boolean isHttpsUrl(String url) {
        return originOf(url) != null;
    }

    private String originOf(String url) {
        try {
            URI uri = new URI(url);
            if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null) return null;
            return uri.getScheme().toLowerCase() + "://" + uri.getAuthority().toLowerCase();
        } catch (Exception e) {
            return null;
        }
    }

    private void scheduleSplashFallback() {
        scheduleSplashFallback(SPLASH_FALLBACK_TIMEOUT_MS);
    }

    /**
     * No-op once the fallback is resolved or forced, or while a check is already posted.
     */
    private void scheduleSplashFallback(long delayMs) {
        if (splashFallbackResolved || splashFallbackForced || splashFallbackScheduled) return;
        splashFallbackScheduled = true;
        splashFallbackHandler.postDelayed(splashFallbackRunnable, delayMs);
    }

    /**
     * Worst case: check at 13 s while the page is still loading, rearm for 8 s, check again at 21
     * s, get no answer, and force at 24 s through the 3 s fail-closed timer.
     */
    private void checkSplashFallback() {
        if (isFinishing() || isDestroyed() || splashFallbackResolved) return;
        splashFallbackScheduled = false;
        // Arm first, then ask the current document. If JavaScript never answers, this short
        // bound forces the fallback.
        splashFallbackHandler.postDelayed(splashFallbackFailClosedRunnable, SPLASH_FALLBACK_FAIL_CLOSED_MS);
        getBridge().getWebView().evaluateJavascript("Boolean(window.__paoloSplashHideRequested)", ready -> {
            // The answer can arrive after the fail-closed timer has already forced the fallback;
            // the resolved flag makes it a no-op then.
            if (splashFallbackResolved || isFinishing() || isDestroyed()) return;
            splashFallbackHandler.removeCallbacks(splashFallbackFailClosedRunnable);
            if ("true".equals(ready)) {
                splashFallbackResolved = true;
            } else if (webViewIsStillProgressing() && !splashFallbackRearmed) {
                splashFallbackRearmed = true;
                scheduleSplashFallback(SPLASH_FALLBACK_REARM_TIMEOUT_MS);
            } else {
                forceSplashFallback();
            }
        });
    }

    /**
     * Sets both flags so nothing schedules again. Without a WebView or an error URL it stops
     * there, and the splash is left alone.
     */
    private void forceSplashFallback() {
        if (splashFallbackForced || isFinishing() || isDestroyed()) return;
        splashFallbackResolved = true;
        splashFallbackForced = true;
        splashFallbackHandler.removeCallbacks(splashFallbackFailClosedRunnable);
        WebView webView = getBridge().getWebView();
        String errorUrl = getBridge().getErrorUrl();
        if (webView != null && errorUrl != null) {
            // When the error page is already showing, there is no navigation to wait for, so the
            // splash is hidden at once.
            if (errorUrl.equals(webView.getUrl())) hideSplashScreen();
            else {
                webView.loadUrl(errorUrl);
                splashErrorPageHidePending = true;
                splashFallbackHandler.postDelayed(splashErrorPageHideRunnable, SPLASH_ERROR_PAGE_HIDE_TIMEOUT_MS);
            }
        }
    }

    private boolean webViewIsStillProgressing() {
        // Progress runs from 0 to 100. 100 means finished and 0 means nothing has started, so
        // neither earns an extension.
        int progress = getBridge().getWebView().getProgress();
        // Only a load that has started but not finished counts as progressing.
        return progress > 0 && progress < 100;
    }

    private void hideSplashAfterErrorPathNavigation() {
        splashErrorPageHidePending = false;
        if (isFinishing() || isDestroyed()) return;
        hideSplashScreen();
    }

    private void hideSplashScreen() {
        // Looks the plugin up by its registered name. If it is absent or has another class,
        // nothing is hidden.
        PluginHandle plugin = getBridge().getPlugin("SplashScreen");
        if (plugin != null && plugin.getInstance() instanceof SplashScreenPlugin) {
            // Internal native call whose resolve is a no-op.
            ((SplashScreenPlugin) plugin.getInstance()).hide(new SplashTimeoutPluginCall());
        }
    }

    @Override
    public void onPause() {
        // Pausing drops every pending timer and clears the scheduled flag, so onResume starts a
        // fresh 13 s watchdog, or a fresh 8 s error-page hide, rather than letting them fire in
        // the background.
        splashFallbackHandler.removeCallbacks(splashFallbackRunnable);
        splashFallbackHandler.removeCallbacks(splashFallbackFailClosedRunnable);
        splashFallbackHandler.removeCallbacks(splashErrorPageHideRunnable);
        splashFallbackScheduled = false;
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // After resolve or force this does nothing. Otherwise it posts a full 13 s watchdog again.
        scheduleSplashFallback();
        if (splashErrorPageHidePending) splashFallbackHandler.postDelayed(splashErrorPageHideRunnable, SPLASH_ERROR_PAGE_HIDE_TIMEOUT_MS);
    }

    @Override
    public void onDestroy() {
        // Drops all three timers so none runs against a destroyed activity.
        splashFallbackHandler.removeCallbacks(splashFallbackRunnable);
        splashFallbackHandler.removeCallbacks(splashFallbackFailClosedRunnable);
        splashFallbackHandler.removeCallbacks(splashErrorPageHideRunnable);
        super.onDestroy();
    }

    private void ensureSignalNotificationChannel() {
        // Notification channels exist only from Android 8.0 (API 26).
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }

        NotificationManager manager = getSystemService(NotificationManager.class);
        if (manager == null) {
            return;
        }

        // For an id that already exists, the system keeps the channel's behaviour and updates only
        // name and description. The light, vibration, badge and sound settings below therefore
        // take effect only when the channel is first created, which makes calling this on every
        // launch harmless.
        NotificationChannel channel = new NotificationChannel(
            SIGNAL_NOTIFICATION_CHANNEL_ID,
            getString(R.string.signal_notification_channel_name),
            NotificationManager.IMPORTANCE_HIGH
        );
        channel.setDescription(getString(R.string.signal_notification_channel_description));
        channel.enableLights(true);
        channel.setLightColor(Color.rgb(22, 163, 216));
        channel.enableVibration(true);
        channel.setShowBadge(true);
        channel.setLockscreenVisibility(android.app.Notification.VISIBILITY_PUBLIC);

        AudioAttributes attributes = new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build();
        channel.setSound(Settings.System.DEFAULT_NOTIFICATION_URI, attributes);

        manager.createNotificationChannel(channel);
    }

    // 华为推送 token 诊断：结果写入 logcat 并以弹窗显示，弹窗可一键复制。
    private void reportHuaweiPushProbe(String appId) {
        // 0 means the services are available; the report below labels only that value as normal.
        int hmsAvailability = HuaweiApiAvailability.getInstance().isHuaweiMobileServicesAvailable(getApplicationContext());
        String head = "start package=" + getPackageName()
            + " appId=" + appId
            + " manufacturer=" + Build.MANUFACTURER
            + " model=" + Build.MODEL
            + " sdk=" + Build.VERSION.SDK_INT
            + " hmsAvailability=" + hmsAvailability;
        Log.i(TAG, head);
        String detail;
        try {
            // Blocking call, which is why this method runs on its own thread. Only the token's
            // length is logged and reported, never the token.
            String token = HmsInstanceId.getInstance(getApplicationContext()).getToken(appId, HUAWEI_TOKEN_SCOPE);
            if (TextUtils.isEmpty(token)) {
                detail = "empty token（若数据存储位置为中国，token 走异步回调，此结果不代表失败）";
                Log.w(TAG, "result: empty token");
            } else {
                detail = "token present length=" + token.length();
                Log.i(TAG, "result: " + detail);
            }
        } catch (ApiException e) {
            detail = "ApiException statusCode=" + e.getStatusCode() + " statusMessage=" + e.getStatusMessage();
            Log.e(TAG, "result: " + detail);
        } catch (Throwable t) {
            detail = "unexpected " + t.getClass().getName() + ": " + t.getMessage();
            Log.e(TAG, "result: " + detail);
        }
        String report = "版本: 1.0.28 (15)"
            + "\n机型: " + Build.MANUFACTURER + " " + Build.MODEL + " / API " + Build.VERSION.SDK_INT
            + "\nHMS可用性: " + hmsAvailability + (hmsAvailability == 0 ? " (正常)" : " (异常)")
            + "\nAppId: " + appId
            + "\n结果: " + detail;
        showProbeReportDialog(report);
    }

    private void showProbeReportDialog(String report) {
        // The dialog must be built on the UI thread, and it is skipped if the activity is already
        // finishing or destroyed by the time the probe ends.
        runOnUiThread(() -> {
            if (isFinishing() || isDestroyed()) {
                return;
            }
            new AlertDialog.Builder(this)
                .setTitle("华为推送诊断（请截图发给客服）")
                .setMessage(report)
                .setCancelable(true)
                .setPositiveButton("复制", (dialog, which) -> {
                    ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    if (clipboard != null) {
                        clipboard.setPrimaryClip(ClipData.newPlainText("paolo-hms-probe", report));
                        Toast.makeText(MainActivity.this, "已复制", Toast.LENGTH_SHORT).show();
                    }
                })
                .setNegativeButton("关闭", null)
                .show();
        });
    }

    /**
     * Called from onCreate; an empty or absent app_id leaves the probe off.
     */
    private void runHuaweiPushTokenProbeIfEnabled() {
        try {
            // The probe is on only when the AppGallery Connect settings name an app id.
            String appId = readJsonAsset("agconnect-services.json").getJSONObject("client").optString("app_id");
            // getToken blocks, so the probe runs off the UI thread; its dialog goes back through runOnUiThread.
            if (!TextUtils.isEmpty(appId)) new Thread(() -> reportHuaweiPushProbe(appId), TAG).start();
        } catch (Exception e) {
            // Without the asset or its client block the probe stays off.
        }
    }
}
