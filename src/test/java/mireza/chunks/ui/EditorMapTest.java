/*
 * Drives EditorScreen's map through the Player helper: loading a world, zooming about the cursor,
 * panning, jumping to a chunk, switching dimensions, rendering slime and layer overlays, choosing
 * the viewed height and building selections from clicks and drags. Assertions read screen fields
 * such as centerX, zoom and selected, the hover panel text and pixels of rendered frames. Worlds
 * are grids of moss-topped chunks whose InhabitedTime grows along x.
 */
package mireza.chunks.ui;

import static mireza.chunks.ui.Player.ALT;
import static mireza.chunks.ui.Player.CTRL;
import static mireza.chunks.ui.Player.LEFT;
import static mireza.chunks.ui.Player.MIDDLE;
import static mireza.chunks.ui.Player.SHIFT;
import static mireza.chunks.ui.Player.click;
import static mireza.chunks.ui.Player.clickChunk;
import static mireza.chunks.ui.Player.hover;
import static mireza.chunks.ui.Player.idle;
import static mireza.chunks.ui.Player.type;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Launcher;

import java.nio.file.Path;
import java.util.Set;

import net.minecraft.client.input.MouseButtonEvent;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import mireza.chunks.storage.ChunkKey;
import mireza.chunks.storage.MapMetadata;
import mireza.chunks.storage.MapView;
import mireza.chunks.storage.TestWorlds;

class EditorMapTest {
    static final String MOSS = "minecraft:moss_block";

    @TempDir Path game;

    Path world(long seed, int columns, int rows) throws Exception {
        Path world = TestWorlds.world(game.resolve("saves"), "map", seed);
        // InhabitedTime grows by 6000 ticks a column, so chunk x 1 has 6000 ticks, five minutes at
        // 20 ticks a second.
        for (int x = 0; x < columns; x++) for (int z = 0; z < rows; z++) TestWorlds.chunk(world, x, z, x * 6000L, MOSS);
        return world;
    }

    @Test
    void showsTheMapOfAWorldAndMovesAroundIt() throws Exception {
        Path world = world(1, 3, 1);
        TestWorlds.chunk(world.resolve("DIM-1"), 4, 4, 0, "minecraft:netherrack");
        EditorScreen e = Player.open(world);
        assertEquals(3, e.sourceIndex.chunks().size());
        assertTrue(e.status.startsWith("存档已加载：map"), e.status);
        assertTrue(Launcher.labels(e).contains("[map]"));
        // Chunks 0 to 2 load centred on x 1.
        assertEquals(1, e.centerX);

        // Player.at turns chunk coordinates into a screen point; the zoom must keep that point
        // fixed under the cursor.
        double[] p = Player.at(e, 2.25, .75);
        double zoom = e.zoom;
        // A scroll of -1 divides the zoom by 1.25.
        e.mouseScrolled(p[0], p[1], 0, -1);
        assertEquals(zoom / 1.25, e.zoom, 1e-9);
        assertEquals(p[0], Player.at(e, 2.25, .75)[0], 1e-6);
        assertEquals(p[1], Player.at(e, 2.25, .75)[1], 1e-6);
        // Dragging by 2 * zoom screen units moves the centre two chunks the other way.
        double panned = e.centerX - 2;
        e.mouseClicked(new MouseButtonEvent(p[0], p[1], MIDDLE, 0), false);
        e.mouseDragged(new MouseButtonEvent(p[0] + 2 * e.zoom, p[1], MIDDLE, 0), 2 * e.zoom, 0);
        e.mouseReleased(new MouseButtonEvent(p[0] + 2 * e.zoom, p[1], MIDDLE, 0));
        assertEquals(panned, e.centerX, 1e-9);

        // Non-integer input leaves the centre where it was.
        type("地图中心区块X", "abc");
        click("定位区块");
        assertEquals("请输入整数区块坐标。", e.status);
        assertEquals(panned, e.centerX, 1e-9);
        type("地图中心区块X", "40");
        type("地图中心区块Z", "-7");
        click("定位区块");
        assertEquals(40, e.centerX);
        assertEquals(-7, e.centerZ);
        // Centring on all chunks brings x back to 1.
        click("居中全部");
        assertEquals(1, e.centerX);

        click("维度：主世界");
        idle(e);
        click("维度：末地");
        idle(e);
        assertEquals(Set.of(new ChunkKey(4, 4)), e.sourceIndex.chunks().keySet());
        click("刷新地图");
        // Until the client loop hands the scan back, the frame shows the progress overlay.
        assertTrue(Player.render(e, -1, -1).text().stream().anyMatch(line -> line.startsWith("已解析 ")));
        idle(e);
        assertTrue(e.status.startsWith("地图已更新：1 个区块"), e.status);
    }

    /** Untinted colour of a chunk pixel becomes two thirds of itself plus a third of slime green. */
    static int slimeTint(int c) {
        // For a red byte of 0x30: (0x30 * 2 + 99) / 3 = 195 / 3 = 65, so the tinted red is 0x41.
        return 0xFF000000 | (((c >> 16 & 255) * 2 + 99) / 3) << 16 | (((c >> 8 & 255) * 2 + 235) / 3) << 8 | ((c & 255) * 2 + 120) / 3;
    }

    @Test
    void layersSlimeOverlayAndHoverPanel() throws Exception {
        // The search starts at seed 0 and stops at the first seed where chunk 0 is a slime chunk
        // and chunk 1 is not.
        long seed = 0;
        while (!MapMetadata.slime(seed, 0, 0) || MapMetadata.slime(seed, 1, 0)) seed++;
        EditorScreen e = Player.open(world(seed, 2, 1));
        // Zoom 32 draws 16 pixels a chunk: chunk 0 is slime, chunk 1 is not.
        var frame = Player.render(e, -1, -1);
        // Pixel x 24 falls in chunk 1, so it carries the untinted colour.
        int plain = frame.pixel(0, 24, 8);
        assertEquals(slimeTint(plain), frame.pixel(0, 8, 8));
        assertEquals(0xFF69EB8C, frame.pixel(0, 8, 0));
        var text = hover(e, 0, 0).text();
        assertTrue(text.contains("方块 8, 64, 8 · " + MOSS), text::toString);
        assertTrue(text.contains("玩家驻留：0.00分钟 · 原版20刻/秒"), text::toString);
        assertTrue(text.contains("群系：minecraft:plains · 史莱姆区块：是"), text::toString);
        // 6000 ticks / 20 / 60 gives 5.00 minutes.
        assertTrue(hover(e, 1, 0).text().contains("玩家驻留：5.00分钟 · 原版20刻/秒"));

        // With the overlay off, chunk 0 shows its untinted colour again.
        click("史莱姆区块：开");
        assertEquals(plain, Player.render(e, -1, -1).pixel(0, 8, 8));
        // After this click every pixel of the one-biome chunk has the plains colour.
        click("图层：存档方块");
        assertEquals(MapMetadata.biomeColor("minecraft:plains"), Player.render(e, -1, -1).pixel(0, 8, 8));
        click("图层：群系");
        frame = Player.render(e, -1, -1);
        assertEquals(0xFFBBAA62, frame.pixel(0, 0, 0));
        assertEquals(0xFF3D8899, frame.pixel(0, 1, 0));
    }

    @Test
    void heightByTypedYSliceCeilingAndSlider() throws Exception {
        EditorScreen e = Player.open(world(1, 1, 1));
        // The height control switches from slider to text field.
        click("切为输入");
        type("地图查看高度Y", "abc");
        assertTrue(e.status.startsWith("失败：请输入合法整数 Y"), e.status);
        type("地图查看高度Y", "70");
        idle(e);
        // Ceiling mode at Y 70 still shows the moss at Y 64.
        assertEquals(new MapView(70, false), e.displayedMapView());
        assertTrue(hover(e, 0, 0).text().contains("方块 8, 64, 8 · " + MOSS));
        click("模式：限高俯视");
        idle(e);
        // Slice mode at Y 70 reports a block at exactly that height.
        assertEquals(new MapView(70, true), e.displayedMapView());
        assertTrue(hover(e, 0, 0).text().stream().anyMatch(line -> line.startsWith("方块 8, 70, 8")));
        type("地图查看高度Y", "60");
        idle(e);
        // The slice at Y 60 falls in the stone section.
        assertTrue(hover(e, 0, 0).text().contains("方块 8, 60, 8 · minecraft:stone"));
        click("全部高度");
        idle(e);
        assertEquals(MapView.TOP, e.displayedMapView());

        click("切为滑块");
        // The slider is found among the screen's children.
        HeightSlider slider = (HeightSlider) e.children().stream().filter(HeightSlider.class::isInstance).findFirst().orElseThrow();
        // A click near the slider's bottom chooses the lowest Y, shown as a ceiling view.
        e.mouseClicked(new MouseButtonEvent(slider.getX() + 13, slider.getBottom() - 6, LEFT, 0), false);
        e.mouseReleased(new MouseButtonEvent(slider.getX() + 13, slider.getBottom() - 6, LEFT, 0));
        idle(e);
        assertEquals(new MapView(e.minimumMapY(), false), e.displayedMapView());
    }

    @Test
    void selectsByClickShiftCtrlAndRectangles() throws Exception {
        EditorScreen e = Player.open(world(1, 3, 3));
        clickChunk(e, 0, 0, LEFT, 0);
        clickChunk(e, 1, 0, LEFT, 0);
        // A plain click replaces the selection.
        assertEquals(Set.of(new ChunkKey(1, 0)), e.selected);
        // Shift adds (2, 0) and Ctrl toggles (1, 0) off, leaving only (2, 0).
        clickChunk(e, 2, 0, LEFT, SHIFT);
        clickChunk(e, 1, 0, LEFT, CTRL);
        assertEquals(Set.of(new ChunkKey(2, 0)), e.selected);
        // A Shift drag adds the six chunks of columns 0 to 2, rows 1 to 2, for seven in all.
        Player.drag(e, 0, 1, 2, 2, SHIFT);
        assertEquals(7, e.selected.size());
        // Alt with Ctrl removes the rectangle of columns 0 to 1, rows 1 to 2, leaving column 2.
        Player.drag(e, 0, 1, 1, 2, ALT | CTRL);
        assertEquals(Set.of(new ChunkKey(2, 0), new ChunkKey(2, 1), new ChunkKey(2, 2)), e.selected);
        // Alt alone replaces the selection with the dragged rectangle.
        Player.drag(e, 0, 0, 1, 0, ALT);
        assertEquals(Set.of(new ChunkKey(0, 0), new ChunkKey(1, 0)), e.selected);
        click("全选区块");
        // Select all covers the 3 by 3 grid and the frame text shows the count.
        assertTrue(Player.render(e, -1, -1).text().contains("9 个区块"));
        click("取消选择");
        assertTrue(e.selected.isEmpty());
    }
}
