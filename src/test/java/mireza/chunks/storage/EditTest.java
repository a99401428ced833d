/*
 * Covers WorldEditor.edit and deleteLow on the sample world. Copy and move rewrite chunk, entity
 * and poi coordinates by the chunk offset and carry each chunk's load time. Ids are refreshed on
 * copy and on moves to another world. Delete clears every kind of data. Refused requests must
 * leave the files exactly as they were and create no history. Overwrite empties the target's other
 * kinds, and low-time deletion cancels everything if any chunk reaches the threshold.
 */
package mireza.chunks.storage;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static mireza.chunks.storage.TestWorlds.*;
import static org.junit.jupiter.api.Assertions.*;

class EditTest {
    @TempDir Path dir;

    /**
     * Reads one axis (0 = x, 2 = z) of an entity's Pos list as a double.
     */
    static double pos(Map<String, Nbt.Tag> entity, int axis) { return (Double) ((Nbt.ListTag) entity.get("Pos").value()).values().get(axis).value(); }
    /**
     * The UUID int array of the first entity in the entities chunk at x,z.
     */
    static int[] uuid(Path root, int x, int z) throws Exception { return (int[]) first(read(root, "entities", x, z), "Entities").get("UUID").value(); }

    @Test void copyRewritesPositionsAndIdsAndCarriesTheTime() throws Exception {
        Path a = sample(dir); var o = overworld(a);
        // An offset of 2,3 chunks is 32,48 blocks: the pig at 40.0,56.0 came from 8,8 and its
        // leash at 35,51 from 3,3, the poi at 33,64,49 from 1,64,1, while the entities chunk's
        // Position becomes the new chunk coordinates.
        var result = WorldEditor.edit(new EditRequest(a, o, a, o, Set.of(k(0, 0)), 2, 3, Mode.COPY, false), s -> {});
        assertEquals(1, result.chunks());
        var body = read(a, "region", 2, 3);
        assertEquals(2, Nbt.number(body, "xPos", 0));
        assertEquals(3, Nbt.number(body, "zPos", 0));
        var pig = first(read(a, "entities", 2, 3), "Entities");
        assertEquals(40.0, pos(pig, 0));
        assertEquals(56.0, pos(pig, 2));
        assertEquals(35, Nbt.number(Nbt.map(pig.get("Leash")), "X", 0));
        assertEquals(51, Nbt.number(Nbt.map(pig.get("Leash")), "Z", 0));
        assertArrayEquals(new int[] {2, 3}, (int[]) read(a, "entities", 2, 3).get("Position").value());
        // A copy in the same world must not duplicate the source entity's id.
        assertFalse(java.util.Arrays.equals(new int[] {0, 0, 7, 7}, (int[]) pig.get("UUID").value()));
        assertArrayEquals(new int[] {33, 64, 49}, (int[]) first(read(a, "poi", 2, 3), "Sections", "4", "Records").get("pos").value());
        // The copy takes 0,0's load time of 1000 under key 2,3, and the source keeps its own.
        assertEquals(Map.of("0,0", 1000L, "1,0", 70000L, "2,3", 1000L), LoadTimesIO.read(a).get(OVERWORLD));
        assertNotNull(read(a, "region", 0, 0));
    }

    @Test void moveToAnotherWorldAndDimensionTakesEveryKindAlong() throws Exception {
        Path a = sample(dir), b = world(dir, "B", 7);
        var nether = new WorldDimension("minecraft:the_nether", b.resolve("DIM-1"));
        // Source 1,0 shifted by -1,4 lands at 0,4 in B's nether folder.
        WorldEditor.edit(new EditRequest(a, overworld(a), b, nether, Set.of(k(1, 0)), -1, 4, Mode.MOVE, false), s -> {});
        for (String kind : WorldEditor.KINDS) {
            assertNull(read(a, kind, 1, 0), kind);
            assertNotNull(read(b.resolve("DIM-1"), kind, 0, 4), kind);
        }
        // Another world gets fresh ids.
        assertFalse(java.util.Arrays.equals(new int[] {1, 0, 7, 7}, uuid(b.resolve("DIM-1"), 0, 4)));
        // The load time of 70000 leaves A's overworld and appears under the nether key in B.
        assertEquals(Map.of("0,0", 1000L), LoadTimesIO.read(a).get(OVERWORLD));
        assertEquals(Map.of("0,4", 70000L), LoadTimesIO.read(b).get("minecraft:the_nether"));
    }

    /** Sources are removed before targets are written, so a selection moved onto itself survives. */
    @Test void overlappingMoveInOneWorldKeepsEveryChunkAndItsIds() throws Exception {
        Path a = sample(dir); var o = overworld(a);
        // Each chunk shifts by one in x: 0,0 to 1,0 and 1,0 to 2,0.
        WorldEditor.edit(new EditRequest(a, o, a, o, Set.of(k(0, 0), k(1, 0)), 1, 0, Mode.MOVE, false), s -> {});
        assertNull(read(a, "region", 0, 0));
        assertEquals(100, Nbt.number(read(a, "region", 1, 0), "InhabitedTime", 0));
        assertEquals(5000, Nbt.number(read(a, "region", 2, 0), "InhabitedTime", 0));
        // A move within one world keeps the entity's id.
        assertArrayEquals(new int[] {0, 0, 7, 7}, uuid(a, 1, 0));
        assertEquals(Map.of("1,0", 1000L, "2,0", 70000L), LoadTimesIO.read(a).get(OVERWORLD));
    }

    @Test void deleteRemovesEveryKindAndTheTime() throws Exception {
        Path a = sample(dir); var o = overworld(a);
        WorldEditor.edit(new EditRequest(a, o, a, o, Set.of(k(0, 0)), 0, 0, Mode.DELETE, false), s -> {});
        for (String kind : WorldEditor.KINDS) assertNull(read(a, kind, 0, 0), kind);
        assertNotNull(read(a, "region", 1, 0));
        assertEquals(Map.of("1,0", 70000L), LoadTimesIO.read(a).get(OVERWORLD));
    }

    @Test void refusalsWriteNothing() throws Exception {
        Path a = sample(dir); var o = overworld(a); var before = files(a);
        // Copying 0,0 onto 1,0 without overwrite is refused because 1,0 already holds a chunk.
        fails("目标区块已有数据", () -> WorldEditor.edit(new EditRequest(a, o, a, o, Set.of(k(0, 0)), 1, 0, Mode.COPY, false), s -> {}));
        fails("不存在的地形区块", () -> WorldEditor.edit(new EditRequest(a, o, a, o, Set.of(k(0, 0), k(5, 5)), 0, 0, Mode.DELETE, false), s -> {}));
        // 1,875,001 chunks times 16 is 30,000,016 blocks, which the test expects to be refused as
        // out of range.
        fails("超出 Minecraft 世界范围", () -> WorldEditor.edit(new EditRequest(a, o, a, o, Set.of(k(0, 0)), 1_875_001, 0, Mode.COPY, false), s -> {}));
        fails("没有选择区块", () -> WorldEditor.edit(new EditRequest(a, o, a, o, Set.of(), 0, 0, Mode.DELETE, false), s -> {}));
        // A dimension folder inside the editor's own data folder is refused as not belonging to
        // the world.
        fails("维度目录不属于所选存档", () -> WorldEditor.edit(new EditRequest(a, new WorldDimension(OVERWORLD, a.resolve(".mireza-chunk-editor")), a, o, Set.of(k(0, 0)), 0, 0, Mode.DELETE, false), s -> {}));
        assertEquals(before, files(a));
        assertFalse(Files.exists(a.resolve(".mireza-chunk-editor/history")));
    }

    /** Overwriting clears the target slot of every kind, even one the source lacks. */
    @Test void overwriteClearsTheTargetsOtherKinds() throws Exception {
        Path a = sample(dir); var o = overworld(a);
        // A bare chunk with no entities, poi or load time, copied onto 1,0 with overwrite on.
        put(a, "region", 3, 3, compound("xPos", 3, "zPos", 3, "sections", list()));
        WorldEditor.edit(new EditRequest(a, o, a, o, Set.of(k(3, 3)), -2, -3, Mode.COPY, true), s -> {});
        // The number helper returns the given default of -1 when the tag is absent, so this checks
        // that 1,0's InhabitedTime is gone.
        assertEquals(-1, Nbt.number(read(a, "region", 1, 0), "InhabitedTime", -1));
        assertNull(read(a, "entities", 1, 0));
        assertNull(read(a, "poi", 1, 0));
        assertEquals(Map.of("0,0", 1000L), LoadTimesIO.read(a).get(OVERWORLD));
    }

    /** InhabitedTime counts 50 ms a tick; the installed clock reads load-times.json; any chunk at or over the threshold cancels all. */
    @Test void deleteLowDeletesOnlyChunksUnderTheThreshold() throws Exception {
        Path a = sample(dir); var o = overworld(a);
        var both = new EditRequest(a, o, a, o, Set.of(k(0, 0), k(1, 0)), 0, 0, Mode.DELETE, false);
        var first = new EditRequest(a, o, a, o, Set.of(k(0, 0)), 0, 0, Mode.DELETE, false);
        var second = new EditRequest(a, o, a, o, Set.of(k(1, 0)), 0, 0, Mode.DELETE, false);
        // At 50 ms a tick, 0,0 has 100 ticks or 5000 ms and 1,0 has 5000 ticks or 250,000 ms, so
        // 1,0 reaches 5001 and cancels both.
        fails("区块时长在筛选后发生变化或未知", () -> WorldEditor.deleteLow(both, 5001, false, s -> {}));
        // 5000 ms equals the threshold, and "at or over" cancels.
        fails("区块时长在筛选后发生变化或未知", () -> WorldEditor.deleteLow(first, 5000, false, s -> {}));
        fails("无效的低时长删除请求", () -> WorldEditor.deleteLow(new EditRequest(a, o, a, o, Set.of(k(0, 0)), 0, 0, Mode.COPY, false), 5001, false, s -> {}));
        assertNotNull(read(a, "region", 0, 0));
        WorldEditor.deleteLow(first, 5001, false, s -> {});
        assertNull(read(a, "region", 0, 0));
        // With the installed clock, 1,0's load time of 70000 is under 70001.
        WorldEditor.deleteLow(second, 70001, true, s -> {});
        assertNull(read(a, "region", 1, 0));
        // Once both chunks are gone, the test expects the region folder to list nothing.
        assertEquals(List.of(), TestWorlds.names(a.resolve("region")));
    }
}
