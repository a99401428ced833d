/*
 * Holds a set of chunk keys copied into a temporary world directory with a region subfolder, and
 * turns them into copy or move edit requests for a paste location. request derives a chunk offset
 * that puts the selection's minimum x and z corner at the given chunk, checks the bounds, and
 * refuses once the clipboard is closed; moveRequest and destinations reuse it. markCut records the
 * world and dimension the chunks were cut from, and moveRequest uses them as the source. close
 * deletes the temporary directory, after which request and its callers throw.
 */
package mireza.chunks.storage;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.stream.Stream;

public final class ChunkClipboard implements AutoCloseable {
    private final Path world;
    private final Set<ChunkKey> keys;
    private final String label;
    private final String originDimensionId;
    /**
     * Null until markCut runs; isCut reports whether it has been set.
     */
    private Path cutWorld;
    private WorldDimension cutDimension;
    private boolean closed;

    public boolean isCut() {
        return cutWorld != null;
    }

    public void markCut(Path source, WorldDimension dim) {
        cutWorld = source;
        cutDimension = dim;
    }

    public Path cutWorld() {
        return cutWorld;
    }

    public WorldDimension cutDimension() {
        return cutDimension;
    }

    public EditRequest moveRequest(Path target, WorldDimension dim, int x, int z,
            boolean replace) throws IOException {
        // Delegates to request for the closed check, offset and bounds test; only its offsets are
        // kept.
        EditRequest r = request(target, dim, x, z, replace);
        return new EditRequest(cutWorld, cutDimension, target, dim, keys,
                r.offsetX(), r.offsetZ(), Mode.MOVE, replace);
    }

    private ChunkClipboard(Path world, String label, Set<ChunkKey> keys, String originDimensionId) {
        this.world = world;
        this.label = label;
        this.keys = keys;
        this.originDimensionId = originDimensionId;
    }

    static ChunkClipboard create(String label, Set<ChunkKey> keys) throws IOException {
        return create(label, keys, "minecraft:overworld");
    }

    static ChunkClipboard create(String label, Set<ChunkKey> keys,
            String originDimensionId) throws IOException {
        // Resolved to a real path so that the prefix check in close, made against the real temp
        // directory, matches.
        Path root = Files.createTempDirectory("mireza-chunk-clipboard-").toRealPath();
        Files.createDirectories(root.resolve("region"));
        return new ChunkClipboard(root, label, keys, originDimensionId);
    }

    public Path world() {
        return world;
    }

    public String label() {
        return label;
    }

    public Set<ChunkKey> keys() {
        return keys;
    }

    public WorldDimension dimension() {
        return new WorldDimension(originDimensionId, world);
    }

    public EditRequest request(Path target, WorldDimension dim, int x, int z,
            boolean replace) throws IOException {
        if (closed) {
            throw new IOException("剪贴板已关闭，请重新复制");
        }
        // The offset maps the smallest key coordinate to the target: keys with min x 3 pasted at x
        // 10 give dx 7. An empty key set makes orElseThrow fail.
        int dx = Math.subtractExact(
                x, keys.stream().mapToInt(ChunkKey::x).min().orElseThrow());
        int dz = Math.subtractExact(
                z, keys.stream().mapToInt(ChunkKey::z).min().orElseThrow());
        // Every destination chunk must stay inside the 30,000,000-block world limit.
        for (ChunkKey k : keys) {
            long tx = k.x() + (long) dx, tz = k.z() + (long) dz;
            // A chunk at 1,875,000 spans 30,000,000 blocks and passes; 1,875,001 gives 30,000,016
            // and is rejected.
            if (Math.abs(tx * 16L) > 30_000_000L || Math.abs(tz * 16L) > 30_000_000L) {
                throw new IOException("粘贴位置超出世界范围");
            }
        }
        return new EditRequest(world, dimension(), target, dim, keys, dx, dz,
                Mode.COPY, replace);
    }

    public Set<ChunkKey> destinations(Path target, WorldDimension dim, int x, int z)
            throws IOException {
        EditRequest r = request(target, dim, x, z, false);
        // Keeps the keys' iteration order in the result.
        LinkedHashSet<ChunkKey> result = new LinkedHashSet<>();
        for (ChunkKey k : keys) {
            result.add(new ChunkKey(Math.addExact(k.x(), r.offsetX()),
                    Math.addExact(k.z(), r.offsetZ())));
        }
        return result;
    }

    @Override
    public void close() throws IOException {
        if (closed) {
            return;
        }
        // Only delete a directory that is recognisably our own temp clipboard.
        if (!world.getFileName().toString().startsWith("mireza-chunk-clipboard-")
                || !world.startsWith(Path.of(System.getProperty("java.io.tmpdir")).toRealPath())) {
            throw new IOException("剪贴板临时目录不匹配");
        }
        try (Stream<Path> walk = Files.walk(world)) {
            // Reverse path order lists children before their parent directory, so each directory
            // is empty when it is deleted.
            for (Path p : walk.sorted(Comparator.reverseOrder()).toList()) {
                WorldEditor.safePath(world, p);
                Files.delete(p);
            }
        }
        // Set only after every delete succeeds, so a failed close can be retried.
        closed = true;
    }
}
