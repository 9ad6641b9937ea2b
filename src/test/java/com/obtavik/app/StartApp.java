package com.obtavik.app;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * The app's start under Robolectric, Android's host here (README: "Start the app"): creates,
 * starts and resumes MainActivity and prints the app's log and what a user would see. Not a test: surefire's
 * default patterns leave it out.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        DeviceHost.prepare();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(getMainLooper()).idle();
        System.out.println("WebView loaded: " + shadowOf(activity.getBridge().getWebView()).getLastLoadedUrl());
        AlertDialog dialog = (AlertDialog) DeviceHost.awaitDialog();
        if (dialog != null) {
            ShadowAlertDialog shown = shadowOf(dialog);
            System.out.println("Dialog: " + shown.getTitle() + "\n" + shown.getMessage());
        }
    }
}
