/*
 * Checks that clearing channels drops a piece lying wholly inside a cleared channel and keeps the
 * bone. Here the 0 HU cube at 20 to 23 is the channel: exactly one channel of 64 voxels is
 * expected, and the bone piece must be left as the only piece.
 */
package com.telrovik.viewer.bones.grow;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.telrovik.viewer.bones.TestCt;
import java.util.List;
import org.junit.jupiter.api.Test;

class OpenChannelsTest {

  private static final int N = 30;

  @Test
  void aPieceWhollyInAClearedChannelIsDropped() {
    // A 1000 HU bone at 5..14 and a 0 HU piece at 20..23, both in air.
    HuSource ct = (x, y, z) -> x < 0 || y < 0 || z < 0 || x >= N || y >= N || z >= N ? Double.NaN
        : inCube(x, y, z, 5, 14) ? 1000 : inCube(x, y, z, 20, 23) ? 0 : -1000;
    AutoSplit.Piece bone = piece(5, 14);
    AutoSplit.Piece soft = piece(20, 23);

    OpenChannels.Cleared cleared = OpenChannels.clear(
        new AutoSplit.Result(List.of(bone, soft), 0, 0, 1, 0), VoxelBox.of(N, N, N), () -> ct,
        AutoSplit.Options.of(1, 1, 1));

    assertEquals(1, cleared.channels());
    // The result is 4 × 4 × 4 because both cube bounds, 20 and 23, are inclusive.
    assertEquals(4 * 4 * 4, cleared.voxels());
    assertEquals(List.of(bone), cleared.result().pieces());
  }

  private static AutoSplit.Piece piece(int from, int to) {
    // Each piece is a cube from..to on all three axes, and the int triple is the cube's low
    // corner.
    return new AutoSplit.Piece(TestCt.mask(from, to, from, to, from, to),
        new int[] {from, from, from}, 0);
  }

  private static boolean inCube(int x, int y, int z, int from, int to) {
    return x >= from && x <= to && y >= from && y <= to && z >= from && z <= to;
  }
}
