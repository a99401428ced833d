// Stand-in of the host (Minecraft and the Fabric API) for building and running the mod outside the game.
package com.mojang.blaze3d.platform;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** Keys held down, by scancode; the host sets them. */
public final class InputConstants {
    public static final Set<Integer> DOWN = ConcurrentHashMap.newKeySet();

    private InputConstants() {}

    public static boolean isKeyDown(int key) { return DOWN.contains(key); }
}
