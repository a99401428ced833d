package mireza.chunks.storage;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.function.Consumer;

/**
 * One edit is one transaction. Its entry under world/.mireza-chunk-editor/history/<millis>-<n>
 * holds a backup of every touched file and the manifest, and its state file goes PENDING, then
 * COMMITTED (or RESTORED for an undo, ROLLED_BACK after a failure). While PENDING, every touched
 * world has a pointer .mireza-chunk-editor/pending/<entry> naming it, so recovering any of them
 * finds the edit.
 */
final class EditTransactions {
    private EditTransactions() {}

    private static final String MISSING = "MISSING";
    private static long lastId;

    static OperationResult commit(Path world, Set<Path> worlds, Map<Path, byte[]> changes, int count, Consumer<String> progress) throws IOException {
        return apply(world, worlds, changes, count, progress, "COMMITTED");
    }

    /**
     * The undone entry's state becomes UNDONE inside the same transaction, so a rollback makes it
     * COMMITTED again. The undo's own entry ends RESTORED: neither is picked by the next undo.
     */
    static OperationResult commitUndo(Path world, Set<Path> worlds, Map<Path, byte[]> changes, int chunks, Consumer<String> progress, Path latest) throws IOException {
        var all = new LinkedHashMap<>(changes); all.put(latest.resolve("state"), bytes("UNDONE"));
        return apply(world, worlds, all, chunks, progress, "RESTORED");
    }

    private static OperationResult apply(Path world, Set<Path> worlds, Map<Path, byte[]> changes, int count, Consumer<String> progress, String done) throws IOException {
        world = world.toRealPath();
        var touched = new LinkedHashSet<Path>(); for (Path w : worlds) touched.add(w.toRealPath()); touched.add(world);
        var files = new LinkedHashMap<Path, byte[]>(); for (var e : changes.entrySet()) files.put(real(e.getKey()), e.getValue());
        progress.accept("创建撤销副本");
        Path entry = newEntry(world);
        long before = 0, after = 0; int i = 0;
        Files.createDirectories(entry.resolve("backup"));
        for (var e : files.entrySet()) {
            if (Files.exists(e.getKey())) { Files.copy(e.getKey(), EditJournal.backup(entry, i)); before += Files.size(e.getKey()); }
            if (e.getValue() != null) after += e.getValue().length;
            i++;
        }
        EditJournal.write(entry, touched, files, count);
        write(entry.resolve("state"), bytes("PENDING"));
        try {
            for (Path w : touched) write(pointer(w, entry), bytes(entry.toString()));
            for (var e : files.entrySet()) {
                progress.accept("写入 " + e.getKey().getFileName());
                if (e.getValue() == null) Files.deleteIfExists(e.getKey()); else write(e.getKey(), e.getValue());
            }
            write(entry.resolve("state"), bytes(done));
        } catch (IOException | RuntimeException e) {
            // Puts every file back from the backup; if that fails too, the pointers stay for recover.
            try { rollback(entry, EditJournal.manifest(entry)); finish(entry, touched); } catch (IOException | RuntimeException r) { e.addSuppressed(r); }
            throw e;
        }
        finish(entry, touched);
        progress.accept("操作完成");
        return new OperationResult("已处理 " + count + " 个区块", count, before, after, WorldEditor.dataSize(entry), entry);
    }

    /**
     * Rolls back every edit left PENDING that touched this world. Nothing pending costs one
     * folder check. A damaged record throws a RuntimeException and is left as it is.
     */
    static void recover(Path world) throws IOException {
        Path real = world.toRealPath(), pending = real.resolve(".mireza-chunk-editor/pending");
        if (!Files.isDirectory(pending)) return;
        WorldEditor.safePath(real, pending);
        for (Path pointer : pointers(pending)) {
            Path entry; Properties p; Set<Path> worlds;
            try { entry = Path.of(Files.readString(pointer)); p = EditJournal.manifest(entry); worlds = EditJournal.manifestWorlds(p); }
            catch (IOException e) { throw new UncheckedIOException(e); }
            worlds.add(real);
            try (var locks = WorldEditor.lockWorldsRaw(worlds.toArray(Path[]::new))) {
                // Another process may have finished it while the locks were free.
                if (!Files.exists(pointer)) continue;
                String state = Files.exists(entry.resolve("state")) ? Files.readString(entry.resolve("state")) : "";
                if (state.equals("PENDING")) {
                    try { EditJournal.validateManifest(entry, p); } catch (IOException e) { throw new UncheckedIOException(e); }
                    rollback(entry, p);
                } else if (!List.of("COMMITTED", "RESTORED", "UNDONE", "ROLLED_BACK").contains(state)) throw new IllegalStateException("未知的编辑记录状态：" + entry);
                finish(entry, worlds);
            }
        }
    }

    /** Refuses a world with a pending edit, so nothing reads it half written. */
    static void requireClean(Path realWorld) throws IOException {
        Path pending = realWorld.resolve(".mireza-chunk-editor/pending");
        if (Files.isDirectory(pending) && !pointers(pending).isEmpty()) throw new IOException("存档有未完成的区块编辑，请先恢复后再操作：" + realWorld.getFileName());
    }

    /** A leftover .tmp is a pointer never moved into place: its edit wrote nothing yet. */
    private static List<Path> pointers(Path pending) throws IOException {
        try (var list = Files.list(pending)) { return list.filter(p -> !p.getFileName().toString().endsWith(".tmp")).toList(); }
    }

    private static void rollback(Path entry, Properties p) throws IOException {
        for (var e : EditJournal.restoreChanges(entry, p).entrySet()) if (e.getValue() == null) Files.deleteIfExists(e.getKey()); else write(e.getKey(), e.getValue());
        write(entry.resolve("state"), bytes("ROLLED_BACK"));
    }

    private static void finish(Path entry, Set<Path> worlds) throws IOException { for (Path w : worlds) Files.deleteIfExists(pointer(w, entry)); }

    private static Path pointer(Path world, Path entry) { return world.resolve(".mireza-chunk-editor/pending").resolve(entry.getFileName().toString()); }

    /** Names sort in creation order: zero-padded millis, then a counter for entries in one millisecond. */
    private static synchronized Path newEntry(Path world) throws IOException {
        Path history = world.resolve(".mireza-chunk-editor/history");
        WorldEditor.safePath(world, history); Files.createDirectories(history);
        while (true) {
            lastId = Math.max(lastId + 1, System.currentTimeMillis() * 1000);
            try { return Files.createDirectory(history.resolve(String.format("%015d-%03d", lastId / 1000, lastId % 1000))); }
            catch (FileAlreadyExistsException taken) {}
        }
    }

    /** Real path of a file that may not exist yet: its nearest existing folder is resolved. */
    private static Path real(Path path) throws IOException {
        path = path.toAbsolutePath().normalize();
        Path existing = path; while (!Files.exists(existing)) existing = existing.getParent();
        return existing.toRealPath().resolve(existing.relativize(path));
    }

    /** Writes a temporary file beside the target and moves it over, so a file is never half written. */
    static void write(Path file, byte[] data) throws IOException {
        Files.createDirectories(file.getParent());
        Path temp = file.resolveSibling(file.getFileName() + ".tmp");
        Files.write(temp, data);
        Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    /** SHA-256 of the file's content in hex, or MISSING when there is no file. */
    static String hash(Path file) throws IOException {
        if (!Files.exists(file)) return MISSING;
        MessageDigest digest = sha256();
        try (InputStream in = Files.newInputStream(file)) { byte[] buffer = new byte[65536]; for (int n; (n = in.read(buffer)) > 0; ) digest.update(buffer, 0, n); }
        return HexFormat.of().formatHex(digest.digest());
    }

    static String hash(byte[] data) { return data == null ? MISSING : HexFormat.of().formatHex(sha256().digest(data)); }

    private static MessageDigest sha256() { try { return MessageDigest.getInstance("SHA-256"); } catch (NoSuchAlgorithmException e) { throw new IllegalStateException(e); } }

    private static byte[] bytes(String text) { return text.getBytes(StandardCharsets.UTF_8); }
}
