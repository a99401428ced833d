// Stand-in of the host (Minecraft and the Fabric API) for building and running the mod outside the game.
package com.mojang.blaze3d.platform;

/** There is no real window: a fixed position and size. */
public record Window(int getX, int getY, int getScreenWidth, int getScreenHeight) {}
