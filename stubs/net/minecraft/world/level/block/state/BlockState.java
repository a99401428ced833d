// Stand-in of the host (Minecraft and the Fabric API) for building and running the mod outside the game.
package net.minecraft.world.level.block.state;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.MapColor;

/** A block state; each one is its own key for models and tints. */
public final class BlockState {
    private final boolean air;
    private final MapColor mapColor;
    private final FluidState fluid;

    public BlockState(boolean air, MapColor mapColor, FluidState fluid) {
        this.air = air;
        this.mapColor = mapColor;
        this.fluid = fluid;
    }

    public boolean isAir() { return air; }
    public MapColor getMapColor(EmptyBlockGetter level, BlockPos pos) { return mapColor; }
    public FluidState getFluidState() { return fluid; }
}
