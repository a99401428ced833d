/*
 * Sets the limits used while decoding chunk NBT. A stream wrapper caps total bytes read at 256
 * MiB, and a per-read Budget caps estimated allocation at 256 MiB and tags at one million.
 */
package mireza.chunks.storage;

import java.io.DataInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

final class ReadLimits {
    static final long MAX_DECODED_BYTES = 256L * 1024 * 1024;
    static final long MAX_ALLOCATED_BYTES = 256L * 1024 * 1024;
    static final int MAX_NODES = 1_000_000;

    private ReadLimits() {
    }

    static InputStream bounded(InputStream input) {
        // An already limited stream is returned as is, so wrapping twice does not start a second
        // count.
        return input instanceof LimitedStream ? input : new LimitedStream(input);
    }

    private static final class LimitedStream extends FilterInputStream {
        private long consumed;

        LimitedStream(InputStream input) {
            super(input);
        }

        private void account(long count) throws IOException {
            consumed += count;
            if (consumed > MAX_DECODED_BYTES) throw new IOException("区块解压后超过256MiB，未修改存档");
        }

        @Override
        public int read() throws IOException {
            int value = in.read();
            if (value != -1) account(1);
            return value;
        }

        @Override
        public int read(byte[] bytes, int offset, int length) throws IOException {
            // Requesting at most one byte past the remaining allowance lets a read cross the limit
            // so that account throws. For example, with 10 bytes left, a 100-byte request reads at
            // most 11.
            int allowed = (int) Math.min(length, MAX_DECODED_BYTES - consumed + 1L);
            int count = in.read(bytes, offset, allowed);
            if (count > 0) account(count);
            return count;
        }

        @Override
        public long skip(long amount) throws IOException {
            long count = in.skip(Math.min(amount, MAX_DECODED_BYTES - consumed + 1L));
            if (count > 0) account(count);
            return count;
        }
    }

    static final class Budget {
        private long allocated;
        private int nodes;

        void reserve(long bytes) throws IOException {
            // Comparing against the remaining allowance, rather than adding first, avoids long
            // overflow; negative amounts are rejected.
            if (bytes < 0 || bytes > MAX_ALLOCATED_BYTES - allocated) {
                throw new IOException("区块NBT分配预算超过256MiB，未修改存档");
            }
            allocated += bytes;
        }

        void node() throws IOException {
            if (++nodes > MAX_NODES) throw new IOException("区块NBT节点超过100万个，未修改存档");
            // Each node is also charged a flat 48 bytes of allocation.
            reserve(48);
        }

        void requireNodes(int count) throws IOException {
            // This only checks room for count more nodes; each node is counted as its element is
            // read.
            if (count > MAX_NODES - nodes) throw new IOException("区块NBT列表节点超过剩余预算，未修改存档");
        }

        String string(DataInputStream input) throws IOException {
            String value = input.readUTF();
            // Strings are charged 24 bytes plus two per char.
            reserve(24L + 2L * value.length());
            return value;
        }
    }
}
