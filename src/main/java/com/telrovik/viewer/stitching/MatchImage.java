package com.telrovik.viewer.stitching;

/**
 * A piece's images for matching.
 *
 * <p><b>Coarse (2 mm)</b>: the normalized field with flat neighbourhoods masked
 * out and the mask grown; {@code full} is the same field unmasked, and
 * {@code coarseGrad} its clipped gradient magnitude.
 *
 * <p><b>Fine (1 mm)</b>: the normalized field at 1 mm, masked wherever the
 * coarse image is unavailable.
 */
record MatchImage(Gray coarse, Gray full, Gray coarseGrad, Gray fine) {

  /** Coarse resampling target. */
  static final double COARSE_MM = 2.0;
  /** Fine resampling target. */
  static final double FINE_MM = 1.0;

  /** Coarse neighbourhoods below this std of the normalized field are masked. */
  private static final double FLAT_STD = 0.0015;
  /** Pixels by which the coarse mask is grown. */
  private static final int MASK_GROW_CELLS = 2;
  /** Gradient magnitudes are capped at this percentile. */
  private static final double GRADIENT_CLIP = 0.95;

  /// @param inverse negate the values before anything else.
  static MatchImage of(float[] values, int w, int h, double colMm, double rowMm, boolean inverse) {
    // Without inverse the caller's array is used as is; with it a negated copy is made, so values
    // is never written.
    float[] v = values;
    if (inverse) {
      v = new float[values.length];
      for (int i = 0; i < v.length; i++) {
        v[i] = -values[i];
      }
    }
    // Normalized before masking, so FLAT_STD applies to values in [0, 1].
    Gray full = Gray.resample(v, w, h, colMm, rowMm, COARSE_MM).normalized();
    Gray coarse = full.maskFlat(FLAT_STD).dilateNaN(MASK_GROW_CELLS);
    Gray fine = Gray.resample(v, w, h, colMm, rowMm, FINE_MM).normalized();
    // fine pixels whose position is unavailable in the coarse image become
    // unavailable too
    float[] f = fine.data();
    for (int y = 0; y < fine.height(); y++) {
      for (int x = 0; x < fine.width(); x++) {
        // A coarse sample is NaN when any of its four neighbours is NaN, so the fine mask ends up
        // slightly wider than the coarse one.
        if (Float.isNaN(coarse.sample((x + 0.5) * FINE_MM, (y + 0.5) * FINE_MM))) {
          f[y * fine.width() + x] = Float.NaN;
        }
      }
    }
    // The gradient is NaN wherever its 3x3 neighbourhood touches the coarse mask, and clipping
    // keeps those NaNs.
    return new MatchImage(
        coarse, full, coarse.gradientMagnitude().clippedAbove(GRADIENT_CLIP), fine);
  }

  /**
   * Sizes come from the fine grid, which rounding can make differ from the coarse one.
   */
  double widthMm() {
    return fine.widthMm();
  }

  double heightMm() {
    return fine.heightMm();
  }
}
