/*
 * Drives the client end to end: after Launcher.start, a fresh TitleScreen is shown, the button
 * EditorClient adds to it after init opens an EditorScreen, and the editor's back button must
 * return the very same title instance, since EditorClient passes that screen as the editor's
 * parent.
 */
package mireza.chunks;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;

import host.Launcher;

import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import mireza.chunks.ui.EditorScreen;

class EditorClientTest {
    @Test
    void titleScreenButtonOpensTheEditorAndItsBackButtonReturns(@TempDir Path game) throws Exception {
        Launcher.start();
        Minecraft minecraft = Minecraft.getInstance();
        // Points the game directory at the JUnit temporary folder, so anything the client resolves
        // under it lands in a folder deleted after the test.
        minecraft.gameDirectory = game.toFile();
        Screen title = new TitleScreen();
        minecraft.gui.setScreen(title);
        Launcher.click(title, "区块编辑器");
        assertInstanceOf(EditorScreen.class, minecraft.gui.screen());
        Launcher.click(minecraft.gui.screen(), "返回主菜单");
        assertSame(title, minecraft.gui.screen());
    }
}
