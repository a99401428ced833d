// Stand-in of the host (Minecraft and the Fabric API) for building and running the mod outside the game.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

/** A message with one button that runs the callback. */
public class AlertScreen extends Screen {
    private final Runnable callback;
    private final Component message, button;

    public AlertScreen(Runnable callback, Component title, Component message, Component button, boolean shouldCloseOnEsc) {
        super(title);
        this.callback = callback;
        this.message = message;
        this.button = button;
    }

    @Override protected void init() {
        addRenderableWidget(Button.builder(button, b -> callback.run()).bounds(width / 2 - 100, height / 6 + 168, 200, 20).build());
    }

    @Override public void onClose() { callback.run(); }

    @Override public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float dt) {
        g.centeredText(font, title, width / 2, 70, 0xFFFFFFFF);
        g.centeredText(font, message, width / 2, 90, 0xFFFFFFFF);
        super.extractRenderState(g, mx, my, dt);
    }
}
