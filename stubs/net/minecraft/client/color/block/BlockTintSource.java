// Stand-in of the host (Minecraft and the Fabric API) for building and running the mod outside the game.
package net.minecraft.client.color.block;

import net.minecraft.world.level.block.state.BlockState;

/** The tint a block state gets, 0xRRGGBB. */
public interface BlockTintSource {
    int color(BlockState state);
}
