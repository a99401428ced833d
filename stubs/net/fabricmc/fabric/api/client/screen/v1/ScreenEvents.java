// Stand-in of the host (Minecraft and the Fabric API) for building and running the mod outside the game.
package net.fabricmc.fabric.api.client.screen.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

public final class ScreenEvents {
    /** Fired each time a screen has been initialised. */
    public static final Event<AfterInit> AFTER_INIT = new Event<>();

    private ScreenEvents() {}

    public interface AfterInit { void afterInit(Minecraft client, Screen screen, int scaledWidth, int scaledHeight); }
}
