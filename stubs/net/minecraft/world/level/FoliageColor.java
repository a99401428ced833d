// Stand-in of the host (Minecraft and the Fabric API) for building and running the mod outside the game.
package net.minecraft.world.level;

/** Foliage tint by climate, like GrassColor but darker. */
public final class FoliageColor {
    private FoliageColor() {}

    public static int get(double temperature, double downfall) { return GrassColor.blend(0xAEA42A, 0x1ABF00, temperature * downfall); }
}
