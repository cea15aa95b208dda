/*
 * Grows a region from a seed in a synthetic CT. It must take the whole seeded bone, canal
 * included, but not a second bone joined to it only through soft tissue below the HU range. A
 * second call is seeded in that soft tissue with seed search set to 0. It must fail with
 * OUT_OF_RANGE, so the seed is not moved to nearby bone.
 */
package com.telrovik.viewer.bones.grow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class RegionGrowTest {

  private static final int N = 32;

  @Test
  void growsTheSeededBoneWithItsCanalAndNothingElse() throws Exception {
    // A hollow bone (cortex 1000 HU, canal 0 HU) at x 4..15, a second bone at x 20..27 apart
    // from it, and soft tissue (100 HU, below the range) bridging the two.
    float[] hu = new float[N * N * N];
    for (int z = 0; z < N; z++) {
      for (int y = 0; y < N; y++) {
        for (int x = 0; x < N; x++) {
          float v = -1000;
          if (in(x, 4, 15) && in(y, 4, 15) && in(z, 4, 15)) {
            // The canal spans 7 to 12 inside a cortex of 4 to 15, which leaves a wall three voxels
            // thick on each side.
            v = in(x, 7, 12) && in(y, 7, 12) && in(z, 7, 12) ? 0 : 1000;
          } else if (in(x, 20, 27) && in(y, 4, 15) && in(z, 4, 15)) {
            v = 1000;
          } else if (in(x, 16, 19) && in(y, 8, 11) && in(z, 8, 11)) {
            // The bridge fills the gap x 16 to 19 between the bones, but only over y and z 8 to
            // 11.
            v = 100;
          }
          hu[(z * N + y) * N + x] = v;
        }
      }
    }
    // Reads the same x-fastest layout that the array was filled in.
    HuSource ct = (x, y, z) -> hu[(z * N + y) * N + x];

    // The seed (5, 5, 5) lies in the cortex, not in the canal.
    RegionGrow.Result r = RegionGrow.grow(N, N, N, ct, 5, 5, 5, null,
        GrowOptions.defaults(), GrowProgress.NONE);

    assertEquals(new VoxelBox(4, 15, 4, 15, 4, 15), r.box());
    // 1728 voxels is the full 12-cube, so the 0 HU canal is filled in even though it is outside
    // the range.
    assertEquals(12 * 12 * 12, r.voxels());
    assertTrue(r.contains(10, 10, 10), "the canal is filled");
    assertFalse(r.contains(20, 10, 10), "the other bone is not grown into");

    // The point (17, 9, 9) lies in the 100 HU bridge.
    var outside = assertThrows(RegionGrow.SeedException.class, () -> RegionGrow.grow(N, N, N, ct,
        17, 9, 9, null, GrowOptions.defaults().withSeedSearch(0), GrowProgress.NONE));
    assertEquals(RegionGrow.SeedException.Reason.OUT_OF_RANGE, outside.reason());
  }

  private static boolean in(int v, int lo, int hi) {
    return v >= lo && v <= hi;
  }
}
