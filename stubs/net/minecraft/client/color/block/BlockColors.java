// Stand-in of the host (Minecraft and the Fabric API) for building and running the mod outside the game.
package net.minecraft.client.color.block;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.level.block.state.BlockState;

/** Tint sources per block state and tint index; the host registers them. */
public final class BlockColors {
    private final Map<BlockState, List<BlockTintSource>> sources = new HashMap<>();

    public void register(BlockState state, BlockTintSource... tints) { sources.put(state, List.of(tints)); }

    public BlockTintSource getTintSource(BlockState state, int index) {
        List<BlockTintSource> tints = sources.getOrDefault(state, List.of());
        return index >= 0 && index < tints.size() ? tints.get(index) : null;
    }
}
