/*
 * Finds the dimension folders of a Minecraft world save and edits chunks across its region,
 * entities and poi files: copy, move, delete, paste or move from a clipboard, and delete chunks
 * with low inhabited time. It also changes slime-chunk rules and undoes or clears edit history,
 * and hands terrain scanning to WorldScanner. Each public operation first runs recovery, then
 * takes exclusive session.lock locks on every world involved, then requires that no unfinished
 * transaction remains. Edits load region files into a RegionCache, change chunk slots in memory
 * and pass the encoded file bytes to EditTransactions for one commit. Path checks refuse symbolic
 * links and paths outside the world before any file is read.
 */
package mireza.chunks.storage;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.regex.Pattern;
import java.util.stream.Stream;

public final class WorldEditor {
    private WorldEditor() {}

    /**
     * Every chunk operation repeats over these three folders, so a chunk's terrain, entities and
     * points of interest are captured, removed and written together.
     */
    static final List<String> KINDS = List.of("region", "entities", "poi");
    /**
     * Groups 1 and 2 capture the signed region coordinates, so "r.-1.2.mca" gives -1 and 2.
     */
    static final Pattern REGION = Pattern.compile("r\\.(-?\\d+)\\.(-?\\d+)\\.mca");

    public static List<WorldDimension> dimensions(Path world) throws IOException {
        // Works on the real path, so dimension roots and the later relativize calls share one
        // canonical prefix.
        world = world.toRealPath();
        var out = new ArrayList<WorldDimension>();
        Path dims = world.resolve("dimensions");
        // && binds tighter than ||, so the modern layout is assumed when dimensions/minecraft
        // exists, or when data/minecraft exists and there is no top-level region folder.
        boolean modern = Files.isDirectory(dims.resolve("minecraft")) || Files.isDirectory(world.resolve("data/minecraft")) && !Files.isDirectory(world.resolve("region"));
        for (String name : List.of("overworld", "the_nether", "the_end")) {
            Path current = dims.resolve("minecraft").resolve(name);
            Path legacy = name.equals("overworld") ? world : world.resolve(name.equals("the_nether") ? "DIM-1" : "DIM1");
            // Whichever layout already has a region folder wins; if neither does, the modern flag
            // decides. For example, a save with only DIM-1/region gets DIM-1 as its nether root.
            Path root = Files.isDirectory(current.resolve("region")) ? current : Files.isDirectory(legacy.resolve("region")) ? legacy : modern ? current : legacy;
            out.add(new WorldDimension("minecraft:" + name, root));
        }
        // Custom dimensions sit at least two levels below dimensions (namespace, then path), and
        // they only count when they hold a region, data, entities or poi folder.
        if (Files.isDirectory(dims)) try (var walk = Files.walk(dims)) {
            for (Path folder : walk.filter(Files::isDirectory).toList()) {
                Path rel = dims.relativize(folder);
                if (rel.getNameCount() < 2) continue;
                boolean dimensionRoot = Files.isDirectory(folder.resolve("region")) || Files.isDirectory(folder.resolve("data")) || Files.isDirectory(folder.resolve("entities")) || Files.isDirectory(folder.resolve("poi"));
                if (!dimensionRoot) continue;
                // The first segment becomes the namespace and the rest is joined with '/', so
                // dimensions/mod/sky/deep gives "mod:sky/deep" even where the file system
                // separator is a backslash.
                String id = rel.getName(0) + ":" + rel.subpath(1, rel.getNameCount()).toString().replace('\\', '/');
                // The three vanilla ids were already resolved above with legacy fallbacks, so a
                // walked folder must not replace them.
                if (id.startsWith("minecraft:") && List.of("minecraft:overworld", "minecraft:the_nether", "minecraft:the_end").contains(id)) continue;
                // Drops any earlier entry with this id, so each id appears once in the result.
                out.removeIf(d -> d.id().equals(id));
                out.add(new WorldDimension(id, folder));
            }
        }
        // Sorting by id gives callers a stable order, and the returned list cannot be modified.
        out.sort(Comparator.comparing(WorldDimension::id)); return List.copyOf(out);
    }

    /**
     * The shorter overloads fill in a no-op step listener, MapView.TOP and no terrain cache.
     */
    public static ScanResult scan(Path world, WorldDimension dim, Consumer<String> progress) throws IOException { return scan(world, dim, progress, p -> {}); }
    public static ScanResult scan(Path world, WorldDimension dim, Consumer<String> progress, Consumer<ScanStep> updates) throws IOException { return scan(world, dim, progress, updates, MapView.TOP); }
    public static ScanResult scan(Path world, WorldDimension dim, Consumer<String> progress, Consumer<ScanStep> updates, MapView view) throws IOException { return scan(world, dim, progress, updates, view, null); }
    public static ScanResult scan(Path world, WorldDimension dim, Consumer<String> progress, Consumer<ScanStep> updates, MapView view, TerrainCache cache) throws IOException {
        Objects.requireNonNull(view, "view");
        // The world lock stays held for the whole scan, so the game cannot write region files
        // while they are read.
        try (var locks = lockWorlds(world)) { return scanLocked(world, dim, progress, updates, view, cache); }
    }

    /**
     * With a cache, it first tries to redraw from memory using a stamp of the current files. A
     * null result from the cache means it cannot serve this request, so a full scan runs under the
     * same locks.
     */
    public static ScanResult reproject(Path world, WorldDimension dim, MapView view, Consumer<String> progress, Consumer<ScanStep> updates, TerrainCache cache) throws IOException {
        Objects.requireNonNull(view, "view");
        try (var locks = lockWorlds(world)) {
            checkDimension(world, dim);
            Path real = world.toRealPath();
            if (cache != null) {
                String stamp = scanStampLocked(world, dim);
                progress.accept("从内存重新投影高度地图");
                updates.accept(new ScanStep(0, 0, 0, 0, "读取内存地形索引", dim.id()));
                var result = cache.project(real, dim, stamp, view);
                if (result != null) {
                    updates.accept(new ScanStep(1, 0, 0, result.chunks().size(), "高度地图重绘完成", dim.id()));
                    return result;
                }
            }
            return scanLocked(world, dim, progress, updates, view, cache);
        }
    }
    /**
     * The caller must already hold the world locks; this method takes none.
     */
    private static ScanResult scanLocked(Path world, WorldDimension dim, Consumer<String> progress, Consumer<ScanStep> updates, MapView view, TerrainCache cache) throws IOException {
        return WorldScanner.scanLocked(world, dim, progress, updates, view, cache);
    }

    /**
     * The stamp is computed under the lock, so it describes files that no other process is writing
     * at that moment.
     */
    public static String scanStamp(Path world, WorldDimension dim) throws IOException {
        try (var locks = lockWorlds(world)) {
            return scanStampLocked(world, dim);
        }
    }
    private static String scanStampLocked(Path world, WorldDimension dim) throws IOException {
        return WorldScanner.scanStampLocked(world, dim);
    }

    public static synchronized OperationResult edit(EditRequest request, Consumer<String> progress) throws IOException { return editInternal(request, progress, false, null); }
    /**
     * The replace flag becomes the request's overwrite permission.
     */
    public static synchronized OperationResult paste(ChunkClipboard clipboard, Path target, WorldDimension dim, int x, int z, boolean replace, Consumer<String> progress) throws IOException { return editInternal(clipboard.request(target, dim, x, z, replace), progress, true, null); }
    /**
     * Overwrite is allowed only when the caller confirmed some conflicts. The copied set is later
     * checked slot by slot, so a destination occupied outside it aborts the paste.
     */
    public static synchronized OperationResult paste(ChunkClipboard clipboard, Path target, WorldDimension dim, int x, int z, Set<ChunkKey> confirmedConflicts, Consumer<String> progress) throws IOException { return editInternal(clipboard.request(target, dim, x, z, !confirmedConflicts.isEmpty()), progress, true, Set.copyOf(confirmedConflicts)); }
    /**
     * Unlike paste, clipboardSource is false, so the source world is part of the transaction and
     * its chunks are removed. The cut clipboard is passed on so the source can be compared against
     * the copy made at cut time.
     */
    public static synchronized OperationResult moveClipboard(ChunkClipboard clipboard, Path target, WorldDimension dim, int x, int z, Set<ChunkKey> conflicts, Consumer<String> progress) throws IOException {
        if (!clipboard.isCut()) throw new IOException("剪贴板不是剪切选区");
        return editInternal(clipboard.moveRequest(target, dim, x, z, !conflicts.isEmpty()), progress, false, Set.copyOf(conflicts), clipboard);
    }

    private static OperationResult editInternal(EditRequest request, Consumer<String> progress, boolean clipboardSource, Set<ChunkKey> confirmedConflicts) throws IOException {
        return editInternal(request, progress, clipboardSource, confirmedConflicts, null);
    }

    private static OperationResult editInternal(EditRequest request, Consumer<String> progress, boolean clipboardSource, Set<ChunkKey> confirmedConflicts, ChunkClipboard cut) throws IOException {
        return editInternal(request, progress, clipboardSource, confirmedConflicts, cut, null);
    }

    /**
     * The threshold is in milliseconds. installedClock chooses between the recorded load-times
     * file and each chunk's own InhabitedTime tag.
     */
    private record LowTime(long threshold, boolean installedClock) {}

    public static synchronized OperationResult deleteLow(EditRequest request, long threshold, boolean installedClock, Consumer<String> progress) throws IOException {
        // Only delete requests with a positive threshold are accepted.
        if (request.mode() != Mode.DELETE || threshold <= 0) throw new IOException("无效的低时长删除请求");
        return editInternal(request, progress, false, null, null, new LowTime(threshold, installedClock));
    }

    private static OperationResult editInternal(EditRequest request, Consumer<String> progress, boolean clipboardSource, Set<ChunkKey> confirmedConflicts, ChunkClipboard cut, LowTime low) throws IOException {
        if (request.selected().isEmpty()) throw new IOException("没有选择区块");
        checkDimension(request.sourceWorld(), request.sourceDimension());
        if (request.mode() != Mode.DELETE) checkDimension(request.targetWorld(), request.targetDimension());
        // For a delete the source world is passed twice; lockWorldsRaw collects paths in a set, so
        // it is locked once.
        try (var locks = lockWorlds(request.sourceWorld(), request.mode() == Mode.DELETE ? request.sourceWorld() : request.targetWorld())) {
            // Source and target share one cache, so a region file touched by both sides is loaded
            // once and every change lands on the same Region object. dirtyRegions lists the files
            // that actually changed.
            var regions = new RegionCache();
            var dirtyRegions = new LinkedHashSet<Path>();
            // Blobs are captured per kind before anything is removed, so a move whose source and
            // target share a region file still has the original data to write.
            var captured = new LinkedHashMap<String, Map<ChunkKey, Region.Blob>>();
            for (String kind : KINDS) {
                var map = new LinkedHashMap<ChunkKey, Region.Blob>();
                for (ChunkKey key : request.selected()) {
                    var region = region(regions, request.sourceDimension(), kind, key);
                    var blob = region.chunks.get(Region.slot(key));
                    if (blob != null) map.put(key, blob);
                }
                captured.put(kind, map);
            }
            // Every selected chunk must have terrain. If one of ten selected chunks has no region
            // entry, the whole request fails.
            if (captured.get("region").size() != request.selected().size()) throw new IOException("选择包含不存在的地形区块；请重新扫描");
            // Re-checks each chunk's time under the lock. Without the installed clock, ticks times
            // 50 gives milliseconds (1200 ticks is 60000 ms), clamped at Long.MAX_VALUE; a missing
            // tag gives -1 and so an unknown time. Any unknown time, or one at or above the
            // threshold, cancels the whole delete.
            if (low != null) { var times = LoadTimesIO.read(request.sourceWorld()).getOrDefault(request.sourceDimension().id(), Map.of()); for (var key : request.selected()) { Long millis = times.get(LoadTimesIO.key(key)); if (!low.installedClock()) { var body = Nbt.body(Nbt.read(captured.get("region").get(key).unpack())); long ticks = Nbt.number(body, "InhabitedTime", Nbt.number(body, "inhabited_time", -1)); millis = ticks < 0 ? null : ticks > Long.MAX_VALUE / 50 ? Long.MAX_VALUE : ticks * 50; } if (millis == null || millis >= low.threshold()) throw new IOException("区块时长在筛选后发生变化或未知，已取消删除；请刷新地图：" + key.x() + ", " + key.z()); } }

            // Reloads the copy stored when the cut was made, using a separate cache, and compares
            // it with the live source per kind. A chunk present on only one side, or with
            // different bytes, means the source changed after the cut.
            if (cut != null) {
                var frozen = new RegionCache();
                for (String kind : KINDS) for (ChunkKey key : request.selected()) {
                    var original = captured.get(kind).get(key);
                    var snapshot = region(frozen, cut.dimension(), kind, key).chunks.get(Region.slot(key));
                    if ((original == null) != (snapshot == null) || original != null && !Arrays.equals(original.unpack(), snapshot.unpack())) throw new IOException("剪切后的源区块发生变化，请重新剪切：" + key.x() + ", " + key.z());
                }
                // Recorded load times must also match for every selected chunk; a null on both
                // sides counts as equal.
                var originalTimes = LoadTimesIO.read(request.sourceWorld()).getOrDefault(request.sourceDimension().id(), Map.of());
                var snapshotTimes = LoadTimesIO.read(cut.world()).getOrDefault(cut.dimension().id(), Map.of());
                for (ChunkKey key : request.selected()) if (!Objects.equals(originalTimes.get(LoadTimesIO.key(key)), snapshotTimes.get(LoadTimesIO.key(key)))) throw new IOException("剪切后的源区块计时发生变化，请重新剪切");
            }

            // Copies always get new entity UUIDs. A move keeps them only when both worlds resolve
            // to the same real path, so the moved entities are not duplicated within a world.
            boolean rebuildIds = request.mode() == Mode.COPY || request.mode() == Mode.MOVE && !request.sourceWorld().toRealPath().equals(request.targetWorld().toRealPath());
            var copiedIds = new HashMap<UUID, UUID>();
            // Gathers the UUIDs from terrain and entity blobs into one map, which
            // ChunkTransform.apply then uses for every chunk.
            if (rebuildIds) for (String kind : List.of("region", "entities")) for (var blob : captured.get(kind).values()) ChunkTransform.collectIds(blob.unpack(), copiedIds);

            var targets = new LinkedHashMap<ChunkKey, ChunkKey>();
            if (request.mode() != Mode.DELETE) {
                for (ChunkKey key : request.selected()) {
                    // addExact catches int overflow from the offset, and multiplyExact checks that
                    // the block coordinate (chunk times 16) still fits in an int.
                    ChunkKey target; try { target = new ChunkKey(Math.addExact(key.x(), request.offsetX()), Math.addExact(key.z(), request.offsetZ())); Math.multiplyExact(target.x(), 16); Math.multiplyExact(target.z(), 16); } catch (ArithmeticException e) { throw new IOException("目标坐标超出范围", e); }
                    // Chunk 1,875,000 gives block 30,000,000 and passes, while chunk 1,875,001
                    // gives 30,000,016 and is refused.
                    if (Math.abs((long) target.x() * 16) > 30_000_000 || Math.abs((long) target.z() * 16) > 30_000_000) throw new IOException("目标区块超出 Minecraft 世界范围");
                    targets.put(key, target);
                    for (String kind : KINDS) {
                        var destination = region(regions, request.targetDimension(), kind, target);
                        // In a move within one dimension root, a target that is also a selected
                        // source is emptied before writing, so it is no conflict. For example,
                        // shifting {0,0} and {1,0} by +1 in x lands on {1,0}, which is itself
                        // selected.
                        boolean removedByMove = request.mode() == Mode.MOVE && request.sourceDimension().root().toAbsolutePath().normalize().equals(request.targetDimension().root().toAbsolutePath().normalize()) && request.selected().contains(target);
                        // With confirmed conflicts, any occupied destination outside that set
                        // means occupancy changed since the user confirmed.
                        if (confirmedConflicts != null && !removedByMove && destination.chunks.containsKey(Region.slot(target)) && !confirmedConflicts.contains(target)) throw new IOException("目标在确认后新增已有区块，请重新检查并确认替换：" + target.x() + ", " + target.z());
                        if (destination.chunks.containsKey(Region.slot(target)) && !request.overwrite() && !removedByMove) throw new IOException("目标区块已有数据，需确认覆盖：" + target.x() + ", " + target.z());
                    }
                }
            }

            // Sources are removed before any target is written. If the order were reversed, an
            // overlapping move would delete chunks it had just placed.
            if (request.mode() == Mode.MOVE || request.mode() == Mode.DELETE) for (String kind : KINDS) for (ChunkKey key : request.selected()) { var source = region(regions, request.sourceDimension(), kind, key); if (source.chunks.remove(Region.slot(key)) != null) dirtyRegions.add(source.path); }
            if (request.mode() != Mode.DELETE) for (String kind : KINDS) for (var e : targets.entrySet()) {
                var destination = region(regions, request.targetDimension(), kind, e.getValue());
                // The destination slot is cleared even when the source lacks this kind, so an old
                // occupant's entities or poi never stay under new terrain.
                if (destination.chunks.remove(Region.slot(e.getValue())) != null) dirtyRegions.add(destination.path);
                var blob = captured.get(kind).get(e.getKey());
                if (blob == null) continue;
                progress.accept("转换 " + kind + " " + e.getKey().x() + ", " + e.getKey().z());
                byte[] raw = ChunkTransform.apply(blob.unpack(), kind, e.getValue(), request.offsetX(), request.offsetZ(), rebuildIds, copiedIds, request.sourceDimension().id(), request.targetDimension().id(), request.selected());
                // The region timestamp is the current time in whole seconds, cast to int.
                destination.chunks.put(Region.slot(e.getValue()), Region.Blob.pack(raw, (int) (System.currentTimeMillis() / 1000L)));
                dirtyRegions.add(destination.path);
            }

            var changes = new LinkedHashMap<Path, byte[]>();
            // Only region files with a removed or written slot are encoded into the change set.
            for (var r : regions.values()) if (dirtyRegions.contains(r.path)) changes.putAll(r.encode());
            changes.putAll(LoadTimesIO.changes(request));
            // A clipboard source is not a world, so only real worlds whose files change are listed
            // for the transaction.
            var worlds = new LinkedHashSet<Path>(); if (!clipboardSource) worlds.add(request.sourceWorld().toRealPath()); if (request.mode() != Mode.DELETE) worlds.add(request.targetWorld().toRealPath());
            // Plain edits record the transaction in the source world; pastes and moves from a cut
            // record it in the target world.
            return transact(!clipboardSource && cut == null ? request.sourceWorld() : request.targetWorld(), worlds, changes, request.selected().size(), progress);
        }
    }

    /**
     * Copies the selected chunks of every kind, together with their recorded load times, into a
     * new clipboard storage. If any step fails, the clipboard is closed and the original exception
     * is rethrown.
     */
    public static synchronized ChunkClipboard copyToClipboard(Path world, WorldDimension dim, Collection<ChunkKey> keys, Consumer<String> progress) throws IOException {
        checkDimension(world, dim);
        if (keys.isEmpty()) throw new IOException("请先选择区块");
        var clipboard = ChunkClipboard.create(world.getFileName().toString(), Set.copyOf(keys), dim.id());
        try (var locks = lockWorlds(world)) {
            var cache = new RegionCache();
            var outputs = new RegionCache();
            var orderedKeys = new ArrayList<>(clipboard.keys());
            // Sorting by region coordinates groups the keys by region file, so the source cache
            // can be cleared at each change and holds at most one source region at a time.
            orderedKeys.sort(Comparator.comparingInt((ChunkKey key) -> Math.floorDiv(key.x(), 32))
                    .thenComparingInt(key -> Math.floorDiv(key.z(), 32)));
            for (String kind : KINDS) {
                ChunkKey previousRegion = null;
                for (ChunkKey key : orderedKeys) {
                    ChunkKey sourceRegion = new ChunkKey(
                            Math.floorDiv(key.x(), 32), Math.floorDiv(key.z(), 32));
                    if (!sourceRegion.equals(previousRegion)) { cache.clear(); previousRegion = sourceRegion; }
                    var source = region(cache, dim, kind, key);
                    var blob = source.chunks.get(Region.slot(key));
                    // Missing terrain means the selection is stale, while missing entities or poi
                    // data is normal and skipped.
                    if (blob == null) { if (kind.equals("region")) throw new IOException("所选区块已变化，请刷新地图"); continue; }
                    var out = region(outputs, clipboard.dimension(), kind, key);
                    out.chunks.put(Region.slot(key), blob);
                }
            }
            // The clipboard files are written directly, outside the transaction machinery, because
            // they are not part of the world save.
            for (var out : outputs.values()) for (var file : out.encode().entrySet()) if (file.getValue() != null) { Files.createDirectories(file.getKey().getParent()); Files.write(file.getKey(), file.getValue()); }
            var times = new LinkedHashMap<String, Long>();
            var original = LoadTimesIO.read(world).getOrDefault(dim.id(), Map.of());
            // Only keys with a recorded load time are copied; the others stay absent, not zero.
            for (ChunkKey k : keys) if (original.containsKey(LoadTimesIO.key(k))) times.put(LoadTimesIO.key(k), original.get(LoadTimesIO.key(k)));
            Path timeFile = LoadTimesIO.file(clipboard.world()); Files.createDirectories(timeFile.getParent());
            Files.write(timeFile, LoadTimesIO.encode(Map.of(clipboard.dimension().id(), times)));
            progress.accept("已复制 " + keys.size() + " 个区块到剪贴板");
            return clipboard;
        } catch (Exception e) { try { clipboard.close(); } catch (IOException cleanup) { e.addSuppressed(cleanup); } throw e; }
    }

    /**
     * Reports the selected chunks that already hold data of any kind, by reading only the region
     * file headers, without taking locks. Each header is read once per file and cached by path.
     */
    public static Set<ChunkKey> occupied(Path world, WorldDimension dim, Collection<ChunkKey> keys) throws IOException {
        checkDimension(world, dim);
        var result = new LinkedHashSet<ChunkKey>();
        var headers = new HashMap<Path, int[]>();
        for (String kind : KINDS) for (ChunkKey key : keys) {
            Path p = dim.root().resolve(kind).resolve("r." + Math.floorDiv(key.x(), 32) + "." + Math.floorDiv(key.z(), 32) + ".mca");
            var locations = headers.get(p);
            if (locations == null) {
                safePath(world, p);
                locations = new int[1024];
                if (Files.exists(p)) try (var in = new RandomAccessFile(p.toFile(), "r")) {
                    long length = in.length();
                    // A non-empty file shorter than 8192 bytes cannot hold the two 4096-byte
                    // header tables and is treated as corrupt. An empty or missing file leaves
                    // every slot at zero.
                    if (length > 0 && length < 8192) throw new IOException("损坏的区域文件：" + p);
                    else if (length > 0) {
                        byte[] bytes = new byte[4096]; in.readFully(bytes);
                        var buffer = ByteBuffer.wrap(bytes);
                        // The first 4096 bytes are 1024 big-endian location entries, one per chunk
                        // slot; a non-zero entry means that slot holds a chunk.
                        for (int n = 0; n < 1024; n++) locations[n] = buffer.getInt();
                    }
                }
                headers.put(p, locations);
            }
            if (locations[Region.slot(key)] != 0) result.add(key);
        }
        return Set.copyOf(result);
    }

    /**
     * Keyed by normalized absolute path. checkedFolders remembers which folders have already had
     * their .mcc files checked for links.
     */
    private static final class RegionCache extends LinkedHashMap<Path, Region> { final Set<Path> checkedFolders = new HashSet<>(); }

    /**
     * floorDiv maps negative chunks correctly, so chunk (-33, 40) is in r.-2.1.mca, where
     * truncating division would give region -1. Before the first load from each folder, every .mcc
     * file in it is also checked for links.
     */
    private static Region region(RegionCache cache, WorldDimension dim, String kind, ChunkKey key) throws IOException {
        int rx = Math.floorDiv(key.x(), 32), rz = Math.floorDiv(key.z(), 32);
        Path path = dim.root().resolve(kind).resolve("r." + rx + "." + rz + ".mca").toAbsolutePath().normalize();
        Region cached = cache.get(path); if (cached != null) return cached;
        safePath(dim.root(), path);
        Path folder = path.getParent();
        if (!cache.checkedFolders.contains(folder)) {
            if (Files.isDirectory(folder)) try (var list = Files.list(folder)) { for (var p : list.filter(p -> p.getFileName().toString().endsWith(".mcc")).toList()) safePath(dim.root(), p); }
            cache.checkedFolders.add(folder);
        }
        var r = Region.load(path, rx, rz); cache.put(path, r); return r;
    }

    /**
     * The dimension root must lie under the world's real path and outside the editor's own
     * .mireza-chunk-editor folder. Each kind folder and the load-times file are then checked for
     * links.
     */
    static void checkDimension(Path world, WorldDimension dim) throws IOException {
        Path real = world.toRealPath(), root = dim.root().toAbsolutePath().normalize();
        safePath(real, root); if (Files.exists(root)) root = root.toRealPath();
        if (!root.startsWith(real) || root.startsWith(real.resolve(".mireza-chunk-editor"))) throw new IOException("维度目录不属于所选存档");
        for (String kind : KINDS) safePath(real, root.resolve(kind));
        safePath(real, real.resolve(".mireza-chunk-editor/load-times.json"));
    }

    /**
     * After the containment check, it walks every segment from root to target with NOFOLLOW_LINKS,
     * so a link in any folder along the way is refused even if it points back inside the world.
     * Segments that do not exist yet pass.
     */
    static void safePath(Path root, Path path) throws IOException {
        root = root.toAbsolutePath().normalize(); path = path.toAbsolutePath().normalize();
        if (linked(root)) throw new IOException("不允许符号链接根目录");
        if (Files.exists(root)) root = root.toRealPath();
        if (!path.startsWith(root)) throw new IOException("路径超出存档目录：" + path);
        Path current = root; for (Path part : root.relativize(path)) { current = current.resolve(part); if (linked(current)) throw new IOException("不允许通过符号链接编辑存档："+current); }
    }

    /**
     * Also treats "other" file types as links, so anything that is not a plain file, directory or
     * symbolic link is refused. A missing path counts as not linked.
     */
    private static boolean linked(Path path) throws IOException {
        try { var attrs = Files.readAttributes(path, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS); return attrs.isSymbolicLink() || attrs.isOther(); }
        catch (NoSuchFileException missing) { return false; }
    }

    /**
     * Requires no unfinished transaction, but takes no lock while reading the rules.
     */
    public static Map<ChunkKey, Boolean> runtimeSlimeRules(Path world) throws IOException { world = world.toRealPath(); EditTransactions.requireClean(world); return SlimeRulesIO.read(world); }
    /**
     * Only the overworld is accepted. The selected keys are merged into the existing rules, and if
     * nothing changes, it returns zero counts without writing a transaction.
     */
    public static synchronized OperationResult setSlimeChunks(Path world, WorldDimension dimension, Set<ChunkKey> selected, boolean enabled, Consumer<String> progress) throws IOException {
        if (selected.isEmpty()) throw new IOException("请先选择区块");
        if (!dimension.id().equals("minecraft:overworld")) throw new IOException("此功能只修改主世界的地下史莱姆区块判定");
        try (var locks = lockWorlds(world)) {
            world = world.toRealPath();
            checkDimension(world, dimension);
            var before = SlimeRulesIO.read(world); var after = new HashMap<>(before);
            for (var key : selected) after.put(key, enabled);
            if (before.equals(after)) return new OperationResult("选区已经使用此规则", 0, 0, 0, 0, null);
            return transact(world, Set.of(world), Map.of(SlimeRulesIO.file(world), SlimeRulesIO.encode(after)), selected.size(), progress);
        }
    }
    private static OperationResult transact(Path world, Set<Path> worlds, Map<Path, byte[]> changes, int count, Consumer<String> progress) throws IOException {
        return EditTransactions.commit(world, worlds, changes, count, progress);
    }

    static Properties manifest(Path backup) throws IOException { return EditJournal.manifest(backup); }
    static Set<Path> manifestWorlds(Properties p) throws IOException { return EditJournal.manifestWorlds(p); }
    static void validateManifest(Path backup, Properties p) throws IOException { EditJournal.validateManifest(backup, p); }
    static Map<Path, byte[]> restoreChanges(Path backup, Properties p) throws IOException { return EditJournal.restoreChanges(backup, p); }

    public static synchronized OperationResult undoLatest(Path world, Consumer<String> progress) throws IOException {
        Path history = world.toRealPath().resolve(".mireza-chunk-editor/history"); safePath(world.toRealPath(), history);
        if (!Files.exists(history)) throw new IOException("没有可撤销的操作");
        // Only history entries whose state file reads exactly COMMITTED are candidates. The
        // greatest folder name, compared as a string, is undone; unreadable entries are skipped.
        Path latest; try(var list = Files.list(history)){ latest = list.filter(p -> { try { return Files.readString(p.resolve("state")).equals("COMMITTED"); } catch(IOException e){ return false; }}).max(Comparator.comparing(p->p.getFileName().toString())).orElseThrow(() -> new IOException("没有可撤销的操作")); }
        // The manifest is read and validated before locking, so every world it names is known and
        // can be locked together with this one.
        Properties p = manifest(latest); validateManifest(latest, p); Set<Path> worlds = manifestWorlds(p); worlds.add(world.toRealPath());
        try (var locks = lockWorlds(worlds.toArray(Path[]::new))) {
            // Each recorded file must still hash to its after-edit value. Any later change, for
            // example by the game, stops the undo so that newer work is not overwritten.
            for (int i=0;i<Integer.parseInt(p.getProperty("count"));i++){ Path t=Path.of(p.getProperty(i+".path")); if(!EditTransactions.hash(t).equals(p.getProperty(i+".afterhash"))) throw new IOException("文件在操作后已变化，未恢复，防止覆盖后续建造："+t.getFileName()); }
            progress.accept("恢复操作前文件");
            var result = EditTransactions.commitUndo(world, worlds, restoreChanges(latest, p), Integer.parseInt(p.getProperty("chunks")), progress, latest);
            return new OperationResult("已恢复操作前文件", result.chunks(), result.beforeBytes(), result.afterBytes(), result.backupBytes(), result.backupPath());
        }
    }

    public static synchronized long clearHistory(Path world) throws IOException {
        try (var locks = lockWorlds(world)) {
            Path history = world.toRealPath().resolve(".mireza-chunk-editor/history");
            safePath(world.toRealPath(), history);
            long size = dataSize(history);
            // The size is measured before deletion. Reverse path order deletes children before
            // their parent folders, and each path is checked for links before it is deleted.
            if (Files.exists(history)) try (var walk = Files.walk(history)) { for (Path p : walk.sorted(Comparator.reverseOrder()).toList()) { safePath(world.toRealPath(), p); Files.delete(p); } }
            return size;
        }
    }

    /**
     * Sums the sizes of regular files only; a missing path gives 0.
     */
    static long dataSize(Path path) throws IOException {
        if (!Files.exists(path)) return 0;
        try (var walk = Files.walk(path)) {
            long n = 0; for (Path p : walk.filter(Files::isRegularFile).toList()) n += Files.size(p);
            return n;
        }
    }

    /**
     * Releases every lock, then closes every channel, continuing past failures and throwing only
     * the last exception.
     */
    static final class Locks implements AutoCloseable {
        final List<FileChannel> channels = new ArrayList<>(); final List<FileLock> locks = new ArrayList<>();
        @Override public void close() throws IOException {
            IOException failure = null;
            for (FileLock l : locks) try { l.release(); } catch (IOException e) { failure=e; }
            for (FileChannel c : channels) try { c.close(); } catch (IOException e) { failure=e; }
            if (failure != null) throw failure;
        }
    }

    /**
     * Recovery runs before locking, then each world must be free of unfinished transactions. If
     * that check fails, the locks just taken are released.
     */
    private static Locks lockWorlds(Path... worlds) throws IOException {
        for (Path w : worlds) recover(w);
        Locks held = lockWorldsRaw(worlds);
        try { for (Path w : worlds) EditTransactions.requireClean(w.toRealPath()); return held; }
        catch (Exception e) { held.close(); throw e; }
    }
    /**
     * Runtime failures while reading recovery records become IOExceptions, so callers only handle
     * one exception type.
     */
    public static synchronized void recover(Path world) throws IOException { try { EditTransactions.recover(world); } catch (RuntimeException e) { throw new IOException("区块恢复记录损坏，未自动覆盖存档；副本保留", e); } }

    /**
     * The TreeSet removes duplicate real paths and fixes the locking order, so concurrent callers
     * take the same world locks in the same sequence.
     */
    static Locks lockWorldsRaw(Path... worlds) throws IOException {
        Locks result = new Locks();
        try {
            var paths = new TreeSet<Path>();
            for (Path w : worlds) paths.add(w.toRealPath());
            for (Path w : paths) {
                safePath(w, w.resolve("session.lock"));
                FileChannel channel = FileChannel.open(w.resolve("session.lock"), StandardOpenOption.CREATE, StandardOpenOption.WRITE);
                result.channels.add(channel);
                FileLock lock;
                try {
                    // tryLock does not wait: null means another process holds the lock, and
                    // OverlappingFileLockException means this JVM already holds it.
                    lock = channel.tryLock();
                } catch (OverlappingFileLockException e) {
                    throw new IOException("存档正被游戏或编辑器占用，请先退出世界：" + w, e);
                }
                if (lock == null) throw new IOException("存档正被游戏占用，请先退出世界：" + w);
                result.locks.add(lock);
            }
            return result;
        } catch (Exception e) { result.close(); if (e instanceof IOException io) throw io; throw new IOException(e); }
    }
}
