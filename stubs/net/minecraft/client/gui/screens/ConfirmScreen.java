// Stand-in of the host (Minecraft and the Fabric API) for building and running the mod outside the game.
package net.minecraft.client.gui.screens;

import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

/** A question with a yes and a no button; the answer goes to the callback. */
public class ConfirmScreen extends Screen {
    private final Consumer<Boolean> callback;
    private final Component message, yes, no;

    public ConfirmScreen(Consumer<Boolean> callback, Component title, Component message, Component yes, Component no) {
        super(title);
        this.callback = callback;
        this.message = message;
        this.yes = yes;
        this.no = no;
    }

    @Override protected void init() {
        addRenderableWidget(Button.builder(yes, b -> callback.accept(true)).bounds(width / 2 - 155, height / 6 + 96, 150, 20).build());
        addRenderableWidget(Button.builder(no, b -> callback.accept(false)).bounds(width / 2 + 5, height / 6 + 96, 150, 20).build());
    }

    @Override public void onClose() { callback.accept(false); }

    @Override public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float dt) {
        g.centeredText(font, title, width / 2, 70, 0xFFFFFFFF);
        g.centeredText(font, message, width / 2, 90, 0xFFFFFFFF);
        super.extractRenderState(g, mx, my, dt);
    }
}
