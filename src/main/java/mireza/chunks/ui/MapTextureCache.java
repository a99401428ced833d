/*
 * Caches GPU textures for map tiles and selection overlays in an access-ordered map keyed by
 * everything that changes the pixels. get returns a cached id or builds and registers a texture,
 * but allows at most eight uploads between beginFrame calls. Past that limit it returns null, and
 * the caller is expected to try again on a later frame. beginFrame applies deferred invalidations
 * and then evicts least recently used entries until the cache is within 32 MiB and 2048 entries.
 * Every removal releases its texture through Minecraft's texture manager.
 */
package mireza.chunks.ui;

import com.mojang.blaze3d.platform.NativeImage;

import java.util.BitSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;

/** Bounded texture cache for map tiles and selection overlays. */
public final class MapTextureCache implements AutoCloseable {
    /**
     * MapRaster does not override equals, so a new raster never matches old keys. The palette
     * revision is part of the key only for plain terrain tiles; heat, selection and biome tiles
     * use 0.
     */
    private record Key(MapRaster raster, int x, int z, int detail, boolean heat, boolean selection, boolean biome, Long seed, boolean slimes, long paletteRevision) {}
    private record Entry(Identifier id, long bytes) {}

    /**
     * Access order is set by the third argument. get moves an entry to the end, so iteration
     * starts with the least recently used entry.
     */
    private final LinkedHashMap<Key, Entry> entries = new LinkedHashMap<>(128, .75F, true);
    /**
     * bytes sums the per-texture estimates. serial only grows, so every texture gets a new
     * identifier.
     */
    private long bytes, serial;
    private int uploads;
    /**
     * Both flags are deferred until beginFrame.
     */
    private boolean clearPending, selectionPending;
    public boolean biomeLayer;
    public boolean slimeOverlay;
    public Long seed;

    /** Drops all cached textures at the start of the next frame. */
    public void invalidate() { clearPending = true; }
    public void invalidateSelection() { selectionPending = true; }

    public void beginFrame() {
        // A full clear runs before the selection purge, which then finds nothing to remove.
        if (clearPending) { close(); clearPending = false; }
        if (selectionPending) {
            Iterator<Map.Entry<Key, Entry>> selected = entries.entrySet().iterator();
            // Removes only selection textures and subtracts their sizes from the total.
            while (selected.hasNext()) { Map.Entry<Key, Entry> e = selected.next(); if (e.getKey().selection()) {
                Minecraft.getInstance().getTextureManager().release(e.getValue().id());
                bytes -= e.getValue().bytes(); selected.remove(); } }
            selectionPending = false;
        }
        // Evict least recently used textures until the cache is within its limits.
        Iterator<Map.Entry<Key, Entry>> iterator = entries.entrySet().iterator();
        // The limits are 32 MiB and 2048 entries.
        while ((bytes > 32L * 1024 * 1024 || entries.size() > 2048) && iterator.hasNext()) {
            Map.Entry<Key, Entry> e = iterator.next();
            Minecraft.getInstance().getTextureManager().release(e.getValue().id());
            bytes -= e.getValue().bytes(); iterator.remove();
        }
        // Resets the per-frame upload budget and the hit and upload counters.
        uploads = 0; frameUploads = 0; frameHits = 0;
    }

    public Identifier get(MapRaster raster, MapRaster.Tile tile, int detail, boolean heat,
                          boolean selection, Map<String, Long> times, BitSet bits) {
        Key key = new Key(raster, tile.x(), tile.z(), detail, heat, selection, biomeLayer, seed, slimeOverlay,
                !selection && !heat && !biomeLayer ? TerrainPalette.current().revision() : 0L);
        Entry cached = entries.get(key); if (cached != null) { frameHits++; return cached.id(); }
        // Returns null after the eighth upload, before any pixels are computed.
        if (uploads >= 8) return null; // At most eight texture uploads per frame.
        uploads++; frameUploads++; totalUploads++;
        int side = 32 * detail;
        int[] pixels = selection ? selectionImage(bits, detail, heat)
                : MapRaster.pixels(tile, detail, times, heat, biomeLayer, seed, slimeOverlay);
        NativeImage image = new NativeImage(side, side, true);
        for (int y = 0; y < side; y++) for (int x = 0; x < side; x++) image.setPixel(x, y, pixels[y * side + x]);
        // The name is unique per texture, so a cache key that is rebuilt after eviction never
        // reuses an old id.
        Identifier id = Identifier.fromNamespaceAndPath("mireza_chunk_editor", "map/" + serial++);
        DynamicTexture texture = new DynamicTexture(() -> "Mireza cached chunk map", image);
        Minecraft.getInstance().getTextureManager().register(id, texture);
        // The size estimate is four bytes per pixel; detail 4 gives 128 × 128 × 4 = 65,536 bytes.
        long size = (long) side * side * 4; entries.put(key, new Entry(id, size)); bytes += size;
        return id;
    }

    /**
     * Each selected chunk fills a detail×detail block. Ghost mode uses one flat translucent colour
     * and detail 1 uses a single pixel. Otherwise the outer ring is the background colour, the
     * next ring is white and the inside is translucent. At detail 2 every pixel is on the outer
     * ring, and at detail 4 the inner 2×2 is white.
     */
    public static int[] selectionImage(BitSet bits, int detail, boolean ghost) {
        int side = 32 * detail; int[] pixels = new int[side * side]; if (bits == null) return pixels;
        for (int slot = bits.nextSetBit(0); slot >= 0; slot = bits.nextSetBit(slot + 1)) {
            int x = slot % 32 * detail, y = slot / 32 * detail;
            for (int dy = 0; dy < detail; dy++) for (int dx = 0; dx < detail; dx++) {
                int edge = Math.min(Math.min(dx, dy), Math.min(detail - 1 - dx, detail - 1 - dy));
                pixels[(y + dy) * side + x + dx] = ghost ? 0x9975D5C9
                        : detail == 1 ? 0xCCED5CF2 : edge == 0 ? EditorScreen.BG : edge == 1 ? 0xFFFFFFFF : 0x99ED5CF2;
            }
        }
        return pixels;
    }

    public int size() { return entries.size(); }
    public long bytes() { return bytes; }
    public int frameUploads, frameHits; public long totalUploads;
    /**
     * Releases every texture and resets the byte total. beginFrame calls it for a pending
     * invalidate.
     */
    @Override public void close() {
        for (Entry e : entries.values()) Minecraft.getInstance().getTextureManager().release(e.id());
        entries.clear(); bytes = 0;
    }
}
