/*
 * Turns a fresh random UUID into one unsigned 128-bit decimal.
 */
package org.dcm4che3.util;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.UUID;

/**
 * Stand-in for dcm4che's {@code org.dcm4che3.util.UIDUtils}, written for this project: new unique
 * UIDs under the UUID-derived root 2.25.
 */
public final class UIDUtils {

  private UIDUtils() {}

  /** A new UID: "2.25." and a random UUID as an unsigned decimal number (at most 44 characters). */
  public static String createUID() {
    UUID uuid = UUID.randomUUID();
    byte[] bytes = ByteBuffer.allocate(16)
        .putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits()).array();
    return "2.25." + new BigInteger(1, bytes);
  }
}
