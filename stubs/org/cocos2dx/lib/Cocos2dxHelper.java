// Stand-in for the Cocos2d-x engine's helper, for tests only: the GL thread is the caller's thread.
package org.cocos2dx.lib;

public class Cocos2dxHelper {
    public static void runOnGLThread(Runnable r) {
        r.run();
    }
}
