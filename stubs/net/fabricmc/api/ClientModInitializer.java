// Stand-in of the host (Minecraft and the Fabric API) for building and running the mod outside the game.
package net.fabricmc.api;

/** A mod's client entrypoint, named in its fabric.mod.json. */
public interface ClientModInitializer {
    void onInitializeClient();
}
