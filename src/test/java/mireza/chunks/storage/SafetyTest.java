/*
 * Checks that every edit runs as a journaled transaction with an undo copy. A write that fails
 * mid-edit restores both worlds. An edit cut off by an Error is left pending until the next
 * operation on either world rolls it back. A held session.lock blocks both edits and recovery, and
 * a damaged recovery record is reported while files stay as they are. Progress callbacks double as
 * fault injection: failAt counts messages that start with the write prefix and throws at the n-th
 * one, and files() hashes let a test compare whole worlds before and after.
 */
package mireza.chunks.storage;

import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static mireza.chunks.storage.TestWorlds.*;
import static org.junit.jupiter.api.Assertions.*;

class SafetyTest {
    @TempDir Path dir;

    /** Fails with the given throwable just before the n-th file is written. */
    static Consumer<String> failAt(int n, Throwable failure) {
        // A one-element array lets the lambda keep a mutable count across calls.
        int[] writes = {0};
        // An Error is rethrown as it is; any other failure must be a RuntimeException, because the
        // cast rejects checked exceptions.
        return s -> { if (s.startsWith("写入") && ++writes[0] == n) { if (failure instanceof Error e) throw e; throw (RuntimeException) failure; } };
    }

    /**
     * The MOVE request shared by the crash, failure and damaged-record tests, with chunk (0, 0) of
     * A's overworld as the only selected chunk.
     */
    static EditRequest moveToB(Path a, Path b) { return new EditRequest(a, overworld(a), b, overworld(b), Set.of(k(0, 0)), 3, 0, Mode.MOVE, false); }

    /** Leaves the A to B move cut off after its first file, as a killed process would. */
    static void crash(Path a, Path b) { assertThrows(Error.class, () -> WorldEditor.edit(moveToB(a, b), failAt(2, new Error("killed")))); }

    @Test void anEditIsOneTransactionWithABackup() throws Exception {
        Path a = sample(dir); var o = overworld(a);
        var before = new java.util.HashMap<Path, byte[]>();
        // Keys are real paths so they compare equal to the keys restoreChanges returns.
        for (String kind : WorldEditor.KINDS) before.put(regionFile(a, kind, k(0, 0)).toRealPath(), Files.readAllBytes(regionFile(a, kind, k(0, 0))));
        before.put(LoadTimesIO.file(a).toRealPath(), Files.readAllBytes(LoadTimesIO.file(a)));
        var progress = new ArrayList<String>();
        // Source and target are the same world here, so one DELETE touches three region files plus
        // the load-times file.
        var result = WorldEditor.edit(new EditRequest(a, o, a, o, Set.of(k(0, 0)), 0, 0, Mode.DELETE, false), progress::add);
        Path entry = result.backupPath();
        // The journal entry's state file reads COMMITTED only once the whole edit has finished.
        assertEquals("COMMITTED", Files.readString(entry.resolve("state")));
        // The undo copy is the first progress step, so it exists before any save file is written.
        assertEquals("创建撤销副本", progress.get(0));
        // restoreChanges maps each changed file to its saved bytes; it must cover exactly the four
        // files recorded above, byte for byte.
        var restore = EditJournal.restoreChanges(entry, EditJournal.manifest(entry));
        assertEquals(before.keySet(), restore.keySet());
        for (var e : before.entrySet()) assertArrayEquals(e.getValue(), restore.get(e.getKey()));
        // beforeBytes is the sum of those four original sizes.
        assertEquals(before.values().stream().mapToLong(v -> v.length).sum(), result.beforeBytes());
        long after = 0; for (String kind : WorldEditor.KINDS) after += Files.size(regionFile(a, kind, k(0, 0)));
        assertEquals(after + Files.size(LoadTimesIO.file(a)), result.afterBytes());
        assertEquals(WorldEditor.dataSize(entry), result.backupBytes());
        // A committed edit leaves no pending pointer behind.
        assertEquals(List.of(), names(a.resolve(".mireza-chunk-editor/pending")));
    }

    @Test void aFailedWriteIsPutBack() throws Exception {
        Path a = sample(dir), b = world(dir, "B", 7);
        var startA = files(a); var startB = files(b);
        // failAt(4, ...) lets three writes through and fails the fourth; both worlds must still
        // hash exactly as they did at the start.
        assertThrows(IllegalStateException.class, () -> WorldEditor.edit(moveToB(a, b), failAt(4, new IllegalStateException("disk full"))));
        assertEquals(startA, files(a));
        assertEquals(startB, files(b));
        assertEquals(List.of(), names(a.resolve(".mireza-chunk-editor/pending")));
        assertEquals(List.of(), names(b.resolve(".mireza-chunk-editor/pending")));
    }

    /** A cut-off edit blocks reads and is rolled back by the next operation on any world it touched. */
    @Test void aCutOffEditIsRolledBackFromAnyWorldItTouched() throws Exception {
        Path a = sample(dir), b = world(dir, "B", 7);
        var startA = files(a); var startB = files(b);
        crash(a, b);
        // A changed A proves the crash happened after some files were written.
        assertNotEquals(startA, files(a));
        // B holds no changed files yet is still blocked, because the pending edit also touched B.
        fails("未完成的区块编辑", () -> WorldEditor.runtimeSlimeRules(b));
        // A scan of B is enough to roll back the changes in A as well.
        WorldEditor.scan(b, overworld(b), s -> {});
        assertEquals(startA, files(a));
        assertEquals(startB, files(b));
        assertEquals(List.of(), names(a.resolve(".mireza-chunk-editor/pending")));
        // A rolled-back edit leaves no undo entry behind.
        fails("没有可撤销的操作", () -> WorldEditor.undoLatest(a, s -> {}));
    }

    /** While the game holds session.lock nothing is edited or recovered; recovery runs once it is free. */
    @Test void aHeldSessionLockIsRefused() throws Exception {
        Path a = sample(dir), b = world(dir, "B", 7);
        var startA = files(a);
        crash(a, b);
        var crashed = files(a);
        // An OS file lock on session.lock stands in for the running game holding the world.
        try (var channel = FileChannel.open(a.resolve("session.lock"), StandardOpenOption.CREATE, StandardOpenOption.WRITE); var lock = channel.lock()) {
            // Both the explicit recovery and a scan of the other world are refused while the lock
            // is held.
            fails("存档正被游戏或编辑器占用", () -> WorldEditor.recover(a));
            fails("存档正被游戏或编辑器占用", () -> WorldEditor.scan(b, overworld(b), s -> {}));
            assertEquals(crashed, files(a));
        }
        // Once the lock is released, the same recovery call restores A.
        WorldEditor.recover(a);
        assertEquals(startA, files(a));
    }

    @Test void aDamagedRecordIsLeftAloneAndReported() throws Exception {
        Path a = sample(dir), b = world(dir, "B", 7);
        crash(a, b);
        var crashed = files(a);
        // The pending folder holds one pointer file whose text is the path of the journal entry.
        Path pointer = a.resolve(".mireza-chunk-editor/pending").resolve(names(a.resolve(".mireza-chunk-editor/pending")).get(0));
        // Backup number 0 of that entry is overwritten with a single byte so it no longer matches
        // its record.
        Path backup = EditJournal.backup(Path.of(Files.readString(pointer)), 0);
        Files.write(backup, new byte[] {1});
        fails("区块恢复记录损坏", () -> WorldEditor.recover(b));
        // A new edit is refused too, and neither the world nor the record is removed.
        fails("区块恢复记录损坏", () -> WorldEditor.edit(moveToB(a, b), s -> {}));
        assertEquals(crashed, files(a));
        assertTrue(Files.exists(backup) && Files.exists(pointer));
        // A pointer naming a folder that does not exist is also reported as damaged.
        Files.writeString(pointer, dir.resolve("gone").toString());
        fails("区块恢复记录损坏", () -> WorldEditor.recover(a));
    }
}
