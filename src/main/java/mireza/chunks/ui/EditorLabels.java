/*
 * Turns block ids, biome ids, byte counts and failures into display text, falling back to the raw
 * id when no name is found.
 */
package mireza.chunks.ui;

import java.util.Locale;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;

import net.minecraft.core.DefaultedRegistry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;

final class EditorLabels {
    private EditorLabels() {
    }

    static String blockName(String id) {
        if (id == null || id.equals("unknown")) {
            return "未知方块";
        }
        Identifier key = Identifier.tryParse(id);
        if (key != null) {
            DefaultedRegistry<Block> blocks = BuiltInRegistries.BLOCK;
            Block block = blocks.getValue(key);
            // A defaulted registry returns its default block for unknown ids, so the key is
            // compared against the block's own key to avoid naming the wrong block.
            if (block != null && key.equals(blocks.getKey(block))) {
                return block.getName().getString();
            }
        }
        return id;
    }

    static String biomeName(String id) {
        if (id.equals("unknown")) {
            return "未知";
        }
        int sep = id.indexOf(':');
        if (sep < 0) {
            return id;
        }
        // For example, "minecraft:cherry_grove" becomes "biome.minecraft.cherry_grove", and
        // slashes in the path become dots.
        String key = "biome." + id.substring(0, sep) + "." + id.substring(sep + 1).replace('/', '.');
        String name = Component.translatable(key).getString();
        // An untranslated key comes back unchanged as its own text, and then the raw id is shown
        // instead.
        return name.equals(key) ? id : name;
    }

    /**
     * Uses binary units with a root locale so the decimal point never changes. For example, 1536
     * becomes "1.5 KiB".
     */
    static String size(long bytes) {
        if (bytes < 1024) {
            return bytes + " B";
        }
        if (bytes < 1024L * 1024) {
            return String.format(Locale.ROOT, "%.1f KiB", bytes / 1024.0);
        }
        if (bytes < 1024L * 1024 * 1024) {
            return String.format(Locale.ROOT, "%.2f MiB", bytes / (1024.0 * 1024.0));
        }
        return String.format(Locale.ROOT, "%.2f GiB", bytes / (1024.0 * 1024.0 * 1024.0));
    }

    static String message(Throwable e) {
        // Unwraps future wrappers so the message shown is from the underlying failure.
        while (e.getCause() != null && (e instanceof CompletionException
                || e instanceof ExecutionException)) {
            e = e.getCause();
        }
        return "失败：" + (e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage());
    }
}
