// Stand-in of the host (Minecraft and the Fabric API) for building and running the mod outside the game.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

import org.lwjgl.sdl.SDLScancode;

/** A screen of widgets: input goes to the widget under the pointer or in focus; Esc closes it. */
public abstract class Screen {
    public static final int ESCAPE = SDLScancode.SDL_SCANCODE_ESCAPE;
    protected final Component title;
    public int width, height;
    protected Font font;
    protected Minecraft minecraft;
    private final List<GuiEventListener> children = new ArrayList<>();
    private GuiEventListener focused;
    private AbstractWidget dragging;

    protected Screen(Component title) { this.title = title; }

    /** Called by the host when the screen becomes current. */
    public final void init(Minecraft minecraft, int width, int height) {
        this.minecraft = minecraft;
        this.font = minecraft.font;
        this.width = width;
        this.height = height;
        rebuildWidgets();
    }

    protected void init() {}

    protected void rebuildWidgets() {
        children.clear();
        focused = null;
        dragging = null;
        init();
    }

    protected <T extends GuiEventListener> T addRenderableWidget(T widget) {
        children.add(widget);
        return widget;
    }

    public List<GuiEventListener> children() { return children; }

    public void setFocused(GuiEventListener listener) {
        if (focused != null) focused.setFocused(false);
        focused = listener;
        if (listener != null) listener.setFocused(true);
    }

    public void tick() {}

    public boolean mouseClicked(MouseButtonEvent event, boolean doubled) {
        for (GuiEventListener child : List.copyOf(children))
            if (child instanceof AbstractWidget widget && widget.mouseClicked(event, doubled)) {
                setFocused(widget);
                dragging = widget;
                return true;
            }
        return false;
    }

    public boolean mouseDragged(MouseButtonEvent event, double dx, double dy) {
        if (dragging == null) return false;
        dragging.mouseDragged(event, dx, dy);
        return true;
    }

    public boolean mouseReleased(MouseButtonEvent event) {
        AbstractWidget widget = dragging;
        dragging = null;
        if (widget != null) widget.onRelease(event);
        return widget != null;
    }

    /**
     * Scrolling never reaches a widget in this stub, unlike Minecraft, which passes it to the
     * child under the pointer.
     */
    public boolean mouseScrolled(double x, double y, double scrollX, double scrollY) { return false; }

    public boolean keyPressed(KeyEvent event) {
        // Esc always closes this stub's screen; Minecraft first asks shouldCloseOnEsc, and also
        // moves focus on Tab and the arrow keys.
        if (event.key() == ESCAPE) {
            onClose();
            return true;
        }
        return focused instanceof AbstractWidget widget && widget.keyPressed(event);
    }

    public void onClose() { minecraft.gui.setScreen(null); }

    public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float dt) {
        for (GuiEventListener child : children)
            if (child instanceof AbstractWidget widget) widget.extractRenderState(g, mx, my, dt);
    }
}
