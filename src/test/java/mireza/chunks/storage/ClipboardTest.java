/*
 * Exercises the clipboard path of WorldEditor. A selection is copied into a clipboard and pasted
 * at an offset into another world, carrying chunk data, poi and load times along. Occupied targets
 * are accepted only when confirmed, and a closed clipboard deletes its temporary world and refuses
 * further requests. A cut is moved only while its source chunks and their load times still match
 * what the clipboard captured.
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

class ClipboardTest {
    @TempDir Path dir;

    @Test void copyThenPasteIntoAnotherWorld() throws Exception {
        Path a = sample(dir), b = world(dir, "B", 7); var o = overworld(b);
        try (var clip = WorldEditor.copyToClipboard(a, overworld(a), List.of(k(0, 0), k(1, 0)), s -> {})) {
            // Offsets run from the selection's minimum x and z.
            assertEquals(Set.of(k(10, 20), k(11, 20)), clip.destinations(b, o, 10, 20));
            // Succeeds without overwrite because B holds nothing at 10,20 or 11,20 yet.
            var result = WorldEditor.paste(clip, b, o, 10, 20, false, s -> {});
            assertTrue(result.backupPath().startsWith(b.toRealPath()));
            // k(12,20) is queried too, to show that occupied returns only the slots that now hold
            // data.
            assertEquals(Set.of(k(10, 20), k(11, 20)), WorldEditor.occupied(b, o, List.of(k(10, 20), k(11, 20), k(12, 20))));
            // Target 11,20 comes from source 1,0, so its InhabitedTime of 5000 arrives unchanged.
            assertEquals(5000, Nbt.number(read(b, "region", 11, 20), "InhabitedTime", 0));
            assertNotNull(read(b, "poi", 10, 20));
            // Load times are keyed "x,z" per dimension and follow the chunk: 0,0's 1000 lands at
            // 10,20 and 1,0's 70000 at 11,20.
            assertEquals(Map.of("10,20", 1000L, "11,20", 70000L), LoadTimesIO.read(b).get(OVERWORLD));
            // Occupied targets need confirmation, and only the confirmed ones may be replaced.
            fails("目标区块已有数据", () -> WorldEditor.paste(clip, b, o, 10, 20, false, s -> {}));
            // Both targets are occupied now, so confirming only 10,20 is refused; confirming both
            // on the next line succeeds.
            fails("目标在确认后新增已有区块", () -> WorldEditor.paste(clip, b, o, 10, 20, Set.of(k(10, 20)), s -> {}));
            WorldEditor.paste(clip, b, o, 10, 20, Set.of(k(10, 20), k(11, 20)), s -> {});
            Path temp = clip.world();
            clip.close();
            assertFalse(Files.exists(temp));
            fails("剪贴板已关闭", () -> clip.request(b, o, 0, 0, false));
        }
    }

    /** A cut moves its source only while the source and its time still match the clipboard. */
    @Test void cutMovesTheSourceOnlyWhileItIsUnchanged() throws Exception {
        Path a = sample(dir); var o = overworld(a);
        try (var clip = WorldEditor.copyToClipboard(a, o, List.of(k(0, 0)), s -> {})) {
            // A clipboard that was never marked as a cut cannot be moved.
            fails("剪贴板不是剪切选区", () -> WorldEditor.moveClipboard(clip, a, o, 4, 4, Set.of(), s -> {}));
            clip.markCut(a, o);
            // The load time of 0,0 changes from 1000 to 5, so the captured time no longer matches.
            loadTimes(a, Map.of("0,0", 5L, "1,0", 70000L));
            fails("剪切后的源区块计时发生变化", () -> WorldEditor.moveClipboard(clip, a, o, 4, 4, Set.of(), s -> {}));
            chunk(a, 0, 0, 999, "minecraft:dirt");
            fails("剪切后的源区块发生变化", () -> WorldEditor.moveClipboard(clip, a, o, 4, 4, Set.of(), s -> {}));
        }
        // A fresh clipboard taken from the changed state matches it, so the move goes through: 0,0
        // moves to 4,4 keeping InhabitedTime 999, entity id {0,0,7,7} and load time 5.
        try (var clip = WorldEditor.copyToClipboard(a, o, List.of(k(0, 0)), s -> {})) {
            clip.markCut(a, o);
            WorldEditor.moveClipboard(clip, a, o, 4, 4, Set.of(), s -> {});
            assertNull(read(a, "region", 0, 0));
            assertEquals(999, Nbt.number(read(a, "region", 4, 4), "InhabitedTime", 0));
            assertArrayEquals(new int[] {0, 0, 7, 7}, EditTest.uuid(a, 4, 4));
            assertEquals(Map.of("4,4", 5L, "1,0", 70000L), LoadTimesIO.read(a).get(OVERWORLD));
        }
    }
}
