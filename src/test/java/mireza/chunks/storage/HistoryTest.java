/*
 * Checks undo and clearing of the history. Each undo restores one edit across every world it
 * touched and is never picked again. An undo is refused without writing anything when files
 * changed after the edit or the record is damaged. Clearing deletes the history folder, reports
 * its size, leaves the edits in place and leaves nothing to undo.
 */
package mireza.chunks.storage;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static mireza.chunks.storage.TestWorlds.*;
import static org.junit.jupiter.api.Assertions.*;

class HistoryTest {
    @TempDir Path dir;

    /** Each undo goes one edit further back, across every world the edit touched, and never redoes. */
    @Test void undoStepsBackOneEditAtATime() throws Exception {
        Path a = sample(dir), b = world(dir, "B", 7);
        var startA = files(a); var startB = files(b);
        // This move touches both A and B, so its record lists both worlds and its undo must
        // restore both.
        WorldEditor.edit(new EditRequest(a, overworld(a), b, overworld(b), Set.of(k(1, 0)), 0, 5, Mode.MOVE, false), s -> {});
        var movedA = files(a); var movedB = files(b);
        WorldEditor.edit(new EditRequest(a, overworld(a), a, overworld(a), Set.of(k(0, 0)), 0, 0, Mode.DELETE, false), s -> {});
        // The first undo takes back only the later delete, leaving both worlds as the move left
        // them.
        assertEquals("已恢复操作前文件", WorldEditor.undoLatest(a, s -> {}).message());
        assertEquals(movedA, files(a));
        assertEquals(movedB, files(b));
        WorldEditor.undoLatest(a, s -> {});
        assertEquals(startA, files(a));
        assertEquals(startB, files(b));
        // Both edits are now undone, and neither they nor the undo entries are offered again.
        fails("没有可撤销的操作", () -> WorldEditor.undoLatest(a, s -> {}));
    }

    @Test void undoRefusesFilesChangedSinceAndWritesNothing() throws Exception {
        Path a = sample(dir); var o = overworld(a);
        WorldEditor.edit(new EditRequest(a, o, a, o, Set.of(k(0, 0)), 0, 3, Mode.COPY, false), s -> {});
        // Chunk 5,5 falls in the same 32 by 32 region file as 0,3, so that file no longer matches
        // the hash recorded after the copy.
        chunk(a, 5, 5, 1, "minecraft:dirt");
        var before = files(a); var entries = names(a.resolve(".mireza-chunk-editor/history"));
        fails("文件在操作后已变化", () -> WorldEditor.undoLatest(a, s -> {}));
        assertEquals(before, files(a));
        // No new history entry appears, so the refused undo recorded nothing.
        assertEquals(entries, names(a.resolve(".mireza-chunk-editor/history")));
    }

    /** A record naming a file outside its worlds, or whose backup changed, is refused before anything is written. */
    @Test void undoRefusesADamagedRecord() throws Exception {
        Path a = sample(dir); var o = overworld(a);
        Path entry = WorldEditor.edit(new EditRequest(a, o, a, o, Set.of(k(0, 0)), 0, 0, Mode.DELETE, false), s -> {}).backupPath();
        var after = files(a);
        var p = EditJournal.manifest(entry);
        String path = p.getProperty("0.path");
        // Points the record at a file in world B, which is outside the only world this edit
        // recorded.
        p.setProperty("0.path", dir.toRealPath().resolve("B/region/r.0.0.mca").toString());
        try (var out = Files.newBufferedWriter(entry.resolve("manifest.properties"))) { p.store(out, null); }
        fails("不在存档内", () -> WorldEditor.undoLatest(a, s -> {}));
        p.setProperty("0.path", path);
        try (var out = Files.newBufferedWriter(entry.resolve("manifest.properties"))) { p.store(out, null); }
        // Backup 0 belongs to the first touched file; one byte breaks its recorded hash.
        Files.write(EditJournal.backup(entry, 0), new byte[] {1});
        fails("撤销副本缺失或已变化", () -> WorldEditor.undoLatest(a, s -> {}));
        assertEquals(after, files(a));
    }

    @Test void clearHistoryReportsTheBytesFreed() throws Exception {
        Path a = sample(dir); var o = overworld(a);
        var result = WorldEditor.edit(new EditRequest(a, o, a, o, Set.of(k(0, 0)), 0, 0, Mode.DELETE, false), s -> {});
        long size = WorldEditor.dataSize(a.resolve(".mireza-chunk-editor/history"));
        // The history holds the manifest and state beside the backups, so its size is at least the
        // reported backup bytes, which are positive because a region file was backed up.
        assertTrue(size >= result.backupBytes() && result.backupBytes() > 0);
        assertEquals(size, WorldEditor.clearHistory(a));
        assertFalse(Files.exists(a.resolve(".mireza-chunk-editor/history")));
        // Clearing the history keeps the edit: 0,0 stays deleted and can no longer be undone.
        assertNull(read(a, "region", 0, 0));
        fails("没有可撤销的操作", () -> WorldEditor.undoLatest(a, s -> {}));
    }
}
