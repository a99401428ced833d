// Stand-in of the host (Minecraft and the Fabric API) for building and running the mod outside the game.
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;

/** Keeps each registered texture until it is released. */
public final class TextureManager {
    private final Map<Identifier, DynamicTexture> textures = new HashMap<>();

    public void register(Identifier id, DynamicTexture texture) { textures.put(id, texture); }
    public void release(Identifier id) { textures.remove(id); }
    public DynamicTexture getTexture(Identifier id) { return textures.get(id); }
}
