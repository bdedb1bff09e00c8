/*
 * Detects at runtime which game engine the host app runs on and sets its game-speed multiplier to
 * a value from 1 to 10. init probes by reflection in a fixed order: Cocos first (Lua, then the 2.x
 * JS bridge, then the Creator 3.x bridge), then Unity, then a WebView hosting an H5 game. It
 * caches the result and handles in static fields. setSpeed reads those fields to pick a route: the
 * LuaSpeed or UnitySpeed helper, JavaScript queued on the Cocos GL thread, or scripts evaluated in
 * the WebView. Every injected script keeps the current multiplier in window.__lfSpeedValue, which
 * its hooks read on each frame, so changing the speed only needs that value updated.
 */
package com.dornenex.sdk.utils;

import android.content.Context;
import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * 游戏倍速控制。
 *
 * 自动探测游戏引擎：Cocos（JS / Creator 3.x / Lua）、Unity、H5（WebView），
 * 按引擎选择对应的加速方式。
 *
 * 调用 init(context) 探测引擎并注入脚本；
 * 调用 setSpeed(1..10) 切换倍速；调用 pause() 恢复 1 倍速。
 */
public final class SpeedControl {

    private static final String TAG = "LFSpeed";

    /**
     * Engine codes returned by init and getEngine; sEngine starts at -1, meaning never probed,
     * which differs from ENGINE_UNKNOWN (probed, nothing found).
     */
    public static final int ENGINE_UNKNOWN = 0;
    public static final int ENGINE_COCOS   = 1;
    public static final int ENGINE_UNITY   = 2;
    public static final int ENGINE_H5      = 3;   // H5 网页游戏（WebView 运行）

    private SpeedControl() {}

    // ---------- Cocos2d-x JS 注入脚本 ----------
    // 说明：JS 端维护一个全局 __lfSpeed 对象，set(x) 切换倍速。
    // 若存在 window.__jzSpeedNative 则直接转调其 setSpeed；
    // 否则定时 Hook cc.director.calculateDeltaTime，放大 _deltaTime（上限 0.25）。
    private static final String JS = buildJs();

    /**
     * Builds the legacy Cocos2d-x JS script once at class load; it is posted to the GL thread by
     * injectJs and only then can the per-speed call from cocosSpeedCode find window.__lfSpeed.
     */
    private static String buildJs() {
        StringBuffer sb = new StringBuffer();
        sb.append("(function(){");
        sb.append("if(window.__lfSpeed)return;");

        // Native path: when the page exposes __jzSpeedNative, set forwards the value and records
        // it; an invalid value such as 11 or "abc" returns 1 and leaves the stored value
        // unchanged.
        sb.append("var native=window.__jzSpeedNative;");
        sb.append("if(native&&typeof native.setSpeed==='function'){");
        sb.append("var na={version:2,native:true,set:function(n){n=Number(n);");
        sb.append("if(!isFinite(n)||n<1||n>10)return 1;");
        sb.append("try{native.setSpeed(n);}catch(e){}");
        sb.append("window.__lfSpeedValue=n;");
        sb.append("return n;},get:function(){return window.__lfSpeedValue||1;}};");
        sb.append("window.__lfSpeed=na;window.__lfSpeedValue=1;return;}");

        // Fallback path keeps the speed in the closure variable sp and mirrors it into
        // window.__lfSpeedValue, the value the director hook reads; an invalid value returns the
        // current sp instead of 1.
        sb.append("var sp=1;");
        sb.append("var api={version:1,native:false,set:function(n){n=Number(n);");
        sb.append("if(!isFinite(n)||n<1||n>10)return sp;sp=n;window.__lfSpeedValue=sp;return sp;},");
        sb.append("get:function(){return sp;}};");
        sb.append("window.__lfSpeed=api;window.__lfSpeedValue=sp;");

        // Hook cc.director.calculateDeltaTime
        sb.append("function hook(){if(!window.cc||!cc.director)return false;");
        // The __lfHooked flag on the director stops a second wrap, which would otherwise multiply
        // the delta by the speed twice (a speed of 3 would act as 9).
        sb.append("var d=cc.director;if(d.__lfHooked)return true;try{");
        sb.append("if(typeof d.calculateDeltaTime==='function'){");
        sb.append("var o=d.calculateDeltaTime;");
        // The original is called first so _deltaTime holds the real frame time before it is
        // scaled.
        sb.append("d.calculateDeltaTime=function(ts){o.call(this,ts);");
        sb.append("var s=window.__lfSpeedValue||1;");
        // Example: a 60 fps frame of 0.0167 s at speed 5 becomes 0.083 s; a slow 0.05 s frame at
        // speed 10 would be 0.5 s but is capped to 0.25 s. Speed 1 and non-positive deltas are
        // left untouched.
        sb.append("if(s!==1&&this._deltaTime>0){this._deltaTime*=s;if(this._deltaTime>0.25)this._deltaTime=0.25;}");
        sb.append("};d.__lfHooked=true;return true;}");
        sb.append("}catch(e){}return false;}");

        // cc.director may not exist yet when the script runs, so hook is retried every second and
        // at 0.5, 1.5 and 3 s; once installed it returns true immediately, so the retries cost
        // little.
        sb.append("try{setInterval(hook,1000);}catch(e){}");
        sb.append("try{setTimeout(hook,500);setTimeout(hook,1500);setTimeout(hook,3000);}catch(e){}");
        sb.append("try{hook();}catch(e){}");

        sb.append("})();");
        return sb.toString();
    }

    // ---------- H5 网页游戏 JS 注入脚本 ----------
    // 通过 evaluateJavascript 注入，已存在 __lfSpeed 时不重复安装。
    // 对顶层 window 及所有 iframe 分别应用倍速：
    //   1. Egret：ticker.setTimeScale / _timeScale
    //   2. 游戏自带 SpeedUtil.setSpeedRate
    //   3. Laya：同步 Laya.timer.scale
    //   4. 其余：包装 performance.now 与 requestAnimationFrame 作为虚拟时钟
    // 倍速大于 1 时定时刷新，并通过 postMessage 通知 iframe。
    private static final String H5_JS = buildH5Js();

    /**
     * frames() collects the top window plus each iframe window whose contentWindow can be read;
     * iframes that throw on access are skipped. applyFrame then picks one mode per window in
     * priority order: an Egret ticker (setTimeScale, else writing _timeScale), then a
     * game-supplied SpeedUtil with setSpeedRate/getSpeedRate (setRate is skipped when the rate
     * already matches), then Laya, then the virtual clock. __lfSpeedMode records which mode was
     * taken. Laya.timer.scale is set afterwards whatever mode was chosen.
     */
    private static String buildH5Js() {
        // The clock mode replaces performance.now with a virtual time that advances by the real
        // elapsed time, clamped to 0..250 ms, times w.__lfSpeedValue. For example, 16 ms real at
        // speed 3 adds 48 ms. requestAnimationFrame callbacks receive that virtual time. The hook
        // is installed once per window and reads the speed live. Every 600 ms, refresh reapplies a
        // speed above 1 so late-loaded iframes and engines pick it up. set also posts
        // {__lf:{t:'s',v}} to iframes, whose own copy of the script applies it through its message
        // listener.
        return "(function(){\n"
            + "if(window.__lfSpeed)return;\n"
            + "var sp=1;\n"
            + "function frames(){\n"
            + "  var ws=[window];\n"
            + "  try{\n"
            + "    var fs=document.querySelectorAll('iframe');\n"
            + "    for(var i=0;i<fs.length;i++){\n"
            + "      try{var w=fs[i].contentWindow;if(w)ws.push(w);}catch(e){}\n"
            + "    }\n"
            + "  }catch(e){}\n"
            + "  return ws;\n"
            + "}\n"
            + "function nativeSpeed(w){\n"
            + "  try{\n"
            + "    var L=w.Laya;\n"
            + "    var m=L&&L.__classmap;\n"
            + "    var S=(m&&m['com.cookiesjoy.utils.SpeedUtil'])||w.SpeedUtil;\n"
            + "    if(S&&typeof S.setSpeedRate==='function'&&typeof S.getSpeedRate==='function')return S;\n"
            + "  }catch(e){}\n"
            + "  return null;\n"
            + "}\n"
            + "function applyFrame(w,n){\n"
            + "  try{w.__lfSpeedValue=n;}catch(e){}\n"
            + "  var S=nativeSpeed(w);\n"
            + "  var E=null,tk=null;\n"
            + "  try{E=w.egret;if(E){tk=E.ticker;if(!tk&&E.Ticker&&E.Ticker.getInstance)tk=E.Ticker.getInstance();}}catch(e){}\n"
            + "  if(tk){\n"
            + "    try{if(typeof tk.setTimeScale==='function'){tk.setTimeScale(n);}else{tk._timeScale=n;}}catch(e){try{tk._timeScale=n;}catch(e2){}}\n"
            + "    try{w.__lfSpeedMode='egret';}catch(e){}\n"
            + "  }else if(S){\n"
            + "    try{\n"
            + "      if(typeof S.getSpeedRate!=='function'||S.getSpeedRate()!==n){\n"
            + "        S.setSpeedRate(n);\n"
            + "      }\n"
            + "    }catch(e){\n"
            + "      try{S.setSpeedRate(n);}catch(e2){}\n"
            + "    }\n"
            + "    try{w.__lfSpeedMode='native';}catch(e){}\n"
            + "  }else{\n"
            + "    var hasLaya=false;\n"
            + "    try{hasLaya=!!(w.Laya&&w.Laya.timer);}catch(e){}\n"
            + "    if(hasLaya){\n"
            + "      try{\n"
            + "        var tm=w.Laya.timer;\n"
            + "        if(!w.__lfTimerHooked&&typeof tm._update==='function'){\n"
            + "          var ou=tm._update;\n"
            + "          tm._update=function(){\n"
            + "            return ou.apply(this,arguments);\n"
            + "          };\n"
            + "          w.__lfTimerHooked=true;\n"
            + "        }\n"
            + "      }catch(e){}\n"
            + "      try{w.__lfSpeedMode='laya';}catch(e){}\n"
            + "    }else{\n"
            + "      try{\n"
            + "        if(!w.__lfClockHooked){\n"
            + "          var on=(w.performance&&w.performance.now)?w.performance.now.bind(w.performance):function(){return Date.now();};\n"
            + "          var base=on(),virt=base;\n"
            + "          w.performance.now=function(){\n"
            + "            var r=on(),d=r-base;base=r;\n"
            + "            if(d<0)d=0;if(d>250)d=250;\n"
            + "            virt+=d*(w.__lfSpeedValue||1);return virt;\n"
            + "          };\n"
            + "          var raf=w.requestAnimationFrame;\n"
            + "          if(typeof raf==='function'){\n"
            + "            w.requestAnimationFrame=function(cb){return raf.call(w,function(){cb(w.performance.now());});};\n"
            + "          }\n"
            + "          w.__lfClockHooked=true;\n"
            + "        }\n"
            + "      }catch(e){}\n"
            + "      try{w.__lfSpeedMode='clock';}catch(e){}\n"
            + "    }\n"
            + "  }\n"
            + "  // Core fix: Laya.timer.scale is the global logic-clock multiplier.\n"
            + "  // Always sync it to current speed so animation/story/battle truly speed up.\n"
            + "  try{\n"
            + "    if(w.Laya&&w.Laya.timer&&w.Laya.timer.scale!==n){\n"
            + "      w.Laya.timer.scale=n;\n"
            + "    }\n"
            + "  }catch(e){}\n"
            + "}\n"
            + "function applyAll(n){\n"
            + "  var ws=frames();\n"
            + "  for(var i=0;i<ws.length;i++)applyFrame(ws[i],n);\n"
            + "}\n"
            + "function refresh(){\n"
            + "  if(sp>1)applyAll(sp);\n"
            + "}\n"
            + "var api={\n"
            + "  version:10,\n"
            + "  native:false,\n"
            + "  set:function(n){\n"
            + "    n=Number(n);\n"
            + "    if(!isFinite(n)||n<1||n>10)return sp;\n"
            + "    sp=n;\n"
            + "    window.__lfSpeedValue=sp;\n"
            + "    applyAll(sp);\n"
            + "    try{var fs=document.querySelectorAll('iframe');for(var i=0;i<fs.length;i++){try{fs[i].contentWindow.postMessage({__lf:{t:'s',v:sp}},'*');}catch(e){}}}catch(e){}\n"
            + "    return sp;\n"
            + "  },\n"
            + "  get:function(){return sp;},\n"
            + "  pause:function(){sp=1;window.__lfSpeedValue=1;applyAll(1);return 1;}\n"
            + "};\n"
            + "window.__lfSpeed=api;\n"
            + "window.__lfSpeedValue=1;\n"
            + "applyAll(1);\n"
            + "try{setInterval(refresh,600);}catch(e){}\n"
            + "try{window.addEventListener('message',function(ev){var d=ev&&ev.data&&ev.data.__lf;if(d&&d.t==='s'){try{window.__lfSpeed&&window.__lfSpeed.set(d.v);}catch(e){}}});}catch(e){}\n"
            + "})();\n";
    }

    /**
     * 诊断 JS：汇总当前 sp 以及顶层/各 iframe 的 canvas 数、地址、Laya 计时器与 Hook 状态，
     * 以 " || " 拼接成字符串返回。
     */
    private static String buildDiagJs() {
        // Returns a bare expression, not a statement, so setSpeed can splice it directly as the
        // argument of window.lfDiag.log(...). Each frame entry reports the canvas count, the last
        // 40 characters of its URL, the Laya timer fields and the hook flags; failures inside a
        // frame are reported as ERR text rather than aborting the report. When __lfSpeed is
        // absent, o.get throws, and the try around the call in setSpeed swallows it.
        return "(function(){"
            + "var o=window.__lfSpeed||{};"
            + "var ws=[['top',window]];"
            + "try{var fs=document.querySelectorAll('iframe');for(var i=0;i<fs.length;i++){try{var w=fs[i].contentWindow;if(w)ws.push(['if'+i,w]);}catch(e){}}}catch(e){}"
            + "var out=['DIAG sp='+o.get()+' nframe='+ws.length];"
            + "for(var k=0;k<ws.length;k++){"
            + "var tag=ws[k][0],w=ws[k][1];"
            + "var s=tag+':';"
            + "try{s+='canvas='+w.document.querySelectorAll('canvas').length;}catch(e){s+='canvas=ERR';}"
            + "try{s+=' url='+String(w.location.href).slice(-40);}catch(e){s+=' url=ERR';}"
            + "try{var tm=w.Laya&&w.Laya.timer;if(tm){s+=' LayaV='+(w.Laya.version||'?')+' scale='+tm.scale+' delta='+tm._delta+' logicT='+w.__lfLogicTime;}else{s+=' noLaya';}}catch(e){s+=' layaERR='+e.message;}"
            + "try{s+=' clk='+!!w.__lfClockHooked+' tHook='+!!w.__lfTimerHooked;}catch(e){}"
            + "out.push(s);}"
            + "return out.join(' || ');"
            + "})()";
    }

    /** H5 引擎 WebView 实例，用于注入 JS */
    private static Object sWebView;
    /** H5 调用 evaluateJavascript 所用的 ValueCallback 代理 */
    private static Object sJsCb;
    /** WebView.evaluateJavascript 反射方法 */
    private static Method sEvalJs;
    /** H5 是否已注入脚本（避免重复注入） */
    private static boolean sH5Injected = false;
    /** 初始化时的上下文引用（用于 H5 重建后重新找 WebView） */
    private static Context sH5Ctx;

    /**
     * Class names probed by init: the 2.x JS bridge first, then the Creator 3.x bridge; either one
     * supplies evalString.
     */
    private static final String COCOS_BRIDGE  = "org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge";
    private static final String COCOS_BRIDGE3 = "com.cocos.lib.CocosJavascriptJavaBridge";
    /**
     * Package-visible; init treats the mere presence of this class as a Unity game.
     */
    static final String UNITY_PLAYER  = "com.unity3d.player.UnityPlayer";

    /**
     * Values of sCocosMode, chosen in init; injectJs and cocosSpeedCode branch on them to decide
     * what script, if any, is sent.
     */
    private static final int COCOS_MODE_JS_HOOK = 0;
    private static final int COCOS_MODE_CREATOR3 = 1;
    private static final int COCOS_MODE_LUA = 2;

    private static Method sEval;        // evalString(String)
    private static Method sRunOnGL;     // Cocos2dxHelper.runOnGLThread(Runnable)
    private static int    sCocosMode = COCOS_MODE_JS_HOOK;  // 当前 Cocos 游戏模式：0=JS Hook 1=Creator3.x 2=Lua bridge
    /**
     * findRunOnGL caches even a null result behind this flag, so a missing GL channel is not
     * searched for again.
     */
    private static boolean sGLChecked = false; // GL 线程通道只探测一次

    // 诊断：注册给 WebView 的 JS 接口对象 lfDiag
    private static Object sDiagBridge;

    /**
     * init reprobes while this is 0 or -1, but setSpeed calls init only when it is 0, i.e. after a
     * probe that found nothing.
     */
    private static int sEngine = -1;
    /**
     * Last clamped value passed to setSpeed; getSpeed returns it even when no engine route applied
     * it.
     */
    private static float sSpeed = 1f;
    private static boolean sJsInjected = false;
    // UnitySpeed 只尝试加载一次
    private static boolean sUnityTried = false;
    private static boolean sUnityOk = false;
    private static boolean sLuaOk = false;

    /**
     * 探测引擎并注入 JS（默认 1 倍速）。已识别出引擎后直接返回缓存结果。
     */
    public static int init(Context context) {
        // A positive value means an engine was found earlier, so the reflection probes and
        // injection are not repeated.
        if (sEngine > ENGINE_UNKNOWN) return sEngine;
        int engine = ENGINE_UNKNOWN;

        // 探测 Cocos2d-x：先看 Lua bridge；否则回退 JS bridge（2.x / Creator 3.x）。
        // 无论哪种模式都需要 GL 线程投递通道。
        boolean lua = false;
        // The Lua bridge class alone selects Lua mode; in that mode no JS bridge is looked up, so
        // sEval stays null.
        try {
            Class.forName("org.cocos2dx.lib.Cocos2dxLuaJavaBridge");
            lua = true;
            Log.i(TAG, "cocos2d-x Lua engine detected");
        } catch (Throwable ignore) {}
        try {
            Class<?> bridge = null;
            int mode = COCOS_MODE_JS_HOOK;
            if (lua) {
                mode = COCOS_MODE_LUA;
            } else {
                // The 2.x bridge is tried before the Creator 3.x one; the mode records which one
                // supplied evalString.
                try {
                    bridge = Class.forName(COCOS_BRIDGE);
                    mode = COCOS_MODE_JS_HOOK;
                } catch (Throwable ignoreBridge) {
                    try {
                        bridge = Class.forName(COCOS_BRIDGE3);
                        mode = COCOS_MODE_CREATOR3;
                        Log.i(TAG, "Cocos Creator 3.x bridge detected");
                    } catch (Throwable ignoreBridge3) {
                        Log.i(TAG, "not cocos: " + ignoreBridge3.getMessage());
                    }
                }
            }
            if (bridge != null) {
                try {
                    // getMethod needs an exact String parameter; the fallback accepts any public
                    // one-argument evalString whatever its parameter type.
                    sEval = bridge.getMethod("evalString", String.class);
                } catch (Throwable ex) {
                    for (Method mm : bridge.getMethods()) {
                        if ("evalString".equals(mm.getName()) && mm.getParameterTypes().length == 1) {
                            sEval = mm; break;
                        }
                    }
                }
            }
            // Cocos is accepted only when a GL-thread channel exists; Lua mode needs no
            // evalString, the JS modes do.
            if ((lua || sEval != null) && findRunOnGL() != null) {
                engine = ENGINE_COCOS;
                sCocosMode = mode;
                Log.i(TAG, "cocos mode=" + sCocosMode);
                // Lua mode hands speed control to LuaSpeed; a failed load leaves sLuaOk false, and
                // because sEval is null in this mode setSpeed then has no route that applies the
                // speed.
                if (sCocosMode == COCOS_MODE_LUA) {
                    try {
                        sLuaOk = LuaSpeed.load(context);
                        Log.i(TAG, "lua bridge load=" + sLuaOk + " diag=" + LuaSpeed.diag());
                    } catch (Throwable le) {
                        Log.i(TAG, "lua bridge load fail: " + le.getMessage());
                        sLuaOk = false;
                    }
                } else {
                    // For Creator 3.x this only marks injection done; the actual hook is sent with
                    // each speed change by cocosSpeedCode.
                    injectJs();
                }
            } else {
                // 没有 GL 线程通道就无法把 eval 投递到 GL 线程，故禁用 Cocos 路径
                if (sEval != null) {
                    Log.i(TAG, "cocos without GL thread channel, disable");
                    sEval = null;
                }
            }
        } catch (Throwable t) {
            Log.i(TAG, "not cocos: " + t.getMessage());
        }

        // Unity 仅在 Cocos 探测失败后尝试
        if (engine == ENGINE_UNKNOWN) {
            try {
                Class.forName(UNITY_PLAYER);
                engine = ENGINE_UNITY;
                if (!sUnityTried) {
                    sUnityTried = true;
                    try {
                        sUnityOk = UnitySpeed.load(context);
                        Log.i(TAG, "unity bridge load=" + sUnityOk + " diag=" + UnitySpeed.diag());
                    } catch (Throwable ue) {
                        Log.i(TAG, "unity bridge load fail: " + ue.getMessage());
                        sUnityOk = false;
                    }
                }
            } catch (Throwable t) {
                Log.i(TAG, "not unity: " + t.getMessage());
            }
        }

        // A null context falls back to the one stored earlier, which is what lets setSpeed's
        // init(sH5Ctx) retry the WebView search.
        if (engine == ENGINE_UNKNOWN) {
            // H5 网页游戏：运行在 WebView 里，通过 evaluateJavascript 注入
            if (context != null) sH5Ctx = context;
            if (initH5(context != null ? context : sH5Ctx)) {
                engine = ENGINE_H5;
            }
        }

        // Stores 0 as well when nothing matched, which makes a later setSpeed reprobe.
        sEngine = engine;
        Log.i(TAG, "engine=" + sEngine + " speed=" + sSpeed);
        return sEngine;
    }

    /**
     * 尝试定位 H5 宿主 Activity 里的 WebView，注册诊断桥并注入脚本。
     * 成功返回 true。
     */
    private static boolean initH5(Context ctx) {
        try {
            android.view.View webView = findGameWebView(ctx);
            if (webView == null) {
                Log.i(TAG, "h5: no webview found");
                return false;
            }
            // 查找 evaluateJavascript(String, 回调)
            Method eval = null;
            Class<?> cbCls = null;
            // Takes the first public evaluateJavascript with a String first parameter and two
            // parameters. It records the callback parameter type so the code needs no compile-time
            // WebView dependency and works for other WebView classes too.
            for (Method mm : webView.getClass().getMethods()) {
                if ("evaluateJavascript".equals(mm.getName()) && mm.getParameterTypes().length == 2
                        && String.class.equals(mm.getParameterTypes()[0])) {
                    eval = mm;
                    cbCls = mm.getParameterTypes()[1];
                    break;
                }
            }
            if (eval == null) {
                Log.i(TAG, "h5: no evaluateJavascript");
                return false;
            }
            // Stored before the bridge and proxy are set up because injectH5 and evalH5 read these
            // fields.
            sWebView = webView;
            sEvalJs = eval;

            // 注册一个 JS 可读的 bridge `lfDiag`，JS 端能直接 window.lfDiag.log(...)
            try {
                // A single bridge object is created and re-registered on every WebView found
                // later, for example after ensureH5WebView relocates it.
                if (sDiagBridge == null) {
                    sDiagBridge = new DiagBridgeImpl();
                }
                webView.getClass().getMethod("addJavascriptInterface", Object.class, String.class)
                    .invoke(webView, sDiagBridge, "lfDiag");
            } catch (Throwable aji) {
                Log.i(TAG, "addJsIf fail: " + aji.getMessage());
            }

            // A proxy can only implement an interface; when the callback type is a class, sJsCb
            // stays unset and evaluateJavascript receives null. The handler logs the first
            // argument, the script's result string.
            if (cbCls != null && cbCls.isInterface()) {
                sJsCb = Proxy.newProxyInstance(cbCls.getClassLoader(),
                        new Class[]{cbCls}, new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        if (args != null && args.length > 0 && args[0] != null) {
                            Log.i(TAG, "h5 result: " + args[0]);
                        }
                        return null;
                    }
                });
            }

            injectH5();
            Log.i(TAG, "h5: found webview=" + webView.getClass().getName());
            return true;
        } catch (Throwable t) {
            Log.e(TAG, "h5 init fail: " + t.getMessage());
            return false;
        }
    }

    /** 多路径查找 H5 游戏的 WebView。 */
    private static android.view.View findGameWebView(Context ctx) {
        android.app.Activity act = null;
        // Only an Activity context is searched directly; any other context goes straight to the
        // ActivityThread lookups.
        if (ctx instanceof android.app.Activity) act = (android.app.Activity) ctx;
        android.view.View found = findInActivity(act);
        if (found != null) return found;

        try {
            // Reads hidden fields of the framework's ActivityThread by reflection: first the
            // resumed activity, then every entry in its activity map. Each failed step is
            // swallowed, and the first WebView found in any of them is returned.
            Class<?> atCls = Class.forName("android.app.ActivityThread");
            Object at = atCls.getMethod("currentActivityThread").invoke(null);
            try {
                Field f = atCls.getDeclaredField("mResumedActivity");
                f.setAccessible(true);
                Object a = f.get(at);
                if (a instanceof android.app.Activity) {
                    android.view.View v = findInActivity((android.app.Activity) a);
                    if (v != null) return v;
                }
            } catch (Throwable ignore) {}
            try {
                Field f = atCls.getDeclaredField("mActivities");
                f.setAccessible(true);
                Object acts = f.get(at);
                if (acts instanceof java.util.Map) {
                    for (Object r : ((java.util.Map) acts).values()) {
                        try {
                            Field af = r.getClass().getDeclaredField("activity");
                            af.setAccessible(true);
                            Object a = af.get(r);
                            if (a instanceof android.app.Activity) {
                                android.view.View v = findInActivity((android.app.Activity) a);
                                if (v != null) return v;
                            }
                        } catch (Throwable ignore2) {}
                    }
                }
            } catch (Throwable ignore) {}
        } catch (Throwable t) {
            Log.i(TAG, "h5 find activity fail: " + t.getMessage());
        }
        return null;
    }

    private static android.view.View findInActivity(android.app.Activity act) {
        try {
            if (act == null) return null;
            android.view.View root = act.getWindow().getDecorView();
            return findWebView(root);
        } catch (Throwable t) {
            return null;
        }
    }

    /** 优先返回可见且已布局的 WebView，找不到再放宽条件。 */
    private static android.view.View findWebView(android.view.View v) {
        // Two depth-first passes over the view tree: the first accepts only a visible, laid-out,
        // attached WebView; if none exists, the second accepts any WebView.
        android.view.View found = findWebView(v, true);
        if (found != null) return found;
        return findWebView(v, false);
    }

    private static android.view.View findWebView(android.view.View v, boolean usableOnly) {
        if (v == null) return null;
        // A matching view is returned before its children are searched, so a WebView subclass that
        // is itself a ViewGroup is never descended into.
        if (isWebView(v) && (!usableOnly || isUsableWebView(v))) return v;
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup vg = (android.view.ViewGroup) v;
            int n = vg.getChildCount();
            for (int i = 0; i < n; i++) {
                android.view.View r = findWebView(vg.getChildAt(i), usableOnly);
                if (r != null) return r;
            }
        }
        return null;
    }

    /** 判断 v 是不是 WebView 实例，兼容：系统 WebView、X5 WebView 及类名含 WebView/webkit 的变体。 */
    private static boolean isWebView(android.view.View v) {
        if (v == null) return false;
        // 系统 WebView
        try { if (v instanceof android.webkit.WebView) return true; } catch (Throwable ignore) {}
        // X5 WebView
        try {
            // The optional X5 class is looked up by name on each call, so games without that
            // library simply fall through to the name check.
            Class<?> x5 = Class.forName("com.tencent.smtt.sdk.WebView");
            if (x5.isInstance(v)) return true;
        } catch (Throwable ignore) {}
        // 按类名兜底
        try { String n = v.getClass().getName();
            // Matches any view whose class name contains either substring, covering wrapper or
            // renamed WebView classes.
            if (n.contains("WebView") || n.contains("webkit")) return true;
        } catch (Throwable ignore) {}
        return false;
    }

    private static boolean isUsableWebView(android.view.View v) {
        try {
            // Requires VISIBLE and a positive width and height, i.e. the view has been measured
            // and laid out.
            if (v.getVisibility() != android.view.View.VISIBLE) return false;
            if (v.getWidth() <= 0 || v.getHeight() <= 0) return false;
            // 反射调用 isAttachedToWindow，取不到时忽略
            try {
                // Reflection tolerates views where isAttachedToWindow cannot be called; in that
                // case only visibility and size decide.
                Object attached = v.getClass().getMethod("isAttachedToWindow").invoke(v);
                if (attached instanceof Boolean && !((Boolean) attached).booleanValue()) return false;
            } catch (Throwable ignore) {}
            return true;
        } catch (Throwable ignore) {}
        return false;
    }

    /** 向 H5 游戏注入倍速脚本（每个 WebView 只注入一次）。 */
    private static void injectH5() {
        // sH5Injected is reset by ensureH5WebView, so a newly found WebView gets the script again.
        if (sEvalJs == null || sH5Injected) return;
        evalH5(H5_JS);
        sH5Injected = true;
        Log.i(TAG, "h5 js injected len=" + H5_JS.length());
    }

    private static void ensureH5WebView() {
        boolean attached = false;
        if (sWebView != null) {
            try {
                // If isAttachedToWindow cannot be called, a non-null getContext result is taken as
                // attached instead.
                Object v = sWebView.getClass().getMethod("isAttachedToWindow").invoke(sWebView);
                attached = (v instanceof Boolean) && ((Boolean) v).booleanValue();
            } catch (Throwable ignore) {
                try { attached = sWebView.getClass().getMethod("getContext").invoke(sWebView) != null; }
                catch (Throwable ignore2) {}
            }
        }
        // A detached or missing WebView clears all H5 handles and reruns initH5; if that finds
        // nothing, sEvalJs stays null and setSpeed skips the H5 calls.
        if (!attached && sH5Ctx != null) {
            sWebView = null;
            sEvalJs = null;
            sJsCb = null;
            sH5Injected = false;
            initH5(sH5Ctx);
            Log.i(TAG, "h5 webview re-located after config change");
        }
    }

    /** 查找 Cocos 的 GL 线程投递方法 runOnGLThread / runOnGameThread（只探测一次）。 */
    static Method findRunOnGL() {
        // Tries Cocos2dxHelper then CocosHelper, each with runOnGLThread before runOnGameThread;
        // the first method found wins and is cached.
        if (sGLChecked) return sRunOnGL;
        sGLChecked = true;
        String[] classes = { "org.cocos2dx.lib.Cocos2dxHelper", "com.cocos.lib.CocosHelper" };
        String[] methods = { "runOnGLThread", "runOnGameThread" };
        for (String cls : classes) {
            for (String m : methods) {
                try {
                    sRunOnGL = Class.forName(cls).getMethod(m, Runnable.class);
                    Log.i(TAG, "cocos GL channel found: " + cls + "." + m);
                    return sRunOnGL;
                } catch (Throwable ignore) {}
            }
        }
        Log.i(TAG, "no GL channel at all");
        return sRunOnGL;
    }

    private static void evalCocos(final String js) {
        if (sEval == null) return;
        Method gl = findRunOnGL();
        if (gl != null) {
            try {
                // evalString is wrapped in a Runnable handed to the engine's GL-thread channel;
                // errors inside the Runnable are logged there and never reach the caller.
                gl.invoke(null, new Runnable() {
                    public void run() {
                        try { sEval.invoke(null, js); }
                        catch (Throwable t) { Log.e(TAG, "cocos eval fail: " + t.getMessage()); }
                    }
                });
            } catch (Throwable t) { Log.e(TAG, "post GL fail: " + t.getMessage()); }
        }
    }

    private static void injectJs() {
        if (sEval == null || sJsInjected) return;
        // The flag is set before branching, so Lua and Creator 3.x modes also count as injected
        // and the legacy script is posted at most once.
        sJsInjected = true;
        if (sCocosMode == COCOS_MODE_LUA) {
            Log.i(TAG, "lua mode: skip JS inject");
        } else if (sCocosMode == COCOS_MODE_CREATOR3) {
            Log.i(TAG, "creator3 mode: skip legacy JS inject");
        } else {
            evalCocos(JS);
            Log.i(TAG, "js posted len=" + JS.length());
        }
    }

    /**
     * ns is the text form from speedText and is pasted straight into the script. Lua mode sets the
     * scheduler time scale inside pcall, so a missing scheduler raises no Lua error.
     */
    static String cocosSpeedCode(float n, String ns) {
        if (sCocosMode == COCOS_MODE_LUA) {
            return "pcall(function() local sc=cc.Director:getInstance():getScheduler(); if sc and sc.setTimeScale then sc:setTimeScale(" + ns + "); end end)";
        }
        if (sCocosMode == COCOS_MODE_CREATOR3) {
            // Cocos Creator 3.x: wrap cc.game._calculateDT so the returned delta
            // (and cc.game._deltaTime) is multiplied by the speed, capped at 0.5.
            StringBuilder sb = new StringBuilder();
            // Every call rewrites __lfSpeedValue and retries installing the wrap now and at 0.5 s
            // and 1.5 s; __lfDT prevents wrapping twice, so later calls only change the value.
            // Example: at speed 4 a 0.0167 s delta becomes 0.0667 s, while a 0.2 s delta would be
            // 0.8 s and is capped to 0.5 s.
            sb.append("(function(){");
            sb.append("try{window.__lfSpeedValue=").append(ns).append(";}catch(e){}");
            sb.append("function lfInst(){");
            sb.append("try{");
            sb.append("if(!window.cc||!cc.game)return false;");
            sb.append("var g=cc.game;if(g.__lfDT)return true;");
            sb.append("var o=g._calculateDT;if(typeof o!=='function')return false;");
            sb.append("g._calculateDT=function(t){");
            sb.append("var d=o.call(this,t);");
            sb.append("try{var s=window.__lfSpeedValue||1;");
            sb.append("if(s!==1&&d>0){d=d*s;if(d>0.5)d=0.5;this._deltaTime=d;}");
            sb.append("}catch(e){}");
            sb.append("return d;");
            sb.append("};g.__lfDT=true;return true;");
            sb.append("}catch(e){return false;}}");
            sb.append("lfInst();setTimeout(lfInst,500);setTimeout(lfInst,1500);");
            sb.append("})();");
            return sb.toString();
        }
        // JS-hook mode: calls set on the object the legacy script installed; the && makes it a
        // no-op if that script has not run yet.
        return "window.__lfSpeed&&window.__lfSpeed.set(" + ns + ");";
    }

    static String speedText(float n) {
        // Whole numbers print without a fraction so the script gets a plain literal: 3.0 gives
        // "3", while 2.5 gives "2.5".
        return (n == (long) n) ? String.valueOf((long) n) : String.valueOf(n);
    }

    /** 设置倍速 n（限制在 1..10）。 */
    public static void setSpeed(float n) {
        if (sEngine == ENGINE_UNKNOWN) init(sH5Ctx);
        // Clamps into 1..10 before storing, e.g. 0.5 becomes 1 and 12 becomes 10.
        if (n < 1f) n = 1f; if (n > 10f) n = 10f;
        sSpeed = n;
        String ns = speedText(n);
        // Routes are tried in order: the Lua helper, then Cocos JS via evalString, then H5, then
        // Unity.
        if (sEngine == ENGINE_COCOS && sCocosMode == COCOS_MODE_LUA && sLuaOk) {
            LuaSpeed.setSpeed(n);
            Log.i(TAG, "lua setSpeed=" + n + " diag=" + LuaSpeed.diag());
        } else if (sEngine == ENGINE_COCOS && sEval != null) {
            // The legacy script is posted before the speed call so window.__lfSpeed exists when
            // the set call runs on the GL thread.
            injectJs();
            String js = cocosSpeedCode(n, ns);
            evalCocos(js);
            Log.i(TAG, "cocos setSpeed mode=" + sCocosMode + " code=" + js);
        } else if (sEngine == ENGINE_H5) {
            // H5：WebView 失效时重新定位
            ensureH5WebView();
            if (sEvalJs != null) {
                // The script's own __lfSpeed guard makes this a no-op on a live page, but
                // reinstalls it after the page has reloaded.
                evalH5(H5_JS);   // 脚本自带防重复安装
                evalH5("window.__lfSpeed&&window.__lfSpeed.set(" + ns + ");");
                // The diagnostic expression becomes the argument of lfDiag.log; the try swallows
                // errors when the bridge or __lfSpeed is absent.
                evalH5("try{window.lfDiag.log(" + buildDiagJs() + ");}catch(e){}");   // 诊断打到 logcat
            }
        } else if (sEngine == ENGINE_UNITY) {
            // Without a loaded Unity bridge the speed is only recorded in sSpeed and logged as
            // skipped.
            if (sUnityOk) {
                UnitySpeed.setSpeed(n);
                Log.i(TAG, "unity setSpeed=" + n + " readback=" + UnitySpeed.getSpeed());
            } else {
                Log.i(TAG, "unity setSpeed skipped: bridge unavailable");
            }
        }
    }

    /** 恢复 1 倍速。 */
    public static void pause() { setSpeed(1f); }

    public static float getSpeed() { return sSpeed; }
    /**
     * Hides the internal -1 "never probed" state from callers.
     */
    public static int getEngine() { return sEngine < 0 ? ENGINE_UNKNOWN : sEngine; }
    /**
     * Unity and Lua modes depend on their helper loading; any other detected Cocos mode and H5
     * count as supported.
     */
    public static boolean isSupported() {
        if (sEngine == ENGINE_UNITY) return sUnityOk;
        if (sEngine == ENGINE_COCOS && sCocosMode == COCOS_MODE_LUA) return sLuaOk || sEval != null;
        return sEngine == ENGINE_COCOS || sEngine == ENGINE_H5;
    }

    /**
     * H5 引擎：通过 WebView evaluateJavascript 执行脚本，随后再以 loadUrl("javascript:") 执行一次。
     */
    private static void evalH5(String js) {
        // Each script is run twice, by evaluateJavascript and then as a javascript: URL. The
        // install guard and set with the same value make the repeat harmless. Any exception ends
        // the call silently, so if evaluateJavascript throws, loadUrl is not attempted.
        if (sWebView == null || sEvalJs == null) return;
        try {
            // evaluateJavascript(script, callback)
            sEvalJs.invoke(sWebView, js, sJsCb);
            sWebView.getClass().getMethod("loadUrl", String.class)
                    .invoke(sWebView, "javascript:" + js);
        } catch (Throwable ignore) {}
    }

    /** 轻量 Toast 封装。 */
    public static void showTip(Context c, String msg) {
        // Failures, such as showing a Toast from a thread without a Looper, are swallowed.
        try { android.widget.Toast.makeText(c, msg, android.widget.Toast.LENGTH_SHORT).show(); }
        catch (Throwable ignore) {}
    }

    /**
     * H5 诊断桥接：JS 侧 window.lfDiag.log(msg) 会触发这里，把诊断字符串打到 logcat。
     */
    public static class DiagBridgeImpl {
        /**
         * Only methods carrying this annotation are callable from page JavaScript on current
         * Android versions; log is the sole entry point and is reached as window.lfDiag.log.
         */
        @android.webkit.JavascriptInterface
        public void log(String msg) {
            Log.i(TAG, "JS>> " + msg);
        }
    }
}
