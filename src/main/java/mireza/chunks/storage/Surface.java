/*
 * Builds map previews from chunk NBT data: preview reads the body with TerrainData and projects it
 * for a MapView, with TOP as the default. blockName extracts a block name from a string tag or a
 * compound, and color maps a name to an ARGB int by ordered substring tests.
 */
package mireza.chunks.storage;

import java.util.List;
import java.util.Map;

final class Surface {
    record Preview(int[] colors, String[] biomes, int minY, int maxY,
                   String[] blocks, int[] ys) {
    }

    // 供只关心地表颜色的调用方复用 preview 的结果。
    static int[] colors(Map<String, Nbt.Tag> body) {
        return preview(body).colors();
    }

    static Preview preview(Map<String, Nbt.Tag> body) {
        return preview(body, MapView.TOP);
    }

    static Preview preview(Map<String, Nbt.Tag> body, MapView view) {
        return TerrainData.read(body).project(view);
    }

    /**
     * Tag type 8 is an NBT string and 10 a compound; a compound is checked for Name, then id, then
     * the empty key, and anything else gives "unknown".
     */
    static String blockName(Nbt.Tag item) {
        if (item.type() == 8) return item.value().toString();
        if (item.type() != 10) return "unknown";
        Map<String, Nbt.Tag> state = Nbt.map(item);
        for (String key : List.of("Name", "id", "")) {
            Nbt.Tag name = state.get(key);
            if (name != null && name.type() == 8) return name.value().toString();
        }
        return "unknown";
    }

    /**
     * The first matching substring wins, so order matters: "sandstone" gets the sand colour
     * because that test comes before stone, and any unmatched name gets the final default.
     */
    static int color(String name) {
        if (name.contains("oil")) return 0xFF372F1D;
        if (name.contains("water")) return 0xFF386FC4;
        if (name.contains("lava")) return 0xFFFF7E16;
        if (name.contains("snow") || name.contains("quartz")) return 0xFFE4E8E8;
        if (name.contains("ice")) return 0xFF87B6E4;
        if (name.contains("grass") || name.contains("moss")) return 0xFF6E9B41;
        if (name.contains("leaves")) return 0xFF447C35;
        if (name.contains("sand") || name.contains("end_stone")) return 0xFFD6CA8D;
        if (name.contains("dirt") || name.contains("mud")) return 0xFF856342;
        if (name.contains("log") || name.contains("planks") || name.contains("wood"))
            return 0xFF987348;
        if (name.contains("netherrack")) return 0xFF874B47;
        if (name.contains("sculk")) return 0xFF124847;
        if (name.contains("deepslate")) return 0xFF585962;
        if (name.contains("granite")) return 0xFF956E5B;
        if (name.contains("diorite")) return 0xFFB8B8B0;
        if (name.contains("stone") || name.contains("gravel"))
            return 0xFF838582;
        if (name.contains("terracotta")) return 0xFFB17650;
        if (name.contains("obsidian")) return 0xFF342D44;
        return 0xFF777D85;
    }
}
