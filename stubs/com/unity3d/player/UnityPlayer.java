// Stand-in for the Unity engine's player, for tests only: it keeps each message it is handed.
package com.unity3d.player;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer {
    /** Each message as { game object, method, message }. */
    public static final List<String[]> messages = new ArrayList<>();

    /**
     * Only records the message and delivers it to no GameObject, unlike Unity, which calls the
     * named method on the named object.
     */
    public static void UnitySendMessage(String gameObject, String method, String message) {
        messages.add(new String[] { gameObject, method, message });
    }
}
