// Stand-in of the host (Minecraft and the Fabric API) for building and running the mod outside the game.
package net.minecraft.resources;

/** The key of an entry in a registry. */
public record ResourceKey<T>(Identifier identifier) {}
