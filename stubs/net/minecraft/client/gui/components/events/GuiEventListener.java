// Stand-in of the host (Minecraft and the Fabric API) for building and running the mod outside the game.
package net.minecraft.client.gui.components.events;

/** Something on a screen that takes input. */
public interface GuiEventListener {
    default void setFocused(boolean focused) {}
}
