package mireza.chunks.storage;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * The manifest of one history entry: worlds (world.j), the touched files (i.path, i.existed,
 * i.backuphash, i.afterhash, kept in backup/i when the file existed), their count and the chunk
 * count. Paths are absolute real paths.
 */
final class EditJournal {
    private EditJournal() {}

    static Path backup(Path entry, int i) { return entry.resolve("backup").resolve(Integer.toString(i)); }

    /** Backups must already be in place: a file existed before the edit exactly when its backup exists. */
    static void write(Path entry, Set<Path> worlds, Map<Path, byte[]> files, int chunks) throws IOException {
        var p = new Properties();
        int j = 0; for (Path w : worlds) p.setProperty("world." + j++, w.toString());
        p.setProperty("worlds", Integer.toString(j));
        int i = 0;
        for (var e : files.entrySet()) {
            boolean existed = Files.exists(backup(entry, i));
            p.setProperty(i + ".path", e.getKey().toString());
            p.setProperty(i + ".existed", Boolean.toString(existed));
            if (existed) p.setProperty(i + ".backuphash", EditTransactions.hash(backup(entry, i)));
            p.setProperty(i + ".afterhash", EditTransactions.hash(e.getValue()));
            i++;
        }
        p.setProperty("count", Integer.toString(i));
        p.setProperty("chunks", Integer.toString(chunks));
        var text = new StringWriter(); p.store(text, null);
        EditTransactions.write(entry.resolve("manifest.properties"), text.toString().getBytes(StandardCharsets.UTF_8));
    }

    static Properties manifest(Path entry) throws IOException {
        Path file = entry.resolve("manifest.properties");
        if (!Files.isRegularFile(file)) throw new IOException("撤销记录缺失：" + entry.getFileName());
        var p = new Properties(); p.load(new StringReader(Files.readString(file))); return p;
    }

    /** Modifiable, so callers may add the world they act on. */
    static Set<Path> manifestWorlds(Properties p) throws IOException {
        try {
            var worlds = new LinkedHashSet<Path>();
            for (int j = 0, n = Integer.parseInt(p.getProperty("worlds")); j < n; j++) {
                Path w = Path.of(p.getProperty("world." + j));
                if (!w.isAbsolute()) throw new IOException("撤销记录的存档路径无效：" + w);
                worlds.add(w);
            }
            return worlds;
        } catch (RuntimeException e) { throw new IOException("撤销记录损坏，未恢复", e); }
    }

    /**
     * Every file must lie inside one of the entry's worlds (no links on the way), and every backup
     * must still hash to the value recorded when it was made.
     */
    static void validateManifest(Path entry, Properties p) throws IOException {
        Set<Path> worlds = manifestWorlds(p);
        try {
            Integer.parseInt(p.getProperty("chunks"));
            for (int i = 0, n = Integer.parseInt(p.getProperty("count")); i < n; i++) {
                Path path = Path.of(p.getProperty(i + ".path"));
                boolean inside = false;
                for (Path w : worlds) try { if (path.isAbsolute() && path.startsWith(w)) { WorldEditor.safePath(w, path); inside = true; } } catch (IOException outside) {}
                if (!inside) throw new IOException("撤销记录的文件不在存档内：" + path);
                String existed = p.getProperty(i + ".existed");
                if (p.getProperty(i + ".afterhash") == null || !existed.equals("true") && !existed.equals("false")) throw new IOException("撤销记录损坏，未恢复");
                if (existed.equals("true") && !EditTransactions.hash(backup(entry, i)).equals(p.getProperty(i + ".backuphash"))) throw new IOException("撤销副本缺失或已变化，未恢复：" + path.getFileName());
            }
        } catch (RuntimeException e) { throw new IOException("撤销记录损坏，未恢复", e); }
    }

    /** Each file's content before the edit, or null where it did not exist then. */
    static Map<Path, byte[]> restoreChanges(Path entry, Properties p) throws IOException {
        var out = new LinkedHashMap<Path, byte[]>();
        for (int i = 0, n = Integer.parseInt(p.getProperty("count")); i < n; i++) {
            byte[] before = null;
            if (p.getProperty(i + ".existed").equals("true")) {
                before = Files.readAllBytes(backup(entry, i));
                // Checked again on the bytes actually read, since validation ran before the locks.
                if (!EditTransactions.hash(before).equals(p.getProperty(i + ".backuphash"))) throw new IOException("撤销副本已变化，未恢复");
            }
            out.put(Path.of(p.getProperty(i + ".path")), before);
        }
        return out;
    }
}
