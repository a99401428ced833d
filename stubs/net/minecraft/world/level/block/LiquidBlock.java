// Stand-in of the host (Minecraft and the Fabric API) for building and running the mod outside the game.
package net.minecraft.world.level.block;

import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.state.BlockState;

public class LiquidBlock extends Block {
    public LiquidBlock(Component name, BlockState state) { super(name, state); }
}
