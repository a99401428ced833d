/*
 * Holds a map view's ceiling height and slice flag; TOP has an unbounded ceiling.
 */
package mireza.chunks.storage;

public record MapView(int ceilingY, boolean slice) {
    public static final MapView TOP = new MapView(Integer.MAX_VALUE, false);
}
