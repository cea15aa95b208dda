package com.telrovik.viewer.bones.mesh;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;

/**
 * Writes a {@link TriangleMesh} as binary STL: an 80-byte header, a little-endian {@code uint32}
 * triangle count, then 50 bytes per triangle — a {@code float32} normal, three {@code float32}
 * vertices and a zero attribute halfword.
 *
 * <p>The header is free-form ASCII required not to begin with the word {@code solid}; by convention
 * it identifies who saved the file and in what coordinate system. {@link #write(TriangleMesh,String,Path)}
 * writes atomically, so a half-written file is never left under the real name.
 */
public final class StlWriter {

    /** The conventional header identifying a viewer-derived surface and its coordinate system. */
    public static final String BONE_HEADER =
            "Example Lab DICOM Viewer bone surface, mm, DICOM LPS, automatic, not reviewed";

    static final int HEADER_BYTES = 80;
    static final int TRIANGLE_BYTES = 50;

    private StlWriter() {}

    public static void write(TriangleMesh mesh, String header, Path file) throws IOException {
        // toAbsolutePath gives a bare file name a parent. The temp file sits beside the target, so
        // the move stays on one file system.
        Path dir = file.toAbsolutePath().getParent();
        Path tmp = Files.createTempFile(dir, ".stl-", ".part");
        try {
            try (OutputStream out = Files.newOutputStream(tmp)) {
                write(mesh, header, out);
            }
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
        } finally {
            // After a successful move the temp file is gone. After a failure this removes the
            // partial output.
            Files.deleteIfExists(tmp);
        }
    }

    public static void write(TriangleMesh mesh, String header, OutputStream out) throws IOException {
        // Characters that US-ASCII cannot encode become '?', so the byte length equals the
        // character count.
        byte[] text = header.getBytes(StandardCharsets.US_ASCII);
        if (text.length > HEADER_BYTES) {
            throw new IllegalArgumentException("STL header longer than 80 bytes");
        }
        // The check ignores case, because readers that look for "solid" would try to parse the
        // file as ASCII STL.
        if (header.regionMatches(true, 0, "solid", 0, 5)) {
            throw new IllegalArgumentException("Binary STL header must not start with \"solid\"");
        }
        BufferedOutputStream buffered = new BufferedOutputStream(out, 65536);
        byte[] head = Arrays.copyOf(text, HEADER_BYTES);
        // Padding with spaces overwrites the zeros left by copyOf.
        Arrays.fill(head, text.length, HEADER_BYTES, (byte) ' ');
        buffered.write(head);

        ByteBuffer record = ByteBuffer.allocate(TRIANGLE_BYTES).order(ByteOrder.LITTLE_ENDIAN);
        // An absolute put leaves the position at 0, so the buffer can be reused for records. The
        // int matches uint32 for any non-negative count.
        record.putInt(0, mesh.triangleCount());
        buffered.write(record.array(), 0, 4);

        double[] normal = new double[3];
        for (int t = 0; t < mesh.triangleCount(); t++) {
            record.clear();
            mesh.faceNormal(t, normal);
            putPoint(record, normal[0], normal[1], normal[2]);
            for (int c = 0; c < 3; c++) {
                int v = mesh.corner(t, c);
                putPoint(record, mesh.coordinate(v, 0), mesh.coordinate(v, 1), mesh.coordinate(v, 2));
            }
            // 12 floats (48 bytes) plus this halfword make up the 50-byte record.
            record.putShort((short) 0);
            buffered.write(record.array());
        }
        // The stream is flushed but not closed, because the caller owns it.
        buffered.flush();
    }

    private static void putPoint(ByteBuffer buffer, double x, double y, double z) {
        buffer.putFloat((float) x);
        buffer.putFloat((float) y);
        buffer.putFloat((float) z);
    }
}
