// Stand-in of the host (Minecraft and the Fabric API) for building and running the mod outside the game.
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

/** The game's main menu; mods add their buttons to it. */
public class TitleScreen extends Screen {
    public TitleScreen() { super(Component.literal("标题画面")); }
}
