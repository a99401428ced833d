package mireza.chunks.ui;

import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Launcher;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.resources.Identifier;

import org.lwjgl.sdl.SDLKeycode;
import org.lwjgl.sdl.SDLMouse;

/** Plays the mod on the stand-in host: the entrypoint started once, then clicks, typing and the client loop. */
final class Player {
    static final Minecraft MC = Minecraft.getInstance();
    static final int LEFT = SDLMouse.SDL_BUTTON_LEFT, MIDDLE = SDLMouse.SDL_BUTTON_MIDDLE, RIGHT = SDLMouse.SDL_BUTTON_RIGHT;
    static final int SHIFT = SDLKeycode.SDL_KMOD_LSHIFT, CTRL = SDLKeycode.SDL_KMOD_LCTRL, ALT = SDLKeycode.SDL_KMOD_LALT;

    private Player() {}

    static Screen title(Path gameDirectory) throws Exception {
        Launcher.start();
        MC.gameDirectory = gameDirectory.toFile();
        MC.gui.setScreen(new TitleScreen());
        return MC.gui.screen();
    }

    static EditorScreen editor(Path gameDirectory) throws Exception {
        title(gameDirectory);
        click("区块编辑器");
        return (EditorScreen) MC.gui.screen();
    }

    /** Opens a world by "加载存档…" and its typed folder, and waits for the map. */
    static EditorScreen open(Path world) throws Exception {
        EditorScreen editor = editor(world.getParent());
        load(editor, world);
        return editor;
    }

    static void load(EditorScreen editor, Path world) {
        click("加载存档…");
        type("存档目录", world.toString());
        click("打开路径");
        idle(editor);
    }

    static Screen screen() { return MC.gui.screen(); }

    static void click(String label) { Launcher.click(screen(), label); }

    static void type(String field, String text) {
        for (GuiEventListener child : screen().children())
            if (child instanceof EditBox box && box.visible && box.getMessage().getString().equals(field)) {
                box.setValue(text);
                return;
            }
        throw new IllegalStateException("没有输入框：" + field);
    }

    /** Runs the client loop until the editor has nothing in progress. */
    static void idle(EditorScreen editor) {
        long deadline = System.nanoTime() + 30_000_000_000L;
        do {
            MC.runTick();
            try { Thread.sleep(5); } catch (InterruptedException e) { throw new IllegalStateException(e); }
        } while ((editor.busy || editor.heightPending || editor.heightInputPending) && System.nanoTime() < deadline);
        assertTrue(!editor.busy, "编辑器仍在忙：" + editor.status);
    }

    /** The GUI position of a point given in chunk coordinates. */
    static double[] at(EditorScreen e, double chunkX, double chunkZ) {
        return new double[] {e.mapX + e.mapW / 2D + (chunkX - e.centerX) * e.zoom, e.mapY + e.mapH / 2D + (chunkZ - e.centerZ) * e.zoom};
    }

    /** Presses and releases a mouse button at the centre of a chunk. */
    static void clickChunk(EditorScreen e, int x, int z, int button, int modifiers) {
        double[] p = at(e, x + .5, z + .5);
        screen().mouseClicked(new MouseButtonEvent(p[0], p[1], button, modifiers), false);
        screen().mouseReleased(new MouseButtonEvent(p[0], p[1], button, modifiers));
    }

    /** Drags with the left button from one chunk to another. */
    static void drag(EditorScreen e, int x0, int z0, int x1, int z1, int modifiers) {
        double[] from = at(e, x0 + .5, z0 + .5), to = at(e, x1 + .5, z1 + .5);
        e.mouseClicked(new MouseButtonEvent(from[0], from[1], LEFT, modifiers), false);
        e.mouseDragged(new MouseButtonEvent(to[0], to[1], LEFT, modifiers), to[0] - from[0], to[1] - from[1]);
        e.mouseReleased(new MouseButtonEvent(to[0], to[1], LEFT, modifiers));
    }

    static void escape() { screen().keyPressed(new KeyEvent(Screen.ESCAPE)); }

    /** What one frame draws: its text and the textures it blits. */
    record Frame(List<String> text, List<Identifier> textures) {
        int pixel(int texture, int x, int y) {
            return MC.getTextureManager().getTexture(textures.get(texture)).getPixels().getPixel(x, y);
        }
    }

    static Frame render(Screen screen, double mx, double my) {
        Frame frame = new Frame(new ArrayList<>(), new ArrayList<>());
        screen.extractRenderState(new GuiGraphicsExtractor() {
            @Override public void text(Font font, String text, int x, int y, int color) { frame.text.add(text); }
            @Override public void blit(Identifier texture, int x0, int y0, int x1, int y1, float u0, float u1, float v0, float v1) { frame.textures.add(texture); }
        }, (int) mx, (int) my, 0);
        return frame;
    }

    /** A frame with the pointer over the centre of a chunk. */
    static Frame hover(EditorScreen e, int x, int z) {
        double[] p = at(e, x + .5, z + .5);
        return render(e, p[0], p[1]);
    }
}
