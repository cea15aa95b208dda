/*
 * Extracts the 0.5 level from a binary voxel ball and checks that the mesh is closed, consistently
 * wound and outward facing, and that it encloses close to the ball's volume. The grid origin −12.5
 * puts the ball's centre at the world origin, so any vertex position also serves as an outward
 * direction.
 */
package com.telrovik.viewer.bones.mesh;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;
import org.junit.jupiter.api.Test;

class MarchingCubesTest {

  @Test
  void voxelSphereGivesAClosedOutwardSurfaceOfItsVolume() {
    // A ball of radius 10 mm in 1 mm voxels, set to 1 inside and 0 outside, touching nothing.
    int n = 26;
    double r = 10;
    double c = 12.5;
    // Index 12.5 maps to −12.5 + 12.5 = 0. The ball reaches from 2.5 to 22.5, inside indices 0 to
    // 25, so the surface never meets the grid border.
    ScalarGrid grid = new ScalarGrid(n, n, n, new double[] {-c, -c, -c}, new double[] {1, 1, 1});
    for (int k = 0; k < n; k++) {
      for (int j = 0; j < n; j++) {
        for (int i = 0; i < n; i++) {
          double d = Math.sqrt((i - c) * (i - c) + (j - c) * (j - c) + (k - c) * (k - c));
          grid.set(i, j, k, d <= r ? 1 : 0);
        }
      }
    }

    TriangleMesh mesh = MarchingCubes.extract(grid, 0.5);

    // Closed and consistently wound: each edge is run once each way.
    Map<Long, Integer> runs = new HashMap<>();
    for (int t = 0; t < mesh.triangleCount(); t++) {
      for (int e = 0; e < 3; e++) {
        // Each directed edge is packed into one long, with the start index in the high 32 bits and
        // the end index in the low 32 bits.
        runs.merge((long) mesh.corner(t, e) << 32 | mesh.corner(t, (e + 1) % 3), 1, Integer::sum);
      }
    }
    runs.forEach((run, count) -> {
      assertEquals(1, count);
      // Swapping the halves gives the reverse edge. Finding it exactly once means each edge is
      // shared by two triangles that run it in opposite directions.
      assertEquals(1, runs.getOrDefault(run << 32 | run >>> 32, 0));
    });
    // Every face looks away from the centre (the origin).
    double[] normal = new double[3];
    for (int t = 0; t < mesh.triangleCount(); t++) {
      mesh.faceNormal(t, normal);
      double out = 0;
      for (int a = 0; a < 3; a++) {
        // The dot product of the face normal with a corner's position is positive when the face
        // points away from the origin.
        out += normal[a] * mesh.coordinate(mesh.corner(t, 0), a);
      }
      assertTrue(out > 0, "face " + t + " points inwards");
    }
    double ball = 4 * Math.PI * r * r * r / 3;
    // 3 % of 4/3 · π · 10³ ≈ 4189 mm³ allows about 126 mm³ either way.
    assertEquals(ball, mesh.signedVolume(), 0.03 * ball);
  }
}
