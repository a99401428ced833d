/*
 * Drives the world picker as a player would. It lists 13 saves over two pages and leaves out a
 * folder without level.dat, then pages by button and by mouse wheel and narrows the list with the
 * search box. It types a folder with no level.dat and a malformed path, and each time the picker
 * stays open with its message. Last, clicking a listed world returns to the same editor, which
 * loads that world.
 */
package mireza.chunks.ui;

import static mireza.chunks.ui.Player.click;
import static mireza.chunks.ui.Player.screen;
import static mireza.chunks.ui.Player.type;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Launcher;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import mireza.chunks.storage.TestWorlds;

class WorldPickerScreenTest {
    @Test
    void listsFiltersPagesAndOpensTypedFolders(@TempDir Path game) throws Exception {
        Path saves = game.resolve("saves");
        // 13 worlds fill one page of 12 rows and one more; a folder without level.dat is left out.
        for (int i = 0; i < 13; i++) TestWorlds.world(saves, String.format("w%02d", i), 1);
        Path broken = Files.createDirectories(saves.resolve("broken"));
        EditorScreen editor = Player.editor(game);
        click("加载存档…");
        WorldPickerScreen picker = assertInstanceOf(WorldPickerScreen.class, screen());
        assertEquals("本机存档 13 个 · 第 1/2 页 · 显示 1–12 · 滚轮翻页", picker.pageSummary());
        assertTrue(Launcher.labels(picker).contains("w11") && !Launcher.labels(picker).contains("broken"));
        click("下一页");
        assertTrue(Launcher.labels(picker).contains("w12") && !Launcher.labels(picker).contains("w00"));
        // A wheel step of +1 at mid-screen moves back from page 2 to page 1.
        picker.mouseScrolled(picker.width / 2D, 100, 0, 1);
        assertTrue(picker.pageSummary().contains("第 1/2 页"));
        // The upper-case "W1" still matches w10, w11 and w12, which gives the count of 3 below.
        type("搜索存档", "W1");
        assertEquals("本机存档 3 个 · 第 1/1 页 · 显示 1–3 · 滚轮翻页", picker.pageSummary());

        type("存档目录", broken.toString());
        click("打开路径");
        assertSame(picker, screen());
        assertTrue(Launcher.text(picker).contains("目录中没有 level.dat，请选择存档文件夹"));
        // A NUL character makes the default file system reject the path string, which is the
        // malformed-path case.
        type("存档目录", "bad\0path");
        click("打开路径");
        assertTrue(Launcher.text(picker).contains("存档目录格式无效，请检查路径"));

        click("w10");
        assertSame(editor, screen());
        Player.idle(editor);
        // toRealPath resolves links and relative parts, so the comparison holds however the
        // temporary folder's path is spelled.
        assertEquals(saves.resolve("w10").toRealPath(), editor.sourceWorld);
    }
}
