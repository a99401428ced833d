// Stand-in of the host (Minecraft and the Fabric API) for building and running the mod outside the game.
package net.minecraft.client.input;

/** A mouse button at a GUI position: 1 left, 2 middle, 3 right; modifiers: 3 Shift, 192 Ctrl, 768 Alt. */
public record MouseButtonEvent(double x, double y, int button, int modifiers) {
    public boolean hasShiftDown() { return (modifiers & 3) != 0; }
    public boolean hasControlDown() { return (modifiers & 192) != 0; }
    public boolean hasAltDown() { return (modifiers & 768) != 0; }
}
