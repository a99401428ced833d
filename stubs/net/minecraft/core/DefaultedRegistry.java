// Stand-in of the host (Minecraft and the Fabric API) for building and running the mod outside the game.
package net.minecraft.core;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;

/** A registry that answers an unknown id with its default entry. The host registers into it. */
public final class DefaultedRegistry<T> implements Iterable<T> {
    private final Identifier defaultKey;
    private final Map<Identifier, T> byKey = new LinkedHashMap<>();
    private final Map<T, Identifier> keys = new LinkedHashMap<>();

    public DefaultedRegistry(Identifier defaultKey) { this.defaultKey = defaultKey; }

    public T register(Identifier key, T value) {
        byKey.put(key, value);
        keys.put(value, key);
        return value;
    }

    public T getValue(Identifier key) { return byKey.getOrDefault(key, byKey.get(defaultKey)); }
    public Identifier getKey(T value) { return keys.getOrDefault(value, defaultKey); }
    @Override public Iterator<T> iterator() { return byKey.values().iterator(); }
}
