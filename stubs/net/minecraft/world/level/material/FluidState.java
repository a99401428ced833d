// Stand-in of the host (Minecraft and the Fabric API) for building and running the mod outside the game.
package net.minecraft.world.level.material;

import java.util.Set;

import net.minecraft.resources.Identifier;

/** A fluid state and the fluid tags it carries. */
public final class FluidState {
    public static final FluidState EMPTY = new FluidState(Set.of());
    private final Set<Identifier> tags;

    public FluidState(Set<Identifier> tags) { this.tags = Set.copyOf(tags); }

    public boolean is(Identifier tag) { return tags.contains(tag); }
}
