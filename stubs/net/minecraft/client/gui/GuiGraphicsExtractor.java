// Stand-in of the host (Minecraft and the Fabric API) for building and running the mod outside the game.
package net.minecraft.client.gui;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/** Drawing calls draw nothing; a host or test may subclass it to see what is drawn. */
public class GuiGraphicsExtractor {
    public void fill(int x0, int y0, int x1, int y1, int color) {}
    public void outline(int x, int y, int width, int height, int color) {}
    public void text(Font font, String text, int x, int y, int color) {}
    public void text(Font font, Component text, int x, int y, int color) { text(font, text.getString(), x, y, color); }
    public void centeredText(Font font, String text, int x, int y, int color) { text(font, text, x - font.width(text) / 2, y, color); }
    public void centeredText(Font font, Component text, int x, int y, int color) { centeredText(font, text.getString(), x, y, color); }
    public void blit(Identifier texture, int x0, int y0, int x1, int y1, float u0, float u1, float v0, float v1) {}
    public void enableScissor(int x0, int y0, int x1, int y1) {}
    public void disableScissor() {}
}
