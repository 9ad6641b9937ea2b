package com.obtavik.app;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.pm.PackageInfo;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

/**
 * The device's part under Robolectric, for the start and the tests: an installed WebView package,
 * and the WebView pieces that Robolectric lacks (robolectric.properties registers the shadows).
 */
final class DeviceHost {

    private DeviceHost() {
    }

    static void prepare() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "131.0.6778.200";
        ShadowWebView.setCurrentWebViewPackage(webView);
    }

    /** Lets the main looper run until the HMS probe's background thread has shown its dialog. */
    static Dialog awaitDialog() throws InterruptedException {
        for (int i = 0; i < 100 && ShadowDialog.getLatestDialog() == null; i++) {
            Thread.sleep(50);
            shadowOf(getMainLooper()).idle();
        }
        return ShadowDialog.getLatestDialog();
    }

    static ShadowLoadingWebView shadowOfWebView(WebView webView) {
        return Shadow.extract(webView);
    }

    /** Robolectric's ServiceWorkerController.getInstance() throws; a device gives one that Capacitor can set a client on. */
    @Implements(ServiceWorkerController.class)
    public static class ShadowServiceWorkerController {

        @Implementation
        protected static ServiceWorkerController getInstance() {
            return new ServiceWorkerController() {
                @Override
                public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                    return null;
                }

                @Override
                public void setServiceWorkerClient(ServiceWorkerClient client) {
                }
            };
        }
    }

    /** ShadowWebView answers progress 0 always; a page load's progress is set here. */
    @Implements(WebView.class)
    public static class ShadowLoadingWebView extends ShadowWebView {

        private int progress;

        void setProgress(int progress) {
            this.progress = progress;
        }

        @Implementation
        protected int getProgress() {
            return progress;
        }
    }
}
