// Stand-in of the host (Minecraft and the Fabric API) for building and running the mod outside the game.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

import org.lwjgl.sdl.SDLMouse;

/** A rectangle on a screen that a left click reaches while it is visible and active. */
public abstract class AbstractWidget implements GuiEventListener {
    public boolean active = true, visible = true;
    protected int width, height;
    private int x, y;
    private Component message;
    private Tooltip tooltip;
    private boolean focused, hovered;

    protected AbstractWidget(int x, int y, int width, int height, Component message) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message;
    }

    public int getX() { return x; }
    public int getY() { return y; }
    public int getWidth() { return width; }
    public int getHeight() { return height; }
    public int getRight() { return x + width; }
    public int getBottom() { return y + height; }
    public Component getMessage() { return message; }
    public void setMessage(Component message) { this.message = message; }
    public void setTooltip(Tooltip tooltip) { this.tooltip = tooltip; }
    @Override public void setFocused(boolean focused) { this.focused = focused; }
    public boolean isHoveredOrFocused() { return hovered || focused; }

    public boolean isMouseOver(double mx, double my) {
        return visible && mx >= x && mx < x + width && my >= y && my < y + height;
    }

    public boolean mouseClicked(MouseButtonEvent event, boolean doubled) {
        // A hit runs onClick without the click sound that Minecraft's widgets play on a press;
        // this stub makes no sound.
        if (!active || event.button() != SDLMouse.SDL_BUTTON_LEFT || !isMouseOver(event.x(), event.y())) return false;
        onClick(event, doubled);
        return true;
    }

    public void onClick(MouseButtonEvent event, boolean doubled) {}
    public void onRelease(MouseButtonEvent event) {}
    protected void onDrag(MouseButtonEvent event, double dx, double dy) {}
    public void mouseDragged(MouseButtonEvent event, double dx, double dy) { onDrag(event, dx, dy); }
    public boolean keyPressed(KeyEvent event) { return false; }

    public final void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float dt) {
        if (!visible) return;
        hovered = isMouseOver(mx, my);
        extractWidgetRenderState(g, mx, my, dt);
    }

    protected void extractWidgetRenderState(GuiGraphicsExtractor g, int mx, int my, float dt) {}
    /**
     * Narration has an empty body in this stub, where Minecraft makes each widget supply it, so no
     * narration is ever written.
     */
    protected void updateWidgetNarration(NarrationElementOutput output) {}
    protected void defaultButtonNarrationText(NarrationElementOutput output) {}
}
