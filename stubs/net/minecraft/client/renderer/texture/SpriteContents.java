// Stand-in of the host (Minecraft and the Fabric API) for building and running the mod outside the game.
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.Identifier;

/** A sprite's name (e.g. minecraft:block/stone) and its frame size. */
public record SpriteContents(Identifier name, int width, int height) {}
