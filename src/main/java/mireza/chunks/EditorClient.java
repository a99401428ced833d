package mireza.chunks;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.Screens;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.network.chat.Component;

import mireza.chunks.ui.EditorScreen;
import mireza.chunks.ui.TerrainTextureColors;

/** Client entrypoint: starts the block colour builder and puts the editor on the title screen. */
public final class EditorClient implements ClientModInitializer {
    @Override
    public void onInitializeClient() {
        TerrainTextureColors.initialize();
        ScreenEvents.AFTER_INIT.register((client, screen, width, height) -> {
            if (screen instanceof TitleScreen) Screens.getButtons(screen).add(Button.builder(Component.literal("区块编辑器"),
                    b -> client.gui.setScreen(new EditorScreen(screen))).bounds(width / 2 - 100, height / 4 + 132, 200, 20).build());
        });
    }

    /** "返回主菜单": back to the screen the editor was opened from. */
    public static void close(Screen parent) {
        Minecraft.getInstance().gui.setScreen(parent);
    }
}
