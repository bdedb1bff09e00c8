/*
 * Shows how a game calls SpeedControl. Once the WebView is set as the Activity's content, the game
 * calls init with the Activity, then setSpeed, showTip and pause. After each step the example
 * prints engine, speed and support, then the lfDiag interface and the last script that the WebView
 * shadow recorded. It asserts nothing; the output is only for reading.
 */
package com.dornenex.sdk.utils;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The game's part, under Robolectric: an Activity shows an H5 game in a WebView and speeds it up.
 * Run it with: mvn -q test -Dtest=SpeedControlExample
 */
@RunWith(RobolectricTestRunner.class)
public class SpeedControlExample {

    @Test
    public void run() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        WebView webView = new WebView(activity);
        webView.loadData("<html><body><canvas id=game></canvas></body></html>", "text/html", "UTF-8");
        activity.setContentView(webView);

        // Called after setContentView so the WebView is already in the Activity when init looks
        // for an engine.
        SpeedControl.init(activity);
        SpeedControl.setSpeed(3);
        SpeedControl.showTip(activity, "3x");
        System.out.println("after setSpeed(3): engine=" + SpeedControl.getEngine() + " speed=" + SpeedControl.getSpeed()
                + " supported=" + SpeedControl.isSupported());
        // pause sets the speed back to 1, so the second line prints speed 1.
        SpeedControl.pause();
        System.out.println("after pause(): engine=" + SpeedControl.getEngine() + " speed=" + SpeedControl.getSpeed()
                + " supported=" + SpeedControl.isSupported());
        System.out.println("WebView lfDiag bridge: " + shadowOf(webView).getJavascriptInterface("lfDiag"));
        System.out.println("WebView last script: " + shadowOf(webView).getLastEvaluatedJavascript());
    }
}
