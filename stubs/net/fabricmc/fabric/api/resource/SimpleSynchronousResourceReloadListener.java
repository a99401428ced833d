// Stand-in of the host (Minecraft and the Fabric API) for building and running the mod outside the game.
package net.fabricmc.fabric.api.resource;

import java.util.Collection;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;

/** Told of each resource reload, after the listeners it depends on. */
public interface SimpleSynchronousResourceReloadListener {
    Identifier getFabricId();
    Collection<Identifier> getFabricDependencies();
    void onResourceManagerReload(ResourceManager manager);
}
