/*
 * Keeps one terrain snapshot per world and dimension key within a byte budget, so that project can
 * rebuild a ScanResult for any MapView. A caller opens a Build with begin, adds chunks through
 * capture, and seals it with finish, which turns it into a Snapshot. An over-budget capture or a
 * call to abort drops the build instead. Open builds and finished snapshots are charged to one
 * shared used counter. When a new reservation does not fit, finished snapshots are evicted least
 * recently used first. All state changes happen under the instance lock.
 */
package mireza.chunks.storage;

import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A compact, byte-limited snapshot of the tracked dimension's columns.
 *
 * Every snapshot stores only the section Y, packed block/biome indices and a
 * palette deduplicated inside the snapshot. Memory is reserved against the
 * limit before a build or chunk is admitted; older snapshots are evicted
 * least-recently-used first to make room.
 */
public final class TerrainCache {
    /**
     * Upper bound for the heap-derived default budget: 2 GiB.
     */
    private static final long MAXIMUM_DEFAULT_LIMIT = 2L * 1024 * 1024 * 1024;
    // Estimated fixed cost of a snapshot and the cost of each interned string.
    private static final int SNAPSHOT_BASE_BYTES = 384;
    private static final int SNAPSHOT_STRING_BYTES = 112;

    private final long limit;
    /**
     * Bytes reserved by finished snapshots plus open builds. It never exceeds limit, because every
     * reservation is checked against limit - used first.
     */
    private long used;

    public TerrainCache() {
        this(defaultLimit(Runtime.getRuntime().maxMemory()));
    }

    /**
     * One eighth of the heap, capped at 2 GiB. A 4 GiB heap gives 512 MiB, and a 32 GiB heap hits
     * the 2 GiB cap.
     */
    static long defaultLimit(long maximumHeap) {
        return Math.max(0L, Math.min(MAXIMUM_DEFAULT_LIMIT, maximumHeap / 8L));
    }

    public TerrainCache(long maximumBytes) {
        if (maximumBytes < 0) throw new IllegalArgumentException("negative terrain cache budget");
        limit = maximumBytes;
    }

    public synchronized long usedBytes() { return used; }
    public long limitBytes() { return limit; }
    public synchronized int snapshotCount() { return snapshots.size(); }

    /**
     * Each open build is also deactivated, so later capture or finish calls on it return without
     * touching the reset counter.
     */
    public synchronized void clear() {
        snapshots.clear();
        for (Build build : List.copyOf(builds)) {
            build.active = false;
            build.chunks.clear();
            build.strings.clear();
            build.bytes = 0;
            builds.remove(build);
        }
        used = 0;
    }

    private static Key key(Path world, WorldDimension dim) {
        // Paths are made absolute and normalized, so two spellings of the same directory produce
        // equal keys.
        return new Key(world.toAbsolutePath().normalize(), dim.id(), dim.root().toAbsolutePath().normalize());
    }

    synchronized Build begin(Path world, WorldDimension dim, String stamp) {
        Key key = key(world, dim);
        // Any open build and any finished snapshot for the same key are dropped first, so their
        // bytes are released before the new reservation.
        for (Build pending : List.copyOf(builds)) if (pending.key.equals(key)) abort(pending);
        Snapshot previous = snapshots.remove(key);
        if (previous != null) used -= previous.bytes;
        Build build = new Build(key, stamp);
        // Fixed cost plus two bytes per character of the key strings and stamp. For example, a
        // 10-char stamp, 20-char world path, 19-char id and 20-char root give 384 + 2*69 = 522.
        long base = SNAPSHOT_BASE_BYTES + 2L * (stamp.length()
                + key.world.toString().length() + key.dimension.length() + key.root.toString().length());
        while (base > limit - used && !snapshots.isEmpty()) used -= snapshots.pollFirstEntry().getValue().bytes;
        // If the base cannot fit even with no snapshots left, the build is returned inactive and
        // unregistered, so every later call on it is a no-op.
        if (base > limit - used) { build.active = false; return build; }
        build.bytes = base;
        used += base;
        builds.add(build);
        return build;
    }

    synchronized void abort(Build build) {
        // The active flag makes repeated abort calls, and aborts after finish or clear, harmless.
        if (build == null || !build.active) return;
        build.active = false;
        used -= build.bytes;
        build.bytes = 0;
        build.chunks.clear();
        build.strings.clear();
        builds.remove(build);
    }

    synchronized void capture(Build build, ChunkKey key, TerrainData terrain, ChunkInfo info) {
        if (build == null || !build.active) return;
        // Only strings not yet interned in this build are charged.
        Set<String> missing = terrain.missingStrings(build.strings);
        long bytes = terrain.structuralBytes();
        for (String value : missing) bytes += SNAPSHOT_STRING_BYTES + 2L * value.length();
        // A chunk that could never fit beside the build's own bytes, or a chunk key captured
        // twice, cancels the whole build rather than leaving a partial snapshot.
        if (bytes > limit - build.bytes || build.chunks.containsKey(key)) { abort(build); return; }
        while (bytes > limit - used && !snapshots.isEmpty()) used -= snapshots.pollFirstEntry().getValue().bytes;
        if (bytes > limit - used) { abort(build); return; }
        used += bytes;
        build.bytes += bytes;
        try {
            // Strings are interned before the copy because copy(strings) requires every palette
            // name to be present in the map.
            for (String value : missing) build.strings.put(value, value);
            build.chunks.put(key, new Chunk(terrain.copy(build.strings), info.inhabitedTicks(), info.storedBytes(), info.sectorBytes()));
        } catch (RuntimeException error) {
            // Releases the reservation and clears the build before the error propagates.
            abort(build);
            throw error;
        }
    }

    synchronized void finish(Build build, ScanResult result) {
        if (build == null || !build.active) return;
        // Replace scan-time metadata with its final value.
        if (!build.chunks.keySet().equals(result.chunks().keySet())) { abort(build); return; }
        for (ChunkInfo info : result.chunks().values()) {
            // Removing and re-putting each entry also reorders the linked map to the result's
            // iteration order.
            Chunk chunk = build.chunks.remove(info.key());
            build.chunks.put(info.key(), new Chunk(chunk.terrain(), info.inhabitedTicks(), info.storedBytes(), info.sectorBytes()));
        }
        // The put places the snapshot at the most recently used end of the access-ordered map.
        snapshots.put(build.key, new Snapshot(build.stamp, Collections.unmodifiableMap(build.chunks), build.bytes,
                result.regionBytes(), result.relatedBytes(), result.minY(), result.maxY()));
        build.active = false;
        build.strings.clear();
        builds.remove(build);
    }

    synchronized ScanResult project(Path world, WorldDimension dim, String stamp, MapView view) {
        Key key = key(world, dim);
        // This lookup counts as an access, which protects the snapshot from eviction for longer.
        Snapshot snapshot = snapshots.get(key);
        if (snapshot == null) return null;
        // A stamp mismatch means the snapshot is stale, so it is discarded, its bytes are
        // released, and null tells the caller to rescan.
        if (!snapshot.stamp.equals(stamp)) { snapshots.remove(key); used -= snapshot.bytes; return null; }
        LinkedHashMap<ChunkKey, ChunkInfo> chunks = new LinkedHashMap<>();
        for (Map.Entry<ChunkKey, Chunk> entry : snapshot.chunks.entrySet()) {
            Chunk chunk = entry.getValue();
            Surface.Preview image = chunk.terrain.project(view);
            chunks.put(entry.getKey(), new ChunkInfo(entry.getKey(), chunk.ticks, chunk.stored, chunk.sectors,
                    image.colors(), image.biomes(), image.blocks(), image.ys()));
        }
        return new ScanResult(Collections.unmodifiableMap(chunks), snapshot.regions, snapshot.related, snapshot.minY, snapshot.maxY);
    }

    private record Key(Path world, String dimension, Path root) {}
    private record Chunk(TerrainData terrain, long ticks, long stored, long sectors) {}
    private record Snapshot(String stamp, Map<ChunkKey, Chunk> chunks, long bytes, long regions, long related, int minY, int maxY) {}
    static final class Build {
        private final Key key;
        private final String stamp;
        private final Map<ChunkKey, Chunk> chunks = new LinkedHashMap<>();
        private final Map<String, String> strings = new HashMap<>();
        private long bytes;
        private boolean active = true;
        private Build(Key key, String stamp) { this.key = key; this.stamp = stamp; }
    }
    /**
     * Access-ordered, so pollFirstEntry removes the least recently used snapshot.
     */
    private final LinkedHashMap<Key, Snapshot> snapshots = new LinkedHashMap<>(4, 0.75f, true);
    /**
     * Identity-based, so builds are matched by reference rather than by field values.
     */
    private final Set<Build> builds = Collections.newSetFromMap(new IdentityHashMap<>());
}
