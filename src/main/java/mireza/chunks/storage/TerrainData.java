/*
 * Holds the block and biome palettes of one chunk column's sections, so a surface or slice image
 * can be recomputed for any view without rereading NBT. read parses a chunk body into Sections
 * sorted top to bottom and keeps the packed index arrays as they are. project walks those sections
 * downward from the view's ceiling for each of the 256 columns, then shades surface colors by
 * height difference. The copy methods give a snapshot its own arrays, optionally swapping palette
 * strings for canonical instances. The byte estimates feed the cache's budget.
 */
package mireza.chunks.storage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/** Immutable column data needed to choose a surface or slice after every scan. */
final class TerrainData {
    private final Section[] sections;
    final int minY;
    final int maxY;

    private TerrainData(Section[] sections, int minY, int maxY) { this.sections = sections; this.minY = minY; this.maxY = maxY; }

    static TerrainData read(Map<String, Nbt.Tag> body) {
        // Lowercase sections and capitalized Sections are both accepted. In NBT tag types, 9 is a
        // list, 10 a compound and 12 a long array.
        Nbt.Tag field = body.getOrDefault("sections", body.get("Sections"));
        if (field == null || field.type() != 9) return new TerrainData(new Section[0], -64, 319);
        ArrayList<Nbt.Tag> raw = new ArrayList<>(((Nbt.ListTag) field.value()).values());
        raw.removeIf(tag -> tag.type() != 10);
        // Highest section first, so project can stop at the first solid block it meets going down.
        raw.sort(Comparator.comparingLong((Nbt.Tag tag) -> Nbt.number(Nbt.map(tag), "Y", 0L)).reversed());
        int min = Integer.MAX_VALUE;
        int max = Integer.MIN_VALUE;
        ArrayList<Section> result = new ArrayList<>();
        for (Nbt.Tag tag : raw) {
            Map<String, Nbt.Tag> section = Nbt.map(tag);
            // Section Y counts 16-block units. For example, Y = -4 gives y = -64 and covers blocks
            // -64 to -49.
            int y = (int) Nbt.number(section, "Y", 0L) * 16;
            // The height range is updated before any skip below, so sections without a palette or
            // with only air still widen minY and maxY.
            min = Math.min(min, y);
            max = Math.max(max, y + 15);
            Nbt.Tag stateTag = section.get("block_states");
            // Sections either nest a block_states compound with palette and data, or hold Palette
            // and BlockStates directly.
            Map<String, Nbt.Tag> states = stateTag != null && stateTag.type() == 10 ? Nbt.map(stateTag) : section;
            String paletteName = states == section ? "Palette" : "palette";
            String dataName = states == section ? "BlockStates" : "data";
            Nbt.Tag paletteField = states.get(paletteName);
            if (paletteField == null || paletteField.type() != 9) continue;
            List<Nbt.Tag> rawPalette = ((Nbt.ListTag) paletteField.value()).values();
            if (rawPalette.isEmpty()) continue;
            String[] names = new String[rawPalette.size()];
            for (int i = 0; i < names.length; i++) names[i] = Surface.blockName(rawPalette.get(i));
            // A palette of only plain air cannot produce a surface block, so the section is
            // dropped.
            if (names.length == 1 && names[0].equals("minecraft:air")) continue;
            // With no packed data, blockIndex yields -1 for multi-entry palettes, which stops the
            // downward scan in that section.
            long[] blocks = states.containsKey(dataName) ? (long[]) states.get(dataName).value() : new long[0];
            String[] biomes = new String[0];
            long[] biomeTagData = new long[0];
            Nbt.Tag biomeField = section.get("biomes");
            if (biomeField != null && biomeField.type() == 10) {
                Map<String, Nbt.Tag> container = Nbt.map(biomeField);
                Nbt.Tag palette = container.get("palette");
                if (palette != null && palette.type() == 9) {
                    List<Nbt.Tag> values = ((Nbt.ListTag) palette.value()).values();
                    biomes = new String[values.size()];
                    for (int i = 0; i < biomes.length; i++) biomes[i] = values.get(i).value().toString();
                }
                Nbt.Tag data = container.get("data");
                if (data != null && data.type() == 12) biomeTagData = (long[]) data.value();
            }
            result.add(new Section(y, names, blocks, biomes, biomeTagData));
        }
        // Without any sections the range falls back to -64..319.
        return new TerrainData(result.toArray(Section[]::new), min == Integer.MAX_VALUE ? -64 : min, max == Integer.MIN_VALUE ? 319 : max);
    }

    long structuralBytes() {
        // Rough heap estimate: 256 bytes of fixed overhead plus one 8-byte reference per section.
        long bytes = 256L + 8L * sections.length;
        for (Section section : sections) bytes += section.structuralBytes();
        return bytes;
    }

    long estimatedBytes() {
        long bytes = structuralBytes();
        for (Section section : sections) {
            // Adds about 40 bytes of object overhead plus two bytes per character for each palette
            // string.
            for (String name : section.names) bytes += 40L + 2L * name.length();
            for (String biome : section.biomes) bytes += 40L + 2L * biome.length();
        }
        return bytes;
    }

    /** Block and biome names of this column that are not yet keys of known. */
    Set<String> missingStrings(Map<String, String> known) {
        // A set, so a name repeated across sections is reported, and charged by the cache, only
        // once.
        HashSet<String> missing = new HashSet<>();
        for (Section section : sections) {
            for (String name : section.names) if (!known.containsKey(name)) missing.add(name);
            for (String biome : section.biomes) if (!known.containsKey(biome)) missing.add(biome);
        }
        return missing;
    }

    /** Copy with its own palettes and packed arrays. */
    TerrainData copy() {
        Section[] copy = new Section[sections.length];
        for (int i = 0; i < copy.length; i++) copy[i] = sections[i].copy();
        return new TerrainData(copy, minY, maxY);
    }

    /** Copy whose palette strings are the canonical instances held in strings. */
    TerrainData copy(Map<String, String> strings) {
        Section[] copy = new Section[sections.length];
        for (int i = 0; i < copy.length; i++) copy[i] = sections[i].copy(strings);
        return new TerrainData(copy, minY, maxY);
    }

    /**
     * Columns are indexed z * 16 + x. Each column stops at its first non-air block at or below
     * ceilingY.
     */
    Surface.Preview project(MapView view) {
        int[] colors = new int[256];
        int[] heights = new int[256];
        String[] biomes = new String[256];
        String[] blocks = new String[256];
        boolean[] done = new boolean[256];
        // Columns that never hit a block keep these defaults.
        Arrays.fill(biomes, "unknown");
        Arrays.fill(blocks, "minecraft:air");
        // A slice reports the ceiling as height; surface mode leaves unresolved columns at
        // UNKNOWN_Y.
        Arrays.fill(heights, view.slice() ? view.ceilingY() : ChunkInfo.UNKNOWN_Y);
        int remaining = 256;
        for (Section section : sections) {
            if (remaining == 0) break;
            // Skips sections above the ceiling. In slice mode it also skips sections that do not
            // contain the ceiling layer, and in surface mode it skips sections made only of air.
            if (section.y > view.ceilingY() || view.slice() && section.y + 15L < view.ceilingY() || section.allAir && !view.slice()) continue;
            // Top local layer to scan. With ceilingY 70 and a section at 64, top is 6, so layers
            // 70 down to 64 are scanned.
            int top = (int) Math.min(15L, view.ceilingY() - (long) section.y);
            // A slice only looks at the single layer at ceilingY.
            int bottom = view.slice() ? top : 0;
            for (int column = 0; column < 256; column++) {
                if (done[column]) continue;
                for (int y = top; y >= bottom; y--) {
                    // Packed order is y, then z, then x, giving y * 256 + column.
                    int index = section.blockIndex(y * 256 + column);
                    if (index < 0) break;
                    // An index beyond the palette is passed over, and the scan continues one layer
                    // lower.
                    if (index >= section.names.length) continue;
                    if (section.air[index]) {
                        // In slice mode an air hit still records the air name but leaves the
                        // column unresolved.
                        if (view.slice()) blocks[column] = section.names[index];
                        continue;
                    }
                    colors[column] = section.colors[index];
                    heights[column] = section.y + y;
                    blocks[column] = section.names[index];
                    // column & 15 is x and column >> 4 is z.
                    biomes[column] = section.biome(column & 15, column >> 4, y);
                    done[column] = true;
                    remaining--;
                    break;
                }
            }
        }
        for (int i = 0; i < 256; i++) {
            if (!done[i] || view.slice()) continue;
            // Compares with the column one step lower in z. If that column is unresolved or
            // missing, the block compares with itself and gets the flat factor .96.
            int upperZ = i >= 16 && done[i - 16] ? heights[i - 16] : heights[i];
            // Each block of height difference adds .055, clamped to .70..1.16. For example, 2
            // blocks higher gives 1.07, so a red channel of 200 becomes 214.
            double shade = Math.max(.70, Math.min(1.16, .96 + (heights[i] - upperZ) * .055));
            int c = colors[i];
            int r = Math.min(255, (int) ((c >> 16 & 255) * shade));
            int g = Math.min(255, (int) ((c >> 8 & 255) * shade));
            int b = Math.min(255, (int) ((c & 255) * shade));
            colors[i] = 0xFF000000 | r << 16 | g << 8 | b;
        }
        return new Surface.Preview(colors, biomes, minY, maxY, blocks, heights);
    }

    private static final class Section {
        final int y;
        final int blockBits;
        final int blocksPerLong;
        final int biomeBits;
        final int biomesPerLong;
        final String[] names;
        final String[] biomes;
        final long[] blocks;
        final long[] biomeData;
        final int[] colors;
        final boolean[] air;
        final boolean allAir;

        Section(int y, String[] names, long[] blocks, String[] biomes, long[] biomeData) {
            this.y = y; this.names = names; this.blocks = blocks; this.biomes = biomes; this.biomeData = biomeData;
            // Bits per index are at least 4, otherwise enough for the highest palette index. For
            // example, 17 entries need 5 bits, so 12 indices fit in a long and none spans two
            // longs.
            blockBits = Math.max(4, 32 - Integer.numberOfLeadingZeros(names.length - 1));
            blocksPerLong = 64 / blockBits;
            // At least 1 bit. The inner max keeps an empty biome palette from producing a negative
            // bit count.
            biomeBits = Math.max(1, 32 - Integer.numberOfLeadingZeros(Math.max(1, biomes.length) - 1));
            biomesPerLong = 64 / biomeBits;
            colors = new int[names.length];
            air = new boolean[names.length];
            boolean all = true;
            for (int i = 0; i < names.length; i++) {
                String id = names[i];
                // Any namespace's air, cave_air and void_air count as transparent.
                air[i] = id.endsWith(":air") || id.endsWith(":cave_air") || id.endsWith(":void_air");
                all &= air[i];
                colors[i] = Surface.color(id);
            }
            allAir = all;
        }

        /** Takes the given arrays and shares the derived color and air tables of source. */
        private Section(Section source, String[] names, long[] blocks, String[] biomes, long[] biomeData) {
            this.y = source.y;
            this.names = names;
            this.blocks = blocks;
            this.biomes = biomes;
            this.biomeData = biomeData;
            this.blockBits = source.blockBits;
            this.blocksPerLong = source.blocksPerLong;
            this.biomeBits = source.biomeBits;
            this.biomesPerLong = source.biomesPerLong;
            this.colors = source.colors;
            this.air = source.air;
            this.allAir = source.allAir;
        }

        int blockIndex(int index) {
            // A single-entry palette needs no data, so every position maps to entry 0.
            if (names.length == 1) return 0;
            int word = index / blocksPerLong;
            // Example with 5 bits: index 100 is in word 8, slot 4, shifted right by 20 and masked
            // to 5 bits.
            return word >= blocks.length ? -1 : (int) (blocks[word] >>> index % blocksPerLong * blockBits & (1L << blockBits) - 1L);
        }

        String biome(int x, int z, int y) {
            if (biomes.length == 0) return "unknown";
            int index = 0;
            if (biomes.length > 1) {
                // Biomes are stored per 4x4x4 cell, 64 cells per section, ordered y, then z, then
                // x.
                int cell = (y >> 2) * 16 + (z >> 2) * 4 + (x >> 2);
                int word = cell / biomesPerLong;
                if (word >= biomeData.length) return "unknown";
                index = (int) (biomeData[word] >>> cell % biomesPerLong * biomeBits & (1L << biomeBits) - 1L);
            }
            return index < biomes.length ? biomes[index] : "unknown";
        }

        long structuralBytes() {
            // Estimate of 192 bytes per section, 13 bytes per palette entry (reference, color int
            // and air flag), 8 bytes per biome reference, and 8 bytes per packed long.
            return 192L + 13L * names.length + 8L * biomes.length
                    + 8L * (blocks.length + biomeData.length);
        }

        Section copy() {
            return new Section(this, names.clone(), blocks.clone(), biomes.clone(), biomeData.clone());
        }

        Section copy(Map<String, String> strings) {
            String[] names = this.names.clone();
            String[] biomes = this.biomes.clone();
            // Every name must already be a key in strings, or this throws. The cache interns
            // missing names before copying.
            for (int i = 0; i < names.length; i++) names[i] = Objects.requireNonNull(strings.get(names[i]));
            for (int i = 0; i < biomes.length; i++) biomes[i] = Objects.requireNonNull(strings.get(biomes[i]));
            return new Section(this, names, blocks.clone(), biomes, biomeData.clone());
        }
    }
}
