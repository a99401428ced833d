/*
 * Groups scanned chunks into tiles of 32×32 chunks, records the chunk bounding box, and turns one
 * tile into an ARGB pixel array at a chosen number of pixels per chunk. The constructor first
 * places every chunk in a tile. It then replaces each tile with one that carries a fallback
 * overview colour, the row of chunks just north of it, the column just west of it, the shading
 * flag and the slime rules. This lets shade and height read neighbour heights without the whole
 * scan. visible picks the stored tiles inside a view rectangle, selection and selectionPixels
 * build per-tile overlays for selected chunks, and every colour call reads the current
 * TerrainPalette snapshot.
 */
package mireza.chunks.ui;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mireza.chunks.storage.ChunkInfo;
import mireza.chunks.storage.ChunkKey;
import mireza.chunks.storage.LoadTimesIO;
import mireza.chunks.storage.MapMetadata;
import mireza.chunks.storage.ScanResult;

/** Immutable map tiles and low-allocation rendering of one tile for a selected zoom level. */
public final class MapRaster {
    /**
     * chunks is indexed by slot(), so it needs 1024 entries. north and west hold 32 neighbours
     * each, indexed by column or row offset within the tile, and any entry may be null.
     */
    public record Tile(int x, int z, ChunkInfo[] chunks, int overviewColor, boolean shaded,
                       ChunkInfo[] north, ChunkInfo[] west, Map<ChunkKey, Boolean> slimeRules) {
        /**
         * With empty neighbour arrays, height finds null at tile edges and falls back to the
         * pixel's own height, so edge pixels get no relief from outside the tile.
         */
        public Tile(int x, int z, ChunkInfo[] chunks, int overviewColor) {
            this(x, z, chunks, overviewColor, true, new ChunkInfo[32], new ChunkInfo[32], Map.of());
        }
    }

    /**
     * Keyed by key(tileX, tileZ), never by chunk coordinates.
     */
    private final Map<Long, Tile> tiles = new HashMap<>();
    private final Map<ChunkKey, Boolean> slimeRules;
    /**
     * These are bounds in chunk coordinates. They stay at the MAX/MIN sentinels for an empty scan,
     * which is why visible returns early when there are no tiles.
     */
    public int minX = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE;
    public int maxX = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;

    public MapRaster(ScanResult scan) {
        this(scan, true);
    }

    public MapRaster(ScanResult scan, boolean shaded) {
        this(scan, shaded, Map.of());
    }

    public MapRaster(ScanResult scan, boolean shaded, Map<ChunkKey, Boolean> rules) {
        // Map.copyOf throws on null keys or values, so the rules map must contain neither.
        slimeRules = Map.copyOf(rules);
        for (ChunkInfo info : scan.chunks().values()) {
            // floorDiv rounds toward negative infinity, so chunk x = -1 lands in tile -1 rather
            // than tile 0.
            ChunkKey k = info.key(); int tx = Math.floorDiv(k.x(), 32), tz = Math.floorDiv(k.z(), 32);
            // Placeholder tiles only collect chunks here; the replaceAll pass below rebuilds each
            // one once every chunk is placed.
            tiles.computeIfAbsent(key(tx, tz), n -> new Tile(tx, tz, new ChunkInfo[1024], 0xFF556779)).chunks()[slot(k)] = info;
            minX = Math.min(minX, k.x()); minZ = Math.min(minZ, k.z());
            maxX = Math.max(maxX, k.x()); maxZ = Math.max(maxZ, k.z());
        }
        // This runs as a second pass because the north and west neighbours can belong to other
        // tiles. It reads them from the scan map directly.
        tiles.replaceAll((key, tile) -> {
            int color = 0xFF556779;
            // Only the first non-null chunk in slot order is examined. The break fires even when
            // that chunk has no usable colours, and then the fallback colour stays.
            for (ChunkInfo info : tile.chunks()) if (info != null) {
                int[] colors = info.surfaceColors();
                // Index 8*16+8 = 136 is the centre column of a 16×16 array stored row by row along
                // z.
                if (colors != null && colors.length == 256) color = colors[8 * 16 + 8];
                break;
            }
            ChunkInfo[] north = new ChunkInfo[32], west = new ChunkInfo[32];
            for (int n = 0; n < 32; n++) {
                // The north row is chunk z = tile.z*32 - 1 across the tile's 32 columns; the west
                // column is chunk x = tile.x*32 - 1. Absent chunks give null.
                north[n] = scan.chunks().get(new ChunkKey(tile.x() * 32 + n, tile.z() * 32 - 1));
                west[n] = scan.chunks().get(new ChunkKey(tile.x() * 32 - 1, tile.z() * 32 + n));
            }
            return new Tile(tile.x(), tile.z(), tile.chunks(), color, shaded, north, west, slimeRules);
        });
    }

    /**
     * x fills the high 32 bits and z the low 32. The mask stops a negative z from sign-extending
     * over x: (1, -1) gives 0x00000001FFFFFFFF.
     */
    public static long key(int x, int z) { return ((long) x << 32) | (z & 0xFFFFFFFFL); }
    /**
     * The result is row*32 + column, in the range 0..1023. floorMod maps -1 to 31, so chunk (-1,
     * -1) takes slot 1023 of tile (-1, -1).
     */
    public static int slot(ChunkKey k) { return Math.floorMod(k.z(), 32) * 32 + Math.floorMod(k.x(), 32); }
    public Tile tile(int x, int z) { return tiles.get(key(x, z)); }
    public int tileCount() { return tiles.size(); }
    public Map<ChunkKey, Boolean> slimeRules() { return slimeRules; }

    /**
     * Returns null when no rule exists for the chunk, which is distinct from an explicit false.
     */
    public Boolean slimeOverride(ChunkKey key) { return slimeRules.get(key); }

    /**
     * Uses the centre block of the first non-null chunk. If the palette lacks that block, it
     * returns the stored fallback colour instead of a palette colour.
     */
    public static int overviewColor(Tile tile) {
        TerrainPalette.Snapshot palette = TerrainPalette.current();
        for (ChunkInfo info : tile.chunks()) if (info != null) {
            if (!palette.contains(info.blockAt(8, 8))) return tile.overviewColor();
            int color = palette.color(info.blockAt(8, 8), info.biomeAt(8, 8), tile.overviewColor());
            return tile.shaded() ? shade(tile, info, 8, 8, color) : color;
        }
        return tile.overviewColor();
    }

    public List<Tile> visible(double x0, double z0, double x1, double z1) {
        if (tiles.isEmpty()) return List.of();
        // The view is clamped to the data bounds before it is converted to tile coordinates, so
        // huge views do not produce huge loops.
        int tx0 = Math.floorDiv(Math.max(minX, (int) Math.floor(x0)), 32);
        int tz0 = Math.floorDiv(Math.max(minZ, (int) Math.floor(z0)), 32);
        int tx1 = Math.floorDiv(Math.min(maxX, (int) Math.floor(x1)), 32);
        int tz1 = Math.floorDiv(Math.min(maxZ, (int) Math.floor(z1)), 32);
        ArrayList<Tile> out = new ArrayList<>();
        // The view does not overlap the data at all.
        if (tx1 < tx0 || tz1 < tz0) return out;
        // The area is computed in long so that a wide view cannot overflow. When it exceeds the
        // number of stored tiles, scanning the map costs less; for example a 100×100 window over
        // 50 tiles scans the map. In that case the output follows HashMap order, not row order.
        long area = (long) tx1 - tx0 + 1L;
        area *= (long) tz1 - tz0 + 1L;
        if (area > tiles.size()) {
            for (Tile tile : tiles.values()) if (tile.x() >= tx0 && tile.x() <= tx1 && tile.z() >= tz0 && tile.z() <= tz1) out.add(tile);
            return out;
        }
        // Output is row-major, with z in the outer loop.
        for (int z = tz0; z <= tz1; z++) {
            for (int x = tx0; x <= tx1; x++) {
                Tile tile = tile(x, z);
                if (tile != null) out.add(tile);
            }
        }
        return out;
    }

    /**
     * Each chunk sets its slot bit in its tile's BitSet; duplicate keys set the same bit again.
     */
    public static Map<Long, BitSet> selection(Collection<ChunkKey> selected) {
        HashMap<Long, BitSet> out = new HashMap<>();
        for (ChunkKey k : selected) out.computeIfAbsent(key(Math.floorDiv(k.x(), 32), Math.floorDiv(k.z(), 32)),
                n -> new BitSet(1024)).set(slot(k));
        return out;
    }

    /**
     * Renders terrain or heat only, with no biome layer and no slime tint.
     */
    public static int[] pixels(Tile tile, int detail, Map<String, Long> times, boolean heat) {
        return pixels(tile, detail, times, heat, false, null, false);
    }

    public static int[] pixels(Tile tile, int detail, Map<String, Long> times, boolean heat, boolean biome, Long seed, boolean slimes) {
        // Each chunk fills a detail×detail block. Empty slots stay 0, which is fully transparent.
        int side = 32 * detail; int[] pixels = new int[side * side];
        TerrainPalette.Snapshot palette = TerrainPalette.current();
        for (int slot = 0; slot < 1024; slot++) {
            ChunkInfo info = tile.chunks()[slot];
            if (info == null) continue;
            // slot & 31 is the column and slot >> 5 is the row, matching slot().
            int ox = (slot & 31) * detail, oz = (slot >> 5) * detail;
            int[] colors = info.surfaceColors();
            // An explicit rule wins. Otherwise the value is computed from the seed, and a null
            // seed with no rule means the chunk is not a slime chunk.
            boolean isSlime = slimes && tile.slimeRules().getOrDefault(info.key(), seed != null
                    && MapMetadata.slime(seed, info.key().x(), info.key().z()));
            Long duration = heat ? times.get(LoadTimesIO.key(info.key())) : null;
            // Heat buckets are: no recorded time, under one minute, under five minutes, and
            // longer. Otherwise the colour is the biome at the chunk centre, the centre surface
            // colour, or the fallback.
            int solid = heat ? duration == null ? 0xFF45505B
                    : duration < 60_000L ? 0xFFBBAA62
                    : duration < 300_000L ? 0xFF7AA77C : 0xFF3D8899
                    : biome ? MapMetadata.biomeColor(info.biomeAt(8, 8))
                    : colors != null && colors.length == 256 ? colors[8 * 16 + 8] : 0xFF556779;
            // Samples sit 16/detail blocks apart. detail 4 samples x = 0, 4, 8, 12, and detail 3
            // samples 0, 5, 10. At detail 1 the colour stays the single centre colour.
            for (int z = 0; z < detail; z++) for (int x = 0; x < detail; x++) {
                int color = biome && !heat
                        ? MapMetadata.biomeColor(info.biomeAt(x * (16 / detail), z * (16 / detail)))
                        : !heat && detail != 1 && colors != null && colors.length == 256
                        ? colors[z * (16 / detail) * 16 + x * (16 / detail)] : solid;
                // Known palette colours replace the sampled surface colour; unknown blocks keep it.
                if (!heat && !biome && color != 0) {
                    // detail 1 looks up the centre block (8,8), which matches the solid colour
                    // chosen above.
                    int bx = detail == 1 ? 8 : x * (16 / detail), bz = detail == 1 ? 8 : z * (16 / detail);
                    String block = info.blockAt(bx, bz);
                    // A fallback of 0 marks a block missing from the palette. Only palette colours
                    // are shaded.
                    int material = palette.color(block, info.biomeAt(bx, bz), 0);
                    if (material != 0) {
                        color = material;
                        if (tile.shaded()) color = shade(tile, info, bx, bz, color);
                    }
                }
                // Only pixels with nonzero alpha are tinted. The blend keeps two thirds of the
                // pixel and adds one third of (99, 235, 120), so a red value of 0 becomes 33.
                if (isSlime && color >>> 24 != 0) {
                    int r = (color >> 16) & 255, g = (color >> 8) & 255, b = color & 255;
                    color = 0xFF000000 | (((r * 2 + 99) / 3) << 16) | (((g * 2 + 235) / 3) << 8) | ((b * 2 + 120) / 3);
                    // From detail 4 up, the chunk's top row and left column become a solid green
                    // grid line.
                    if (detail >= 4 && (x == 0 || z == 0)) color = 0xFF69EB8C;
                }
                pixels[(oz + z) * side + ox + x] = color;
            }
        }
        return pixels;
    }

    /** Directional relief shading from the heights of the north and west neighbours. */
    private static int shade(Tile tile, ChunkInfo info, int x, int z, int color) {
        // Without a known height, the colour is returned unshaded.
        int y = info.yAt(x, z); if (y == ChunkInfo.UNKNOWN_Y) return color;
        // tx and tz are block positions inside the tile, 0..511, so a step of -1 can leave the
        // tile.
        int tx = Math.floorMod(info.key().x(), 32) * 16 + x;
        int tz = Math.floorMod(info.key().z(), 32) * 16 + z;
        // A neighbour whose height is missing counts as level, which adds no light change.
        int north = height(tile, tx, tz - 1, y), west = height(tile, tx - 1, tz, y);
        // Standing above a neighbour brightens the pixel and standing below darkens it. Being 5
        // above north and level with west gives 1.2, which is clamped to 1.18; being 5 below north
        // gives 0.8. The long cast keeps the subtraction from overflowing.
        double light = Math.clamp(1.0 + ((long) y - north) * 0.04 + ((long) y - west) * 0.025, 0.68, 1.18);
        // Each channel is scaled and capped at 255, and alpha is forced opaque.
        return 0xFF000000 | (Math.min(255, (int) (((color >> 16) & 255) * light)) << 16)
                | (Math.min(255, (int) (((color >> 8) & 255) * light)) << 8)
                | Math.min(255, (int) ((color & 255) * light));
    }

    private static int height(Tile tile, int x, int z, int fallback) {
        // z < 0 is tested first. Only one coordinate is ever offset, so -1 selects the north row
        // or the west column; otherwise x >> 4 and z >> 4 pick the chunk inside the tile.
        ChunkInfo info = z < 0 ? tile.north()[x >> 4] : x < 0 ? tile.west()[z >> 4] : tile.chunks()[(z >> 4) * 32 + (x >> 4)];
        if (info == null) return fallback;
        int y = info.yAt(x, z); return y == ChunkInfo.UNKNOWN_Y ? fallback : y;
    }

    /**
     * Produces one pixel per chunk. Selected slots get a translucent colour and the rest stay 0;
     * null bits give an all-zero image.
     */
    public static int[] selectionPixels(BitSet bits) {
        int[] pixels = new int[1024];
        if (bits != null) for (int slot = bits.nextSetBit(0); slot >= 0; slot = bits.nextSetBit(slot + 1)) pixels[slot] = 0x77FFC470;
        return pixels;
    }
}
