// Stand-in for the Cocos Creator 3.x engine's helper, for tests only: the game thread is the caller's thread.
package com.cocos.lib;

public class CocosHelper {
    /**
     * Runs r before returning, unlike the engine's helper, which queues it for its thread.
     */
    public static void runOnGameThread(Runnable r) {
        r.run();
    }
}
