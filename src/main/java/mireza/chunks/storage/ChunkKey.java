/*
 * Identifies a chunk by its x and z chunk coordinates.
 */
package mireza.chunks.storage;

public record ChunkKey(int x, int z) {}
