/*
 * Reads a native crash trace in protobuf wire format, capped at 4 MiB, and renders up to twelve
 * stack frames of one thread as text. A first pass takes the varint in top-level field 6 as
 * crashedThread. A second pass finds the field 16 entry whose field 1 key equals that value and
 * whose field 2 holds a message, and frames prints that message's field 4 entries. Proto is a
 * bounded cursor, and each nested message gets its own cursor over a sub-range of the same array.
 * An empty string means nothing matched.
 */
package com.valbezo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

final class NativeCrashTrace {
    private static final int MAX_BYTES = 4 * 1024 * 1024;

    static String summarize(InputStream source) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int read; (read = source.read(buffer)) != -1;) {
            // The size is checked before writing, so the buffer never grows past MAX_BYTES, and a
            // stream of exactly 4 MiB is still accepted.
            if (read > MAX_BYTES - output.size()) throw new IOException("Tombstone too large");
            output.write(buffer, 0, read);
        }
        byte[] data = output.toByteArray();
        long crashedThread = -1;
        for (Proto tombstone = new Proto(data, 0, data.length); tombstone.more();) {
            long tag = tombstone.varint();
            // The tag 6 << 3 is field 6 with wire type 0; if the field repeats, the last value
            // wins.
            if (tag == 6 << 3) crashedThread = tombstone.varint(); else tombstone.skip(tag);
        }
        // The value stays -1 when field 6 is absent, and a decoded value with bit 63 set is
        // negative and also ends here.
        if (crashedThread < 0) return "";
        for (Proto tombstone = new Proto(data, 0, data.length); tombstone.more();) {
            long tag = tombstone.varint();
            if (tag != ((16 << 3) | 2)) {
                tombstone.skip(tag);
                continue;
            }
            Proto entry = tombstone.message();
            long key = -1;
            Proto value = null;
            while (entry.more()) {
                tag = entry.varint();
                if (tag == 1 << 3) key = entry.varint();
                else if (tag == ((2 << 3) | 2)) value = entry.message();
                else entry.skip(tag);
            }
            // Entries for other threads, or entries with no value, are skipped and the scan goes
            // on to later entries.
            if (key != crashedThread || value == null) continue;
            return frames(value);
        }
        return "";
    }

    private static String frames(Proto thread) throws IOException {
        StringBuilder text = new StringBuilder();
        int used = 0;
        // Output stops after twelve frames, and fields that are not frames are skipped without
        // counting.
        while (thread.more() && used < 12) {
            long tag = thread.varint();
            if (tag != ((4 << 3) | 2)) {
                thread.skip(tag);
                continue;
            }
            Proto frame = thread.message();
            long cpu = 0;
            String function = "";
            String map = "";
            String build = "";
            while (frame.more()) {
                tag = frame.varint();
                // Field 1 is printed as the pc; fields 4, 6 and 8 are strings capped at 180, 512
                // and 80 bytes, and a longer string becomes empty rather than being cut.
                if (tag == 1 << 3) cpu = frame.varint();
                else if (tag == ((4 << 3) | 2)) function = frame.text(180);
                else if (tag == ((6 << 3) | 2)) map = frame.text(512);
                else if (tag == ((8 << 3) | 2)) build = frame.text(80);
                else frame.skip(tag);
            }
            // Only the last path segment is kept, so /system/lib64/libc.so prints as libc.so.
            int slash = map.lastIndexOf('/');
            if (slash >= 0) map = map.substring(slash + 1);
            // This produces lines such as "#0 pc 0x1a2b libc.so abort", with the build id appended
            // only when one is present.
            text.append("\n#").append(used++).append(" pc 0x").append(Long.toHexString(cpu)).append(' ').append(map).append(' ').append(function);
            if (!build.isEmpty()) text.append(" BuildId=").append(build);
        }
        return used == 0 ? "" : "\nPilha da falha nativa:" + text;
    }

    private static final class Proto {
        private final byte[] bytes;
        private final int end;
        private int pos;
        Proto(byte[] value, int start, int finish) { bytes = value; pos = start; end = finish; }
        boolean more() { return pos < end; }

        /**
         * Little-endian base 128: each byte adds its low 7 bits, and a clear high bit ends the
         * number. At shift 63 only 0 or 1 fits, so a larger tenth byte or running out of data
         * throws. Example: bytes 0x96 0x01 give 0x16 + (1 << 7) = 150.
         */
        long varint() throws IOException {
            long value = 0;
            for (int shift = 0; shift <= 63; shift += 7) {
                if (!more()) break;
                int b = bytes[pos++];
                if (shift == 63 && (b & 0xff) > 1) break;
                value |= (long) (b & 0x7f) << shift;
                if ((b & 0x80) == 0) return value;
            }
            throw new IOException("Invalid protobuf varint");
        }

        Proto message() throws IOException {
            long size = varint();
            // size < 0 catches a length with bit 63 set, and the upper bound keeps the sub-range
            // inside this cursor's own end.
            if (size < 0 || size > end - pos) throw new IOException("Invalid protobuf length");
            int start = pos;
            pos += (int) size;
            return new Proto(bytes, start, pos);
        }

        String text(int max) throws IOException {
            Proto value = message();
            int size = value.end - value.pos;
            if (size > max) return "";
            // Control characters, including newlines, become spaces, so a value cannot split a
            // frame line.
            return new String(bytes, value.pos, size, StandardCharsets.UTF_8).replaceAll("[\\p{Cntrl}]", " ");
        }

        void skip(long tag) throws IOException {
            // The low three bits of a tag are the wire type; types 3, 4, 6 and 7 are rejected.
            switch ((int) (tag & 7)) {
                case 0: varint(); break;
                case 1: advance(8); break;
                case 2: message(); break;
                case 5: advance(4); break;
                default: throw new IOException("Unsupported protobuf wire type");
            }
        }

        private void advance(int size) throws IOException {
            if (size > end - pos) throw new IOException("Truncated protobuf");
            pos += size;
        }
    }
}
