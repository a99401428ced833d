/*
 * Checks three readers of world metadata: where the world seed comes from, how biome ids become
 * map colours, and how strictly the load-times JSON file is parsed. The seed and load-times tests
 * build files in a temporary folder through TestWorlds and then rewrite or delete them step by
 * step. Each assertion therefore depends on the files the earlier steps left behind.
 */
package mireza.chunks.storage;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static mireza.chunks.storage.TestWorlds.*;
import static org.junit.jupiter.api.Assertions.*;

class MetadataTest {
    @TempDir Path dir;

    /** world_gen_settings.dat first, then level.dat: seed, WorldGenSettings.seed, RandomSeed; a bad file is skipped. */
    @Test void seedComesFromWorldGenSettingsThenLevelDat() throws Exception {
        // world() writes level.dat with only Data.RandomSeed, so 42 here comes from the last
        // source in the lookup order.
        Path a = world(dir, "A", 42);
        assertEquals(42L, MapMetadata.seed(a));
        // Writing both keys into level.dat shows that WorldGenSettings.seed (7) outranks
        // RandomSeed (42).
        gzip(a.resolve("level.dat"), compound("Data", compound("WorldGenSettings", compound("seed", 7L)), "RandomSeed", 42L));
        assertEquals(7L, MapMetadata.seed(a));
        Path settings = Files.createDirectories(a.resolve("data/minecraft")).resolve("world_gen_settings.dat");
        gzip(settings, compound("data", compound("seed", -99L)));
        assertEquals(-99L, MapMetadata.seed(a));
        // Three raw bytes are not gzip NBT, so the settings file is passed over and the lookup
        // falls back to level.dat's 7 rather than throwing.
        Files.write(settings, new byte[] {1, 2, 3});
        assertEquals(7L, MapMetadata.seed(a));
        // With level.dat gone and the settings file unreadable, no source is left and the result
        // is null, not an exception.
        Files.delete(a.resolve("level.dat"));
        assertNull(MapMetadata.seed(a));
    }

    /** The first matching name wins: ocean over frozen, dark_forest over forest; others get an opaque colour from the id. */
    @Test void biomeColoursFollowNameOrder() {
        assertEquals(0xFF163B72, MapMetadata.biomeColor("minecraft:deep_frozen_ocean"));
        assertEquals(0xFFDBEEFA, MapMetadata.biomeColor("minecraft:frozen_peaks"));
        assertEquals(0xFF294523, MapMetadata.biomeColor("minecraft:dark_forest"));
        assertEquals(0xFF578441, MapMetadata.biomeColor("minecraft:birch_forest"));
        assertEquals(0xFF626B77, MapMetadata.biomeColor("unknown"));
        int custom = MapMetadata.biomeColor("mymod:glowing_void");
        // A top byte of 0xFF means the colour for an unknown id is fully opaque.
        assertEquals(0xFF, custom >>> 24);
        // The namespace takes part in the derived colour, so the same path under two namespaces
        // gets two colours.
        assertNotEquals(custom, MapMetadata.biomeColor("othermod:glowing_void"));
    }

    @Test void loadTimesReadOnlyTheirOwnFormat() throws Exception {
        Path a = world(dir, "A", 1);
        // A world with no load-times file reads as an empty map rather than an error.
        assertEquals(Map.of(), LoadTimesIO.read(a));
        loadTimes(a, Map.of("-3,12", 5L));
        assertEquals(Map.of(OVERWORLD, Map.of("-3,12", 5L)), LoadTimesIO.read(a));
        // The rejected inputs are, in order: schema 2, a key whose parts are not integers, a
        // negative time, a missing dimensions object, and truncated JSON.
        for (String bad : List.of("{\"schema\":2,\"dimensions\":{}}", "{\"schema\":1,\"dimensions\":{\"d\":{\"a,b\":1}}}", "{\"schema\":1,\"dimensions\":{\"d\":{\"1,2\":-1}}}", "{\"schema\":1}", "[")) {
            Files.writeString(LoadTimesIO.file(a), bad);
            assertThrows(java.io.IOException.class, () -> LoadTimesIO.read(a), bad);
        }
    }
}
