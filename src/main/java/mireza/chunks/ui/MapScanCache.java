package mireza.chunks.ui;

import java.util.LinkedHashMap;
import java.util.Map;

/** Keeps the most recently used map snapshots, up to a fixed count. */
final class MapScanCache<K, V> extends LinkedHashMap<K, V> {
    private final int capacity;

    MapScanCache(int capacity) {
        // Access order makes the eldest entry the least recently used one.
        super(16, .75F, true);
        this.capacity = capacity;
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
        return size() > capacity;
    }
}
