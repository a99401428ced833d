// Stand-in of the host (Minecraft and the Fabric API) for building and running the mod outside the game.
package net.minecraft.world.level.biome;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/** Keys of the built-in biomes. */
public final class Biomes {
    public static final ResourceKey<Biomes> PLAINS = new ResourceKey<>(Identifier.parse("minecraft:plains"));

    private Biomes() {}
}
