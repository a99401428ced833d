/*
 * Builds save folders with the project's own NBT, region and load-times code, reads chunk bodies
 * back, and provides helpers shared by the storage and UI tests. compound, list and tag turn plain
 * Java values into NBT tags; chunk and put write them into region files through Region. files()
 * hashes a world so tests can compare it before and after, and fails() asserts an IOException
 * whose message contains a given text.
 */
package mireza.chunks.storage;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.GZIPOutputStream;

import org.junit.jupiter.api.function.Executable;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Builds save folders with the project's own NBT and region code. */
public final class TestWorlds {
    private TestWorlds() {}

    /**
     * The dimension id used as the key in load-times files and scan steps.
     */
    static final String OVERWORLD = "minecraft:overworld";

    /** A world with level.dat (RandomSeed) and an empty region folder. */
    public static Path world(Path parent, String name, long seed) throws IOException {
        // A single call creates parent/name/region; its parent is the world folder that is
        // returned.
        Path world = Files.createDirectories(parent.resolve(name).resolve("region"));
        gzip(world.getParent().resolve("level.dat"), compound("Data", compound("LevelName", name, "RandomSeed", seed)));
        return world.getParent();
    }

    /** World A: grass chunk (0,0) inhabited 100 ticks, sand chunk (1,0) 5000 ticks, load times 1000 and 70000 ms. */
    static Path sample(Path parent) throws IOException {
        // Seed 42 is the seed the slime and metadata tests assume.
        Path a = world(parent, "A", 42);
        chunk(a, 0, 0, 100, "minecraft:grass_block");
        chunk(a, 1, 0, 5000, "minecraft:sand");
        loadTimes(a, Map.of("0,0", 1000L, "1,0", 70000L));
        return a;
    }

    static ChunkKey k(int x, int z) { return new ChunkKey(x, z); }

    static WorldDimension overworld(Path world) { return new WorldDimension(OVERWORLD, world); }

    static void gzip(Path file, Nbt.Tag root) throws IOException {
        // The root tag is written with an empty name and gzip-compressed, the form level.dat and
        // the settings file are read in.
        try (OutputStream out = new GZIPOutputStream(Files.newOutputStream(file))) { out.write(Nbt.write(new Nbt.Root("", root))); }
    }

    /**
     * A full chunk at (x, z) under root: stone up to Y 63, the given block at Y 64 with air
     * above, plains; one pig (UUID x,z,7,7, leashed at x*16+3, z*16+3) in entities and one home in poi.
     */
    public static void chunk(Path root, int x, int z, long inhabited, String top) throws IOException {
        // 256 longs hold 16 four-bit entries each, 4096 blocks in all: one 16 by 16 by 16 section.
        long[] layer = new long[256];
        // Four bits per block, index 0 is top, 1 is air: the first 256 blocks (Y 64) are top.
        for (int i = 16; i < 256; i++) layer[i] = 0x1111111111111111L;
        // Section 3 has a one-entry palette and no data, so Y 48 to 63 are all stone; section 4
        // covers Y 64 to 79.
        var sections = list(
            compound("Y", (byte) 3, "block_states", compound("palette", list(compound("Name", "minecraft:stone"))), "biomes", compound("palette", list("minecraft:plains"))),
            compound("Y", (byte) 4, "block_states", compound("palette", list(compound("Name", top), compound("Name", "minecraft:air")), "data", layer), "biomes", compound("palette", list("minecraft:plains"))));
        // yPos -4 is stored as the chunk's lowest section.
        put(root, "region", x, z, compound("DataVersion", 3953, "xPos", x, "zPos", z, "yPos", -4, "Status", "minecraft:full", "InhabitedTime", inhabited, "sections", sections));
        var pig = compound("id", "minecraft:pig", "UUID", new int[] {x, z, 7, 7}, "Pos", list(x * 16 + 8.0, 65.0, z * 16 + 8.0),
            "Leash", compound("X", x * 16 + 3, "Y", 65, "Z", z * 16 + 3));
        put(root, "entities", x, z, compound("DataVersion", 3953, "Position", new int[] {x, z}, "Entities", list(pig)));
        var home = compound("type", "minecraft:home", "pos", new int[] {x * 16 + 1, 64, z * 16 + 1}, "free_tickets", 1);
        put(root, "poi", x, z, compound("DataVersion", 3953, "Sections", compound("4", compound("Valid", (byte) 1, "Records", list(home)))));
    }

    static void put(Path root, String kind, int x, int z, Nbt.Tag body) throws IOException {
        var key = new ChunkKey(x, z);
        Path file = regionFile(root, kind, key);
        // Region coordinates use floorDiv, so chunk -1 falls in region -1, not 0.
        var region = Region.load(file, Math.floorDiv(x, 32), Math.floorDiv(z, 32));
        region.chunks.put(Region.slot(key), Region.Blob.pack(Nbt.write(new Nbt.Root("", body)), 1));
        Files.createDirectories(file.getParent());
        // encode maps each file to its bytes; a null value means the file must be deleted.
        for (var e : region.encode().entrySet()) if (e.getValue() == null) Files.deleteIfExists(e.getKey()); else Files.write(e.getKey(), e.getValue());
    }

    /** The chunk's body, or null when the slot is empty. */
    public static Map<String, Nbt.Tag> read(Path root, String kind, int x, int z) throws IOException {
        var key = new ChunkKey(x, z);
        var blob = Region.load(regionFile(root, kind, key), Math.floorDiv(x, 32), Math.floorDiv(z, 32)).chunks.get(Region.slot(key));
        // The slot is unpacked, parsed and reduced to its root compound's entries.
        return blob == null ? null : Nbt.body(Nbt.read(blob.unpack()));
    }

    static Path regionFile(Path root, String kind, ChunkKey key) {
        // A file name is r.<region x>.<region z>.mca under the kind folder.
        return root.resolve(kind).resolve("r." + Math.floorDiv(key.x(), 32) + "." + Math.floorDiv(key.z(), 32) + ".mca");
    }

    /** First entity of an entities chunk, or of the poi chunk's first record. */
    static Map<String, Nbt.Tag> first(Map<String, Nbt.Tag> body, String... path) {
        // The body is wrapped as a compound (type 10) so the walk along path can begin at the
        // root.
        Nbt.Tag tag = new Nbt.Tag((byte) 10, body);
        for (String name : path) tag = Nbt.map(tag).get(name);
        // The last tag on the path must be a list; its first element is returned as a map.
        return Nbt.map(((Nbt.ListTag) tag.value()).values().get(0));
    }

    public static void loadTimes(Path world, Map<String, Long> times) throws IOException {
        Files.createDirectories(LoadTimesIO.file(world).getParent());
        // Times are stored under the overworld only.
        Files.write(LoadTimesIO.file(world), LoadTimesIO.encode(Map.of(OVERWORLD, times)));
    }

    static Nbt.Tag compound(Object... pairs) {
        var map = new LinkedHashMap<String, Nbt.Tag>();
        // Arguments alternate name and value; an odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < pairs.length; i += 2) map.put((String) pairs[i], tag(pairs[i + 1]));
        return new Nbt.Tag((byte) 10, map);
    }

    static Nbt.Tag list(Object... values) {
        var tags = new java.util.ArrayList<Nbt.Tag>(); for (Object v : values) tags.add(tag(v));
        // An empty list is given element type 10 (compound).
        return new Nbt.Tag((byte) 9, new Nbt.ListTag(tags.isEmpty() ? 10 : tags.get(0).type(), tags));
    }

    static Nbt.Tag tag(Object v) {
        // Java types map to NBT type ids: byte 1, int 3, long 4, double 6, string 8, int array 11,
        // long array 12.
        return switch (v) {
            case Nbt.Tag t -> t;
            case Byte b -> new Nbt.Tag((byte) 1, b);
            case Integer i -> new Nbt.Tag((byte) 3, i);
            case Long l -> new Nbt.Tag((byte) 4, l);
            case Double d -> new Nbt.Tag((byte) 6, d);
            case String s -> new Nbt.Tag((byte) 8, s);
            case int[] a -> new Nbt.Tag((byte) 11, a);
            case long[] a -> new Nbt.Tag((byte) 12, a);
            default -> throw new IllegalArgumentException(String.valueOf(v));
        };
    }

    /** Hash of every save file, leaving out the editor's history, pending pointers and session.lock. */
    static Map<String, String> files(Path world) throws IOException {
        var out = new TreeMap<String, String>();
        try (var walk = Files.walk(world)) {
            for (Path p : walk.filter(Files::isRegularFile).toList()) {
                // Backslashes become slashes so keys look the same on every platform.
                String name = world.relativize(p).toString().replace('\\', '/');
                // The lock file, the editor's history and its pending pointers are left out, so
                // only save contents are compared.
                if (!name.equals("session.lock") && !name.startsWith(".mireza-chunk-editor/history") && !name.startsWith(".mireza-chunk-editor/pending")) out.put(name, EditTransactions.hash(p));
            }
        }
        return out;
    }

    static IOException fails(String message, Executable call) {
        // The message check comes after the type check, so a wrong exception type fails first.
        var e = assertThrows(IOException.class, call);
        assertTrue(e.getMessage().contains(message), e.getMessage());
        return e;
    }

    static List<String> names(Path folder) throws IOException {
        // A missing folder counts as empty.
        if (!Files.isDirectory(folder)) return List.of();
        try (var list = Files.list(folder)) { return list.map(p -> p.getFileName().toString()).sorted().toList(); }
    }
}
