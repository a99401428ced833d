// Stand-in of the host (Minecraft and the Fabric API) for building and running the mod outside the game.
package net.fabricmc.fabric.api.client.screen.v1;

import java.util.List;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;

public final class Screens {
    private Screens() {}

    /** The screen's live widget list: a widget added here is drawn and clicked like its own. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static List<AbstractWidget> getButtons(Screen screen) { return (List) screen.children(); }
}
