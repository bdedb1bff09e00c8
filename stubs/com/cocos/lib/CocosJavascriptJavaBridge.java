// Stand-in for the Cocos Creator 3.x engine's JS bridge, for tests only: it keeps each script it is handed.
package com.cocos.lib;

import java.util.ArrayList;
import java.util.List;

public class CocosJavascriptJavaBridge {
    public static final List<String> evaluated = new ArrayList<>();

    /**
     * No script is run here, unlike the engine's bridge, which evaluates the string in its
     * JavaScript engine.
     */
    public static void evalString(String value) {
        evaluated.add(value);
    }
}
