// Stand-in of the host (Minecraft and the Fabric API) for building and running the mod outside the game.
package net.minecraft.world.level;

/** Grass tint by climate: from a dry yellow-green to a wet deep green, 0xRRGGBB. */
public final class GrassColor {
    private GrassColor() {}

    public static int getDefaultColor() { return get(0.5, 1.0); }

    public static int get(double temperature, double downfall) { return blend(0xBFB755, 0x47CD33, temperature * downfall); }

    /** Mixes a toward b by t, channel by channel. */
    static int blend(int a, int b, double t) {
        int color = 0;
        for (int shift = 0; shift <= 16; shift += 8)
            color |= (int) Math.round(((a >> shift) & 255) * (1 - t) + ((b >> shift) & 255) * t) << shift;
        return color;
    }
}
