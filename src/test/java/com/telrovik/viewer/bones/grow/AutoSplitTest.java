/*
 * Checks that splitting one bone mask between two clicked voxels cuts along a low-density joint.
 * With no darker layer between the clicks, the same split must be refused as implausible.
 */
package com.telrovik.viewer.bones.grow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telrovik.viewer.bones.TestCt;
import org.junit.jupiter.api.Test;

class AutoSplitTest {

  /** One bone mask over x 0..28, y and z 0..19, 1 mm voxels. */
  private static BoxMask bone() {
    // Both bounds are inclusive, so the mask covers 29 × 20 × 20 voxels.
    return TestCt.mask(0, 28, 0, 19, 0, 19);
  }

  @Test
  void twoClicksSplitAtTheDarkJointAndNotThroughSolidBone() throws Exception {
    // The bone holds a one-voxel joint of 100 HU at x 14; the rest reads 1000 HU.
    HuSource jointed = (x, y, z) -> x == 14 ? 100 : 1000;

    // The three 1s are the voxel sizes in mm, matching the 1 mm grid of the mask.
    BoneSplit.Split s = AutoSplit.splitBetweenChecked(bone(), new int[] {5, 10, 10},
        new int[] {22, 10, 10}, 1, 1, 1, jointed);

    // Each side is whole up to the joint, and together they are the bone.
    assertTrue(s.kept().box().x1() <= 14 && s.cut().box().x0() >= 14);
    // The counts of the two parts must add up to all 11 600 voxels of the mask.
    assertEquals(29 * 20 * 20, s.kept().count() + s.cut().count());
    assertTrue(s.kept().contains(5, 10, 10) && s.cut().contains(22, 10, 10));

    // With every voxel at 1000 HU there is no darker surface to cut along, so the call throws with
    // reason IMPLAUSIBLE rather than cutting through solid bone.
    var refused = assertThrows(BoneSplit.SplitException.class, () -> AutoSplit.splitBetweenChecked(
        bone(), new int[] {5, 10, 10}, new int[] {22, 10, 10}, 1, 1, 1, (x, y, z) -> 1000));
    assertEquals(BoneSplit.SplitException.Reason.IMPLAUSIBLE, refused.reason());
  }
}
