// Stand-in of the host (Minecraft and the Fabric API) for building and running the mod outside the game.
package net.minecraft.client.gui;

/** Measures text by a fixed width per character. */
public final class Font {
    public static final int CHAR_WIDTH = 6;

    public int width(String text) { return text.length() * CHAR_WIDTH; }

    public String plainSubstrByWidth(String text, int width) {
        return text.substring(0, Math.min(text.length(), Math.max(0, width / CHAR_WIDTH)));
    }
}
