/*
 * Writes three segments to a DICOM segmentation file and reads them back, checking that every
 * property and every voxel survives. The CT grid, the CT header attributes and the segments go
 * into SegmentationBuilder.build. The result is written to a file, read back with dcm4che,
 * recognised as bones, and read against the same grid, frame of reference and series. The segments
 * vary in description, flags and parent, so each field is exercised with more than one value.
 */
package com.telrovik.viewer.bones.seg;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telrovik.viewer.bones.TestCt;
import com.telrovik.viewer.bones.grow.BoxMask;
import java.awt.Color;
import java.nio.file.Path;
import java.util.Date;
import java.util.List;
import java.util.stream.IntStream;
import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.VR;
import org.dcm4che3.io.DicomInputStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SegmentationReaderTest {

  private static final String CT_SERIES = "1.2.826.0.1.3680043.8.498.10";
  private static final String FRAME = "1.2.826.0.1.3680043.8.498.11";

  @Test
  void savedBonesReadBackAsBones(@TempDir Path dir) throws Exception {
    // A CT of 6 axial slices, 12 × 10 pixels of 0.8 mm, 2.5 mm apart.
    CtGrid grid = CtGrid.of(IntStream.range(0, 6).mapToObj(z -> new CtGrid.Image(12, 10,
        new double[] {1, 0, 0, 0, 1, 0}, new double[] {0.8, 0.8}, new double[] {-5, -4, 2.5 * z},
        "1.2.840.10008.5.1.4.1.1.2", CT_SERIES + "." + z, 0)).toList()).orElseThrow();
    Attributes ct = new Attributes();
    ct.setString(Tag.StudyInstanceUID, VR.UI, "1.2.826.0.1.3680043.8.498.9");
    ct.setString(Tag.SeriesInstanceUID, VR.UI, CT_SERIES);
    ct.setString(Tag.FrameOfReferenceUID, VR.UI, FRAME);
    ct.setString(Tag.PatientID, VR.LO, "P1");
    // The bounds cover 8 × 6 × 5 = 240 voxels. Clearing (3, 2, 2) makes a hole, so the mask is
    // more than a plain box.
    BoxMask femur = TestCt.mask(1, 8, 2, 7, 0, 4);
    femur.bits().clear(3, 2, 2);
    // Between them the three segments have null and present descriptions, each of the two flags
    // set once, and parents 0 and 1.
    List<SegmentationBuilder.Segment> written = List.of(
        new SegmentationBuilder.Segment(1, "Femur", new Color(230, 200, 60), femur,
            "Found by Find", false, false, 0),
        new SegmentationBuilder.Segment(2, "Fragment", new Color(40, 120, 250),
            TestCt.mask(9, 11, 0, 2, 3, 5), null, false, true, 1),
        new SegmentationBuilder.Segment(3, "Screw", new Color(128, 128, 128),
            TestCt.mask(4, 4, 4, 6, 1, 3), null, true, false, 0));
    // These bytes only need to come back unchanged, byte for byte.
    byte[] findRecord = {1, 2, 3, 4};
    Path file = dir.resolve("bones.dcm");

    SegmentationBuilder.write(SegmentationBuilder.build(ct, grid, written,
        "1.2.826.0.1.3680043.8.498.12", 1, "1.1", new Date(), findRecord, null, false), file);
    Attributes seg;
    try (DicomInputStream in = new DicomInputStream(file.toFile())) {
      // readDataset reads through the pixel data, which holds the segment frames.
      seg = in.readDataset();
    }

    assertTrue(SegmentationReader.isBones(seg));
    SegmentationReader.Saved saved = SegmentationReader.read(seg, grid, FRAME, CT_SERIES);
    assertTrue(saved.complete());
    assertArrayEquals(findRecord, saved.findRecord());
    assertEquals(written.size(), saved.segments().size());
    for (int i = 0; i < written.size(); i++) {
      SegmentationBuilder.Segment was = written.get(i);
      SegmentationReader.SavedSegment is = saved.segments().get(i);
      assertEquals(was.number(), is.number());
      assertEquals(was.label(), is.label());
      assertEquals(was.color(), is.color());
      assertEquals(was.description(), is.description());
      assertEquals(was.implant(), is.implant());
      assertEquals(was.hidden(), is.hidden());
      assertEquals(was.parent(), is.parent());
      // Every voxel of the CT grid is compared, so a mask that comes back shifted, flipped or with
      // its frames out of order fails.
      for (int z = 0; z < grid.sliceCount(); z++) {
        for (int y = 0; y < grid.rows(); y++) {
          for (int x = 0; x < grid.columns(); x++) {
            assertEquals(was.mask().contains(x, y, z), is.mask().contains(x, y, z));
          }
        }
      }
    }
  }
}
