/*
 * Builds two overlapping radiograph pieces once, then checks that automatic, manual and
 * semi-automatic seam recipes recover the known placement and compute the same seam again. pieces
 * fills both images from one set of random blobs, each sampled at its own offset, so the overlap
 * shows the same picture under different noise. Both pieces are prepared before any test matches
 * them. apart measures how far two placements differ over the lower piece's size, and every
 * accuracy check uses it.
 */
package com.telrovik.viewer.stitching;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.VR;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Seams made and made again on two overlapping pieces cut from one synthetic picture. */
class SeamRecipeTest {

  /** Where the lower piece's top-left corner lies in the upper piece, in mm. */
  static final Rigid TRUE = Rigid.shift(3, 200);

  /**
   * Set only by pieces, then read by both tests here and by StitchJobsTest.
   */
  static Piece upper;
  static Piece lower;

  @BeforeAll
  static void pieces() throws IOException {
    // Blobs of several sizes on a bright band with vertical edges, plus noise: 200 x 300 mm pieces
    // at 0.5 mm, the lower one starting 200 mm down and 3 mm to the right.
    Random r = new Random(7);
    double[][] blobs = new double[400][];
    for (int i = 0; i < blobs.length; i++) {
      // Blob centres fall in x −10 to 210 and y −10 to 510 mm, covering the whole 200 × 500 mm
      // picture with some spill past its edges. Radii are 2 to 8 mm and strengths 0.2 to 0.8.
      blobs[i] = new double[] {r.nextDouble() * 220 - 10, r.nextDouble() * 520 - 10,
          2 + r.nextDouble() * 6, 0.2 + r.nextDouble() * 0.6};
    }
    upper = piece(0, 0, blobs, 1);
    // Different noise seeds make the overlap differ pixel by pixel, so a match has to rely on the
    // blobs and the band.
    lower = piece(TRUE.tx(), TRUE.ty(), blobs, 2);
    upper.prepare();
    lower.prepare();
  }

  static Piece piece(double x0, double y0, double[][] blobs, long seed) {
    // 400 × 600 pixels at 0.5 mm is 200 × 300 mm.
    int w = 400, h = 600;
    double mm = 0.5;
    Attributes a = new Attributes();
    a.setString(Tag.PixelSpacing, VR.DS, "0.5", "0.5");
    a.setString(Tag.SOPInstanceUID, VR.UI, "1.2.3." + seed);
    Random noise = new Random(seed);
    float[] v = new float[w * h];
    for (int j = 0; j < h; j++) {
      for (int i = 0; i < w; i++) {
        // Pixel centres sit half a pixel in, so pixel (0, 0) of the lower piece samples (3.25,
        // 200.25).
        double x = x0 + (i + 0.5) * mm, y = y0 + (j + 0.5) * mm;
        // The brighter band from x 60 to 140 mm gives the picture vertical edges.
        double s = x > 60 && x < 140 ? 0.5 : 0.2;
        for (double[] b : blobs) {
          s += b[3] * Math.exp(-((x - b[0]) * (x - b[0]) + (y - b[1]) * (y - b[1])) / (2 * b[2] * b[2]));
        }
        // Intensity is scaled by 1000, plus Gaussian noise with a standard deviation of 5.
        v[j * w + i] = (float) (1000 * s + 5 * noise.nextGaussian());
      }
    }
    // Each read hands back a fresh copy of the array, so a caller changing the pixels leaves the
    // piece's source as it was.
    return new Piece(a, w, h, v::clone);
  }

  static double apart(Rigid a, Rigid b) {
    return StitchResume.apart(a, b, lower.widthMm(), lower.heightMm());
  }

  @Test
  void lineUpFindsTheSeamAndCutsInTheOverlap() {
    Seam seam = SeamRecipe.match(SeamMatcher.Band.WHOLE).compute(upper.match(), lower.match());
    assertEquals(Seam.Status.CHECK, seam.status(), seam.reasons().toString());
    assertTrue(apart(seam.transform(), TRUE) < 0.5, seam.summary());

    // With NaN as the cut, seamY comes from a cut the stitch finds itself.
    Stitch s = new Stitch(List.of(upper, lower), List.of(seam),
        new Stitch.Choices("AP", "standing", Stitch.Leg.LEFT, SeamMatcher.Band.WHOLE),
        new double[] {Double.NaN});
    // The cut found lies in the overlap (200 to 300 mm), and the output spans both pieces.
    assertTrue(s.seamY(0) > 200 && s.seamY(0) < 300, s.cut(0).note());
    // The output must end at 200 + 300 = 500 mm.
    assertEquals(500, s.bounds()[3], 0.5);
    assertTrue(s.hasScale());
  }

  @Test
  void recipesComputeTheSameSeamAgain() {
    SeamRecipe automatic = SeamRecipe.match(SeamMatcher.Band.WHOLE);

    // Pairs picked on the true placement, spread over the overlap.
    List<Rigid.Pair> pairs = new ArrayList<>();
    for (double[] p : new double[][] {{20, 30}, {100, 60}, {180, 20}, {60, 80}}) {
      // Points in the lower piece's first 100 mm, which is the overlap, are mapped by TRUE into
      // the upper piece.
      double[] t = TRUE.apply(p[0], p[1]);
      pairs.add(new Rigid.Pair(p[0], p[1], t[0], t[1]));
    }
    SeamRecipe fitted = automatic.fitTo(pairs);
    Seam manual = fitted.compute(upper.match(), lower.match());
    assertEquals(Seam.Method.MANUAL, manual.method());
    assertEquals(Seam.Status.CHECK, manual.status(), manual.reasons().toString());
    // A fit to exact pairs must land within 0.01 mm of the true placement.
    assertTrue(apart(manual.transform(), TRUE) < 0.01);

    // Refined from a start 1.5 mm off, the match comes back to the true seam, every time.
    SeamRecipe refined = automatic.refineFrom(SeamMatcher.Band.WHOLE, Rigid.shift(4.5, 199));
    Seam semi = refined.compute(upper.match(), lower.match());
    assertEquals(Seam.Method.SEMI_AUTOMATIC, semi.method());
    assertTrue(apart(semi.transform(), TRUE) < 0.5, semi.summary());
    // Computing the refined recipe a second time must agree within REPRODUCED_MM, the same
    // tolerance StitchJobsTest holds a rechecked seam to.
    assertTrue(apart(semi.transform(),
        refined.compute(upper.match(), lower.match()).transform()) <= StitchResume.REPRODUCED_MM);

    // A small move stays a check, a large one fails; both are made again from the recipe alone,
    // and moving back gives the unmoved recipe.
    Rigid near = Rigid.shift(1, 0).after(manual.transform());
    Rigid far = Rigid.shift(5, 0).after(manual.transform());
    Seam small = fitted.moved(near).compute(upper.match(), lower.match());
    assertEquals(Seam.Status.CHECK, small.status());
    assertEquals(near, small.transform());
    assertEquals(Seam.Status.FAILED, fitted.moved(far).compute(upper.match(), lower.match()).status());
    // moved(null) takes the move away again, giving a recipe equal to the unmoved one.
    assertEquals(fitted, fitted.moved(near).moved(null));
  }
}
