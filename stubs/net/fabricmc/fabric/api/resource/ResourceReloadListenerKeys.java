// Stand-in of the host (Minecraft and the Fabric API) for building and running the mod outside the game.
package net.fabricmc.fabric.api.resource;

import net.minecraft.resources.Identifier;

/** Ids of the game's own reload steps, for listeners to run after. */
public final class ResourceReloadListenerKeys {
    public static final Identifier MODELS = Identifier.parse("minecraft:models");
    public static final Identifier TEXTURES = Identifier.parse("minecraft:textures");

    private ResourceReloadListenerKeys() {}
}
