/*
 * Turns a DICOM header into a column and row pixel size, together with the basis it rests on and a
 * readable note. Separately, it reports when Pixel Spacing and Imager Pixel Spacing contradict
 * each other. Both paths read the header through spacing, magnification and number. These turn
 * anything absent, unparsable, non-finite or not positive into null or NaN, so a bad element falls
 * through to a lower basis instead of throwing. Spacings are compared through same, as ratios
 * within the one-percent tolerance SAME.
 */
package com.telrovik.viewer.stitching;

import java.util.Locale;
import java.util.Optional;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;

/**
 * The pixel size of a piece, as the viewer takes it from the header: Pixel Spacing when it is
 * given, else Imager Pixel Spacing, divided by the Estimated Radiographic Magnification Factor when
 * there is one. Without either the piece has no scale, and 1 mm per pixel stands in, so sizes and
 * resampling still work, in pixels.
 *
 * <p>DICOM gives the spacing between rows first, then between columns.
 */
record Spacing(double colMm, double rowMm, Spacing.Basis basis, String note) {

  /** What the pixel size rests on. Pieces are joined with a scale only on one basis. */
  enum Basis {
    /** No spacing in the header: no scale. */
    NONE,
    /** Pixel Spacing (0028,0030), with no calibration type that says more. */
    PIXEL_SPACING,
    /** Imager Pixel Spacing (0018,1164) alone: at the detector, magnified by the beam. */
    IMAGER,
    /**
     * Corrected for the beam's magnification: Imager Pixel Spacing over the magnification factor,
     * or Pixel Spacing calibrated by GEOMETRY.
     */
    MAGNIFIED
  }

  /** Two pixel sizes within this share of each other count as the same. */
  private static final double SAME = 0.01;

  /**
   * Tries the sources in order of preference and returns on the first usable one. DICOM lists the
   * row spacing first, so pixel[1] is passed as the column size and pixel[0] as the row size.
   */
  static Spacing weasis(Attributes header) {
    double[] pixel = spacing(header, Tag.PixelSpacing);
    if (pixel != null) {
      // Only GEOMETRY, after trimming, moves Pixel Spacing to the MAGNIFIED basis; any other
      // calibration type leaves it as PIXEL_SPACING.
      boolean geometry =
          "GEOMETRY".equals(header.getString(Tag.PixelSpacingCalibrationType, "").trim());
      return new Spacing(pixel[1], pixel[0], geometry ? Basis.MAGNIFIED : Basis.PIXEL_SPACING,
          String.format(Locale.ROOT, "pixel size %.3f x %.3f mm from Pixel Spacing%s",
              pixel[1], pixel[0], geometry ? ", corrected for the beam's magnification" : ""));
    }
    double[] imager = spacing(header, Tag.ImagerPixelSpacing);
    if (imager != null) {
      double m = magnification(header);
      if (!Double.isNaN(m)) {
        // Imager Pixel Spacing of 0.2 by 0.2 with a factor of 1.25 gives 0.16 mm each way.
        return new Spacing(imager[1] / m, imager[0] / m, Basis.MAGNIFIED,
            String.format(Locale.ROOT, "pixel size %.3f x %.3f mm: Imager Pixel Spacing corrected"
                + " for the beam's magnification of %.3f", imager[1] / m, imager[0] / m, m));
      }
      return new Spacing(imager[1], imager[0], Basis.IMAGER,
          String.format(Locale.ROOT, "pixel size %.3f x %.3f mm at the detector (Imager Pixel"
              + " Spacing, no magnification factor): lengths at the bone are smaller",
              imager[1], imager[0]));
    }
    // 1 mm per pixel lets callers still size and resample in pixels; hasScale reports this basis
    // as having no scale.
    return new Spacing(1, 1, Basis.NONE,
        "no pixel spacing in the header: no scale, sizes are in pixels");
  }

  boolean hasScale() {
    return basis != Basis.NONE;
  }

  /**
   * Where Pixel Spacing and Imager Pixel Spacing are both given and do not agree: Pixel Spacing
   * equals the detector's although a magnification factor is given, or it is neither the detector's
   * nor the detector's corrected, and no calibration type tells why.
   */
  static Optional<String> disagreement(Attributes header) {
    double[] pixel = spacing(header, Tag.PixelSpacing);
    double[] imager = spacing(header, Tag.ImagerPixelSpacing);
    if (pixel == null || imager == null) {
      return Optional.empty();
    }
    double m = magnification(header);
    // With m = 1, same asks whether the two spacings agree within 1 %. 0.143 against 0.144 gives a
    // ratio off by about 0.7 %, so they agree.
    if (same(pixel, imager, 1)) {
      // The usual case of a detector that copies its own spacing; wrong only under a magnification.
      return Double.isNaN(m) || Math.abs(m - 1) <= SAME
          ? Optional.empty()
          : Optional.of(String.format(Locale.ROOT, "Pixel Spacing equals Imager Pixel Spacing"
              + " although the header gives a magnification of %.3f: lengths are those at the"
              + " detector, about %.0f %% larger than at the bone", m, (m - 1) * 100));
    }
    // Pixel Spacing equal to the detector's divided by the factor is the expected correction, and
    // any calibration type counts as the header's own account, so neither is reported. && binds
    // tighter than ||, so the factor test groups with same.
    if (!Double.isNaN(m) && same(pixel, imager, m)
        || !header.getString(Tag.PixelSpacingCalibrationType, "").isBlank()) {
      return Optional.empty();
    }
    // Reached only when the spacings differ, no factor explains them and no calibration type is
    // given.
    return Optional.of(String.format(Locale.ROOT, "Pixel Spacing %.3f x %.3f mm and Imager Pixel"
        + " Spacing %.3f x %.3f mm disagree and the header does not say why: Pixel Spacing is"
        + " used; check the length of a known object", pixel[1], pixel[0], imager[1], imager[0]));
  }

  /** The two positive values of a spacing element, rows first, or null without them. */
  private static double[] spacing(Attributes header, int tag) {
    // Fewer than two values, or either value zero, negative or unparsable, gives null. A NaN value
    // fails the > 0 test.
    String[] v = header.getStrings(tag);
    if (v == null || v.length < 2) {
      return null;
    }
    double row = number(v[0]);
    double col = number(v[1]);
    return row > 0 && col > 0 ? new double[] {row, col} : null;
  }

  /** The Estimated Radiographic Magnification Factor, or NaN when there is no positive one. */
  private static double magnification(Attributes header) {
    // An absent element gives the empty default. Its trimmed text makes parseDouble throw, so
    // number returns NaN.
    double m = number(header.getString(Tag.EstimatedRadiographicMagnificationFactor, ""));
    return m > 0 ? m : Double.NaN;
  }

  /** A decimal string as a finite number, NaN otherwise. */
  private static double number(String s) {
    if (s == null) {
      return Double.NaN;
    }
    try {
      double v = Double.parseDouble(s.trim());
      // parseDouble also accepts "NaN" and "Infinity"; both end as NaN here.
      return Double.isFinite(v) ? v : Double.NaN;
    } catch (NumberFormatException e) {
      return Double.NaN;
    }
  }

  /** Whether {@code pixel} is {@code imager} over {@code m}, within {@link #SAME}, both ways. */
  private static boolean same(double[] pixel, double[] imager, double m) {
    // The tolerance is relative because ratios are compared rather than differences. Pixel 0.16
    // with factor 1.25 and imager 0.2 gives 0.16 × 1.25 / 0.2 - 1 = 0, which is the same.
    return Math.abs(pixel[0] * m / imager[0] - 1) <= SAME
        && Math.abs(pixel[1] * m / imager[1] - 1) <= SAME;
  }
}
