// Stand-in of the host (Minecraft and the Fabric API) for building and running the mod outside the game.
package net.minecraft.world.level.material;

/** The colour a block shows on a map, 0xRRGGBB; 0 for none. */
public final class MapColor {
    public final int col;

    public MapColor(int col) { this.col = col; }
}
