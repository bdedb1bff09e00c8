// Stand-in for the Cocos2d-x engine's Lua bridge, for tests only: it keeps each call it is handed.
package org.cocos2dx.lib;

import java.util.ArrayList;
import java.util.List;

public class Cocos2dxLuaJavaBridge {
    /** Each call as { function name, argument }. */
    public static final List<String[]> calls = new ArrayList<>();

    /**
     * Runs no Lua and always returns 0, unlike the engine's bridge, which calls the named Lua
     * global and returns its result.
     */
    public static int callLuaGlobalFunctionWithString(String luaFunctionName, String value) {
        calls.add(new String[] { luaFunctionName, value });
        return 0;
    }
}
