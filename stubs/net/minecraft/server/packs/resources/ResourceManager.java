// Stand-in of the host (Minecraft and the Fabric API) for building and running the mod outside the game.
package net.minecraft.server.packs.resources;

import java.util.Optional;

import net.minecraft.resources.Identifier;

/** The loaded resource packs, as the host hands them over on a reload. */
public interface ResourceManager {
    Optional<Resource> getResource(Identifier id);
}
