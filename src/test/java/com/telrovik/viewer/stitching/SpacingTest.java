/*
 * Checks which DICOM attribute the pixel size is taken from, and when two spacings count as
 * disagreeing. Pixel Spacing wins over Imager Pixel Spacing. Imager Pixel Spacing is divided by
 * the estimated magnification factor when one is given. With no spacing at all, the sizes stay
 * positive but there is no scale.
 */
package com.telrovik.viewer.stitching;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.VR;
import org.junit.jupiter.api.Test;

class SpacingTest {

  @Test
  void pixelSpacingComesFirstRowsBeforeColumns() {
    Attributes h = new Attributes();
    h.setString(Tag.PixelSpacing, VR.DS, "0.2", "0.1");
    h.setString(Tag.ImagerPixelSpacing, VR.DS, "0.3", "0.3");
    Spacing s = Spacing.weasis(h);
    assertEquals(Spacing.Basis.PIXEL_SPACING, s.basis());
    // DICOM lists the row spacing first, so "0.2", "0.1" gives rows of 0.2 mm and columns of 0.1
    // mm.
    assertEquals(0.1, s.colMm());
    assertEquals(0.2, s.rowMm());
    // Pixel Spacing is neither the detector's nor a corrected one, and nothing says why.
    assertTrue(Spacing.disagreement(h).isPresent());
  }

  @Test
  void imagerSpacingIsCorrectedByTheMagnification() {
    Attributes h = new Attributes();
    h.setString(Tag.ImagerPixelSpacing, VR.DS, "0.15", "0.15");
    assertEquals(Spacing.Basis.IMAGER, Spacing.weasis(h).basis());
    h.setString(Tag.EstimatedRadiographicMagnificationFactor, VR.DS, "1.25");
    Spacing s = Spacing.weasis(h);
    assertEquals(Spacing.Basis.MAGNIFIED, s.basis());
    // 0.15 / 1.25 = 0.12 mm.
    assertEquals(0.12, s.colMm(), 1e-12);
    // Pixel Spacing that is the corrected detector spacing agrees.
    h.setString(Tag.PixelSpacing, VR.DS, "0.12", "0.12");
    // A Pixel Spacing equal to the corrected 0.12 counts as agreement.
    assertFalse(Spacing.disagreement(h).isPresent());
  }

  @Test
  void noSpacingStillSizesThePixels() {
    Spacing s = Spacing.weasis(new Attributes());
    assertEquals(Spacing.Basis.NONE, s.basis());
    assertFalse(s.hasScale());
    // Both sizes stay positive without a spacing, and the note is not empty.
    assertTrue(s.colMm() > 0 && s.rowMm() > 0);
    assertFalse(s.note().isEmpty());
  }
}
