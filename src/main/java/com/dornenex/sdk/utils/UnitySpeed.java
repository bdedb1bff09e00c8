/*
 * Sends the speed to a Unity game. load looks up UnityPlayer.UnitySendMessage by reflection and
 * keeps it, and setSpeed calls it with the speed text, so setSpeed does nothing until load has
 * found it.
 */
package com.dornenex.sdk.utils;

import android.content.Context;
import android.util.Log;

import java.lang.reflect.Method;

/**
 * Unity 倍速。
 *
 * 通过 UnityPlayer.UnitySendMessage 把倍速发给游戏里名为 LFSpeed 的 GameObject，
 * 由其脚本的 SetSpeed(string) 设置 Time.timeScale。
 */
final class UnitySpeed {

    private static final String TAG = "LFSpeed";

    private static Method sSend;      // UnitySendMessage(String, String, String)
    private static float sSpeed = 1f; // 最近一次发出的倍速

    private UnitySpeed() {}

    /** 查找 UnitySendMessage；找到返回 true。 */
    static boolean load(Context context) {
        try {
            sSend = Class.forName(SpeedControl.UNITY_PLAYER)
                    .getMethod("UnitySendMessage", String.class, String.class, String.class);
        } catch (Throwable t) {
            Log.i(TAG, "unity send not found: " + t.getMessage());
        }
        // A lookup failure is only logged; the result tells the caller whether Unity mode is
        // usable.
        return sSend != null;
    }

    static void setSpeed(float n) {
        if (sSend == null) return;
        try {
            sSend.invoke(null, "LFSpeed", "SetSpeed", SpeedControl.speedText(n));
            // Recorded only when the send did not throw, so getSpeed reports the last speed
            // delivered.
            sSpeed = n;
        } catch (Throwable t) {
            Log.e(TAG, "unity send fail: " + t.getMessage());
        }
    }

    static float getSpeed() { return sSpeed; }

    static String diag() {
        return "send=" + (sSend != null) + " speed=" + sSpeed;
    }
}
