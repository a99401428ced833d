/*
 * Checks what a scan reports for each chunk and for the whole dimension, how each MapView picks
 * the block shown at a column, and when reprojection may reuse a TerrainCache. Scans read the
 * sample world from TestWorlds: two chunks whose sections span Y 48 to 79, with a single-layer top
 * block at Y 64. Progress arrives through two listeners: plain strings and ScanStep records with a
 * fraction.
 */
package mireza.chunks.storage;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static mireza.chunks.storage.TestWorlds.*;
import static org.junit.jupiter.api.Assertions.*;

class ScanTest {
    @TempDir Path dir;

    @Test void scanGivesSurfaceSizesTimesAndProgress() throws Exception {
        Path a = sample(dir);
        var steps = new ArrayList<ScanStep>();
        // MapView.TOP shows the highest block in each column.
        var result = WorldEditor.scan(a, overworld(a), s -> {}, steps::add, MapView.TOP);
        assertEquals(2, result.chunks().size());
        // Chunk (1, 0) is the sand chunk inhabited for 5000 ticks.
        var info = result.chunks().get(k(1, 0));
        assertEquals(5000, info.inhabitedTicks());
        // Block x 17 lies in chunk 1, which covers x 16 to 31.
        assertEquals("minecraft:sand", info.blockAt(17, 3));
        assertEquals(64, info.yAt(17, 3));
        assertEquals("minecraft:plains", info.biomeAt(17, 3));
        // Sand 0xD6CA8D shaded by .96 on flat ground.
        assertEquals(0xFFCDC187, info.surfaceColors()[0]);
        long stored = 0;
        // Each kind stores the chunk payload plus the 5-byte length and compression header that
        // region files give every chunk.
        for (String kind : WorldEditor.KINDS) stored += Region.load(regionFile(a, kind, k(1, 0)), 0, 0).chunks.get(Region.slot(k(1, 0))).payload().length + 5;
        assertEquals(stored, info.storedBytes());
        // Each of the three kinds takes one 4096-byte sector for this chunk.
        assertEquals(3 * 4096, info.sectorBytes());
        // Both chunks share region r.0.0, so regionBytes is that one file; entities and poi count
        // as related bytes.
        assertEquals(Files.size(regionFile(a, "region", k(0, 0))), result.regionBytes());
        assertEquals(Files.size(regionFile(a, "entities", k(0, 0))) + Files.size(regionFile(a, "poi", k(0, 0))), result.relatedBytes());
        // Sections 3 and 4 cover Y 48 to 63 and 64 to 79, which sets the range.
        assertEquals(48, result.minY());
        assertEquals(79, result.maxY());
        assertEquals("列出区域文件", steps.get(0).stage());
        // The last step carries fixed values and the final stage text for the overworld.
        assertEquals(new ScanStep(1, 3, 3, 2, "区块读取完成", OVERWORLD), steps.get(steps.size() - 1));
        // Fractions never go backwards between steps.
        for (int i = 1; i < steps.size(); i++) assertTrue(steps.get(i).fraction() >= steps.get(i - 1).fraction());
    }

    @Test void ceilingAndSliceViews() throws Exception {
        Path a = sample(dir);
        // With false the view is a ceiling: the highest block at or below Y 63 is stone.
        var below = WorldEditor.scan(a, overworld(a), s -> {}, s -> {}, new MapView(63, false)).chunks().get(k(0, 0));
        assertEquals("minecraft:stone", below.blockAt(4, 4));
        assertEquals(63, below.yAt(4, 4));
        // With true the view is an exact slice: Y 70 is air.
        var air = WorldEditor.scan(a, overworld(a), s -> {}, s -> {}, new MapView(70, true)).chunks().get(k(0, 0));
        assertEquals("minecraft:air", air.blockAt(4, 4));
        assertEquals(70, air.yAt(4, 4));
        // A slice at Y 64 shows the top block itself.
        var layer = WorldEditor.scan(a, overworld(a), s -> {}, s -> {}, new MapView(64, true)).chunks().get(k(0, 0));
        assertEquals("minecraft:grass_block", layer.blockAt(4, 4));
    }

    @Test void reprojectUsesTheCacheUntilFilesChange() throws Exception {
        Path a = sample(dir);
        // The first scan fills the cache, which reproject then uses.
        var cache = new TerrainCache();
        WorldEditor.scan(a, overworld(a), s -> {}, s -> {}, MapView.TOP, cache);
        var progress = new ArrayList<String>();
        var result = WorldEditor.reproject(a, overworld(a), new MapView(63, false), progress::add, s -> {}, cache);
        assertEquals(63, result.chunks().get(k(0, 0)).yAt(0, 0));
        // The only progress message is the in-memory reprojection, so no file is read.
        assertEquals(java.util.List.of("从内存重新投影高度地图"), progress);
        String stamp = WorldEditor.scanStamp(a, overworld(a));
        // Writing chunk (5, 5) changes region file r.0.0, so the scan stamp changes.
        chunk(a, 5, 5, 1, "minecraft:dirt");
        assertNotEquals(stamp, WorldEditor.scanStamp(a, overworld(a)));
        result = WorldEditor.reproject(a, overworld(a), new MapView(63, false), progress::add, s -> {}, cache);
        // Block x 80 lies in chunk 5 (80 / 16 = 5), so the new chunk appears only because the
        // files were read again.
        assertEquals(63, result.chunks().get(k(5, 5)).yAt(80, 80));
        // The changed stamp makes reproject read r.0.0.mca again.
        assertTrue(progress.contains("读取 r.0.0.mca"));
    }
}
