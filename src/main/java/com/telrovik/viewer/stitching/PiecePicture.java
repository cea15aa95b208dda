package com.telrovik.viewer.stitching;

import java.awt.image.BufferedImage;
import java.io.IOException;

/**
 * The two pictures of a piece — a large one and a thumbnail — both from one
 * normalized resample, so they share the same contrast.
 */
record PiecePicture(BufferedImage large, BufferedImage thumb) {

  /** Long side of the large picture in pixels. */
  static final int LARGE_PX = 800;
  /** Long side of the thumbnail in pixels. */
  static final int THUMB_PX = 72;

  /// Reads the piece's pixels and builds its pictures.
  static PiecePicture of(Piece piece) throws IOException {
    Spacing s = piece.spacing;
    // Reads the pixels again on every call; read() applies the inversion.
    return of(piece.read(), piece.width, piece.height, s.colMm(), s.rowMm());
  }

  static PiecePicture of(float[] values, int width, int height, double colMm, double rowMm) {
    // Pixel size that makes the long side 800 pixels; a 430 mm long side gives 0.5375 mm.
    double longMm = Math.max(width * colMm, height * rowMm);
    double largeMm = longMm / LARGE_PX;
    Gray large = Gray.resample(values, width, height, colMm, rowMm, largeMm).normalized();
    // The thumbnail comes from the large picture, never from the source again.
    Gray thumb =
        Gray.resample(large.data(), large.width(), large.height(), largeMm, largeMm, longMm / THUMB_PX);
    return new PiecePicture(
        ImagePanel.gray(large.data(), large.width(), large.height()),
        ImagePanel.gray(thumb.data(), thumb.width(), thumb.height()));
  }
}
