/*
 * Derives map overlay data for a world. It reads the world seed from gzipped NBT settings files,
 * tests each chunk with a Random seeded from that seed and the chunk coordinates, and gives each
 * biome id an opaque ARGB colour that is cached after first use.
 */
package mireza.chunks.storage;

import java.awt.Color;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPInputStream;

public final class MapMetadata {
    public static Long seed(Path world) {
        // Files are tried in order, and any exception, oversized file or missing seed moves on to
        // the next one; null means neither file yielded a seed.
        for (Path file : List.of(world.resolve("data/minecraft/world_gen_settings.dat"), world.resolve("level.dat"))) {
            try {
                if (!Files.exists(file)) continue;
                LoadTimesIO.check(world, file);
                byte[] raw;
                try (InputStream stream = Files.newInputStream(file); GZIPInputStream in = new GZIPInputStream(stream)) {
                    // Reading one byte past 32 MiB lets the length check below spot oversized
                    // files and skip them without parsing.
                    raw = in.readNBytes(32 * 1024 * 1024 + 1);
                }
                if (raw.length > 32 * 1024 * 1024) continue;
                Map<String, Nbt.Tag> root = Nbt.map(Nbt.read(raw).tag());
                // The seed is looked for under a Data or data compound, else at the root. Within
                // that compound it is checked directly, then inside WorldGenSettings or
                // world_gen_settings, then as RandomSeed.
                Map<String, Nbt.Tag> data = root.containsKey("Data") ? Nbt.map(root.get("Data")) : root.containsKey("data") ? Nbt.map(root.get("data")) : root;
                if (data.containsKey("seed")) return Nbt.number(data, "seed", 0L);
                Nbt.Tag settings = data.get("WorldGenSettings");
                if (settings == null) settings = data.get("world_gen_settings");
                if (settings != null && settings.type() == 10) {
                    Map<String, Nbt.Tag> settingsMap = Nbt.map(settings);
                    if (settingsMap.containsKey("seed")) return Nbt.number(settingsMap, "seed", 0L);
                }
                if (data.containsKey("RandomSeed")) return Nbt.number(data, "RandomSeed", 0L);
            } catch (Exception ignored) {
            }
        }
        return null;
    }

    public static boolean slime(long seed, int x, int z) {
        // Because + binds tighter than ^, the constant is XORed into the whole sum. The result is
        // true when the seeded Random's first nextInt(10) is 0.
        return new Random(seed + (long) (x * x * 4987142) + (long) (x * 5947611) + (long) (z * z) * 4392871L + (long) (z * 389711) ^ 0x3ad8025fL).nextInt(10) == 0;
    }

    private static final Map<String, Integer> COLORS = new ConcurrentHashMap<>();

    public static int biomeColor(String id) {
        // computeIfAbsent on the concurrent map computes each id's colour once and shares it
        // across threads.
        return COLORS.computeIfAbsent(id, MapMetadata::colorFor);
    }

    private static int colorFor(String id) {
        // Without a colon, indexOf gives -1, so the whole id is used.
        String name = id.substring(id.indexOf(':') + 1);
        // The first matching substring wins, so order matters: "deep_frozen_ocean" gets the deep
        // ocean colour, and dark_forest is tested before forest.
        if (name.contains("ocean")) return name.contains("deep") ? 0xFF163B72 : 0xFF326AAC;
        if (name.contains("river")) return 0xFF427DE8;
        if (name.contains("desert") || name.contains("beach")) return 0xFFF1DC80;
        if (name.contains("badlands")) return 0xFFD18147;
        if (name.contains("snow") || name.contains("frozen") || name.contains("ice")) return 0xFFDBEEFA;
        if (name.contains("jungle")) return 0xFF427627;
        if (name.contains("dark_forest")) return 0xFF294523;
        if (name.contains("forest")) return 0xFF578441;
        if (name.contains("taiga")) return 0xFF487C70;
        if (name.contains("swamp")) return 0xFF66815C;
        if (name.contains("savanna")) return 0xFFB3BF62;
        if (name.contains("plains") || name.contains("meadow")) return 0xFF91BD59;
        if (name.contains("peak") || name.contains("mountain") || name.contains("hill")) return 0xFF9CAA9F;
        if (name.contains("cherry")) return 0xFFE9AED6;
        if (name.contains("mushroom")) return 0xFFA269A3;
        if (name.contains("end")) return 0xFFCBC28B;
        if (name.contains("nether") || name.contains("crimson")) return 0xFFB14843;
        if (name.equals("unknown")) return 0xFF626B77;
        // An unmatched id gets a hue from its full hash mod 360, at fixed saturation and
        // brightness, and the alpha byte is forced to opaque.
        return 0xFF000000 | Color.HSBtoRGB((Math.floorMod(id.hashCode(), 360) / 360F), .42F, .78F) & 0xFFFFFF;
    }
}
