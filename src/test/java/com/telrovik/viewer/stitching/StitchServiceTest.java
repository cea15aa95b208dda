/*
 * Runs StitchService.save end to end against the real study library, pointed at a temporary folder
 * through the telrovik.data system property, which is restored at the end. Two synthetic pieces
 * whose images overlap over 50 mm are first saved as a normal stitch: the result must be a
 * secondary capture with pixel spacing, and a stored version that records it. The same stitch with
 * a failed seam is then refused, unless it is marked as a draft. The draft's capture is labelled
 * UNVERIFIED and has no pixel spacing. The draft is saved under the first version's lineage.
 */
package com.telrovik.viewer.stitching;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.UID;
import org.dcm4che3.data.VR;
import org.dcm4che3.io.DicomInputStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.weasis.dicom.explorer.library.StudyLibrary;
import org.weasis.dicom.explorer.library.StudyStore;

class StitchServiceTest {
  /**
   * The study UID also prefixes each piece's series and instance UIDs, and is the study the saved
   * version is loaded from.
   */
  private static final String STUDY = "1.2.826.0.1.3680043.2.1125.7";

  /** A 128 x 300 mm piece of one textured leg, starting {@code top} mm down it. */
  private static Piece piece(int n, int top) {
    // Spacing is 1 mm, so 128 x 300 pixels are 128 x 300 mm.
    Attributes h = new Attributes();
    h.setString(Tag.SOPClassUID, VR.UI, "1.2.840.10008.5.1.4.1.1.1.1");
    h.setString(Tag.SOPInstanceUID, VR.UI, STUDY + ".2." + n);
    h.setString(Tag.SeriesInstanceUID, VR.UI, STUDY + ".1");
    h.setString(Tag.StudyInstanceUID, VR.UI, STUDY);
    h.setString(Tag.Modality, VR.CS, "DX");
    h.setString(Tag.PixelSpacing, VR.DS, "1", "1");
    h.setInt(Tag.Rows, VR.US, 300);
    h.setInt(Tag.Columns, VR.US, 128);
    // The pixels are computed only when asked for: a sin-by-cos texture around 1000 with amplitude
    // 300, so values fall within 700 to 1300. Adding top to y makes row 0 of piece 2 (top 250)
    // equal row 250 of piece 1, which is what the seam's 250 mm shift says.
    return new Piece(h, 128, 300, () -> {
      float[] v = new float[128 * 300];
      for (int y = 0; y < 300; y++) {
        for (int x = 0; x < 128; x++) {
          v[y * 128 + x] = (float) (1000 + 300 * Math.sin(x / 7.0) * Math.cos((y + top) / 11.0));
        }
      }
      return v;
    });
  }

  /**
   * Reads the header only, stopping before the pixel data.
   */
  private static Attributes header(Path file) throws IOException {
    try (DicomInputStream in = new DicomInputStream(file.toFile())) {
      return in.readDatasetUntilPixelData();
    }
  }

  @Test
  void savesTheCaptureAndItsVersionAndADraftSaysUnverified(@TempDir Path data) throws IOException {
    // Keeps the previous value so the finally block can restore it or clear it.
    String before = System.getProperty("telrovik.data");
    System.setProperty("telrovik.data", data.toString());
    try {
      StudyStore store = StudyLibrary.getInstance().store();
      StitchProjects projects = new StitchProjects(new LibraryProjectStore(() -> store));
      List<Piece> pieces = List.of(piece(1, 0), piece(2, 250));
      for (Piece p : pieces) {
        p.prepare();
      }
      Stitch.Choices choices =
          new Stitch.Choices("AP", "standing", Stitch.Leg.LEFT, SeamMatcher.Band.WHOLE);
      List<SeamRecipe> recipes = List.of(SeamRecipe.match(SeamMatcher.Band.WHOLE));
      // One cut entry for the single seam, given as NaN.
      double[] cuts = {Double.NaN};
      // The vertical shift of 250 matches piece 2 starting 250 mm down the leg.
      Seam seam = new Seam(Rigid.shift(0, 250), Seam.Method.AUTOMATIC, Seam.Status.CHECK, 0.1,
          Double.NaN, Double.NaN, Double.NaN, Double.NaN, Double.NaN, List.of(), List.of("matched"));

      // The progress callback answers true every time it is called.
      StitchService.Saved saved = StitchService.save(store, projects,
          new Stitch(pieces, List.of(seam), choices, cuts), recipes, StitchResume.Lineage.NEW,
          (done, total) -> true);
      Attributes capture = header(saved.picture().instance().file());
      assertEquals(UID.SecondaryCaptureImageStorage, capture.getString(Tag.SOPClassUID));
      assertNotNull(capture.getString(Tag.PixelSpacing));
      assertNull(saved.versionProblem());
      // The version records the SOP instance UID of the capture just written, tying the project to
      // its picture.
      assertEquals(capture.getString(Tag.SOPInstanceUID), saved.version().output().sopInstanceUid());
      assertEquals(saved.version(), projects.load(STUDY, saved.version().versionId()));

      Seam failed = Seam.failed(Rigid.shift(0, 250), Seam.Method.AUTOMATIC, List.of("no match"));
      StitchResume.Lineage under =
          new StitchResume.Lineage(saved.version().projectId(), saved.version().versionId());
      // With no draft flag, a failed seam makes save throw IOException.
      assertThrows(IOException.class, () -> StitchService.save(store, projects,
          new Stitch(pieces, List.of(failed), choices, cuts), recipes, under, (d, t) -> true));
      // The same inputs with the trailing draft flag set are saved.
      StitchService.Saved draft = StitchService.save(store, projects,
          new Stitch(pieces, List.of(failed), choices, cuts, true), recipes, under,
          (done, total) -> true);
      Attributes unverified = header(draft.picture().instance().file());
      assertTrue(unverified.getString(Tag.SeriesDescription).contains("UNVERIFIED"));
      assertNull(unverified.getString(Tag.PixelSpacing));
      assertTrue(draft.version().output().unverified());
    } finally {
      if (before == null) {
        System.clearProperty("telrovik.data");
      } else {
        System.setProperty("telrovik.data", before);
      }
    }
  }
}
