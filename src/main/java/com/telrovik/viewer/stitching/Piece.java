package com.telrovik.viewer.stitching;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;

/// One part to place: the DICOM header and a source of its full frame.
final class Piece {

  /// Where the pixels of a piece come from. Reads are serialized by
  /// {@link #read()}.
  @FunctionalInterface
  interface PixelSource {
    /// The piece's full frame, row-major.
    float[] read() throws IOException;
  }

  final Attributes header;
  final int width, height;
  /// Pixel spacing in mm.
  final Spacing spacing;
  /// MONOCHROME1 inverse presentation (pixels inverted on read).
  final boolean inverse;

  private final PixelSource source;
  private final Object readLock = new Object();

  private MatchImage match;
  private Gray level;
  private String pixelHash;

  Piece(Attributes header, int width, int height, PixelSource source) {
    this.header = header;
    this.width = width;
    this.height = height;
    this.spacing = Spacing.weasis(header);
    // Only the exact value MONOCHROME1 inverts.
    this.inverse = "MONOCHROME1".equals(header.getString(Tag.PhotometricInterpretation));
    this.source = source;
  }

  String sopInstanceUid() {
    return header.getString(Tag.SOPInstanceUID, "");
  }

  String sopClassUid() {
    return header.getString(Tag.SOPClassUID, "");
  }

  double widthMm() {
    return width * spacing.colMm();
  }

  double heightMm() {
    return height * spacing.rowMm();
  }

  /// Series description, instance number and size in one line.
  String label() {
    String desc = header.getString(Tag.SeriesDescription, "");
    String inst = header.getString(Tag.InstanceNumber, "?");
    String size =
        spacing.hasScale()
            ? String.format(Locale.ROOT, "%.0f x %.0f mm", widthMm(), heightMm())
            : "%d x %d pixels, no scale".formatted(width, height);
    // With an empty description the leading space is trimmed, giving for example "image 3, 430 x
    // 350 mm".
    return "%s%s image %s, %s"
        .formatted(desc, desc.isEmpty() ? "" : ",", inst, size)
        .trim();
  }

  /// Short descriptive lines from the header, only for attributes that are
  /// present.
  List<String> details() {
    List<String> out = new ArrayList<>();
    String series = header.getString(Tag.SeriesNumber, "");
    if (!series.isEmpty()) {
      out.add("series " + series);
    }
    // AcquisitionTime is preferred, then ContentTime; "093015.123" shows as "taken 09:30:15".
    String time = header.getString(Tag.AcquisitionTime, header.getString(Tag.ContentTime, ""));
    if (time.length() >= 6) {
      out.add(
          "taken %s:%s:%s"
              .formatted(time.substring(0, 2), time.substring(2, 4), time.substring(4, 6)));
    }
    String part = header.getString(Tag.BodyPartExamined, "");
    if (!part.isEmpty()) {
      out.add(part);
    }
    String view = header.getString(Tag.ViewPosition, "");
    if (!view.isEmpty()) {
      out.add("view " + view);
    }
    // ImageLaterality is preferred over Laterality.
    String side = header.getString(Tag.ImageLaterality, header.getString(Tag.Laterality, ""));
    if (!side.isEmpty()) {
      out.add("side " + side);
    }
    String comments = header.getString(Tag.ImageComments, "");
    if (!comments.isEmpty()) {
      out.add(comments);
    }
    return out;
  }

  /// Reads the pixels once and derives the hash, the match images and the
  /// 2 mm level image.
  synchronized void prepare() throws IOException {
    // Runs at most once per piece. A failed read leaves match null, so the next call reads again.
    if (match != null) {
      return;
    }
    float[] v = read();
    // The hash covers the values after inversion.
    pixelHash = hash(v, width, height);
    // read() has already negated MONOCHROME1 pixels, so no second inversion happens here.
    match = MatchImage.of(v, width, height, spacing.colMm(), spacing.rowMm(), false);
    // Unlike the match images, the level image is not normalized.
    level = Gray.resample(v, width, height, spacing.colMm(), spacing.rowMm(), MatchImage.COARSE_MM);
  }

  synchronized MatchImage match() {
    return match;
  }

  synchronized Gray level() {
    return level;
  }

  /// SHA-256 of the size and the pixels read in {@link #prepare()}; null before.
  synchronized String pixelHash() {
    return pixelHash;
  }

  static String hash(float[] values, int width, int height) {
    try {
      MessageDigest sha = MessageDigest.getInstance("SHA-256");
      // Width and height go first, so the same values in another shape hash differently. The
      // buffer is flushed whenever fewer than 4 bytes remain.
      ByteBuffer buffer = ByteBuffer.allocate(1 << 16);
      buffer.putInt(width).putInt(height);
      for (float v : values) {
        if (buffer.remaining() < 4) {
          sha.update(buffer.flip());
          buffer.clear();
        }
        buffer.putFloat(v);
      }
      sha.update(buffer.flip());
      return HexFormat.of().formatHex(sha.digest());
    } catch (NoSuchAlgorithmException e) {
      // Every Java platform must provide SHA-256, so this is not expected.
      throw new IllegalStateException(e);
    }
  }

  float[] read() throws IOException {
    float[] v;
    // Serializes source reads for all callers, including those outside prepare(); negation runs
    // after the lock is released.
    synchronized (readLock) {
      v = source.read();
    }
    if (v.length != width * height) {
      throw new IOException("the piece's pixels do not match its size");
    }
    if (inverse) {
      // Negates the array the source returned in place.
      for (int i = 0; i < v.length; i++) {
        v[i] = -v[i];
      }
    }
    return v;
  }
}
