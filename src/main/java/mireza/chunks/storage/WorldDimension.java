/*
 * Pairs a dimension id with its root directory path.
 */
package mireza.chunks.storage;

import java.nio.file.Path;

public record WorldDimension(String id, Path root) {}
