/*
 * Loads the scanned map for one world dimension or reuses a cached one, keeping snapshots in a
 * MapScanCache built with capacity 3 and keyed by the dimension root. A snapshot is returned as it
 * is only when its scan stamp, view and slime stamp all match. If only the slime stamp differs,
 * the scan is kept and just the raster is rebuilt. A changed stamp or view with an old entry
 * reprojects, and no entry means a full scan. Progress from the scan fills the first 93% of the
 * caller's range from begin to end.
 */
package mireza.chunks.ui;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Map;
import java.util.function.Consumer;

import mireza.chunks.storage.ChunkKey;
import mireza.chunks.storage.MapView;
import mireza.chunks.storage.ScanResult;
import mireza.chunks.storage.ScanStep;
import mireza.chunks.storage.SlimeRulesIO;
import mireza.chunks.storage.TerrainCache;
import mireza.chunks.storage.WorldDimension;
import mireza.chunks.storage.WorldEditor;

final class MapScanLoader {
    record Snapshot(String stamp, MapView view, ScanResult scan, MapRaster raster, String slimeStamp) {}

    /**
     * Keys are normalized absolute dimension roots, so two spellings of the same folder share one
     * entry.
     */
    private final Map<Path, Snapshot> maps = new MapScanCache<>(3);
    /**
     * Shared by all scans and reprojections; only clear() empties it.
     */
    private final TerrainCache terrain = new TerrainCache();

    Snapshot load(Path world, WorldDimension dimension, MapView view, ReadProgress progress,
            Consumer<String> status, double begin, double end) throws IOException {
        if (progress != null) progress.update(begin, "检查地图缓存", world.getFileName() + " · "
                        + dimensionLabel(dimension), 0);
        Path key = dimension.root().toAbsolutePath().normalize();
        // Only the overworld reads a slime stamp. Every other dimension uses a constant, so its
        // slime stamp always matches.
        String stamp = WorldEditor.scanStamp(world, dimension), slimeStamp = dimension.id()
                .equals("minecraft:overworld") ? SlimeRulesIO.stamp(world) : "MISSING";
        Snapshot old = maps.get(key);
        if (old != null && old.stamp().equals(stamp) && old.view().equals(view)
                && old.slimeStamp().equals(slimeStamp)) {
            if (progress != null) progress.update(end, "复用已加载地图", world.getFileName().toString(),
                    old.scan().chunks().size());
            return old;
        }
        Consumer<ScanStep> updates = step -> {
            if (progress != null) progress.update(begin + (end - begin) * 0.93 * step.fraction(),
                    step.stage(), step.detail() + " · 区域 " + step.regionsDone() + " / "
                            + step.totalRegions(), step.chunks());
        };
        // This line is reached with a matching stamp and view only when the slime stamp differed,
        // so the scan is reused. With no old entry it runs a full scan; otherwise it reprojects.
        ScanResult result = old != null && old.stamp().equals(stamp) && old.view().equals(view)
                ? old.scan() : old == null ? WorldEditor.scan(world, dimension, status, updates, view, terrain)
                : WorldEditor.reproject(world, dimension, view, status, updates, terrain);
        if (progress != null) progress.update(begin + (end - begin) * 0.93, "建立地图索引",
                world.getFileName().toString(), result.chunks().size());
        // Rules are reused when the slime stamp is unchanged, read from disk for the overworld,
        // and empty everywhere else.
        Map<ChunkKey, Boolean> rules = old != null && old.slimeStamp().equals(slimeStamp)
                ? old.raster().slimeRules() : dimension.id().equals("minecraft:overworld")
                ? SlimeRulesIO.read(world) : Map.of();
        // Slice views are rendered without relief shading.
        Snapshot next = new Snapshot(stamp, view, result, new MapRaster(result, !view.slice(), rules), slimeStamp);
        if (progress != null) progress.update(end, "地图索引完成", world.getFileName().toString(),
                result.chunks().size());
        // The entry is stored only after a successful build; an exception leaves the previous
        // entry in place.
        maps.put(key, next);
        return next;
    }

    /**
     * clearMaps keeps the terrain cache, while clear drops both caches.
     */
    void clearMaps() { maps.clear(); }
    void clear() { maps.clear(); terrain.clear(); }

    static String dimensionLabel(WorldDimension dimension) {
        if (dimension == null) return "维度：未选择";
        return switch (dimension.id()) {
            case "minecraft:overworld" -> "维度：主世界";
            case "minecraft:the_nether" -> "维度：下界";
            case "minecraft:the_end" -> "维度：末地";
            default -> dimension.id();
        };
    }
}
