/*
 * Reads and writes region files made of 4096-byte sectors. The file opens with an 8 KiB header:
 * 1024 big-endian location ints (sector offset in the high 24 bits, sector count in the low 8),
 * then 1024 timestamps. Each chunk record is a 4-byte length, a flag byte (compression in the low
 * 7 bits, external bit 0x80) and the payload. load and stats run the same pointer checks and claim
 * sectors in a BitSet to reject overlaps; load also charges every payload to one shared budget.
 * encode lays the chunks out again from sector 2 and returns a path-to-bytes map, in which null
 * values are put for stale external files and for an emptied region.
 */
package mireza.chunks.storage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.BitSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

final class Region {
    /**
     * Blob holds one record's compressed payload; allocated is the record's sector bytes plus any
     * external payload size when loaded, and 0 when built by pack.
     */
    record Blob(byte compression, byte[] payload, int timestamp, long allocated) {
        // 按压缩方式打开解码流，解码后的读取量由 ReadLimits 限制。
        InputStream openDecoded() throws IOException {
            InputStream stream = new ByteArrayInputStream(payload);
            // Codes follow the flag byte: 1 is gzip, 2 is zlib-wrapped deflate, 3 is stored as-is;
            // any other code fails here as well as in load.
            InputStream decoder = switch (compression) {
                case 1 -> new GZIPInputStream(stream, 8192);
                case 2 -> new InflaterInputStream(stream);
                case 3 -> stream;
                default -> throw new IOException("暂不支持此区块压缩方式：" + compression);
            };
            return ReadLimits.bounded(decoder);
        }

        byte[] unpack() throws IOException {
            try (InputStream decoded = openDecoded()) {
                return decoded.readAllBytes();
            }
        }

        /**
         * pack always produces code 2 and leaves allocated at 0 because the blob has no sectors
         * until encode lays it out.
         */
        static Blob pack(byte[] raw, int timestamp) throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Closing the deflater finishes the compressed stream before toByteArray runs; reading
            // out earlier would give a truncated payload.
            try (DeflaterOutputStream z = new DeflaterOutputStream(out)) {
                z.write(raw);
            }
            return new Blob((byte) 2, out.toByteArray(), timestamp, 0);
        }
    }

    final Path path;
    final int rx, rz;
    /**
     * A TreeMap keyed by slot makes encode write records in ascending slot order.
     */
    final Map<Integer, Blob> chunks = new TreeMap<>();

    Region(Path p, int x, int z) {
        path = p;
        rx = x;
        rz = z;
    }

    /**
     * The low 5 bits of the slot are local x and the rest are local z; region (1,-1) with slot 33
     * gives chunk (32+1, -32+1) = (33,-31).
     */
    ChunkKey key(int slot) {
        return new ChunkKey(rx * 32 + (slot & 31), rz * 32 + (slot >> 5));
    }

    /**
     * floorMod keeps negative coordinates in 0..31, so chunk (-1,-33) maps to 31 + 32*31 = slot
     * 1023.
     */
    static int slot(ChunkKey k) {
        return Math.floorMod(k.x(), 32) + 32 * Math.floorMod(k.z(), 32);
    }

    Path external(int slot) {
        ChunkKey k = key(slot);
        // External payloads live next to the region file and are named by absolute chunk
        // coordinates, not by slot.
        return path.resolveSibling("c." + k.x() + "." + k.z() + ".mcc");
    }

    record Stats(long storedBytes, long allocated) {
    }

    /**
     * Gives each populated slot's stored size (payload plus the 5-byte record header) and
     * allocated space without keeping any payload; a zero-length file yields an empty map.
     */
    static Map<Integer, Stats> stats(Path path, int rx, int rz) throws IOException {
        TreeMap<Integer, Stats> result = new TreeMap<>();
        Region region = new Region(path, rx, rz);
        try (RandomAccessFile in = new RandomAccessFile(path.toFile(), "r")) {
            long size = in.length();
            if (size == 0) return result;
            if (size < 8192L) throw new IOException("损坏的区域文件：" + path);
            byte[] header = new byte[4096];
            in.readFully(header);
            ByteBuffer locations = ByteBuffer.wrap(header);
            BitSet occupied = new BitSet();
            // Sectors 0 and 1 are the header, so they are claimed first and any pointer into them
            // counts as an overlap.
            occupied.set(0, 2);
            for (int slot = 0; slot < 1024; slot++) {
                int location = locations.getInt();
                if (location == 0) continue;
                int offset = location >>> 8, count = location & 0xFF;
                // The last sector may be partial, so the sector total rounds up: a 12289-byte file
                // has 4 sectors, and offset 3 with count 1 passes while count 2 fails.
                if (offset < 2 || count == 0 || (long) offset + count > (size + 4095L) / 4096L)
                    throw new IOException("区域扇区指针损坏：" + path);
                if ((long) offset * 4096L + 5L > size)
                    throw new IOException("区域记录头缺失：" + path);
                claim(occupied, offset, count, path);
                in.seek((long) offset * 4096L);
                int length = in.readInt();
                int flag = in.readUnsignedByte(), compression = flag & 127;
                if (compression < 1 || compression > 3)
                    throw new IOException("不支持 LZ4/未知压缩的区域：" + path);
                // length covers the flag byte plus the payload, so it must fit in count*4096-4
                // bytes and end inside the file; a length of 1 means no inline payload.
                if (length < 1 || length > count * 4096L - 4L
                        || (long) offset * 4096L + 4 + length > size)
                    throw new IOException("区域记录长度损坏：" + path);
                boolean external = (flag & 0x80) != 0;
                // An external record carries only its flag byte, so any other length is rejected.
                if (external && length != 1) throw new IOException("外部区块头异常");
                if (external) WorldEditor.safePath(path.getParent(), region.external(slot));
                long payload = external ? Files.size(region.external(slot)) : length - 1L;
                // For external chunks the file size both counts as stored bytes and is added to
                // allocated, on top of the single header sector.
                result.put(slot, new Stats(payload + 5L, (long) count * 4096L + (external ? payload : 0)));
            }
        }
        return result;
    }

    // 将所有 1024 个区块压缩载荷作为单个区域操作的统一预算，避免用 N 个单区块上限绕过总量限制。
    static Region load(Path path, int rx, int rz) throws IOException {
        return load(path, rx, rz, 256L * 1024 * 1024);
    }

    static Region load(Path path, int rx, int rz, long payloadBudget) throws IOException {
        // The budget can never exceed 256 MiB, which also keeps readPayload's int cast and the +1
        // probe in range.
        if (payloadBudget < 0 || payloadBudget > 256L * 1024 * 1024)
            throw new IOException("无效的区域读取预算");
        Region loaded = new Region(path, rx, rz);
        if (!Files.exists(path)) return loaded;
        try (RandomAccessFile in = new RandomAccessFile(path.toFile(), "r")) {
            if (in.length() == 0) return loaded;
            if (in.length() < 8192L)
                throw new IOException("损坏的区域文件：" + path);
            long size = in.length();
            byte[] ahead = null;
            byte[] header = new byte[8192];
            in.readFully(header);
            ByteBuffer buffer = ByteBuffer.wrap(header);
            int[] loc = new int[1024], times = new int[loc.length];
            for (int i = 0; i < loc.length; i++)
                loc[i] = buffer.getInt();
            for (int i = 0; i < times.length; i++)
                times[i] = buffer.getInt();
            int populated = 0;
            // referenced starts at the two header sectors and adds every sector count; it
            // estimates how much of the file the chunks actually use.
            long referenced = 8192L;
            for (int location : loc)
                if (location != 0) {
                    populated++;
                    referenced += (long) (location & 255) * 4096L;
                }
            // 小而密集的区域文件整体读入内存，避免逐个区块寻址。
            if (size <= 16 * 1024 * 1024 && populated >= 64 && referenced >= size / 2)
                ahead = new byte[(int) size];
            // Example: a 10 MiB file with 100 populated slots that reference at least 5 MiB is
            // read whole; the 16 MiB cap keeps the (int) size cast and the offset*4096 int
            // arithmetic below within range.
            if (ahead != null) {
                in.seek(0);
                in.readFully(ahead);
            }
            BitSet occupied = new BitSet();
            occupied.set(0, 2);
            byte[] recordHeader = new byte[5];
            long loadedPayload = 0;
            for (int i = 0; i < loc.length; i++) {
                if (loc[i] == 0) continue;
                int offset = loc[i] >>> 8, count = loc[i] & 255;
                if (offset < 2 || count == 0 || (long) offset + count > (size + 4095L) / 4096L)
                    throw new IOException("区域扇区指针损坏：" + path);
                if ((long) offset * 4096L + 5L > size)
                    throw new IOException("区域记录头缺失：" + path);
                claim(occupied, offset, count, path);
                if (ahead == null) {
                    in.seek((long) offset * 4096L);
                    in.readFully(recordHeader);
                } else
                    System.arraycopy(ahead, offset * 4096, recordHeader, 0, 5);
                int length = ByteBuffer.wrap(recordHeader).getInt();
                byte flag = recordHeader[4];
                boolean external = (flag & 0x80) != 0;
                byte compression = (byte) (flag & 0x7F);
                if (compression < 1 || compression > 3)
                    throw new IOException("不支持 LZ4/未知压缩的区域：" + path);
                if (length < 1 || length > count * 4096L - 4L
                        || (long) offset * 4096L + 4 + length > size)
                    throw new IOException("区域记录长度损坏：" + path);
                // The budget is spent across all slots, so each chunk may only use what earlier
                // chunks left.
                long remaining = payloadBudget - loadedPayload;
                byte[] payload;
                if (external) {
                    if (length != 1) throw new IOException("外部区块头异常");
                    WorldEditor.safePath(path.getParent(), loaded.external(i));
                    Path externalFile = loaded.external(i);
                    // The size check is only an early rejection; readPayload checks again against
                    // the bytes it actually reads.
                    if (Files.size(externalFile) > remaining) throw new IOException("区域内区块压缩数据累计超过读取预算，未修改存档");
                    try (InputStream stream = Files.newInputStream(externalFile)) {
                        payload = readPayload(stream, remaining);
                    }
                } else {
                    if (length - 1L > remaining) throw new IOException("区域内区块压缩数据累计超过读取预算，未修改存档");
                    payload = new byte[length - 1];
                    // On the direct-read path the file pointer is already just past the 5-byte
                    // record header, so readFully reads exactly the payload.
                    if (ahead == null) in.readFully(payload);
                    else
                        System.arraycopy(ahead, offset * 4096 + 5, payload, 0, payload.length);
                }
                loadedPayload += payload.length;
                loaded.chunks.put(i, new Blob(compression, payload, times[i],
                        (long) count * 4096L + (external ? payload.length : 0)));
            }
        }
        return loaded;
    }

    // 外部 .mcc 必须在“读到预算后又有新数据出现”时失败，不能仅凭第一次 stat 长度放行。
    static byte[] readPayload(InputStream input, long remaining) throws IOException {
        if (remaining < 0 || remaining > 256L * 1024 * 1024)
            throw new IOException("无效的区块读取预算");
        // Reading one byte past the limit shows whether more data exists: with remaining 100, a
        // 101-byte stream returns 101 bytes and fails.
        byte[] bytes = input.readNBytes((int) remaining + 1);
        if (bytes.length > remaining)
            throw new IOException("外部区块增长后超出区域读取预算，未修改存档");
        return bytes;
    }

    private static void claim(BitSet occupied, int offset, int count, Path path) throws IOException {
        // nextSetBit returns the first claimed sector at or after offset; if sectors 2..4 are
        // claimed, a record at offset 3 with count 2 finds 3 < 5 and fails.
        int used = occupied.nextSetBit(offset);
        if (used >= 0 && used < offset + count)
            throw new IOException("区域文件多个区块共用扇区，未修改：" + path);
        occupied.set(offset, offset + count);
    }

    Map<Path, byte[]> encode() throws IOException {
        LinkedHashMap<Path, byte[]> files = new LinkedHashMap<>();
        if (Files.exists(path)) {
            // Every existing external file of the current region first gets a null entry; slots
            // that stay external overwrite that value later but keep their earlier place in the
            // map's order.
            Region old = load(path, rx, rz);
            for (int slot : old.chunks.keySet()) {
                if (Files.exists(external(slot))) files.put(external(slot), null);
            }
        }
        // With no chunks left, the region path itself maps to null instead of to a header-only
        // file.
        if (chunks.isEmpty()) {
            files.put(path, null);
            return files;
        }
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // Zeroed header space is reserved first and overwritten once every location and timestamp
        // is known.
        buffer.write(new byte[8192]);
        int[] locations = new int[1024];
        int[] timestamps = new int[locations.length];
        int offset = 2;
        for (var entry : chunks.entrySet()) {
            int slot = entry.getKey();
            Blob blob = entry.getValue();
            // Sectors round up over payload plus the 5-byte header; a 5000-byte payload needs
            // (5000+5+4095)/4096 = 2 sectors.
            int count = (blob.payload.length + 5 + 4095) / 4096;
            // 256 sectors or more cannot fit in the 8-bit count field, so the payload moves to an
            // external file and the record keeps one sector.
            boolean external = count >= 256;
            if (external) {
                count = 1;
                files.put(external(slot), blob.payload);
            }
            locations[slot] = (offset << 8) | count;
            timestamps[slot] = blob.timestamp;
            DataOutputStream out = new DataOutputStream(buffer);
            out.writeInt(external ? 1 : blob.payload.length + 1);
            out.writeByte(blob.compression | (external ? 0x80 : 0));
            if (!external) out.write(blob.payload);
            // Padding fills the record out to whole sectors; an external record pads 4091 bytes
            // after its 5-byte header.
            int pad = count * 4096 - (external ? 5 : (blob.payload.length + 5));
            buffer.write(new byte[pad]);
            offset += count;
        }
        byte[] bytes = buffer.toByteArray();
        ByteArrayOutputStream headerBuffer = new ByteArrayOutputStream();
        DataOutputStream head = new DataOutputStream(headerBuffer);
        for (int v : locations) head.writeInt(v);
        for (int v : timestamps) head.writeInt(v);
        // The finished header replaces the zeroed first 8192 bytes of the body buffer.
        System.arraycopy(headerBuffer.toByteArray(), 0, bytes, 0, 8192);
        files.put(path, bytes);
        return files;
    }
}
