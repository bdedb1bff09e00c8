/*
 * Tests SpeedControl on an H5 game in a WebView under Robolectric. The cases check which scripts
 * reach the WebView, the lfDiag interface, how the speed is clamped and written, and that a
 * WebView added or replaced after init is found. They also replay the scripts in Rhino to check
 * that Egret and Laya time scales follow the speed. The first case uses the shared SpeedControl;
 * the EngineLoader cases each get a fresh copy, so earlier state does not carry over.
 */
package com.dornenex.sdk.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mozilla.javascript.Scriptable;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SpeedControlH5Test {

    /** Keeps every script handed to evaluateJavascript; ShadowWebView keeps only the last. */
    public static final class RecordingWebView extends WebView {
        final List<String> scripts = new ArrayList<>();

        RecordingWebView(Activity a) { super(a); }

        @Override
        public void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts.add(script);
            // Still calls super, so the shadow records the last script as well.
            super.evaluateJavascript(script, callback);
        }

        List<String> speedsSet() {
            // Only set calls start with this prefix, which leaves out the installer and the
            // diagnostic scripts.
            return scripts.stream().filter(s -> s.startsWith("window.__lfSpeed&&")).collect(Collectors.toList());
        }
    }

    private static String set(String n) {
        // Matches the text SpeedControl posts; the && guard skips the call when window.__lfSpeed
        // is not defined yet.
        return "window.__lfSpeed&&window.__lfSpeed.set(" + n + ");";
    }

    private static Activity activity() {
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    private static RecordingWebView webViewIn(Activity a) {
        RecordingWebView wv = new RecordingWebView(a);
        // Placed as the Activity's content, which is where the cases expect SpeedControl to find
        // it.
        a.setContentView(wv);
        return wv;
    }

    @Test
    public void h5GameIsSpedUpAndBackToOne() {
        Activity a = activity();
        RecordingWebView wv = webViewIn(a);
        assertEquals(SpeedControl.ENGINE_H5, SpeedControl.init(a));
        assertTrue(SpeedControl.isSupported());
        assertTrue(shadowOf(wv).getJavascriptInterface("lfDiag") instanceof SpeedControl.DiagBridgeImpl);
        // The first script is the installer, which assigns window.__lfSpeed.
        String installer = wv.scripts.get(0);
        assertTrue(installer.contains("window.__lfSpeed=api;"));

        SpeedControl.setSpeed(3);
        // setSpeed posts the installer a second time, then the set call, then a diagnostic script.
        assertEquals(Arrays.asList(installer, installer, set("3")), wv.scripts.subList(0, 3));
        assertTrue(wv.scripts.get(3).startsWith("try{window.lfDiag.log((function(){"));
        // The diagnostic script goes through evaluateJavascript and is also loaded as a
        // javascript: URL.
        assertEquals("javascript:" + wv.scripts.get(3), shadowOf(wv).getLastLoadedUrl());

        SpeedControl.pause();
        // pause sends set(1) like any other set call, and getSpeed returns 1 afterwards.
        assertEquals(Arrays.asList(set("3"), set("1")), wv.speedsSet());
        assertEquals(1f, SpeedControl.getSpeed(), 0f);
    }

    @Test
    public void speedIsClampedAndWholeValuesLoseTheFraction() throws Exception {
        EngineLoader sc = new EngineLoader();
        Activity a = activity();
        RecordingWebView wv = webViewIn(a);
        // This copy has no engine stubs, so the WebView is the only engine it can find.
        sc.call("init", a);
        sc.call("setSpeed", 0f);
        sc.call("setSpeed", 12f);
        // getSpeed returns the clamped 10, not the 12 that was asked for.
        assertEquals(10f, sc.call("getSpeed"));
        sc.call("setSpeed", 2.5f);
        // 0 is raised to 1 and 12 lowered to 10; whole speeds are written without .0, while 2.5
        // keeps its fraction.
        assertEquals(Arrays.asList(set("1"), set("10"), set("2.5")), wv.speedsSet());
    }

    @Test
    public void noEngineIsUnknownUntilAWebViewAppears() throws Exception {
        EngineLoader sc = new EngineLoader();
        Activity a = activity();
        // With no WebView yet, init reports unknown and isSupported is false.
        assertEquals(SpeedControl.ENGINE_UNKNOWN, sc.call("init", a));
        assertEquals(false, sc.call("isSupported"));

        RecordingWebView wv = webViewIn(a);
        // setSpeed looks for a WebView again, finds this one, and switches the engine to H5 before
        // sending set(2).
        sc.call("setSpeed", 2f);
        assertEquals(SpeedControl.ENGINE_H5, sc.call("getEngine"));
        assertEquals(Arrays.asList(set("2")), wv.speedsSet());
    }

    @Test
    public void aDetachedWebViewIsFoundAgain() throws Exception {
        EngineLoader sc = new EngineLoader();
        Activity a = activity();
        RecordingWebView old = webViewIn(a);
        sc.call("init", a);
        RecordingWebView now = webViewIn(a);
        // The replaced WebView gets nothing: setSpeed finds the one now in the Activity and adds
        // lfDiag to it.
        sc.call("setSpeed", 2f);
        assertTrue(old.speedsSet().isEmpty());
        assertEquals(Arrays.asList(set("2")), now.speedsSet());
        assertNotNull(shadowOf(now).getJavascriptInterface("lfDiag"));
    }

    @Test
    public void postedScriptsSpeedUpEgretAndLayaAndLogDiagnostics() throws Exception {
        EngineLoader sc = new EngineLoader();
        Activity a = activity();
        RecordingWebView wv = webViewIn(a);
        sc.call("init", a);
        sc.call("setSpeed", 3f);

        // Both fakes run in one page: the egret ticker records its scale and lfDiag keeps the last
        // logged line.
        Scriptable egret = Rhino.page("var egret={ticker:{setTimeScale:function(n){this.scale=n;}}};"
                + "var lfDiag={log:function(s){this.last=s;}};", wv.scripts);
        // Replaying the kept scripts, set(3) included, leaves the ticker at scale 3.
        assertEquals(3, Rhino.num(egret, "egret.ticker.scale"), 0);
        assertTrue(Rhino.run(egret, "lfDiag.last").toString().startsWith("DIAG sp=3 nframe=1 || top:"));
        // 11 is outside 1..10, so the in-page set ignores it and the scale stays 3; 0 is ignored
        // the same way for Laya below.
        Rhino.run(egret, "window.__lfSpeed.set(11)");
        assertEquals(3, Rhino.num(egret, "egret.ticker.scale"), 0);

        // The fake has only a scale field, so the 3 read back was assigned by the scripts.
        Scriptable laya = Rhino.page("var Laya={timer:{scale:1}};", wv.scripts);
        assertEquals(3, Rhino.num(laya, "Laya.timer.scale"), 0);
        Rhino.run(laya, "window.__lfSpeed.set(0)");
        assertEquals(3, Rhino.num(laya, "Laya.timer.scale"), 0);
    }

    @Test
    public void showTipShowsItsText() {
        // Robolectric's ShadowToast records the toast, so its text can be read back without a
        // screen.
        SpeedControl.showTip(activity(), "3x");
        assertEquals("3x", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void diagBridgeLogsToLogcat() {
        new SpeedControl.DiagBridgeImpl().log("DIAG sp=2");
        assertTrue(ShadowLog.getLogsForTag("LFSpeed").stream().anyMatch(l -> l.msg.equals("JS>> DIAG sp=2")));
    }
}
