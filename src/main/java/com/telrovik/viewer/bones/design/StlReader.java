/*
 * Turns an STL file into one flat float array, nine floats (three x, y, z corners) per triangle,
 * and wraps it in a StlMesh. read() treats the file as binary only when the 32-bit count after the
 * 80-byte header predicts the file size exactly; otherwise it parses text, taking each run of
 * three "vertex" lines as a triangle. Both paths end in checked(), and caps on triangle count,
 * text size and line length bound the memory used.
 */
package com.telrovik.viewer.bones.design;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;

/**
 * Read a binary or ASCII STL file into triangles, under hard limits.
 *
 * <p>Kind is decided by bytes, not by extension: a binary file's triangle
 * count matches its size exactly.
 */
public final class StlReader {

    /** Most triangles a file may hold. */
    public static final int MAX_TRIANGLES = 2_000_000;

    /** Largest ASCII file that will be parsed. */
    static final long MAX_ASCII_BYTES = 640L << 20;
    /** Longest line accepted in an ASCII file. */
    static final int MAX_LINE = 1024;

    private StlReader() {
    }

    public static StlMesh read(Path file) throws IOException {
        long size = Files.size(file);
        // Under 84 bytes there is no room for the header and count, so such files go straight to
        // text parsing.
        if (size >= 84 && isBinary(file, size)) {
            return readBinary(file, size);
        }
        if (size > MAX_ASCII_BYTES) {
            throw new IOException("STL file too large");
        }
        try (var in = Files.newInputStream(file)) {
            return readAscii(in);
        }
    }

    private static boolean isBinary(Path file, long size) throws IOException {
        try (var ch = FileChannel.open(file, StandardOpenOption.READ)) {
            var head = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN);
            ch.read(head, 80);
            // The count is read unsigned, and 50 * count is computed in long, so counts above 2^31
            // neither go negative nor overflow.
            long count = Integer.toUnsignedLong(head.flip().getInt());
            return 84 + 50 * count == size;
        }
    }

    private static StlMesh readBinary(Path file, long size) throws IOException {
        // isBinary matched exactly, so this equals the header count: a 584-byte file gives (584 -
        // 84) / 50 = 10.
        long count = (size - 84) / 50;
        if (count > MAX_TRIANGLES) {
            throw new IOException("Too many triangles: " + count);
        }
        // With count at most MAX_TRIANGLES, count * 9 stays within int range.
        float[] xyz = new float[(int) count * 9];
        try (var ch = FileChannel.open(file, StandardOpenOption.READ)) {
            // Read 8192 triangles at a time.
            var buf = ByteBuffer.allocate(50 * 8192).order(ByteOrder.LITTLE_ENDIAN);
            ch.position(84);
            for (int t = 0; t < count; ) {
                buf.clear();
                // Only the last batch is partial: 10000 triangles read as 8192, then 1808 * 50
                // bytes.
                int want = (int) Math.min(8192, count - t) * 50;
                buf.limit(want);
                while (buf.hasRemaining()) {
                    // A channel read may return fewer bytes than asked, so reading repeats until
                    // the batch is full; -1 means the file ended before its stated size.
                    if (ch.read(buf) < 0) {
                        throw new IOException("STL file ends early");
                    }
                }
                buf.flip();
                for (int k = 0; k < want / 50; k++, t++) {
                    // Each 50-byte record is a 12-byte normal, 36 bytes of corners and 2 attribute
                    // bytes.
                    buf.position(buf.position() + 12);  // skip the normal
                    for (int j = 0; j < 9; j++) {
                        xyz[t * 9 + j] = buf.getFloat();
                    }
                    buf.getShort();                     // attribute bytes, unused
                }
            }
        }
        return checked(xyz);
    }

    static StlMesh readAscii(InputStream in) throws IOException {
        // Lines are read through a length bound, so a file without line
        // breaks cannot fill the heap.
        float[] xyz = new float[9 * 1024];
        int n = 0;
        try (var reader = new BufferedReader(
                new InputStreamReader(in, StandardCharsets.US_ASCII), 1 << 16)) {
            // Lines other than vertex lines (facet, loop, solid) are skipped, so triangles come
            // purely from vertex order.
            for (String line; (line = boundedLine(reader)) != null; ) {
                String s = line.strip();
                if (!s.startsWith("vertex")) {
                    continue;
                }
                String[] p = s.substring("vertex".length()).strip().split("\\s+");
                if (p.length != 3) {
                    throw new IOException("Bad vertex line in STL");
                }
                // Grow by doubling, up to MAX_TRIANGLES triangles.
                if (n + 3 > xyz.length) {
                    // Doubling starts at 9216 floats and is capped at 9 * MAX_TRIANGLES; once that
                    // full array needs more room, parsing fails.
                    if (xyz.length / 9 >= MAX_TRIANGLES) {
                        throw new IOException("Too many triangles");
                    }
                    xyz = Arrays.copyOf(xyz, (int) Math.min((long) xyz.length * 2,
                            9L * MAX_TRIANGLES));
                }
                try {
                    xyz[n++] = Float.parseFloat(p[0]);
                    xyz[n++] = Float.parseFloat(p[1]);
                    xyz[n++] = Float.parseFloat(p[2]);
                } catch (NumberFormatException e) {
                    throw new IOException("Bad number in STL", e);
                }
            }
        }
        // A vertex count not divisible by three leaves a partial triangle.
        if (n % 9 != 0) {
            throw new IOException("STL triangle with fewer than three corners");
        }
        return checked(Arrays.copyOf(xyz, n));
    }

    /** One line, failing once it passes MAX_LINE characters; null at the end of input. */
    private static String boundedLine(BufferedReader reader) throws IOException {
        StringBuilder line = new StringBuilder(80);
        // A trailing '\r' from CRLF stays in the line; the caller's strip() removes it.
        for (int c; (c = reader.read()) >= 0; ) {
            if (c == '\n') {
                return line.toString();
            }
            // The check comes before appending, so a line of exactly MAX_LINE characters passes
            // and the next character fails.
            if (line.length() >= MAX_LINE) {
                throw new IOException("Line too long for an STL file");
            }
            line.append((char) c);
        }
        // A last line with no newline is still returned; null comes only when nothing was read.
        return line.isEmpty() ? null : line.toString();
    }

    private static StlMesh checked(float[] xyz) throws IOException {
        if (xyz.length == 0) {
            throw new IOException("STL file has no triangles");
        }
        // Reject NaN and infinite coordinates.
        for (float v : xyz) {
            if (!Float.isFinite(v)) {
                throw new IOException("STL file has a coordinate that is not a number");
            }
        }
        return new StlMesh(xyz);
    }
}
