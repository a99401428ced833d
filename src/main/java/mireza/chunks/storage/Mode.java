/*
 * Lists the three chunk operations: copy, move and delete.
 */
package mireza.chunks.storage;

public enum Mode { COPY, MOVE, DELETE }
