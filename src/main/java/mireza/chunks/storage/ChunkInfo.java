/*
 * Carries per-chunk statistics plus optional surface arrays indexed 0 to 255 by column, with
 * lookups that return "unknown" or UNKNOWN_Y when an array is absent.
 */
package mireza.chunks.storage;

public record ChunkInfo(
    ChunkKey key,
    long inhabitedTicks,
    long storedBytes,
    long sectorBytes,
    int[] surfaceColors,
    String[] surfaceBiomes,
    String[] surfaceBlocks,
    int[] surfaceYs) {

    public static final int UNKNOWN_Y = Integer.MIN_VALUE;

    public ChunkInfo(ChunkKey key, long inhabitedTicks, long storedBytes, long sectorBytes,
            int[] surfaceColors) {
        // Surface arrays left out of a constructor are stored as null.
        this(key, inhabitedTicks, storedBytes, sectorBytes, surfaceColors, null, null, null);
    }

    public ChunkInfo(ChunkKey key, long inhabitedTicks, long storedBytes, long sectorBytes,
            int[] surfaceColors, String[] surfaceBiomes) {
        this(key, inhabitedTicks, storedBytes, sectorBytes, surfaceColors, surfaceBiomes,
                null, null);
    }

    /**
     * Maps any block x and z to an in-chunk index, z-major; floorMod keeps negatives in range, so
     * x -1, z 2 gives 2*16+15 = 47.
     */
    private static int column(int x, int z) {
        return Math.floorMod(z, 16) * 16 + Math.floorMod(x, 16);
    }

    public String biomeAt(int x, int z) {
        return surfaceBiomes == null ? "unknown" : surfaceBiomes[column(x, z)];
    }

    public String blockAt(int x, int z) {
        return surfaceBlocks == null ? "unknown" : surfaceBlocks[column(x, z)];
    }

    public int yAt(int x, int z) {
        return surfaceYs == null ? UNKNOWN_Y : surfaceYs[column(x, z)];
    }
}
