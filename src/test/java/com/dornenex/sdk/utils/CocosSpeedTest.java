/*
 * Checks SpeedControl against Cocos engine stubs. Each case loads a fresh SpeedControl through
 * EngineLoader with only the named stub classes, calls init, setSpeed or pause by reflection, and
 * reads what the stub kept. The JavaScript cases replay the kept scripts in Rhino over a fake cc
 * object to check the patched delta time. The Lua case reads the file that the dofile call points
 * to.
 */
package com.dornenex.sdk.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mozilla.javascript.Scriptable;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CocosSpeedTest {

    private static final String JS_BRIDGE = "org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge";
    private static final String GL_HELPER = "org.cocos2dx.lib.Cocos2dxHelper";
    private static final String JS_BRIDGE3 = "com.cocos.lib.CocosJavascriptJavaBridge";
    private static final String GAME_HELPER3 = "com.cocos.lib.CocosHelper";
    private static final String LUA_BRIDGE = "org.cocos2dx.lib.Cocos2dxLuaJavaBridge";

    @Test
    public void cocos2dxJsDeltaIsMultipliedAndCapped() throws Exception {
        EngineLoader sc = new EngineLoader(JS_BRIDGE, GL_HELPER);
        assertEquals(SpeedControl.ENGINE_COCOS, sc.call("init", RuntimeEnvironment.getApplication()));
        // This is the stub's static list itself, so scripts posted by later setSpeed calls show up
        // in it.
        List<String> posted = sc.kept(JS_BRIDGE, "evaluated");
        assertTrue(posted.get(0).contains("calculateDeltaTime"));
        sc.call("setSpeed", 4f);
        assertEquals("window.__lfSpeed&&window.__lfSpeed.set(4);", posted.get(posted.size() - 1));

        Scriptable page = Rhino.page("var cc={director:{calculateDeltaTime:function(t){this._deltaTime=t;}}};", posted);
        Rhino.run(page, "cc.director.calculateDeltaTime(0.02)");
        // 0.02 × 4 = 0.08: the posted script multiplies the delta before the fake stores it.
        assertEquals(0.08, Rhino.num(page, "cc.director._deltaTime"), 1e-9);
        // At 4x, 0.1 would become 0.4; the expected 0.25 shows the scaled delta is capped there.
        Rhino.run(page, "cc.director.calculateDeltaTime(0.1)");
        assertEquals(0.25, Rhino.num(page, "cc.director._deltaTime"), 1e-9);
    }

    @Test
    public void creator3DeltaIsMultipliedAndCapped() throws Exception {
        EngineLoader sc = new EngineLoader(JS_BRIDGE3, GAME_HELPER3);
        assertEquals(SpeedControl.ENGINE_COCOS, sc.call("init", RuntimeEnvironment.getApplication()));
        sc.call("setSpeed", 3f);

        // Rhino has no setTimeout, so the page defines an empty one.
        Scriptable page = Rhino.page("function setTimeout(){}var cc={game:{_calculateDT:function(t){return t;}}};",
                sc.kept(JS_BRIDGE3, "evaluated"));
        // 0.1 × 3 = 0.3 is both returned and stored on cc.game._deltaTime.
        assertEquals(0.3, Rhino.num(page, "cc.game._calculateDT(0.1)"), 1e-9);
        assertEquals(0.3, Rhino.num(page, "cc.game._deltaTime"), 1e-9);
        // 0.2 × 3 = 0.6 comes back as 0.5, the cap on this path.
        assertEquals(0.5, Rhino.num(page, "cc.game._calculateDT(0.2)"), 1e-9);
    }

    @Test
    public void luaSpeedScriptIsRunThroughDofile() throws Exception {
        EngineLoader sc = new EngineLoader(LUA_BRIDGE, GL_HELPER);
        assertEquals(SpeedControl.ENGINE_COCOS, sc.call("init", RuntimeEnvironment.getApplication()));
        assertEquals(true, sc.call("isSupported"));

        sc.call("setSpeed", 2f);
        List<String[]> calls = sc.kept(LUA_BRIDGE, "calls");
        assertEquals("dofile", calls.get(0)[0]);
        File script = new File(calls.get(0)[1]);
        assertTrue(Files.readString(script.toPath()).contains("sc:setTimeScale(2);"));

        sc.call("pause");
        // pause sends exactly one more dofile, and because the same file is rewritten, the file
        // now holds speed 1.
        assertEquals(2, calls.size());
        assertTrue(Files.readString(script.toPath()).contains("sc:setTimeScale(1);"));
    }

    @Test
    public void jsBridgeWithoutGlChannelIsNotCocos() throws Exception {
        // Only the JS bridge is served and no GL helper, so init must report unknown and setSpeed
        // posts nothing.
        EngineLoader sc = new EngineLoader(JS_BRIDGE);
        assertEquals(SpeedControl.ENGINE_UNKNOWN, sc.call("init", RuntimeEnvironment.getApplication()));
        assertEquals(false, sc.call("isSupported"));
        sc.call("setSpeed", 2f);
        assertTrue(sc.kept(JS_BRIDGE, "evaluated").isEmpty());
    }
}
