// Stand-in for the Cocos2d-x engine's JS bridge, for tests only: it keeps each script it is handed.
package org.cocos2dx.lib;

import java.util.ArrayList;
import java.util.List;

public class Cocos2dxJavascriptJavaBridge {
    public static final List<String> evaluated = new ArrayList<>();

    public static void evalString(String value) {
        evaluated.add(value);
    }
}
