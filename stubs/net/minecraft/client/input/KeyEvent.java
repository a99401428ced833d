// Stand-in of the host (Minecraft and the Fabric API) for building and running the mod outside the game.
package net.minecraft.client.input;

/** A key press by scancode. */
public record KeyEvent(int key) {}
