// Stand-in of the host (Minecraft and the Fabric API) for building and running the mod outside the game.
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;

import java.io.File;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.model.ModelManager;

/** The one client. Work handed to execute runs on the host's loop, in runTick. */
public final class Minecraft {
    public static final int GUI_WIDTH = 960, GUI_HEIGHT = 540;
    private static final Minecraft INSTANCE = new Minecraft();

    public final Gui gui = new Gui();
    public final Font font = new Font();
    public File gameDirectory = new File(".");
    public boolean gameLoadFinished;
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final TextureManager textures = new TextureManager();
    private final ModelManager models = new ModelManager();
    private final BlockColors blockColors = new BlockColors();
    private final Window window = new Window(0, 0, GUI_WIDTH, GUI_HEIGHT);

    public static Minecraft getInstance() { return INSTANCE; }

    public void execute(Runnable task) { tasks.add(task); }

    /** One pass of the client loop: queued tasks, the screen's tick, then the end-of-tick event. */
    public void runTick() {
        for (Runnable task; (task = tasks.poll()) != null; ) task.run();
        if (gui.screen != null) gui.screen.tick();
        for (var listener : ClientTickEvents.END_CLIENT_TICK.listeners()) listener.onEndTick(this);
    }

    public boolean isGameLoadFinished() { return gameLoadFinished; }
    public boolean isWindowActive() { return false; }
    public Window getWindow() { return window; }
    public TextureManager getTextureManager() { return textures; }
    public ModelManager getModelManager() { return models; }
    public BlockColors getBlockColors() { return blockColors; }

    /** Holds the current screen. */
    public final class Gui {
        private Screen screen;

        public Screen screen() { return screen; }

        /** Makes the screen current and initialises it with the GUI size. */
        public void setScreen(Screen next) {
            screen = next;
            if (next == null) return;
            next.init(Minecraft.this, GUI_WIDTH, GUI_HEIGHT);
            for (var listener : ScreenEvents.AFTER_INIT.listeners()) listener.afterInit(Minecraft.this, next, GUI_WIDTH, GUI_HEIGHT);
        }
    }
}
