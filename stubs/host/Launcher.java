// Stand-in of the host (Minecraft and the Fabric API) for building and running the mod outside the game.
package host;

import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.resource.ResourceManagerHelper;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.server.packs.PackType;

import org.lwjgl.sdl.SDLMouse;

import mireza.chunks.ui.EditorScreen;

/**
 * Does the host's part: calls the client entrypoint named in fabric.mod.json, shows the title
 * screen and runs the client loop. Given a save folder, it opens it through the mod's screens as a
 * player would and prints what the screen then shows.
 */
public final class Launcher {
    public static void main(String[] args) throws Exception {
        Minecraft minecraft = Minecraft.getInstance();
        minecraft.gameDirectory = Path.of(System.getProperty("game.dir", ".")).toFile();
        start();
        minecraft.gui.setScreen(new TitleScreen());
        ResourceManagerHelper.get(PackType.CLIENT_RESOURCES).reload(id -> Optional.empty());
        minecraft.gameLoadFinished = true;
        minecraft.runTick();
        System.out.println("标题画面按钮：" + labels(minecraft.gui.screen()));
        if (args.length == 0) return;
        click(minecraft.gui.screen(), "区块编辑器");
        click(minecraft.gui.screen(), "加载存档…");
        Screen picker = minecraft.gui.screen();
        for (GuiEventListener child : picker.children())
            if (child instanceof EditBox box && box.getMessage().getString().equals("存档目录")) box.setValue(args[0]);
        click(picker, "打开路径");
        if (!(minecraft.gui.screen() instanceof EditorScreen editor)) {
            System.out.println("仍在存档选择界面：" + text(picker));
            return;
        }
        long deadline = System.currentTimeMillis() + 120_000;
        while (editor.busy && System.currentTimeMillis() < deadline) {
            minecraft.runTick();
            Thread.sleep(10);
        }
        System.out.println(editor.status);
        if (editor.sourceIndex != null) System.out.println("区块数：" + editor.sourceIndex.chunks().size());
    }

    private static boolean started;

    /** Reads the client entrypoint from fabric.mod.json and calls it, once. */
    public static synchronized void start() throws Exception {
        if (started) return;
        started = true;
        try (var in = new InputStreamReader(Launcher.class.getResourceAsStream("/fabric.mod.json"), StandardCharsets.UTF_8)) {
            // Only plain string entries under entrypoints.client are handled, each created by its
            // no-argument constructor. Fabric Loader also accepts object entries carrying a value
            // and an adapter, and getAsString fails on those here.
            for (var entry : JsonParser.parseReader(in).getAsJsonObject().getAsJsonObject("entrypoints").getAsJsonArray("client"))
                ((ClientModInitializer) Class.forName(entry.getAsString()).getDeclaredConstructor().newInstance()).onInitializeClient();
        }
    }

    public static void click(Screen screen, String label) {
        for (GuiEventListener child : screen.children())
            if (child instanceof Button button && button.getMessage().getString().equals(label) && button.visible) {
                screen.mouseClicked(new MouseButtonEvent(button.getX() + 1, button.getY() + 1, SDLMouse.SDL_BUTTON_LEFT, 0), false);
                screen.mouseReleased(new MouseButtonEvent(button.getX() + 1, button.getY() + 1, SDLMouse.SDL_BUTTON_LEFT, 0));
                return;
            }
        throw new IllegalStateException("没有按钮：" + label + "，当前：" + labels(screen));
    }

    public static List<String> labels(Screen screen) {
        return screen.children().stream().filter(c -> c instanceof AbstractWidget).map(c -> ((AbstractWidget) c).getMessage().getString()).toList();
    }

    /** The text the screen draws. */
    public static List<String> text(Screen screen) {
        List<String> lines = new ArrayList<>();
        screen.extractRenderState(new GuiGraphicsExtractor() {
            @Override public void text(Font font, String text, int x, int y, int color) { lines.add(text); }
        }, -1, -1, 0);
        return lines;
    }
}
