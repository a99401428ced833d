/*
 * Keeps a per-world JSON record of chunk load times in milliseconds, keyed by dimension id and
 * then by "x,z" chunk coordinates. read parses and validates the file, and encode writes the same
 * shape back. changes reads the source and target records and applies a copy, move or delete of
 * the selected chunks to copies of them. It then returns the new bytes only for files whose
 * contents would change, and leaves the writing to the caller.
 */
package mireza.chunks.storage;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public final class LoadTimesIO {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    public static Path file(Path world) {
        // The record sits at a fixed relative path inside the world folder, resolved from the
        // absolute, normalized world path.
        return world.toAbsolutePath().normalize().resolve(".mireza-chunk-editor/load-times.json");
    }

    public static Map<String, Map<String, Long>> read(Path world) throws IOException {
        Path file = file(world);
        check(world, file);
        LinkedHashMap<String, Map<String, Long>> result = new LinkedHashMap<>();
        // A missing file is not an error and reads as no records.
        if (!Files.exists(file)) return result;
        if (Files.size(file) > 64 * 1024 * 1024) throw new IOException("加载时长记录超过64MiB，未改写");
        try {
            // Gson's parse, cast and missing-member failures are RuntimeExceptions and are
            // rewrapped below as IOException. An absent schema member also lands there, as a
            // NullPointerException on the null it returns.
            JsonObject root = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
            if (root.get("schema").getAsInt() != 1) throw new IOException("不支持的加载时长记录版本");
            for (Map.Entry<String, JsonElement> dim : root.getAsJsonObject("dimensions").entrySet()) {
                LinkedHashMap<String, Long> times = new LinkedHashMap<>();
                for (Map.Entry<String, JsonElement> e : dim.getValue().getAsJsonObject().entrySet()) {
                    // Keys must be two optionally negative integers joined by a comma, which is
                    // the format key produces, e.g. "-3,7".
                    if (!e.getKey().matches("-?\\d+,-?\\d+")) throw new IOException("加载记录坐标格式错误");
                    long millis = e.getValue().getAsLong();
                    if (millis < 0) throw new IOException("加载记录时长为负数");
                    times.put(e.getKey(), millis);
                }
                result.put(dim.getKey(), times);
            }
            return result;
        } catch (RuntimeException e) {
            throw new IOException("无法读取加载时长记录，未修改存档", e);
        }
    }

    public static byte[] encode(Map<String, Map<String, Long>> dimensions) {
        JsonObject root = new JsonObject();
        root.addProperty("schema", 1);
        root.add("dimensions", GSON.toJsonTree(dimensions));
        return (GSON.toJson(root) + "\n").getBytes(StandardCharsets.UTF_8);
    }

    public static void check(Path world, Path file) throws IOException {
        WorldEditor.safePath(world, file);
    }

    public static String key(ChunkKey key) {
        return key.x() + "," + key.z();
    }

    public static Map<Path, byte[]> changes(EditRequest request) throws IOException {
        // Real paths make the same world reached by different spellings compare equal. DELETE has
        // no target world, so the source is used as the target.
        Path source = request.sourceWorld().toRealPath();
        Path target = request.mode() == Mode.DELETE ? source : request.targetWorld().toRealPath();
        Map<String, Map<String, Long>> sourceBefore = read(source);
        Map<String, Map<String, Long>> sourceAfter = copy(sourceBefore);
        // When source and target are one world, the target maps alias the source maps, so removals
        // and insertions land on a single map and in one file.
        Map<String, Map<String, Long>> targetBefore = source.equals(target) ? sourceBefore : read(target);
        Map<String, Map<String, Long>> targetAfter = source.equals(target) ? sourceAfter : copy(targetBefore);
        Map<String, Long> sourceTimes = sourceBefore.getOrDefault(request.sourceDimension().id(), Map.of());
        // Times are captured before any removal, so a move within one dimension still finds the
        // original values.
        HashMap<ChunkKey, Long> snapshot = new HashMap<>();
        for (ChunkKey key : request.selected()) {
            if (sourceTimes.containsKey(key(key))) snapshot.put(key, sourceTimes.get(key(key)));
        }
        if (request.mode() != Mode.COPY) {
            Map<String, Long> map = sourceAfter.get(request.sourceDimension().id());
            if (map != null) for (ChunkKey key : request.selected()) map.remove(key(key));
        }
        if (request.mode() != Mode.DELETE) {
            Map<String, Long> destination = targetAfter.computeIfAbsent(request.targetDimension().id(), k -> new LinkedHashMap<>());
            for (ChunkKey key : request.selected()) {
                // Math.addExact throws ArithmeticException if a shifted coordinate overflows int.
                ChunkKey shifted = new ChunkKey(Math.addExact(key.x(), request.offsetX()), Math.addExact(key.z(), request.offsetZ()));
                // A chunk with no recorded time clears any time already at its destination. For
                // example, a MOVE of (1,2) with offset (16,0) and a time of 500 removes "1,2" and
                // writes "17,2" as 500.
                if (snapshot.containsKey(key)) destination.put(key(shifted), snapshot.get(key));
                else destination.remove(key(shifted));
            }
        }
        LinkedHashMap<Path, byte[]> updates = new LinkedHashMap<>();
        // Only changed files are returned, source first. When source and target are the same
        // world, only the source entry can appear.
        if (!sourceBefore.equals(sourceAfter)) updates.put(file(source), encode(sourceAfter));
        if (!source.equals(target) && !targetBefore.equals(targetAfter)) updates.put(file(target), encode(targetAfter));
        return updates;
    }

    /**
     * Inner maps are copied too, so edits to the after maps leave the before maps intact for the
     * equality checks.
     */
    private static Map<String, Map<String, Long>> copy(Map<String, Map<String, Long>> original) {
        LinkedHashMap<String, Map<String, Long>> map = new LinkedHashMap<>();
        original.forEach((k, v) -> map.put(k, new LinkedHashMap<>(v)));
        return map;
    }
}
