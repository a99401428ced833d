// Stand-in of the host (Minecraft and the Fabric API) for building and running the mod outside the game.
package net.minecraft.server.packs;

public enum PackType { CLIENT_RESOURCES }
