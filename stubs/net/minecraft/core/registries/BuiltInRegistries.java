// Stand-in of the host (Minecraft and the Fabric API) for building and running the mod outside the game.
package net.minecraft.core.registries;

import net.minecraft.core.DefaultedRegistry;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.MapColor;

public final class BuiltInRegistries {
    /** Blocks, with air as the default. */
    public static final DefaultedRegistry<Block> BLOCK = new DefaultedRegistry<>(Identifier.parse("minecraft:air"));

    static {
        BLOCK.register(Identifier.parse("minecraft:air"), new Block(Component.translatable("block.minecraft.air"),
                new BlockState(true, new MapColor(0), FluidState.EMPTY)));
    }

    private BuiltInRegistries() {}
}
