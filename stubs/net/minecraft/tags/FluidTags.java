// Stand-in of the host (Minecraft and the Fabric API) for building and running the mod outside the game.
package net.minecraft.tags;

import net.minecraft.resources.Identifier;

public final class FluidTags {
    public static final Identifier WATER = Identifier.parse("minecraft:water");

    private FluidTags() {}
}
