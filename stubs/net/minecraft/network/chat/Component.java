// Stand-in of the host (Minecraft and the Fabric API) for building and running the mod outside the game.
package net.minecraft.network.chat;

/** Text shown to the player. There is no language table, so a translation key reads as itself. */
public record Component(String getString) {
    public static Component literal(String text) { return new Component(text); }
    public static Component translatable(String key) { return new Component(key); }
}
