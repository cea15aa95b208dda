/*
 * Round-trips a bone surface through STL. A labelled ball is meshed by the surface builder,
 * written with a header text and read back, and the result is compared triangle by triangle. The
 * comparison relies on the reader keeping the triangle order and laying out nine floats per
 * triangle. The volume check confirms that the mesh is a ball of about the expected size.
 */
package com.telrovik.viewer.bones.design;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telrovik.viewer.bones.mesh.StlWriter;
import com.telrovik.viewer.bones.mesh.TriangleMesh;
import com.telrovik.viewer.bones.surface.BoneSurfaceBuilder;
import com.telrovik.viewer.bones.surface.Box;
import com.telrovik.viewer.bones.surface.LabelSampler;
import com.telrovik.viewer.bones.surface.Progress;
import com.telrovik.viewer.bones.surface.SurfaceOptions;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StlReaderTest {

  @Test
  void exportedBoneSurfaceReadsBackTriangleForTriangle(@TempDir Path dir) throws Exception {
    // A labelled ball of radius 8 mm round (30, -20, 100), without CT values.
    LabelSampler ball = (x, y, z) -> Math.hypot(Math.hypot(x - 30, y + 20), z - 100) <= 8
        ? LabelSampler.BONE : LabelSampler.NONE;
    // The box reaches 8 mm either side of the centre on each axis, for example x 22 to 38 round
    // 30. The null is given where the builder would take CT values.
    TriangleMesh mesh = BoneSurfaceBuilder.build(ball, new Box(22, -28, 92, 38, -12, 108), null,
        SurfaceOptions.defaults(), Progress.NONE).mesh();
    Path file = dir.resolve("ball.stl");

    StlWriter.write(mesh, "bone surface, mm, DICOM LPS", file);
    StlMesh read = StlReader.read(file);

    assertEquals(mesh.triangleCount(), read.triangleCount());
    float[] xyz = read.xyz();
    for (int t = 0; t < mesh.triangleCount(); t++) {
      for (int c = 0; c < 3; c++) {
        for (int a = 0; a < 3; a++) {
          // The 1e-4 tolerance covers coordinates held as single-precision floats in the file.
          assertEquals(mesh.coordinate(mesh.corner(t, c), a), xyz[9 * t + 3 * c + a], 1e-4);
        }
      }
    }
    double ball3 = 4 * Math.PI * 8 * 8 * 8 / 3;
    // The mesh must come within 10 % of 4/3 · π · 8³, which is about 2145 mm³.
    assertTrue(Math.abs(mesh.signedVolume() - ball3) < 0.1 * ball3);
  }
}
