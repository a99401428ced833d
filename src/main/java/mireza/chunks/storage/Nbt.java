/*
 * Reads and writes NBT binary trees as Tag records, each a type byte plus a value. Type codes 1 to
 * 12 stand for byte, short, int, long, float, double, byte array, string, list, compound, int
 * array and long array. read decodes a whole tree, while readPreview keeps only a few body and
 * section fields and skips the rest. Both charge a ReadLimits.Budget for every node, string and
 * array and cap nesting at 512, so oversized or malformed input fails with IOException before
 * large allocations. Compounds are LinkedHashMaps, so write emits entries in the order they were
 * read.
 */
package mireza.chunks.storage;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class Nbt {
    /**
     * value is a boxed Byte, Short, Integer, Long, Float or Double, a byte[], a String, a ListTag,
     * a LinkedHashMap of names to tags, an int[] or a long[], matching type.
     */
    record Tag(byte type, Object value) {
    }

    /**
     * type is the element type, which write emits even for an empty list.
     */
    record ListTag(byte type, List<Tag> values) {
    }

    record Root(String name, Tag tag) {
    }

    /**
     * These are the top-level names readPreview keeps; a Level compound is scanned again with this
     * same set.
     */
    private static final Set<String> PREVIEW_BODY = Set.of("InhabitedTime", "inhabited_time", "sections", "Sections", "Level");
    private static final Set<String> PREVIEW_SECTION = Set.of("Y", "block_states", "biomes", "Palette", "BlockStates");

    static Root readPreview(byte[] bytes) throws IOException {
        return readPreview(new ByteArrayInputStream(bytes));
    }

    static Root readPreview(InputStream decoded) throws IOException {
        ReadLimits.Budget budget = new ReadLimits.Budget();
        // The bounded stream limits total decoded bytes, whatever stream the caller passes in.
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(ReadLimits.bounded(decoded), 8192))) {
            if (in.readByte() != 10) throw new IOException("区块 NBT 根标签不是 compound");
            Root root = new Root(budget.string(in), previewCompound(in, false, 0, budget));
            // Draining the rest through the bounded stream makes trailing data count toward the
            // decoded-size limit too.
            in.transferTo(OutputStream.nullOutputStream());
            return root;
        }
    }

    private static Tag previewCompound(DataInputStream in, boolean section, int depth, ReadLimits.Budget budget)
            throws IOException {
        if (depth > 512) throw new IOException("NBT 嵌套过深");
        budget.node();
        LinkedHashMap<String, Tag> map = new LinkedHashMap<>();
        byte type;
        while ((type = in.readByte()) != 0) {
            String name = budget.string(in);
            boolean keep = (section ? PREVIEW_SECTION : PREVIEW_BODY).contains(name);
            if (!keep) {
                skip(in, type, depth + 1, budget);
                continue;
            }
            if (name.equals("Level") && type == 10) {
                map.put(name, previewCompound(in, false, depth + 1, budget));
            } else if ((name.equals("sections") || name.equals("Sections")) && type == 9) {
                // The list tag bypasses readTag here, so its node is charged directly, and its
                // elements sit two levels deeper.
                budget.node();
                byte element = in.readByte();
                int count = length(in);
                // A declared count larger than the remaining node allowance is rejected before it
                // sizes the ArrayList; each slot is charged eight bytes.
                budget.requireNodes(count);
                budget.reserve(count * 8L);
                ArrayList<Tag> values = new ArrayList<>(count);
                for (int i = 0; i < count; i++) {
                    // Compound sections are filtered with the section name set; any other element
                    // type is read in full.
                    values.add(element == 10
                            ? previewCompound(in, true, depth + 2, budget)
                            : readTag(in, element, depth + 2, budget));
                }
                map.put(name, new Tag(type, new ListTag(element, values)));
            } else {
                map.put(name, readTag(in, type, depth + 1, budget));
            }
        }
        return new Tag((byte) 10, map);
    }

    private static void skip(DataInputStream in, byte type, int depth, ReadLimits.Budget budget)
            throws IOException {
        // Skipped tags keep no values but still charge nodes and strings, so skipped data counts
        // against the budget.
        if (depth > 512) throw new IOException("NBT 嵌套过深");
        budget.node();
        switch (type) {
            // skipNBytes throws EOFException when the stream ends early, so truncated input fails
            // here too.
            case 1 -> in.skipNBytes(1);
            case 2 -> in.skipNBytes(2);
            case 3, 5 -> in.skipNBytes(4);
            case 4, 6 -> in.skipNBytes(8);
            case 7 -> in.skipNBytes(length(in));
            case 8 -> budget.string(in);
            case 9 -> {
                byte element = in.readByte();
                int n = length(in);
                budget.requireNodes(n);
                for (int i = 0; i < n; i++) skip(in, element, depth + 1, budget);
            }
            case 10 -> {
                byte childType;
                while ((childType = in.readByte()) != 0) {
                    budget.string(in);
                    skip(in, childType, depth + 1, budget);
                }
            }
            // Lengths are widened to long before multiplying; at the 64,000,000 cap a long array
            // spans 512,000,000 bytes.
            case 11 -> in.skipNBytes(length(in) * 4L);
            case 12 -> in.skipNBytes(length(in) * 8L);
            default -> throw new IOException("未知 NBT 类型 " + type);
        }
    }

    static Root read(byte[] bytes) throws IOException {
        // A byte array needs no bounded stream, because its length alone is checked against the
        // decoded-size limit.
        if (bytes.length > ReadLimits.MAX_DECODED_BYTES) throw new IOException("区块NBT超过256MiB，未修改存档");
        ReadLimits.Budget budget = new ReadLimits.Budget();
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes))) {
            byte type = in.readByte();
            if (type != 10) throw new IOException("区块 NBT 根标签不是 compound");
            return new Root(budget.string(in), readTag(in, type, 0, budget));
        }
    }

    private static Tag readTag(DataInputStream in, byte type, int depth, ReadLimits.Budget budget)
            throws IOException {
        if (depth > 512) throw new IOException("NBT 嵌套过深");
        budget.node();
        Object value;
        switch (type) {
            case 1 -> value = in.readByte();
            case 2 -> value = in.readShort();
            case 3 -> value = in.readInt();
            case 4 -> value = in.readLong();
            case 5 -> value = in.readFloat();
            case 6 -> value = in.readDouble();
            case 7 -> {
                int n = length(in);
                // Each array's memory is reserved before it is allocated, so a huge declared
                // length fails without the allocation.
                budget.reserve(n);
                byte[] bytes = new byte[n];
                in.readFully(bytes);
                value = bytes;
            }
            case 8 -> value = budget.string(in);
            case 9 -> {
                byte childType = in.readByte();
                int n = length(in);
                budget.requireNodes(n);
                // Eight bytes per element covers the list's reference slots; each element charges
                // its own node.
                budget.reserve(n * 8L);
                ArrayList<Tag> list = new ArrayList<>(n);
                for (int i = 0; i < n; i++) list.add(readTag(in, childType, depth + 1, budget));
                value = new ListTag(childType, list);
            }
            case 10 -> {
                LinkedHashMap<String, Tag> map = new LinkedHashMap<>();
                byte childType;
                while ((childType = in.readByte()) != 0) {
                    map.put(budget.string(in), readTag(in, childType, depth + 1, budget));
                }
                value = map;
            }
            case 11 -> value = readInts(in, budget);
            case 12 -> value = readLongs(in, budget);
            default -> throw new IOException("未知 NBT 类型 " + type);
        }
        return new Tag(type, value);
    }

    private static int[] readInts(DataInputStream in, ReadLimits.Budget budget) throws IOException {
        int n = length(in);
        budget.reserve(n * 4L);
        int[] values = new int[n];
        // Short arrays are read one int at a time. Longer ones are copied in chunks of up to 2048
        // ints through a ByteBuffer, whose default big-endian order matches DataInputStream; for n
        // = 5000 the chunks are 2048, 2048 and 904.
        if (n < 128) {
            for (int i = 0; i < n; i++) values[i] = in.readInt();
        } else {
            byte[] block = new byte[Math.min(n, 2048) * 4];
            budget.reserve(block.length);
            for (int offset = 0; offset < n; ) {
                int count = Math.min(n - offset, block.length / 4);
                in.readFully(block, 0, count * 4);
                ByteBuffer.wrap(block, 0, count * 4).asIntBuffer().get(values, offset, count);
                offset += count;
            }
        }
        return values;
    }

    private static long[] readLongs(DataInputStream in, ReadLimits.Budget budget) throws IOException {
        int n = length(in);
        budget.reserve(n * 8L);
        long[] values = new long[n];
        if (n < 128) {
            for (int i = 0; i < n; i++) values[i] = in.readLong();
        } else {
            // Uses the same chunked scheme as readInts, with up to 1024 longs per 8192-byte block.
            byte[] block = new byte[Math.min(n, 1024) * 8];
            budget.reserve(block.length);
            for (int offset = 0; offset < n; ) {
                int count = Math.min(n - offset, block.length / 8);
                in.readFully(block, 0, count * 8);
                ByteBuffer.wrap(block, 0, count * 8).asLongBuffer().get(values, offset, count);
                offset += count;
            }
        }
        return values;
    }

    private static int length(DataInputStream in) throws IOException {
        int n = in.readInt();
        // Negative lengths are rejected, and 8000 * 8000 caps every array and list length at
        // 64,000,000 entries.
        if (n < 0 || n > 8000 * 8000) throw new IOException("NBT 数组长度异常");
        return n;
    }

    static byte[] write(Root root) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(buffer)) {
            out.writeByte(root.tag.type);
            // writeUTF writes modified UTF-8 with a two-byte length prefix, mirroring readUTF on
            // the read side.
            out.writeUTF(root.name);
            write(out, root.tag);
        }
        return buffer.toByteArray();
    }

    static void write(DataOutputStream out, Tag tag) throws IOException {
        switch (tag.type) {
            // Values are cast to Number and narrowed, so a wider boxed value is truncated to the
            // tag's size.
            case 1 -> out.writeByte(((Number) tag.value).byteValue());
            case 2 -> out.writeShort(((Number) tag.value).shortValue());
            case 3 -> out.writeInt(((Number) tag.value).intValue());
            case 4 -> out.writeLong(((Number) tag.value).longValue());
            case 5 -> out.writeFloat(((Number) tag.value).floatValue());
            case 6 -> out.writeDouble(((Number) tag.value).doubleValue());
            case 7 -> {
                byte[] bytes = (byte[]) tag.value;
                out.writeInt(bytes.length);
                out.write(bytes);
            }
            case 8 -> out.writeUTF((String) tag.value);
            case 9 -> {
                ListTag list = (ListTag) tag.value;
                out.writeByte(list.type);
                out.writeInt(list.values.size());
                for (Tag t : list.values) write(out, t);
            }
            case 10 -> {
                for (Map.Entry<String, Tag> e : map(tag).entrySet()) {
                    out.writeByte(e.getValue().type);
                    out.writeUTF(e.getKey());
                    write(out, e.getValue());
                }
                // A zero type byte ends the compound, matching the loop condition in readTag.
                out.writeByte(0);
            }
            case 11 -> {
                int[] ints = (int[]) tag.value;
                out.writeInt(ints.length);
                for (int v : ints) out.writeInt(v);
            }
            case 12 -> {
                long[] longs = (long[]) tag.value;
                out.writeInt(longs.length);
                for (long v : longs) out.writeLong(v);
            }
            default -> throw new IOException("未知 NBT 类型");
        }
    }

    @SuppressWarnings("unchecked")
    static Map<String, Tag> map(Tag t) {
        // Throws ClassCastException if the tag is not a compound.
        return (Map<String, Tag>) t.value;
    }

    static Map<String, Tag> body(Root r) {
        Map<String, Tag> compound = map(r.tag);
        // A chunk that nests its data under Level gets that compound; otherwise the root compound
        // itself is used.
        return compound.containsKey("Level") ? map(compound.get("Level")) : compound;
    }

    static long number(Map<String, Tag> m, String key, long fallback) {
        Tag t = m.get(key);
        // A missing key or a non-numeric value such as a string or array gives fallback; smaller
        // numeric types widen to long.
        return t != null && t.value instanceof Number n ? n.longValue() : fallback;
    }
}
