// Stand-in of the host (Minecraft and the Fabric API) for building and running the mod outside the game.
package net.minecraft.client.renderer.block.dispatch;

import java.util.List;
import java.util.Map;

import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.Direction;

/** Quads culled by a side, and quads (side null) that are never culled. */
public record BlockStateModelPart(Map<Direction, List<BakedQuad>> culled, List<BakedQuad> unculled) {
    public List<BakedQuad> getQuads(Direction side) { return side == null ? unculled : culled.getOrDefault(side, List.of()); }
}
