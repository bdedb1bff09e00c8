/*
 * Applies a speed to a Cocos2d-x Lua game. load finds the bridge method by reflection and picks a
 * cache file. Each setSpeed then writes the script built by SpeedControl.cocosSpeedCode into that
 * file and queues a dofile of it through the runner that SpeedControl.findRunOnGL returns. All
 * state is static and shared by every caller, and load must run before setSpeed, because setSpeed
 * uses sCall and sScript.
 */
package com.dornenex.sdk.utils;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;

/**
 * Cocos2d-x Lua 倍速。
 *
 * Lua 桥只能以一个字符串参数调用 Lua 全局函数，所以倍速脚本先写入缓存目录里的文件，
 * 再在 GL 线程上调用全局 dofile(路径) 执行它。
 */
final class LuaSpeed {

    private static final String TAG = "LFSpeed";
    private static final String LUA_BRIDGE = "org.cocos2dx.lib.Cocos2dxLuaJavaBridge";

    private static Method sCall;      // callLuaGlobalFunctionWithString(String, String)
    private static File sScript;      // 倍速脚本文件
    private static float sSpeed = 1f;
    private static int sLastRet = 0;  // 最近一次 dofile 的返回值

    private LuaSpeed() {}

    /** 查找 Lua 桥并选定脚本文件；都在时返回 true。 */
    static boolean load(Context context) throws Exception {
        // Throws if the bridge class or method is absent, so load never returns false; the caller
        // gets the exception instead.
        sCall = Class.forName(LUA_BRIDGE).getMethod("callLuaGlobalFunctionWithString", String.class, String.class);
        sScript = new File(context.getCacheDir(), "lf_speed.lua");
        return true;
    }

    /** 写入倍速脚本，并在 GL 线程上 dofile 执行。 */
    static void setSpeed(float n) {
        try {
            FileOutputStream out = new FileOutputStream(sScript);
            // The same file is overwritten on every call, so a queued dofile reads whatever speed
            // was written last.
            try { out.write(SpeedControl.cocosSpeedCode(n, SpeedControl.speedText(n)).getBytes("UTF-8")); }
            finally { out.close(); }
            // Set only after the write succeeds, so a failed write leaves the previous speed in
            // diag.
            sSpeed = n;
            final String path = sScript.getAbsolutePath();
            // init 只在找到 GL 线程通道时才进入 Lua 模式
            SpeedControl.findRunOnGL().invoke(null, new Runnable() {
                public void run() {
                    // Runs later on the GL thread, so sLastRet is written from that thread, not
                    // from the caller's.
                    try { sLastRet = (Integer) sCall.invoke(null, "dofile", path); }
                    catch (Throwable t) { Log.e(TAG, "lua dofile fail: " + t.getMessage()); }
                }
            });
        } catch (Throwable t) {
            Log.e(TAG, "lua setSpeed fail: " + t.getMessage());
        }
    }

    static String diag() {
        return "bridge=" + (sCall != null) + " script=" + sScript + " speed=" + sSpeed + " ret=" + sLastRet;
    }
}
