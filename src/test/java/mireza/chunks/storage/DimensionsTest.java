/*
 * Checks how WorldEditor.dimensions finds the dimensions of a world folder. The legacy layout has
 * DIM-1, DIM1 and dimensions/<namespace>/<path>. The current layout puts the overworld under
 * dimensions/minecraft. Each test expects the exact list and order shown.
 */
package mireza.chunks.storage;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static mireza.chunks.storage.TestWorlds.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

class DimensionsTest {
    @TempDir Path dir;

    @Test void legacyLayoutWithCustomDimensions() throws Exception {
        Path a = world(dir, "A", 1).toRealPath();
        // dimensions/bare has neither region nor poi and is expected to be left out, while
        // deep/cave counts with only a poi folder and keeps its nested path in the id.
        for (String f : List.of("DIM-1/region", "DIM1/region", "dimensions/mymod/sky/region", "dimensions/mymod/deep/cave/poi", "dimensions/bare")) Files.createDirectories(a.resolve(f));
        assertEquals(List.of(new WorldDimension("minecraft:overworld", a), new WorldDimension("minecraft:the_end", a.resolve("DIM1")),
                new WorldDimension("minecraft:the_nether", a.resolve("DIM-1")), new WorldDimension("mymod:deep/cave", a.resolve("dimensions/mymod/deep/cave")),
                new WorldDimension("mymod:sky", a.resolve("dimensions/mymod/sky"))), WorldEditor.dimensions(a));
    }

    /** Without a top-level region folder the current layout is used, but a folder holding regions still wins. */
    @Test void currentLayoutAndRegionFoldersWin() throws Exception {
        // C has no top-level region folder, so the overworld maps to
        // dimensions/minecraft/overworld even though that folder was never created, while DIM1,
        // which holds a region folder, is still taken for the end.
        Path c = dir.toRealPath().resolve("C");
        for (String f : List.of("data/minecraft", "dimensions/minecraft/the_nether/region", "DIM1/region")) Files.createDirectories(c.resolve(f));
        Path dims = c.resolve("dimensions/minecraft");
        assertEquals(List.of(new WorldDimension("minecraft:overworld", dims.resolve("overworld")), new WorldDimension("minecraft:the_end", c.resolve("DIM1")),
                new WorldDimension("minecraft:the_nether", dims.resolve("the_nether"))), WorldEditor.dimensions(c));
    }
}
