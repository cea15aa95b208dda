/*
 * Checks Stitch's placement, cuts, canvas size and scale on pieces whose pixel supplier returns
 * only zeros. Each piece is 400 x 600 pixels at 0.5 mm, so 200 x 300 mm, and each seam is a manual
 * rigid shift. The first test traces hand cuts through seam positions, bounds and pixel size. The
 * second checks that a draft, or pieces whose spacing comes from different tags, carry no scale.
 */
package com.telrovik.viewer.stitching;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.VR;
import org.junit.jupiter.api.Test;

/** Placement, cuts and scale of a stitch, on pieces whose pixels are never read. */
class StitchTest {

  static final Stitch.Choices CHOICES =
      new Stitch.Choices("AP", "standing", Stitch.Leg.BOTH, SeamMatcher.Band.WHOLE);

  /** A 200 x 300 mm piece at 0.5 mm, its spacing given by {@code tag}. */
  static Piece piece(int tag) {
    Attributes a = new Attributes();
    a.setString(tag, VR.DS, "0.5", "0.5");
    // 400 x 600 pixels at 0.5 mm give the 200 x 300 mm of the comment.
    return new Piece(a, 400, 600, () -> new float[400 * 600]);
  }

  static Seam shift(double dx, double dy, Seam.Status status) {
    // A manual seam with a plain shift, every measurement NaN and no pairs.
    return new Seam(Rigid.shift(dx, dy), Seam.Method.MANUAL, status, Double.NaN, Double.NaN,
        Double.NaN, Double.NaN, Double.NaN, Double.NaN, List.of(), List.of("set in the test"));
  }

  @Test
  void handCutsPlaceTheSeamsAndMayCross() {
    List<Piece> pieces = List.of(piece(Tag.PixelSpacing), piece(Tag.PixelSpacing),
        piece(Tag.PixelSpacing));
    List<Seam> seams = List.of(shift(3, 200, Seam.Status.CHECK), shift(-2, 200, Seam.Status.CHECK));
    // Each cut is measured from the top of the upper piece of its seam: seam 1 at 0 + 250 = 250;
    // piece 2 sits at 200, so seam 2 is at 200 + 260 = 460.
    double[] cuts = {250, 260};
    Stitch s = new Stitch(pieces, seams, CHOICES, cuts);
    // The assertion below still sees 250, so Stitch keeps its own copy of the cuts.
    cuts[0] = 10; // the dialog goes on changing its array

    assertEquals(250, s.cut(0).yMm());
    assertEquals(250, s.seamY(0), 1e-9);
    assertEquals(460, s.seamY(1), 1e-9);
    // x: piece 2 spans 3 to 203 and piece 3, shifted 3 − 2 = 1, spans 1 to 201, so the right edge
    // is 203. y: piece 3 begins at 400 and ends at 700. At 0.5 mm these give 406 columns and 1400
    // rows.
    assertArrayEquals(new double[] {0, 0, 203, 700}, s.bounds(), 1e-9);
    assertEquals(406, s.columns());
    assertEquals(1400, s.rows());
    assertTrue(s.cutsInOrder());
    // Seam 2 cut 10 mm into piece 2 lies at 210 mm, above seam 1 at 290 mm.
    assertFalse(new Stitch(pieces, seams, CHOICES, new double[] {290, 10}).cutsInOrder());
  }

  @Test
  void draftsAndMixedBasesCarryNoScale() {
    List<Seam> seams = List.of(shift(0, 200, Seam.Status.FAILED));
    List<Piece> same = List.of(piece(Tag.PixelSpacing), piece(Tag.PixelSpacing));
    // The trailing true marks a draft: there is no scale, the description and label say
    // UNVERIFIED, and failedSeams names the failed seam counting from 1.
    Stitch draft = new Stitch(same, seams, CHOICES, new double[] {250}, true);
    assertFalse(draft.hasScale());
    assertTrue(draft.seriesDescription().contains("UNVERIFIED"));
    assertTrue(String.join(" ", draft.labelLines()).contains("UNVERIFIED"));
    assertEquals("Seam 1", draft.failedSeams());

    // One piece takes its spacing from PixelSpacing and the other from ImagerPixelSpacing. That
    // alone removes the scale, but this is not a draft, so no UNVERIFIED mark appears.
    Stitch mixed = new Stitch(List.of(piece(Tag.PixelSpacing), piece(Tag.ImagerPixelSpacing)),
        List.of(shift(0, 200, Seam.Status.CHECK)), CHOICES, new double[] {250});
    assertFalse(mixed.hasScale());
    assertFalse(mixed.seriesDescription().contains("UNVERIFIED"));
  }
}
