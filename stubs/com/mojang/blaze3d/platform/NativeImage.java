// Stand-in of the host (Minecraft and the Fabric API) for building and running the mod outside the game.
package com.mojang.blaze3d.platform;

/** An image kept in memory as ARGB pixels. */
public final class NativeImage {
    private final int width;
    private final int[] pixels;

    public NativeImage(int width, int height, boolean clear) {
        this.width = width;
        pixels = new int[width * height];
    }

    public void setPixel(int x, int y, int color) { pixels[y * width + x] = color; }
    public int getPixel(int x, int y) { return pixels[y * width + x]; }
}
