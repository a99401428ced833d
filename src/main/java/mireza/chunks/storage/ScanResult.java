/*
 * Holds a scan's per-chunk info, byte totals and Y range; the three-argument constructor uses -64
 * and 319.
 */
package mireza.chunks.storage;

import java.util.Map;

public record ScanResult(Map<ChunkKey, ChunkInfo> chunks, long regionBytes,
                         long relatedBytes, int minY, int maxY) {
    public ScanResult(Map<ChunkKey, ChunkInfo> chunks, long regionBytes, long relatedBytes) {
        this(chunks, regionBytes, relatedBytes, -64, 319);
    }
}
