/*
 * Checks that a design placed inside block A passes the fit check and is stamped into the overlay
 * over A's voxels only. A DesignLayer is made for the test CT, with views that accept any volume
 * and ignore redraws. A cylinder is meshed, written as STL and read back, then checked for fit
 * against the CT's HU. It is then converted to voxels, and the resulting part is shown on the
 * layer.
 */
package com.telrovik.viewer.bones;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telrovik.viewer.bones.design.FitCheck;
import com.telrovik.viewer.bones.design.MeshVoxels;
import com.telrovik.viewer.bones.design.StlMesh;
import com.telrovik.viewer.bones.design.StlReader;
import com.telrovik.viewer.bones.grow.HuSource;
import com.telrovik.viewer.bones.mesh.MarchingCubes;
import com.telrovik.viewer.bones.mesh.ScalarGrid;
import com.telrovik.viewer.bones.mesh.StlWriter;
import com.telrovik.viewer.bones.mesh.TriangleMesh;
import java.awt.Color;
import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.weasis.dicom.codec.DicomSeries;
import org.weasis.dicom.codec.seg.LiveSegmentation;
import org.weasis.dicom.codec.seg.SegmentationVolume;
import org.weasis.dicom.viewer2d.mpr.Volume;
import org.weasis.dicom.viewer3d.vr.DicomVolTexture;
import org.weasis.dicom.viewer3d.vr.View3d;

class DesignLayerTest {

  @Test
  void aDesignInTheBoneFitsAndIsDrawnOverItsVoxels(@TempDir Path dir) throws Exception {
    DicomSeries series = TestCt.load(dir.resolve("ct"));
    View3d view = new View3d(series);
    view.setVolTexture(new DicomVolTexture(Volume.of(series), series));
    CtSource ct = CtSource.of(view);
    DesignLayer layer = DesignLayer.of(ct, new DesignLayer.Views() {
      @Override
      public boolean show(Volume<?, ?> volume) {
        return true;
      }

      @Override
      public void redraw(DesignLayer layer) {}
    });
    // A stem of radius 3.1 mm along z, 15.6 mm long, in the middle of block A (the surface passes
    // through no node of the field it is made from).
    Path file = dir.resolve("stem.stl");
    // With the CT origin (10, -16, 50), 1 mm pixels and 2 mm slices, the centre (19.4, -0.6) sits
    // at column 9.4, row 15.4, and z 57.2–72.8 spans slices 3.6–11.4. Radius 3.1 keeps x within
    // 6.3–12.5, all inside A (4–15, 6–25, 2–13).
    StlWriter.write(stem(19.4, -0.6, 57.2, 72.8, 3.1), "stem", file);

    StlMesh mesh = StlReader.read(file);
    // As the panel samples the CT: the HU of the voxel nearest to a point.
    HuSource hu = ct.huSource();
    // A point outside the grid yields NaN as its HU.
    FitCheck.Result fit = FitCheck.of(mesh, (x, y, z) -> ct.grid()
        .nearestVoxel(new double[] {x, y, z}).map(v -> hu.huAt(v[0], v[1], v[2]))
        .orElse(Double.NaN));
    MeshVoxels.Result voxels = MeshVoxels.of(mesh, layer.toVoxel(), new int[] {40, 32, 16});
    DesignLayer.Part part = new DesignLayer.Part("stem", voxels, fit, true, Color.ORANGE, true, 1f);
    assertTrue(layer.show(List.of(), List.of(part),
        DesignLayer.stamp(layer.volume(), List.of(part))));

    assertEquals(FitCheck.Verdict.FITS, fit.verdict());
    assertTrue(voxels.closed());
    SegmentationVolume drawn = LiveSegmentation.overlayOf(ct.seriesUID()).orElseThrow().volume();
    // Voxel (9, 15, 7) lies on the stem's axis inside A, so label 1 is drawn there, while (30, 15,
    // 7) in B stays unlabelled.
    assertTrue(drawn.hasLabel(9, 15, 7, 1));
    voxels.forEach((x, y, z) -> assertTrue(TestCt.in(TestCt.A, x, y, z)));
    assertFalse(drawn.hasLabel(30, 15, 7, 1));
  }

  /** A closed cylinder round (cx, cy) from z0 to z1, as marching cubes gives it. */
  private static TriangleMesh stem(double cx, double cy, double z0, double z1, double r) {
    double s = 0.5;
    // Nodes 0.5 mm apart reach 2 mm past the cylinder on every side: nxy = (int) (10.2 / 0.5) + 1
    // = 21, and nz = (int) (19.6 / 0.5) + 1 = 40.
    int nxy = (int) ((2 * r + 4) / s) + 1;
    int nz = (int) ((z1 - z0 + 4) / s) + 1;
    ScalarGrid g = new ScalarGrid(nxy, nxy, nz, new double[] {cx - r - 2, cy - r - 2, z0 - 2},
        new double[] {s, s, s});
    for (int k = 0; k < nz; k++) {
      for (int j = 0; j < nxy; j++) {
        for (int i = 0; i < nxy; i++) {
          double radial = r - Math.hypot(g.x(i) - cx, g.y(j) - cy);
          // The field is the least of the distances to the side and to both caps, positive inside
          // and negative outside. The 2 mm margin makes every boundary node negative, for example
          // −2 at i = 0, so the zero surface closes.
          g.set(i, j, k, (float) Math.min(radial, Math.min(g.z(k) - z0, z1 - g.z(k))));
        }
      }
    }
    return MarchingCubes.extract(g, 0);
  }
}
