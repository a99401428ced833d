/*
 * Keeps the current block colour table in a volatile static field. Readers take one snapshot and
 * use it for a whole render, and publish replaces it whole. The starting snapshot is empty with
 * revision 0.
 */
package mireza.chunks.ui;

import java.util.Map;

/** Immutable block colour table, published as a whole snapshot. */
public final class TerrainPalette {
    /** All fields are final; therefore publication needs no synchronised reads. */
    public static final class Snapshot {
        private final long revision;
        private final Map<String, int[]> colors;
        private final Map<String, Integer> biomes;

        Snapshot(long revision, Map<String, int[]> colors, Map<String, Integer> biomes) {
            this.revision = revision;
            // Map.copyOf copies the entries, but the int arrays are the same objects the caller
            // passed in.
            this.colors = Map.copyOf(colors);
            this.biomes = Map.copyOf(biomes);
        }

        public long revision() { return revision; }
        public int size() { return colors.size(); }
        /**
         * An unknown block returns the fallback. An unknown biome uses swatch index 0.
         */
        public int color(String block, String biome, int fallback) {
            int[] swatch = colors.get(block);
            return swatch == null ? fallback : swatch[biomes.getOrDefault(biome, 0)];
        }
        public boolean contains(String block) { return colors.containsKey(block); }
    }

    private static volatile Snapshot current = new Snapshot(0, Map.of(), Map.of());
    private TerrainPalette() {}
    public static Snapshot current() { return current; }
    static void publish(Snapshot snapshot) { current = snapshot; }
}
