/*
 * Rewrites one chunk's NBT so it can be written at another chunk position: the bytes are parsed
 * with Nbt, edited in place and written back. The chunk offset is turned into a block offset and
 * added to the coordinates of block entities, scheduled ticks, entities, passengers and POI
 * records, while the chunk's own position fields are set to the target key. When both dimensions
 * are given, brain memory positions that point into the selection move too. In copy mode, entity
 * UUIDs are replaced through an old-to-new map, which callers can fill across several chunks with
 * collectIds first so that references between those chunks stay consistent.
 */
package mireza.chunks.storage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

final class ChunkTransform {
    /**
     * Builds the UUID map from this chunk alone, so ids of entities in other chunks are not
     * rewritten; memory positions are not shifted.
     */
    static byte[] apply(byte[] raw, String kind, ChunkKey target, int dx, int dz,
            boolean copy) throws IOException {
        HashMap<UUID, UUID> ids = new HashMap<>();
        if (copy) {
            collectIds(raw, ids);
        }
        return apply(raw, kind, target, dx, dz, copy, ids);
    }

    static byte[] apply(byte[] raw, String kind, ChunkKey target, int dx, int dz,
            boolean copy, Map<UUID, UUID> ids) throws IOException {
        return apply(raw, kind, target, dx, dz, copy, ids, null, null, Set.of());
    }

    static byte[] apply(byte[] raw, String kind, ChunkKey target, int dx, int dz,
            boolean copy, Map<UUID, UUID> ids, String sourceDimension,
            String targetDimension, Set<ChunkKey> selected) throws IOException {
        Nbt.Root root = Nbt.read(raw);
        Map<String, Nbt.Tag> body = Nbt.body(root);
        // dx and dz count chunks, but coordinates inside the NBT are in blocks, so a shift of 2
        // chunks adds 32. multiplyExact throws ArithmeticException on overflow instead of
        // wrapping.
        int bx = Math.multiplyExact(dx, 16), bz = Math.multiplyExact(dz, 16);
        // Kinds other than region, entities and poi get no positional edits, only the memory shift
        // and UUID rewrite below.
        if (kind.equals("region")) {
            // Tag type 3 is an NBT int; the chunk's own position is set to the target key, not
            // shifted.
            body.put("xPos", new Nbt.Tag((byte) 3, target.x()));
            body.put("zPos", new Nbt.Tag((byte) 3, target.z()));
            // Both current and older tag names are tried; shiftCompoundList ignores the absent
            // ones.
            for (String name : List.of("block_entities", "TileEntities", "block_ticks",
                    "fluid_ticks", "TileTicks", "LiquidTicks")) {
                shiftCompoundList(body.get(name), bx, bz, copy);
            }
            // Structure data is replaced by empty compounds, keeping only the key layout.
            for (String name : List.of("structures", "Structures")) {
                if (body.containsKey(name)) {
                    LinkedHashMap<String, Nbt.Tag> empty = new LinkedHashMap<>();
                    // Structures gets a Starts key and structures gets starts.
                    empty.put(name.equals("Structures") ? "Starts" : "starts",
                            new Nbt.Tag((byte) 10, new LinkedHashMap<>()));
                    empty.put("References", new Nbt.Tag((byte) 10, new LinkedHashMap<>()));
                    // Every original key is kept with an empty compound value, which also empties
                    // any existing starts and References.
                    for (String key : Nbt.map(body.get(name)).keySet()) {
                        empty.put(key, new Nbt.Tag((byte) 10, new LinkedHashMap<>()));
                    }
                    body.put(name, new Nbt.Tag((byte) 10, empty));
                }
            }
            shiftCompoundList(body.get("Entities"), bx, bz, copy);
            // ToBeTicked data is refused only when the chunk actually moves; a copy with zero
            // offset keeps it as is.
            if ((dx != 0 || dz != 0) && body.containsKey("ToBeTicked")) {
                throw new IOException("旧版压缩计划刻不支持移位，请先在当前游戏升级存档");
            }
        } else if (kind.equals("entities")) {
            // Entity chunks record their position as a two-int array (type 11) of chunk x and z.
            body.put("Position", new Nbt.Tag((byte) 11,
                    new int[] {target.x(), target.z()}));
            shiftCompoundList(body.get("Entities"), bx, bz, copy);
        } else if (kind.equals("poi")) {
            Nbt.Tag sections = body.get("Sections");
            if (sections != null) {
                // Each POI section's Records list holds compound entries whose positions are
                // shifted.
                for (Nbt.Tag section : Nbt.map(sections).values()) {
                    Nbt.Tag records = Nbt.map(section).get("Records");
                    if (records != null) {
                        shiftCompoundList(records, bx, bz, copy);
                    }
                }
            }
        }
        if (sourceDimension != null && targetDimension != null) {
            // Runs on the whole root with the block offset, so memories anywhere in the chunk are
            // reached.
            shiftMemories(root.tag(), bx, bz, sourceDimension, targetDimension, selected);
        }
        if (copy) {
            // Runs after shifting; only UUIDs present in ids are replaced, and all others stay.
            rewriteIds(root.tag(), ids);
        }
        return Nbt.write(root);
    }

    /**
     * Walks every compound and list. Where a compound has a Brain compound with memories, those
     * are handed to shiftGlobalPositions, and the walk then continues into all children.
     */
    private static void shiftMemories(Nbt.Tag tag, int dx, int dz, String source,
            String target, Set<ChunkKey> selected) {
        if (tag.type() == 10) {
            Map<String, Nbt.Tag> map = Nbt.map(tag);
            Nbt.Tag brain = map.get("Brain");
            if (brain != null && brain.type() == 10) {
                Nbt.Tag memories = Nbt.map(brain).get("memories");
                if (memories != null) {
                    shiftGlobalPositions(memories, dx, dz, source, target, selected);
                }
            }
            for (Nbt.Tag child : map.values()) {
                shiftMemories(child, dx, dz, source, target, selected);
            }
        } else if (tag.type() == 9) {
            for (Nbt.Tag child : ((Nbt.ListTag) tag.value()).values()) {
                shiftMemories(child, dx, dz, source, target, selected);
            }
        }
    }

    private static void shiftGlobalPositions(Nbt.Tag tag, int dx, int dz, String source,
            String target, Set<ChunkKey> selected) {
        if (tag.type() == 10) {
            Map<String, Nbt.Tag> map = Nbt.map(tag);
            Nbt.Tag dimension = map.get("dimension"), position = map.get("pos");
            // A global position is a compound with a string dimension (type 8) equal to source and
            // a three-int pos.
            if (dimension != null && dimension.type() == 8
                    && source.equals(dimension.value()) && position != null
                    && position.type() == 11 && ((int[]) position.value()).length == 3) {
                // floorDiv rounds toward negative infinity, so block x -1 falls in chunk -1, not
                // 0.
                int[] p = (int[]) position.value();
                // Only positions inside the moved selection follow the chunks.
                if (selected.contains(new ChunkKey(Math.floorDiv(p[0], 16),
                        Math.floorDiv(p[2], 16)))) {
                    // The int array is edited in place, so the existing tag object now holds the
                    // shifted value.
                    p[0] = Math.addExact(p[0], dx);
                    p[2] = Math.addExact(p[2], dz);
                    map.put("dimension", new Nbt.Tag((byte) 8, target));
                }
            }
            for (Nbt.Tag child : map.values()) {
                shiftGlobalPositions(child, dx, dz, source, target, selected);
            }
        } else if (tag.type() == 9) {
            for (Nbt.Tag child : ((Nbt.ListTag) tag.value()).values()) {
                shiftGlobalPositions(child, dx, dz, source, target, selected);
            }
        }
    }

    static void collectIds(byte[] raw, Map<UUID, UUID> ids) throws IOException {
        collectIds(Nbt.read(raw).tag(), ids);
    }

    private static void collectIds(Nbt.Tag tag, Map<UUID, UUID> ids) {
        if (tag.type() == 10) {
            Map<String, Nbt.Tag> m = Nbt.map(tag);
            // Only compounds with a Pos or pos tag contribute ids; ids found elsewhere are
            // rewritten only if such a compound also holds them.
            if (m.containsKey("Pos") || m.containsKey("pos")) {
                for (String key : List.of("UUID", "uuid")) {
                    UUID u = uuid(m.get(key));
                    if (u != null) {
                        // computeIfAbsent keeps the first new id, so the same entity seen in
                        // several chunks maps to one replacement.
                        ids.computeIfAbsent(u, k -> UUID.randomUUID());
                    }
                }
                // The split most/least pair is read as one id.
                if (m.containsKey("UUIDMost") && m.containsKey("UUIDLeast")) {
                    UUID u = new UUID(((Number) m.get("UUIDMost").value()).longValue(),
                        ((Number) m.get("UUIDLeast").value()).longValue());
                    ids.computeIfAbsent(u, k -> UUID.randomUUID());
                }
            }
            for (Nbt.Tag t : m.values()) {
                collectIds(t, ids);
            }
        } else if (tag.type() == 9) {
            for (Nbt.Tag t : ((Nbt.ListTag) tag.value()).values()) {
                collectIds(t, ids);
            }
        }
    }

    /**
     * Decodes an id stored as four ints or as a string; any other type, or a string that fails to
     * parse, yields null.
     */
    private static UUID uuid(Nbt.Tag tag) {
        if (tag == null) {
            return null;
        }
        if (tag.type() == 11 && ((int[]) tag.value()).length == 4) {
            int[] a = (int[]) tag.value();
            // a[0] and a[2] give the high halves; masking a[1] and a[3] stops sign extension, so
            // an int -1 adds 0xFFFFFFFF rather than setting all 64 bits.
            return new UUID(((long) a[0] << 32) | (a[1] & 0xFFFFFFFFL),
                    ((long) a[2] << 32) | (a[3] & 0xFFFFFFFFL));
        }
        if (tag.type() == 8) {
            try {
                return UUID.fromString(tag.value().toString());
            } catch (IllegalArgumentException e) {
                return null;
            }
        }
        return null;
    }

    /**
     * Replaces every value, under any key or in any list slot, that decodes to a mapped UUID, so
     * any field holding a copied entity's id follows the new id; values that do not match are
     * searched recursively.
     */
    private static void rewriteIds(Nbt.Tag tag, Map<UUID, UUID> ids) {
        if (tag.type() == 10) {
            Map<String, Nbt.Tag> m = Nbt.map(tag);
            // Iterates over a copy of the entries because m.put below changes the map.
            for (Map.Entry<String, Nbt.Tag> e : new ArrayList<>(m.entrySet())) {
                UUID old = uuid(e.getValue());
                UUID u = old == null ? null : ids.get(old);
                if (u != null) {
                    // A string id stays a string; any other mapped form is written as four ints.
                    if (e.getValue().type() == 8) {
                        m.put(e.getKey(), new Nbt.Tag((byte) 8, u.toString()));
                        continue;
                    }
                    // Splits the 128-bit id back into four ints, most significant first, matching
                    // how uuid reads them.
                    m.put(e.getKey(),
                            new Nbt.Tag((byte) 11,
                                    new int[] {(int) (u.getMostSignificantBits() >>> 32),
                                            (int) u.getMostSignificantBits(),
                                            (int) (u.getLeastSignificantBits() >>> 32),
                                            (int) u.getLeastSignificantBits()}));
                } else {
                    rewriteIds(e.getValue(), ids);
                }
            }
            // The two-long form is checked separately because neither long alone decodes as an id;
            // tag type 4 is an NBT long.
            if (m.containsKey("UUIDMost") && m.containsKey("UUIDLeast")) {
                UUID old = new UUID(((Number) m.get("UUIDMost").value()).longValue(),
                        ((Number) m.get("UUIDLeast").value()).longValue()), u = ids.get(old);
                if (u != null) {
                    m.put("UUIDMost", new Nbt.Tag((byte) 4, u.getMostSignificantBits()));
                    m.put("UUIDLeast", new Nbt.Tag((byte) 4, u.getLeastSignificantBits()));
                }
            }
        } else if (tag.type() == 9) {
            List<Nbt.Tag> l = ((Nbt.ListTag) tag.value()).values();
            // List elements are replaced by index, so the list keeps its order and length.
            for (int i = 0; i < l.size(); i++) {
                UUID old = uuid(l.get(i));
                UUID u = old == null ? null : ids.get(old);
                if (u != null) {
                    if (l.get(i).type() == 8) {
                        l.set(i, new Nbt.Tag((byte) 8, u.toString()));
                    } else {
                        l.set(i, new Nbt.Tag((byte) 11,
                                new int[] {(int) (u.getMostSignificantBits() >>> 32),
                                        (int) u.getMostSignificantBits(),
                                        (int) (u.getLeastSignificantBits() >>> 32),
                                        (int) u.getLeastSignificantBits()}));
                    }
                } else {
                    rewriteIds(l.get(i), ids);
                }
            }
        }
    }

    /**
     * Ignores a missing or non-list tag and any non-compound element.
     */
    static void shiftCompoundList(Nbt.Tag tag, int dx, int dz, boolean copy) {
        if (tag == null || tag.type() != 9) {
            return;
        }
        for (Nbt.Tag e : ((Nbt.ListTag) tag.value()).values()) {
            if (e.type() == 10) {
                shift(Nbt.map(e), dx, dz, copy);
            }
        }
    }

    /**
     * Adds the block offset to each coordinate field listed here and skips absent ones; copy is
     * only passed on to riders.
     */
    static void shift(Map<String, Nbt.Tag> m, int dx, int dz, boolean copy) {
        for (String key : List.of("x", "TileX", "SleepingX", "BoundX", "HomePosX", "APX")) {
            add(m, key, dx);
        }
        for (String key : List.of("z", "TileZ", "SleepingZ", "BoundZ", "HomePosZ", "APZ")) {
            add(m, key, dz);
        }
        Nbt.Tag pos = m.get("Pos");
        if (pos != null && pos.type() == 9) {
            List<Nbt.Tag> l = ((Nbt.ListTag) pos.value()).values();
            // Pos is a three-number list and only index 0 (x) and 2 (z) change, so a Pos x of 12.5
            // with an offset of 32 becomes 44.5.
            if (l.size() == 3) {
                l.set(0, plus(l.get(0), dx));
                l.set(2, plus(l.get(2), dz));
            }
        }
        for (String key : List.of("pos", "block_pos", "anchor_pos", "home_pos")) {
            Nbt.Tag p = m.get(key);
            if (p != null && p.type() == 11) {
                int[] a = (int[]) p.value();
                if (a.length == 3) {
                    a[0] = Math.addExact(a[0], dx);
                    a[2] = Math.addExact(a[2], dz);
                }
            }
        }
        Nbt.Tag leash = m.get("leash");
        // leash may be an int array or, handled below, a compound.
        if (leash != null && leash.type() == 11) {
            int[] a = (int[]) leash.value();
            if (a.length == 3) {
                a[0] = Math.addExact(a[0], dx);
                a[2] = Math.addExact(a[2], dz);
            }
        }
        for (String key : List.of("Leash", "leash", "FlowerPos", "HivePos", "PatrolTarget",
                "WanderTarget", "ExitPortal", "BeamTarget")) {
            Nbt.Tag p = m.get(key);
            if (p != null && p.type() == 10) {
                // These compounds store their position under uppercase X and Z.
                add(Nbt.map(p), "X", dx);
                add(Nbt.map(p), "Z", dz);
                // Also shifts the listed fields nested inside the compound, with copy set to
                // false.
                shift(Nbt.map(p), dx, dz, false);
            }
        }
        // Riders get the same offset, recursing through stacked passengers.
        shiftCompoundList(m.get("Passengers"), dx, dz, copy);
    }

    static void add(Map<String, Nbt.Tag> m, String key, int n) {
        if (m.containsKey(key)) {
            m.put(key, plus(m.get(key), n));
        }
    }

    /**
     * Returns a new tag with the offset added for int, long, float and double; other numeric types
     * keep their value, and non-numbers come back as the same tag.
     */
    static Nbt.Tag plus(Nbt.Tag tag, int n) {
        if (!(tag.value() instanceof Number)) {
            return tag;
        }
        Object v = switch (tag.type()) {
            // Int and long sums throw ArithmeticException on overflow; floating sums do not.
            case 3 -> Math.addExact(((Number) tag.value()).intValue(), n);
            case 4 -> Math.addExact(((Number) tag.value()).longValue(), n);
            case 5 -> ((Number) tag.value()).floatValue() + n;
            case 6 -> ((Number) tag.value()).doubleValue() + n;
            default -> tag.value();
        };
        return new Nbt.Tag(tag.type(), v);
    }
}
