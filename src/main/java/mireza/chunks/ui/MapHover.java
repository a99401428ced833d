/*
 * Converts a fractional chunk position into the hovered column inside that chunk and its block
 * coordinates.
 */
package mireza.chunks.ui;

import mireza.chunks.storage.ChunkKey;

final class MapHover {
	record Column(int x, int z, long blockX, long blockZ) {
	}

	private MapHover() {
	}

	static Column column(double chunkX, double chunkZ, ChunkKey chunk) {
		// For example, chunkX 3.5 in chunk x 3 gives column 8 and block x 56. Values outside the
		// chunk clamp to 0..15.
		int x = Math.clamp((int) Math.floor((chunkX - chunk.x()) * 16), 0, 15);
		int z = Math.clamp((int) Math.floor((chunkZ - chunk.z()) * 16), 0, 15);
		return new Column(x, z, chunk.x() * 16L + x, chunk.z() * 16L + z);
	}
}
