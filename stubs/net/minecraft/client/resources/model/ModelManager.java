// Stand-in of the host (Minecraft and the Fabric API) for building and running the mod outside the game.
package net.minecraft.client.resources.model;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.renderer.block.FluidModel;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

/** The baked models, by state; the host fills them. */
public final class ModelManager {
    private final Map<BlockState, BlockStateModel> blockModels = new HashMap<>();
    private final Map<FluidState, FluidModel> fluidModels = new HashMap<>();

    public Map<BlockState, BlockStateModel> getBlockStateModelSet() { return blockModels; }
    public Map<FluidState, FluidModel> getFluidStateModelSet() { return fluidModels; }
}
