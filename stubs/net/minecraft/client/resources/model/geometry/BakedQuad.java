// Stand-in of the host (Minecraft and the Fabric API) for building and running the mod outside the game.
package net.minecraft.client.resources.model.geometry;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;

import org.joml.Vector3fc;

/** One face of a model: three of its corners, the side it faces and its texture. */
public record BakedQuad(Vector3fc position0, Vector3fc position1, Vector3fc position2, Direction direction, MaterialInfo materialInfo) {
    /** A tint index below 0 means untinted. */
    public record MaterialInfo(TextureAtlasSprite sprite, int tintIndex) {
        public boolean isTinted() { return tintIndex >= 0; }
    }
}
