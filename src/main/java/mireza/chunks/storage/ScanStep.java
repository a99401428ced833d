/*
 * Progress snapshot of a scan: fraction, region counts, chunks found and stage text.
 */
package mireza.chunks.storage;

public record ScanStep(double fraction, int regionsDone, int totalRegions, int chunks,
                       String stage, String detail) {
}
