/*
 * Checks slime-chunk overrides: setting, reading and undoing them through WorldEditor, the exact
 * JSON shape SlimeRulesIO accepts, and the seed formula behind MapMetadata.slime. Overrides are
 * stored per world, and the tests show they apply only to the overworld.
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

class SlimeTest {
    @TempDir Path dir;

    @Test void rulesAreSetReadAndUndone() throws Exception {
        Path a = sample(dir); var o = overworld(a);
        // Two chunks become slime chunks in one edit.
        WorldEditor.setSlimeChunks(a, o, Set.of(k(1, 2), k(-3, 4)), true, s -> {});
        assertEquals(Map.of(k(1, 2), true, k(-3, 4), true), WorldEditor.runtimeSlimeRules(a));
        // Asking again for a rule already in place returns a result with a message instead of
        // writing.
        assertEquals("选区已经使用此规则", WorldEditor.setSlimeChunks(a, o, Set.of(k(1, 2)), true, s -> {}).message());
        // Switching one chunk off keeps the other override.
        WorldEditor.setSlimeChunks(a, o, Set.of(k(1, 2)), false, s -> {});
        assertEquals(Map.of(k(1, 2), false, k(-3, 4), true), WorldEditor.runtimeSlimeRules(a));
        // Undo reverts only the latest rule edit, so (1, 2) is true again.
        WorldEditor.undoLatest(a, s -> {});
        assertEquals(Map.of(k(1, 2), true, k(-3, 4), true), WorldEditor.runtimeSlimeRules(a));
        // A nether dimension is refused with an IOException.
        fails("只修改主世界", () -> WorldEditor.setSlimeChunks(a, new WorldDimension("minecraft:the_nether", a.resolve("DIM-1")), Set.of(k(0, 0)), true, s -> {}));
    }

    /** Only the exact format is read: schema 1 as an integer, keys as "x,z", boolean values, no other keys. */
    @Test void rulesFileRejectsOtherSpellings() throws Exception {
        Path a = sample(dir);
        Files.createDirectories(SlimeRulesIO.file(a).getParent());
        // The rejected inputs are: schema written as 1.0, a key with no z part, a key with a
        // leading zero, a number where a boolean belongs, and an extra top-level key.
        for (String bad : List.of("{\"schema\":1.0,\"overrides\":{}}", "{\"schema\":1,\"overrides\":{\"3,\":true}}", "{\"schema\":1,\"overrides\":{\"03,4\":true}}",
                "{\"schema\":1,\"overrides\":{\"3,4\":1}}", "{\"schema\":1,\"overrides\":{},\"x\":1}")) {
            Files.writeString(SlimeRulesIO.file(a), bad);
            assertThrows(java.io.IOException.class, () -> SlimeRulesIO.read(a), bad);
        }
        // A negative x with a false value is accepted as written.
        Files.writeString(SlimeRulesIO.file(a), "{\"schema\":1,\"overrides\":{\"-3,4\":false}}");
        assertEquals(Map.of(k(-3, 4), false), SlimeRulesIO.read(a));
    }

    /** Pinned chunks for seed 42 near the origin and far out, where the int products overflow: a moved cast or parenthesis changes them. */
    @Test void slimeFormulaIsPinned() {
        var found = new StringBuilder();
        // Scans a 9-by-9 block of chunks around each centre and records the slime chunks in
        // x-then-z order.
        for (int[] c : new int[][] {{0, 0}, {100000, -100000}}) for (int x = c[0] - 4; x <= c[0] + 4; x++) for (int z = c[1] - 4; z <= c[1] + 4; z++) if (MapMetadata.slime(42, x, z)) found.append(x).append(',').append(z).append(' ');
        assertEquals("-3,-4 -3,1 -3,3 -2,-4 -2,-1 -2,1 1,-3 2,0 3,-3 4,-3 99996,-100001 99997,-99999 99998,-99996 99999,-99997 100000,-100003 100001,-100000 "
                + "100001,-99998 100002,-100004 100002,-99999 100002,-99997 100002,-99996 ", found.toString());
    }
}
