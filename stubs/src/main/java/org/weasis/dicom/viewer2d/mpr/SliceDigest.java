package org.weasis.dicom.viewer2d.mpr;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Stand-in for the host's digest of one slice's values: SHA-256 over the values in order, each
 * as its 8 IEEE 754 bytes, big-endian. {@link Volume#sourceDigest} gives the same digest for the
 * same slice.
 */
public final class SliceDigest {

  private SliceDigest() {}

  /** The 32-byte digest of the values. */
  public static byte[] of(double[] values) {
    MessageDigest sha;
    try {
      sha = MessageDigest.getInstance("SHA-256");
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
    ByteBuffer buffer = ByteBuffer.allocate(8 * 4096);
    for (double v : values) {
      if (!buffer.hasRemaining()) {
        sha.update(buffer.array(), 0, buffer.position());
        buffer.clear();
      }
      buffer.putDouble(v);
    }
    sha.update(buffer.array(), 0, buffer.position());
    return sha.digest();
  }
}
