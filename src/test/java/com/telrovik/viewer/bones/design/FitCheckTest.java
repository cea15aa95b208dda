/*
 * Checks that a mesh is judged to fit when it sits inside bone and to misfit when it sits beside
 * it, and that voxelising the fitting mesh gives a closed set of bone voxels. The CT is the
 * function hu over LPS millimetres. It returns NaN outside the scan box, and otherwise 1000 or 0
 * after rounding the point to whole millimetres and testing it against the bone ball. ball builds
 * each test mesh by running marching cubes over a distance field and then flattening the triangles
 * to nine floats each.
 */
package com.telrovik.viewer.bones.design;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telrovik.viewer.bones.mesh.MarchingCubes;
import com.telrovik.viewer.bones.mesh.ScalarGrid;
import com.telrovik.viewer.bones.mesh.TriangleMesh;
import org.junit.jupiter.api.Test;

class FitCheckTest {

  /** The CT: 1 mm voxels from LPS (20, 0, 0), 64 × 40 × 40. */
  private static final int[] SIZE = {64, 40, 40};

  /** Bone (1000 HU) in a ball of radius 8.5 mm round (40, 20, 20), soft tissue elsewhere. */
  private static boolean inBone(double x, double y, double z) {
    return Math.hypot(Math.hypot(x - 40, y - 20), z - 20) < 8.5;
  }

  private static double hu(double x, double y, double z) {
    boolean inside = x >= 20 && x <= 20 + SIZE[0] - 1 && y >= 0 && y <= SIZE[1] - 1
        && z >= 0 && z <= SIZE[2] - 1;
    // Rounding to whole millimetres makes hu constant within each voxel. NaN marks any point past
    // the outermost voxel centres, for example x above 20 + 64 − 1 = 83.
    return !inside ? Double.NaN : inBone(Math.rint(x), Math.rint(y), Math.rint(z)) ? 1000 : 0;
  }

  @Test
  void meshInTheBoneFitsAndOneBesideItDoesNot() {
    StlMesh in = ball(40, 6);
    // This ball is centred 15 mm from the bone centre and has radius 6, so its nearest point is 15
    // − 6 = 9 mm away, outside the 8.5 mm bone ball.
    StlMesh beside = ball(55, 6);
    // Maps LPS millimetres to voxel indices of this CT. Only x moves, by the origin 20, because
    // the voxels are 1 mm.
    MeshVoxels.ToVoxel toVoxel = (x, y, z, out) -> {
      out[0] = x - 20;
      out[1] = y;
      out[2] = z;
    };

    assertEquals(FitCheck.Verdict.FITS, FitCheck.of(in, FitCheckTest::hu).verdict());
    assertEquals(FitCheck.Verdict.MISFIT, FitCheck.of(beside, FitCheckTest::hu).verdict());

    MeshVoxels.Result voxels = MeshVoxels.of(in, toVoxel, SIZE);
    assertTrue(voxels.closed());
    // A filled ball of radius 6 holds about 905 voxels; the shell adds a layer.
    assertTrue(voxels.count() > 800 && voxels.count() < 1400, "count " + voxels.count());
    // Adding the origin back turns each voxel index into LPS so that it can be tested against the
    // bone ball.
    voxels.forEach((x, y, z) -> assertTrue(inBone(x + 20, y, z)));
    MeshVoxels.of(beside, toVoxel, SIZE).forEach((x, y, z) -> assertTrue(!inBone(x + 20, y, z)));
  }

  /** A closed ball of {@code radius} mm round (cx, 20, 20), as a triangle soup. */
  private static StlMesh ball(double cx, double radius) {
    int n = 20;
    // This origin puts index 9.5 at (cx, 20, 20), since cx − 9.5 + 9.5 = cx and 10.5 + 9.5 = 20.
    // The field radius − distance is therefore positive inside the ball.
    ScalarGrid field = new ScalarGrid(n, n, n, new double[] {cx - 9.5, 10.5, 10.5},
        new double[] {1, 1, 1});
    for (int k = 0; k < n; k++) {
      for (int j = 0; j < n; j++) {
        for (int i = 0; i < n; i++) {
          field.set(i, j, k, (float) (radius - Math.hypot(Math.hypot(i - 9.5, j - 9.5), k - 9.5)));
        }
      }
    }
    // Extracting at level 0 places the surface where the distance equals the radius.
    TriangleMesh mesh = MarchingCubes.extract(field, 0);
    float[] xyz = new float[9 * mesh.triangleCount()];
    for (int t = 0; t < mesh.triangleCount(); t++) {
      for (int c = 0; c < 3; c++) {
        for (int a = 0; a < 3; a++) {
          // Each triangle takes nine floats: corner by corner, and x, y, z within each corner.
          xyz[9 * t + 3 * c + a] = (float) mesh.coordinate(mesh.corner(t, c), a);
        }
      }
    }
    return new StlMesh(xyz);
  }
}
