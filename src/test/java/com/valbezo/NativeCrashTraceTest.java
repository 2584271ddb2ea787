/*
 * Hand-encodes protobuf tombstones and feeds them to NativeCrashTrace.summarize, checking the text
 * it produces. message and varint write the wire format. tombstone nests frames inside a crashed
 * thread, places another thread's map entry first, and appends the crashed tid last. The tests
 * then check the frame limit, text cleanup, a missing crashed thread, and inputs that must throw
 * IOException.
 */
package com.valbezo;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

import org.junit.Test;

public class NativeCrashTraceTest {
    /** Protobuf message from field number and value pairs: a Long is a varint, text or bytes are length-delimited. */
    static byte[] message(Object... fields) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Arguments come in field/value pairs; an odd count makes fields[i + 1] throw.
        for (int i = 0; i < fields.length; i += 2) {
            Object value = fields[i + 1];
            // Any value that is neither text nor bytes is taken as a varint, so it must be a Long,
            // or the cast below throws.
            byte[] data = value instanceof String ? ((String) value).getBytes(UTF_8) : value instanceof byte[] ? (byte[]) value : null;
            // The key is the field number shifted left by three, joined with wire type 0 for a
            // varint or 2 for length-delimited data. For example, field 4 holding text gives (4 <<
            // 3) | 2 = 34, and field 1 holding a Long gives 8.
            varint(out, (Integer) fields[i] << 3 | (data == null ? 0 : 2));
            varint(out, data == null ? (Long) value : data.length);
            if (data != null) out.write(data, 0, data.length);
        }
        return out.toByteArray();
    }

    private static void varint(ByteArrayOutputStream out, long value) {
        // Seven bits go out per byte, lowest first, with the high bit set on every byte but the
        // last. For example, 300 (0x12c) writes 0xac and then 0x02.
        for (; value > 0x7f; value >>>= 7) out.write((int) (value & 0x7f) | 0x80);
        out.write((int) value);
    }

    /** A tombstone whose crashed thread tid holds frames, beside the threads map entry of another thread. */
    static byte[] tombstone(long tid, byte[]... frames) {
        // Each frame becomes a repeated field 4 of the thread message.
        Object[] thread = new Object[frames.length * 2];
        for (int i = 0; i < frames.length; i++) {
            thread[2 * i] = 4;
            thread[2 * i + 1] = frames[i];
        }
        // A threads-map entry keyed 3 whose thread carries a different id and the text
        // "outra_thread", which the first test requires never to appear in the output.
        byte[] other = message(1, 3L, 4, message(1, 0xdeadL, 4, "outra_thread"));
        // The threads map comes before the tid, which the parser must still find.
        return message(16, message(1, 3L, 2, other), 16, message(1, tid, 2, message(thread)), 6, tid);
    }

    private static String summarize(byte[] data) throws IOException {
        return NativeCrashTrace.summarize(new ByteArrayInputStream(data));
    }

    @Test
    public void keepsTwelveFramesOfTheCrashedThreadWithFileNameAndBuildId() throws IOException {
        // Thirteen frames are built, but the output must stop at #11, so only twelve are kept.
        // Frame 0 checks that a full path shrinks to its file name and that the build id is
        // appended.
        byte[][] frames = new byte[13][];
        frames[0] = message(1, 0x1a2bL, 4, "abort", 6, "/system/lib64/libc.so", 8, "b1d");
        // Each later frame's pc is its index, printed in hex, so frame 11 shows as 0xb.
        for (int i = 1; i < frames.length; i++) frames[i] = message(1, (long) i, 4, "f" + i, 6, "libjogo.so");
        String text = summarize(tombstone(7, frames));
        assertTrue(text, text.startsWith("\nPilha da falha nativa:\n#0 pc 0x1a2b libc.so abort BuildId=b1d\n#1 pc 0x1 libjogo.so f1\n"));
        assertTrue(text, text.endsWith("\n#11 pc 0xb libjogo.so f11"));
        assertFalse(text, text.contains("outra_thread"));
    }

    @Test
    public void dropsOverlongTextAndTurnsControlCharactersIntoSpaces() throws IOException {
        // A 513-character path is dropped entirely, which leaves the empty file-name slot as a
        // double space. The tab and newline in the function name each become a space.
        char[] path = new char[513];
        Arrays.fill(path, 'a');
        assertEquals("\nPilha da falha nativa:\n#0 pc 0x1  x y z", summarize(tombstone(7, message(1, 1L, 4, "x\ty\nz", 6, new String(path)))));
    }

    @Test
    public void tombstoneWithoutTheCrashedThreadGivesNoStack() throws IOException {
        // The first tombstone names tid 9, which no map entry has; the second has no tid field.
        // Both must yield an empty string.
        assertEquals("", summarize(message(16, message(1, 3L, 2, message(4, message(1, 1L))), 6, 9L)));
        assertEquals("", summarize(message(16, message(1, 3L, 2, message(4, message(1, 1L))))));
    }

    @Test
    public void brokenTombstonesThrow() {
        byte[] valid = tombstone(7, message(1, 1L, 4, "abort"));
        // Three inputs must throw instead of yielding text: a key with wire type 3, a valid
        // tombstone cut one byte short, and 4 MiB plus one of zero bytes.
        for (byte[] broken : new byte[][] {{(6 << 3) | 3, 0}, Arrays.copyOf(valid, valid.length - 1), new byte[4 * 1024 * 1024 + 1]}) {
            assertThrows(IOException.class, () -> summarize(broken));
        }
    }
}
