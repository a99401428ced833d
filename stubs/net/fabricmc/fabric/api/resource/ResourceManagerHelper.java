// Stand-in of the host (Minecraft and the Fabric API) for building and running the mod outside the game.
package net.fabricmc.fabric.api.resource;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.ResourceManager;

/** Reload listeners per pack type; the host's reload tells each of them. */
public final class ResourceManagerHelper {
    private static final Map<PackType, ResourceManagerHelper> HELPERS = new EnumMap<>(PackType.class);
    private final List<SimpleSynchronousResourceReloadListener> listeners = new CopyOnWriteArrayList<>();

    public static synchronized ResourceManagerHelper get(PackType type) { return HELPERS.computeIfAbsent(type, t -> new ResourceManagerHelper()); }

    public void registerReloadListener(SimpleSynchronousResourceReloadListener listener) { listeners.add(listener); }

    /** The game's own models and textures have reloaded before this runs. */
    public void reload(ResourceManager manager) { for (var listener : listeners) listener.onResourceManagerReload(manager); }
}
