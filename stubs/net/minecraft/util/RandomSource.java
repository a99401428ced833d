// Stand-in of the host (Minecraft and the Fabric API) for building and running the mod outside the game.
package net.minecraft.util;

import java.util.Random;

public final class RandomSource extends Random {
    private RandomSource(long seed) { super(seed); }

    public static RandomSource create(long seed) { return new RandomSource(seed); }
}
