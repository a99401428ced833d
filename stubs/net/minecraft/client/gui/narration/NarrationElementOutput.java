// Stand-in of the host (Minecraft and the Fabric API) for building and running the mod outside the game.
package net.minecraft.client.gui.narration;

/** Receives a widget's narration; nothing here speaks. */
public interface NarrationElementOutput {}
