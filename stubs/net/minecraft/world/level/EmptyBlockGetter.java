// Stand-in of the host (Minecraft and the Fabric API) for building and running the mod outside the game.
package net.minecraft.world.level;

/** A level with nothing in it. */
public enum EmptyBlockGetter { INSTANCE }
