/*
 * Checks the Unity path. Only the UnityPlayer stub is served, so init picks Unity, and setSpeed
 * and pause each send one message to the LFSpeed object, which the test reads back from the stub's
 * list.
 */
package com.dornenex.sdk.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UnitySpeedTest {

    private static final String PLAYER = "com.unity3d.player.UnityPlayer";

    @Test
    public void unityGameObjectGetsTheSpeed() throws Exception {
        EngineLoader sc = new EngineLoader(PLAYER);
        assertEquals(SpeedControl.ENGINE_UNITY, sc.call("init", RuntimeEnvironment.getApplication()));
        assertEquals(true, sc.call("isSupported"));

        sc.call("setSpeed", 3f);
        List<String[]> sent = sc.kept(PLAYER, "messages");
        // The speed goes as its text, 3 rather than 3.0, to the SetSpeed method of LFSpeed.
        assertArrayEquals(new String[] { "LFSpeed", "SetSpeed", "3" }, sent.get(0));
        assertEquals(3f, sc.call("getSpeed"));

        sc.call("pause");
        // pause sends 1 the same way, as the second message.
        assertArrayEquals(new String[] { "LFSpeed", "SetSpeed", "1" }, sent.get(1));
    }
}
