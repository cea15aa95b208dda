/*
 * Runs the stitching service's jobs the way the dialog does. The DICOM files are written to a
 * folder and loaded through the host's local loader. study writes SeamRecipeTest's two pieces as
 * DX images, plus a DX too small to use and a CT, once per class. Each test opens a new model from
 * the files it names, reaches the study through the CT series and prepares the candidate pieces. A
 * per-test folder serves as the project library through the telrovik.data property, which is saved
 * before each test and restored after it. Saving, listing, resuming and cancelling therefore start
 * from an empty library every time.
 */
package com.telrovik.viewer.stitching;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.stream.Stream;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.UID;
import org.dcm4che3.data.VR;
import org.dcm4che3.io.DicomOutputStream;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.weasis.dicom.codec.DicomSeries;
import org.weasis.dicom.explorer.DicomModel;
import org.weasis.dicom.explorer.HangingProtocols;
import org.weasis.dicom.explorer.LoadLocalDicom;

/**
 * The stitching jobs as the dialog runs them, on a study written to files and loaded through the
 * host: opening the tool, reopening a saved version, cancelling.
 */
class StitchJobsTest {
  private static final String STUDY = "1.2.826.0.1.3680043.2.1125.9";
  private static final Stitch.Choices CHOICES =
      new Stitch.Choices("AP", "standing", Stitch.Leg.LEFT, SeamMatcher.Band.WHOLE);

  /**
   * files is shared by all tests and filled once by study; data is a new folder for each test.
   */
  @TempDir static Path files;
  @TempDir Path data;
  /**
   * Holds the telrovik.data value from before each test, for restore to put back; null means it
   * was unset.
   */
  private String before;

  /** SeamRecipeTest's two overlapping pieces as DX files, a DX too small to be a piece, a CT. */
  @BeforeAll
  static void study() throws IOException {
    // Builds and prepares SeamRecipeTest's pieces, whose pixels are written out below.
    SeamRecipeTest.pieces();
    write("upper.dcm", "DX", 1, 400, 600, SeamRecipeTest.upper.read());
    write("lower.dcm", "DX", 2, 400, 600, SeamRecipeTest.lower.read());
    // At 32 × 32 pixels, this image is expected to be excluded for its size.
    write("small.dcm", "DX", 3, 32, 32, new float[32 * 32]);
    write("head.dcm", "CT", 4, 64, 64, new float[64 * 64]);
  }

  private static void write(String name, String modality, int n, int w, int h, float[] v)
      throws IOException {
    Attributes a = new Attributes();
    a.setString(Tag.SOPClassUID, VR.UI,
        modality.equals("CT") ? "1.2.840.10008.5.1.4.1.1.2" : "1.2.840.10008.5.1.4.1.1.1.1");
    a.setString(Tag.SOPInstanceUID, VR.UI, STUDY + ".2." + n);
    a.setString(Tag.StudyInstanceUID, VR.UI, STUDY);
    // Both DX files share one series and the CT has its own, the .1.2 series that open looks up.
    a.setString(Tag.SeriesInstanceUID, VR.UI, STUDY + ".1." + (modality.equals("CT") ? 2 : 1));
    a.setString(Tag.Modality, VR.CS, modality);
    a.setString(Tag.PatientID, VR.LO, "P9");
    a.setInt(Tag.InstanceNumber, VR.IS, n);
    a.setString(Tag.PixelSpacing, VR.DS, "0.5", "0.5");
    a.setInt(Tag.SamplesPerPixel, VR.US, 1);
    a.setString(Tag.PhotometricInterpretation, VR.CS, "MONOCHROME2");
    a.setInt(Tag.Rows, VR.US, h);
    a.setInt(Tag.Columns, VR.US, w);
    a.setInt(Tag.BitsAllocated, VR.US, 16);
    a.setInt(Tag.BitsStored, VR.US, 16);
    a.setInt(Tag.HighBit, VR.US, 15);
    a.setInt(Tag.PixelRepresentation, VR.US, 0);
    byte[] pixels = new byte[2 * v.length];
    for (int i = 0; i < v.length; i++) {
      // Each value is rounded and stored low byte first, matching the little-endian transfer
      // syntax used to write the file.
      int p = Math.round(v[i]);
      pixels[2 * i] = (byte) p;
      pixels[2 * i + 1] = (byte) (p >> 8);
    }
    a.setBytes(Tag.PixelData, VR.OW, pixels);
    try (DicomOutputStream out = new DicomOutputStream(files.resolve(name).toFile())) {
      out.writeDataset(a.createFileMetaInformation(UID.ExplicitVRLittleEndian), a);
    }
  }

  /** The named files loaded into a new model, and the study of the CT shown, as the button does. */
  private static StitchService.Study open(String... names) {
    DicomModel model = new DicomModel();
    File[] loaded = Stream.of(names).map(n -> files.resolve(n).toFile()).toArray(File[]::new);
    // Calling run directly loads on this thread, so the model is filled by the time it returns.
    new LoadLocalDicom(loaded, false, model, HangingProtocols.OpeningViewer.NONE).run();
    return StitchService.study((DicomSeries) model.getSeriesNode(STUDY + ".1.2"));
  }

  private static List<Piece> pieces(StitchService.Study study) throws IOException {
    // Pieces are prepared before any seam is matched on them.
    List<Piece> pieces = study.candidates().stream().map(StitchService.Candidate::piece).toList();
    for (Piece p : pieces) {
      p.prepare();
    }
    return pieces;
  }

  @BeforeEach
  void library() {
    before = System.getProperty("telrovik.data");
    System.setProperty("telrovik.data", data.toString());
  }

  @AfterEach
  void restore() {
    if (before == null) {
      System.clearProperty("telrovik.data");
    } else {
      System.setProperty("telrovik.data", before);
    }
  }

  @Test
  void openingListsTheRadiographsAndTellsTooFew() {
    StitchService.Study study = open("upper.dcm", "lower.dcm", "small.dcm", "head.dcm");
    // Only the two DX radiographs become candidates, in file order, and the CT is not listed.
    assertEquals(List.of("upper.dcm", "lower.dcm"),
        study.candidates().stream().map(StitchService.Candidate::fileName).toList());
    // The small DX is excluded with a reason. The series shows as ?, since no series number is
    // written.
    assertEquals(List.of("series ?, image 3: too small"), study.excluded());
    List<String> notes = study.candidates().get(0).notes();
    assertTrue(notes.contains("pixel size 0.500 x 0.500 mm from Pixel Spacing"), notes::toString);

    StitchService.Study one = open("upper.dcm", "head.dcm");
    assertEquals(1, one.candidates().size());
    // Only checks that the too-few message carries the count.
    assertTrue(Messages.getString("StitchToolBar.tooFew").formatted(1).contains(" 1 "));
    // A null series gives no study.
    assertNull(StitchService.study(null));
  }

  @Test
  void reopeningASavedVersionRestoresItsPiecesSeamsCutsAndChoices() throws IOException {
    List<Piece> pieces = pieces(open("upper.dcm", "lower.dcm", "head.dcm"));
    SeamRecipe recipe = SeamRecipe.match(SeamMatcher.Band.WHOLE);
    Seam seam = recipe.compute(pieces.get(0).match(), pieces.get(1).match());
    // The store is present because library pointed telrovik.data at this test's folder.
    StitchProjects projects = new StitchProjects(StitchService.projectStore().orElseThrow());
    // The fixed cut is 250 mm, and a progress callback returning true lets the save run to the
    // end.
    StitchService.Saved saved = StitchService.save(projects,
        new Stitch(pieces, List.of(seam), CHOICES, new double[] {250}), List.of(recipe),
        StitchResume.Lineage.NEW, (done, total) -> true);
    assertNull(saved.versionProblem());

    // Listed from the library, then matched to the study loaded again, its pieces offered the
    // other way round.
    StitchProject version = projects.list(STUDY).get(0).project();
    // Reversed, the offered list puts lower first, which checks that sources does not go by list
    // position.
    List<Piece> offered = pieces(open("upper.dcm", "lower.dcm", "head.dcm")).reversed();
    List<Piece> found = StitchResume.sources(version, offered);
    // The pieces come back in saved order: upper, offered second, then lower.
    assertEquals(List.of(offered.get(1), offered.get(0)), found);
    StitchResume.Resumed r = StitchResume.recheck(version, found, (done, total) -> true);
    assertEquals(List.of(), r.notes());
    assertEquals(CHOICES, r.choices());
    assertEquals(List.of(recipe), r.recipes());
    assertArrayEquals(new double[] {250}, r.cuts());
    Seam back = r.seams().get(0);
    assertEquals(seam.method(), back.method());
    assertEquals(seam.status(), back.status());
    // The rechecked seam must lie within REPRODUCED_MM of the saved one over the lower piece's
    // size.
    assertTrue(StitchResume.apart(seam.transform(), back.transform(), found.get(1).widthMm(),
        found.get(1).heightMm()) <= StitchResume.REPRODUCED_MM);

    // Without one of its pieces the version is refused, saying which is missing.
    StitchProjectException refused = assertThrows(StitchProjectException.class,
        () -> StitchResume.sources(version, offered.subList(1, 2)));
    assertEquals(StitchProjectException.Kind.SOURCES, refused.kind());
    assertEquals(List.of("piece 2 of 2 is not among the images open in this study"),
        refused.problems());
  }

  @Test
  void cancellingStopsTheSaveAndTheRecheck() throws IOException {
    List<Piece> pieces = pieces(open("upper.dcm", "lower.dcm", "head.dcm"));
    // A seam at the known offset (3, 200) with status CHECK, and NaN for a cut the stitch finds
    // itself.
    Stitch s = new Stitch(pieces, List.of(StitchTest.shift(3, 200, Seam.Status.CHECK)), CHOICES,
        new double[] {Double.NaN});
    List<SeamRecipe> recipes = List.of(SeamRecipe.match(SeamMatcher.Band.WHOLE));
    StitchProjects projects = new StitchProjects(StitchService.projectStore().orElseThrow());

    // A progress callback returning false cancels the save with CancellationException.
    assertThrows(CancellationException.class, () -> StitchService.save(projects, s, recipes,
        StitchResume.Lineage.NEW, (done, total) -> false));
    // Neither a capture nor a version is left in the library.
    try (Stream<Path> left = Files.walk(data)) {
      // Walks the whole data folder, so any file the save left anywhere below it would be found.
      assertEquals(List.of(), left.filter(Files::isRegularFile).toList());
    }
    assertEquals(List.of(), projects.list(STUDY));

    // Builds the saved form directly, without writing anything, so that recheck can be cancelled
    // on its own.
    StitchProject version = StitchResume.capture(s, recipes, StitchResume.Lineage.NEW,
        Instant.now(), "0", "0");
    // Recheck must likewise throw CancellationException when its progress callback returns false.
    assertThrows(CancellationException.class,
        () -> StitchResume.recheck(version, pieces, (done, total) -> false));
  }
}
