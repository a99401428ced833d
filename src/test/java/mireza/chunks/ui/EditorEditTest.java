/*
 * Drives EditorScreen through the Player helper as a user would, by clicking buttons by their
 * label, typing into fields and clicking chunks, then checks world files with TestWorlds.read.
 * Confirm-type actions take two clicks with idle calls in between. The tests show that idle lets
 * queued background work report back before the next step. The tests cover moving with an
 * overwrite switch, deleting, filtering by either dwell clock, the clipboard across worlds, slime
 * rules and undo.
 */
package mireza.chunks.ui;

import static mireza.chunks.ui.Player.LEFT;
import static mireza.chunks.ui.Player.RIGHT;
import static mireza.chunks.ui.Player.click;
import static mireza.chunks.ui.Player.clickChunk;
import static mireza.chunks.ui.Player.idle;
import static mireza.chunks.ui.Player.screen;
import static mireza.chunks.ui.Player.type;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import mireza.chunks.storage.ChunkKey;
import mireza.chunks.storage.LoadTimesIO;
import mireza.chunks.storage.SlimeRulesIO;
import mireza.chunks.storage.TestWorlds;

class EditorEditTest {
    /**
     * Every test chunk has stone as its top block.
     */
    static final String STONE = "minecraft:stone";

    @TempDir Path game;

    /** A world in the saves folder with chunks at (0, 0) .. (columns - 1, 0), 600 ticks apart. */
    Path world(String name, int columns) throws Exception {
        // The saves folder sits under the temporary game folder so the screen can list these
        // worlds.
        Path world = TestWorlds.world(game.resolve("saves"), name, 1);
        // InhabitedTime grows by 600 ticks a column: 0, 600, 1200.
        for (int x = 0; x < columns; x++) TestWorlds.chunk(world, x, 0, x * 600L, STONE);
        return world;
    }

    static boolean has(Path world, int x, int z) throws Exception { return TestWorlds.read(world, "region", x, z) != null; }

    /** Presses a button that opens a confirm screen, then answers it. */
    static void confirm(EditorScreen e, String button, String answer) {
        // Each click is followed by idle so the confirm screen opens, and the answer's work
        // finishes before the caller checks anything.
        click(button);
        idle(e);
        click(answer);
        idle(e);
    }

    @Test
    void movesTheSelectionToTheTargetWorldOnlyOverwritingWhenSwitchedOn() throws Exception {
        Path a = world("a", 2), b = world("b", 0);
        // A chunk already at (5, 0) in b makes the move collide at its first target.
        TestWorlds.chunk(b, 5, 0, 0, STONE);
        EditorScreen e = Player.open(a);
        click("全选区块");
        // The move is placed from target chunk X 5, so (0, 0) and (1, 0) land on (5, 0) and (6,
        // 0).
        type("目标起点区块X", "5");
        click("移动目标…");
        type("存档目录", b.toString());
        click("打开路径");
        idle(e);
        assertEquals(b.toRealPath(), e.targetWorld);
        // With overwrite off the move fails, names the chunk in the way and leaves a untouched.
        confirm(e, "移动选区…", "确认移动");
        assertEquals("失败：目标区块已有数据，需确认覆盖：5, 0", e.status);
        assertTrue(has(a, 0, 0));
        // The label shows the current setting; clicking it turns overwrite on.
        click("覆盖：关");
        confirm(e, "移动选区…", "确认移动");
        assertTrue(e.status.startsWith("已处理 2 个区块；存档文件 "), e.status);
        // The move removes both chunks from a, writes both into b and empties the loaded source
        // index.
        assertFalse(has(a, 0, 0) || has(a, 1, 0));
        assertTrue(has(b, 5, 0) && has(b, 6, 0));
        assertTrue(e.sourceIndex.chunks().isEmpty());
    }

    @Test
    void deletesTheSelectionFromTheButtonAndTheContextMenu() throws Exception {
        Path a = world("a", 2);
        EditorScreen e = Player.open(a);
        // A plain left click selects one chunk, which the button then deletes.
        clickChunk(e, 0, 0, LEFT, 0);
        confirm(e, "删除选区…", "确认删除");
        assertFalse(has(a, 0, 0));
        assertEquals(Set.of(new ChunkKey(1, 0)), e.sourceIndex.chunks().keySet());
        clickChunk(e, 1, 0, LEFT, 0);
        // A right click on a selected chunk opens the context menu, which offers the same delete.
        clickChunk(e, 1, 0, RIGHT, 0);
        assertInstanceOf(MapContextMenu.class, screen());
        confirm(e, "删除选区…", "确认删除");
        assertFalse(has(a, 1, 0));
    }

    @Test
    void filtersAndDeletesLowDwellTimeByEitherClock() throws Exception {
        Path a = world("a", 3);
        TestWorlds.loadTimes(a, Map.of("0,0", 120_000L, "1,0", 1_000L));
        EditorScreen e = Player.open(a);
        // A threshold of 0 is refused and the status gives the allowed range.
        type("清理时长阈值（分钟）", "0");
        click("筛选");
        assertEquals("失败：请输入大于0、最多5256000的分钟数。", e.status);
        type("清理时长阈值（分钟）", "1");
        click("筛选");
        // InhabitedTime 0 and 600 ticks (30 s) are under a minute; 1200 ticks are not.
        assertEquals(Set.of(new ChunkKey(0, 0), new ChunkKey(1, 0)), e.selected);
        // Clicking the clock label switches to load times: 120000 ms is two minutes, 1000 ms is
        // under one, and (2, 0) has no entry.
        click("清理计时：玩家驻留");
        click("筛选");
        assertEquals(Set.of(new ChunkKey(1, 0)), e.selected);
        confirm(e, "一键删除…", "确认删除");
        assertFalse(has(a, 1, 0));
        // Deleting a chunk also removes its load-time entry.
        assertEquals(Map.of("0,0", 120_000L), LoadTimesIO.read(a).get("minecraft:overworld"));
        // Switching back to InhabitedTime, the one-click delete works without a new filter: (0, 0)
        // at 0 ticks goes and (2, 0) at 1200 ticks stays.
        click("清理计时：模组加载");
        confirm(e, "一键删除…", "确认删除");
        assertFalse(has(a, 0, 0));
        assertTrue(has(a, 2, 0));
    }

    @Test
    void copiesCutsAndPastesAcrossWorldsByButtonAndPreview() throws Exception {
        Path a = world("a", 2), b = world("b", 1);
        EditorScreen e = Player.open(a);
        click("全选区块");
        click("复制到剪贴板");
        idle(e);
        // The clipboard reference is kept to check below that switching worlds keeps the same
        // object.
        var clipboard = e.clipboard;
        // Both columns are pasted from target origin (3, 3), landing at (3, 3) and (4, 3).
        Player.load(e, b);
        type("目标起点区块X", "3");
        type("目标起点区块Z", "3");
        confirm(e, "粘贴剪贴板…", "确认粘贴");
        assertTrue(has(b, 3, 3) && has(b, 4, 3));

        // The world button labelled a switches back to world a.
        click("a");
        idle(e);
        assertSame(clipboard, e.clipboard);
        // Paste here from the context menu opens a preview instead of writing at once.
        clickChunk(e, 4, 2, RIGHT, 0);
        click("粘贴到此处…");
        assertTrue(e.pastePreview);
        // Placing the preview at (0, 0) and confirming replaces a's two chunks, so the count stays
        // 2.
        clickChunk(e, 0, 0, LEFT, 0);
        idle(e);
        click("替换并粘贴");
        idle(e);
        assertEquals(2, e.sourceIndex.chunks().size());
        clickChunk(e, 4, 2, RIGHT, 0);
        click("替换此处区块…");
        // Escape leaves the second preview without pasting.
        Player.escape();
        assertFalse(e.pastePreview);

        clickChunk(e, 1, 0, LEFT, 0);
        clickChunk(e, 1, 0, RIGHT, 0);
        // Cutting fills the clipboard; the source chunk goes only when the paste is confirmed.
        click("剪切选区");
        idle(e);
        click("b");
        idle(e);
        // Z stays 3 from the earlier field entry, so the cut chunk lands at (7, 3).
        type("目标起点区块X", "7");
        confirm(e, "粘贴剪贴板…", "确认粘贴");
        assertTrue(has(b, 7, 3));
        assertFalse(has(a, 1, 0));
        // A pasted cut clears the clipboard, so it can't be pasted twice.
        assertNull(e.clipboard);
    }

    @Test
    void setsSlimeRulesInTheOverworldOnly() throws Exception {
        Path a = world("a", 1);
        // A chunk under DIM-1 gives the other dimension something to show.
        TestWorlds.chunk(a.resolve("DIM-1"), 0, 0, 0, STONE);
        EditorScreen e = Player.open(a);
        clickChunk(e, 0, 0, LEFT, 0);
        clickChunk(e, 0, 0, RIGHT, 0);
        // The context-menu action writes a true override for the selected overworld chunk.
        click("将选中的区块变为史莱姆区块");
        idle(e);
        assertEquals(Map.of(new ChunkKey(0, 0), true), SlimeRulesIO.read(a));
        // The hover panel marks the chunk as a slime chunk set by an override.
        assertTrue(Player.hover(e, 0, 0).text().contains("群系：minecraft:plains · 史莱姆区块：是（自定义）"));
        // Two clicks on the dimension button move the view to the dimension holding the DIM-1
        // chunk.
        click("维度：主世界");
        idle(e);
        click("维度：末地");
        idle(e);
        clickChunk(e, 0, 0, LEFT, 0);
        clickChunk(e, 0, 0, RIGHT, 0);
        click("将选中的区块变为非史莱姆区块");
        // Outside the overworld the action leaves the menu open and the rules file unchanged.
        assertInstanceOf(MapContextMenu.class, screen());
        assertEquals(Map.of(new ChunkKey(0, 0), true), SlimeRulesIO.read(a));
    }

    @Test
    void undoesTheLastEditAndClearsTheBackups() throws Exception {
        Path a = world("a", 1);
        EditorScreen e = Player.open(a);
        clickChunk(e, 0, 0, LEFT, 0);
        confirm(e, "删除选区…", "确认删除");
        assertFalse(has(a, 0, 0));
        // Undo restores the deleted chunk from the undo copy.
        confirm(e, "撤销上次操作…", "确认撤销");
        assertTrue(e.status.startsWith("已恢复操作前文件"), e.status);
        assertTrue(has(a, 0, 0));
        confirm(e, "清理撤销备份…", "确认清理");
        // Clearing must free a nonzero amount and remove the history folder.
        assertTrue(e.status.startsWith("已清理撤销副本，释放 ") && !e.status.startsWith("已清理撤销副本，释放 0 B"), e.status);
        assertFalse(Files.exists(a.resolve(".mireza-chunk-editor/history")));
        confirm(e, "撤销上次操作…", "确认撤销");
        // With no history left, undo fails with a status message.
        assertEquals("失败：没有可撤销的操作", e.status);
    }
}
