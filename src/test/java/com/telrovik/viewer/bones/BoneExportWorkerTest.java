/*
 * Checks that segments of a saved SEG, read back onto the CT's volume texture, are written as STL
 * surfaces by BoneExportWorker, and that unusable segments are refused. ctWithSavedBones writes
 * the test CT and puts it in a 3D view. It then builds a SEG of blocks A and B, plus a segment
 * with no voxels, from that CT's attributes and grid, and loads the SEG into the series' explorer
 * model, so the texture's segmentations list all three. export runs one worker per call and blocks
 * on its result, and a refusal surfaces as an ExecutionException whose cause carries the message.
 * Each exported mesh is read back and measured against the block it came from.
 */
package com.telrovik.viewer.bones;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telrovik.viewer.bones.design.MeshVoxels;
import com.telrovik.viewer.bones.design.StlMesh;
import com.telrovik.viewer.bones.design.StlReader;
import com.telrovik.viewer.bones.grow.BitVolume;
import com.telrovik.viewer.bones.grow.BoxMask;
import com.telrovik.viewer.bones.grow.VoxelBox;
import com.telrovik.viewer.bones.seg.SegmentationBuilder;
import com.telrovik.viewer.bones.surface.SurfaceOptions;
import java.awt.Color;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import org.dcm4che3.util.UIDUtils;
import org.joml.Vector3i;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.weasis.core.api.media.data.TagW;
import org.weasis.dicom.codec.DicomSeries;
import org.weasis.dicom.codec.display.Modality;
import org.weasis.dicom.explorer.DicomModel;
import org.weasis.dicom.viewer2d.mpr.Volume;
import org.weasis.dicom.viewer3d.vr.DicomVolTexture;
import org.weasis.dicom.viewer3d.vr.View3d;

class BoneExportWorkerTest {

  @Test
  void eachBoneOfASavedSegBecomesAClosedSurfaceHoldingItsVolume(@TempDir Path dir)
      throws Exception {
    DicomVolTexture texture = ctWithSavedBones(dir);
    List<SegmentChoice> choices = SegmentChoice.of(texture.getSegmentations());
    assertEquals(List.of("Bone A", "Bone B", "Empty"),
        choices.stream().map(SegmentChoice::text).toList());

    // Indexes 0 and 1 are the two blocks; index 2, the segment without voxels, is exercised by the
    // next test as a refusal.
    for (int i = 0; i < 2; i++) {
      Path file = dir.resolve("bone" + i + ".stl");
      // 500 HU lies halfway between the bone (1000) and the soft tissue (0): the voxel faces.
      BoneExportWorker.Outcome outcome =
          export(texture, choices.get(i), texture.getModality(), 500, file);

      // With the CT modality passed in, the outcome carries no withoutCt message; with MR, the
      // next test expects one.
      assertNull(outcome.withoutCt());
      StlMesh mesh = StlReader.read(file);
      Vector3i size = texture.getVolume().getSize();
      // The mesh is mapped into voxel indices of the volume through DesignLayer.toVoxel and
      // checked as closed against the full grid size, 40 × 32 × 16 for the test CT.
      assertTrue(MeshVoxels.of(mesh, DesignLayer.toVoxel(texture.getVolume()),
          new int[] {size.x, size.y, size.z}).closed());
      // The expected volume comes from the block itself: A is 12 × 20 × 12 = 2880 voxels × 2 mm³ =
      // 5760 mm³, and B is 12 × 20 × 10 = 2400 voxels = 4800 mm³. The next line allows 5 %, which
      // is 288 mm³ for A.
      double voxelVolume = TestCt.voxels(i == 0 ? TestCt.A : TestCt.B) * TestCt.VOXEL_MM3;
      assertEquals(voxelVolume, volume(mesh), 0.05 * voxelVolume);
    }
  }

  @Test
  void aBoneWithoutVoxelsOrNothingAtTheThresholdIsRefusedAndAnotherModalityUsesTheVoxels(
      @TempDir Path dir) throws Exception {
    DicomVolTexture texture = ctWithSavedBones(dir);
    List<SegmentChoice> choices = SegmentChoice.of(texture.getSegmentations());
    Path file = dir.resolve("bone.stl");

    // Segment index 2 has an all-clear mask, so the worker fails before writing and the cause's
    // message is the noVoxels text.
    ExecutionException empty = assertThrows(ExecutionException.class,
        () -> export(texture, choices.get(2), Modality.CT, 500, file));
    assertEquals(Messages.getString("BoneExportTool.noVoxels"), empty.getCause().getMessage());
    // At 2000 HU no voxel of the 1000 HU block qualifies, so the expected message is the empty
    // text formatted with the threshold as a double, 2000.0.
    ExecutionException above = assertThrows(ExecutionException.class,
        () -> export(texture, choices.get(0), Modality.CT, 2000, file));
    assertEquals(String.format(Messages.getString("BoneExportTool.empty"), 2000.0),
        above.getCause().getMessage());
    // Neither refusal leaves a file behind at the target path.
    assertFalse(Files.exists(file));

    BoneExportWorker.Outcome outcome = export(texture, choices.get(0), Modality.MR, 500, file);
    assertEquals(Messages.getString("BoneExportTool.notCt"), outcome.withoutCt());
    // A binary STL needs 84 bytes for its header and triangle count alone, so a larger file holds
    // at least one triangle, even though the MR outcome reports the notCt message.
    assertTrue(Files.size(file) > 84);
  }

  /** The CT in a 3D view, with a SEG of its two blocks and an empty segment loaded as saved. */
  private static DicomVolTexture ctWithSavedBones(Path dir) throws Exception {
    DicomSeries series = TestCt.load(dir.resolve("ct"));
    View3d view = new View3d(series);
    view.setVolTexture(new DicomVolTexture(Volume.of(series), series));
    // CtSource supplies the CT's attributes and voxel grid that the SEG is built against, so the
    // segment masks line up with the volume's voxels.
    CtSource ct = CtSource.of(view);
    // Segment numbers 1 to 3 follow list order; the third has a one-voxel box whose bit volume has
    // no bit set, so it holds no voxels.
    List<SegmentationBuilder.Segment> segments = List.of(
        new SegmentationBuilder.Segment(1, "Bone A", Color.ORANGE, TestCt.mask(TestCt.A), null),
        new SegmentationBuilder.Segment(2, "Bone B", Color.CYAN, TestCt.mask(TestCt.B), null),
        new SegmentationBuilder.Segment(3, "Empty", Color.GREEN,
            new BoxMask(new VoxelBox(0, 0, 0, 0, 0, 0), new BitVolume(1, 1, 1)), null));
    Path seg = dir.resolve("bones.dcm");
    SegmentationBuilder.write(SegmentationBuilder.build(ct.attributes(), ct.grid(), segments,
        UIDUtils.createUID(), 1, "1.1", new Date()), seg);
    // The SEG goes into the same explorer model the CT series was loaded into, which is how the
    // view's volume texture comes to list its segments.
    TestCt.load((DicomModel) series.getTagValue(TagW.ExplorerModel), seg.toFile());
    return view.getVolTexture();
  }

  /** Runs the export as the panel does, with the options it reads. */
  private static BoneExportWorker.Outcome export(DicomVolTexture texture, SegmentChoice choice,
      Modality modality, double threshold, Path file) throws Exception {
    // A new worker is made per call because the threshold varies per case; the voxel budget is the
    // one BoneExportTool computes.
    BoneExportWorker worker = new BoneExportWorker(choice, texture.getVolume(), modality,
        SurfaceOptions.defaults().withThreshold(threshold)
            .withMaxVoxels(BoneExportTool.voxelBudget()), file);
    worker.execute();
    // get waits at most one minute, and an exception from the work arrives wrapped in
    // ExecutionException, which the refusal test relies on.
    return worker.get(1, TimeUnit.MINUTES);
  }

  /** Enclosed volume in mm³ (divergence theorem over the triangles). */
  private static double volume(StlMesh mesh) {
    // Vertices come as nine floats per triangle: x, y, z for each of the three corners in order.
    float[] p = mesh.xyz();
    double sum = 0;
    for (int i = 0; i < p.length; i += 9) {
      // This is the scalar triple product p0 · (p1 × p2), six times the signed volume of the
      // tetrahedron from the origin to the triangle; for corners (1,0,0), (0,1,0), (0,0,1) it is
      // 1. For a closed, consistently wound mesh the signed pieces sum to the enclosed volume.
      sum += p[i] * (p[i + 4] * p[i + 8] - p[i + 5] * p[i + 7])
          - p[i + 1] * (p[i + 3] * p[i + 8] - p[i + 5] * p[i + 6])
          + p[i + 2] * (p[i + 3] * p[i + 7] - p[i + 4] * p[i + 6]);
    }
    // Dividing by 6 turns the summed triple products into mm³, so the unit tetrahedron above
    // contributes 1/6. The sign follows the winding, and the caller compares the result against a
    // positive volume.
    return sum / 6;
  }
}
