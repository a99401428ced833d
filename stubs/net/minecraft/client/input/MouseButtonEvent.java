// Stand-in of the host (Minecraft and the Fabric API) for building and running the mod outside the game.
package net.minecraft.client.input;

import org.lwjgl.sdl.SDLKeycode;

/** A mouse button at a GUI position, by SDL button number; modifiers are SDL key modifier masks. */
public record MouseButtonEvent(double x, double y, int button, int modifiers) {
    public boolean hasShiftDown() { return (modifiers & SDLKeycode.SDL_KMOD_SHIFT) != 0; }
    public boolean hasControlDown() { return (modifiers & SDLKeycode.SDL_KMOD_CTRL) != 0; }
    public boolean hasAltDown() { return (modifiers & SDLKeycode.SDL_KMOD_ALT) != 0; }
}
