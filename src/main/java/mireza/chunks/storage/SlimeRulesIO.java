/*
 * Loads and saves per-chunk boolean overrides as JSON whose root has exactly the keys schema (the
 * number 1) and overrides (an object mapping coordinate strings to booleans). read and encode both
 * enforce the 16 MiB cap, and read turns every parse or format error into an IOException. stamp
 * fingerprints the file's attributes without reading it.
 */
package mireza.chunks.storage;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;

/**
 * Rules are stored as JSON in the world's .mireza-chunk-editor folder. The 16 MiB limit applies to
 * both reading and writing.
 */
public final class SlimeRulesIO {
    private static final int MAX_BYTES = 16 * 1024 * 1024;
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private SlimeRulesIO() {}

    public static Path file(Path world) {
        // The path is made absolute and normalized before resolving, so it is the same for
        // relative and absolute world arguments.
        return world.toAbsolutePath().normalize().resolve(".mireza-chunk-editor/slime-chunks.json");
    }

    /**
     * The stamp joins size, modification time and file key, read without following symbolic links;
     * an absent file gives "MISSING", so equal stamps mean those attributes are unchanged.
     */
    public static String stamp(Path world) throws IOException {
        Path path = file(world);
        WorldEditor.safePath(world, path);
        try {
            BasicFileAttributes attributes = Files.readAttributes(
                    path, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
            return attributes.size() + ":" + attributes.lastModifiedTime() + ":" + attributes.fileKey();
        } catch (NoSuchFileException missing) {
            return "MISSING";
        }
    }

    public static Map<ChunkKey, Boolean> read(Path world) throws IOException {
        Path path = file(world);
        WorldEditor.safePath(world, path);
        if (!Files.exists(path)) return Map.of();
        byte[] data;
        // 流读取要多探测一个字节以证明文件确实超过上限，不能只读 MAX_BYTES 导致超大文件被误判为合法。
        try (InputStream in = Files.newInputStream(path)) {
            data = in.readNBytes(MAX_BYTES + 1);
        }
        if (data.length > MAX_BYTES)
            throw new IOException("史莱姆区块规则超过16MiB，未修改存档");
        try {
            JsonObject root = JsonParser.parseString(
                    new String(data, StandardCharsets.UTF_8)).getAsJsonObject();
            // The schema value must be a JSON number whose text is exactly "1", so 1.0 or the
            // string "1" is rejected.
            if (!root.keySet().equals(Set.of("schema", "overrides"))
                    || !root.get("schema").getAsJsonPrimitive().isNumber()
                    || !root.get("schema").getAsString().equals("1"))
                throw new IOException("不支持的史莱姆区块规则格式");
            HashMap<ChunkKey, Boolean> result = new HashMap<>();
            for (Map.Entry<String, JsonElement> e : root.getAsJsonObject("overrides").entrySet()) {
                // The limit of -1 keeps trailing empty parts, so "3," splits into two parts and
                // then fails in parseInt instead of passing the length check.
                String[] parts = e.getKey().split(",", -1);
                if (parts.length != 2) throw new IOException("史莱姆区块规则坐标格式错误");
                ChunkKey key = new ChunkKey(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]));
                // The key must match LoadTimesIO.key of the parsed coordinates exactly, so only
                // that spelling is accepted; values must be JSON booleans.
                if (!e.getKey().equals(LoadTimesIO.key(key)) || !e.getValue().isJsonPrimitive()
                        || !e.getValue().getAsJsonPrimitive().isBoolean())
                    throw new IOException("史莱姆区块规则坐标或开关格式错误");
                result.put(key, e.getValue().getAsBoolean());
            }
            // The returned map cannot be modified by callers.
            return Map.copyOf(result);
        } catch (RuntimeException error) {
            throw new IOException("史莱姆区块规则损坏，未修改存档", error);
        }
    }

    public static byte[] encode(Map<ChunkKey, Boolean> rules) throws IOException {
        // Sorting keys as strings makes the output order stable; a null value fails with a
        // NullPointerException before any JSON is built.
        TreeMap<String, Boolean> entries = new TreeMap<>();
        rules.forEach((k, v) -> entries.put(LoadTimesIO.key(k), Objects.requireNonNull(v)));
        JsonObject root = new JsonObject();
        root.addProperty("schema", 1);
        root.add("overrides", GSON.toJsonTree(entries));
        // The trailing newline is included in the size checked against the cap.
        byte[] data = (GSON.toJson(root) + "\n").getBytes(StandardCharsets.UTF_8);
        if (data.length > MAX_BYTES) throw new IOException("史莱姆区块规则超过16MiB，未修改存档");
        return data;
    }
}
