/*
 * Bundles an operation's message, chunk count, byte sizes and backup location.
 */
package mireza.chunks.storage;

import java.nio.file.Path;

public record OperationResult(String message, int chunks, long beforeBytes, long afterBytes, long backupBytes, Path backupPath) {
}
