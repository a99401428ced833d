package mireza.chunks.storage;

import java.nio.file.Path;
import java.util.Set;

/**
 * One edit of selected chunks, offsets in chunks. DELETE reads only the source fields.
 */
public record EditRequest(Path sourceWorld, WorldDimension sourceDimension, Path targetWorld, WorldDimension targetDimension,
                          Set<ChunkKey> selected, int offsetX, int offsetZ, Mode mode, boolean overwrite) {}
