// Stand-in of the host (Minecraft and the Fabric API) for building and running the mod outside the game.
package net.minecraft.world.level.block;

import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.state.BlockState;

/** A kind of block, with its name and its one state. */
public class Block {
    private final Component name;
    private final BlockState state;

    public Block(Component name, BlockState state) {
        this.name = name;
        this.state = state;
    }

    public Component getName() { return name; }
    public BlockState defaultBlockState() { return state; }
}
