// Stand-in of the host (Minecraft and the Fabric API) for building and running the mod outside the game.
package net.minecraft.resources;

/** A namespaced id such as minecraft:stone; the namespace defaults to minecraft. */
public record Identifier(String getNamespace, String getPath) {
    public Identifier {
        if (!getNamespace.matches("[a-z0-9_.-]+") || !getPath.matches("[a-z0-9_./-]+"))
            throw new IllegalArgumentException("Non [a-z0-9_.-] character in id: " + getNamespace + ":" + getPath);
    }

    public static Identifier fromNamespaceAndPath(String namespace, String path) { return new Identifier(namespace, path); }

    public static Identifier parse(String id) {
        int colon = id.indexOf(':');
        return colon < 0 ? new Identifier("minecraft", id) : new Identifier(id.substring(0, colon), id.substring(colon + 1));
    }

    public static Identifier tryParse(String id) {
        try { return parse(id); } catch (IllegalArgumentException e) { return null; }
    }

    @Override public String toString() { return getNamespace + ":" + getPath; }
}
