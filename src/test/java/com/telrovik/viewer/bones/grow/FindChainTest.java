/*
 * Runs the whole find chain on a small CT held in a flat array, then checks its result and checks
 * that the record it produces survives encoding and decoding. find passes the same box as the grid
 * and as the search region, shows all pieces and takes no step callbacks. Each test calls find
 * afresh, so the two tests share only the static CT. The record test builds a slice grid of SZ
 * axial slices 1 mm apart, then compares what decode returns against what was encoded.
 */
package com.telrovik.viewer.bones.grow;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;
import org.junit.jupiter.api.Test;

class FindChainTest {

  private static final int SX = 40;
  private static final int SY = 30;
  private static final int SZ = 30;

  /**
   * Two 1000 HU blocks (x 4..17 and 19..32) pressed together at a one-voxel joint of 0 HU at x 18,
   * and a loose 3 mm chip at x 36..38.
   */
  private static final float[] CT = new float[SX * SY * SZ];

  static {
    for (int z = 0; z < SZ; z++) {
      for (int y = 0; y < SY; y++) {
        for (int x = 0; x < SX; x++) {
          // A single block spans x 4 to 32. The 0 HU joint at x 18 splits it into two blocks of 14
          // voxels each.
          boolean block = x >= 4 && x <= 32 && y >= 5 && y <= 24 && z >= 5 && z <= 24;
          boolean chip = x >= 36 && x <= 38 && y >= 12 && y <= 14 && z >= 12 && z <= 14;
          // The index runs x fastest, then y, then z, the same formula HU reads with.
          CT[(z * SY + y) * SX + x] = block ? (x == 18 ? 0 : 1000) : chip ? 1000 : -1000;
        }
      }
    }
  }

  /**
   * Any index off the grid gives NaN instead of an array index error.
   */
  private static final HuSource HU = (x, y, z) ->
      x < 0 || y < 0 || z < 0 || x >= SX || y >= SY || z >= SZ ? Double.NaN
          : CT[(z * SY + y) * SX + x];

  private static FindChain.Found find() {
    VoxelBox grid = VoxelBox.of(SX, SY, SZ);
    // The same box serves as the grid and as the search region, so the whole volume is searched.
    return FindChain.run(grid, grid, () -> HU, AutoSplit.Shown.ALL,
        AutoSplit.Options.of(1, 1, 1), true, FindChain.Steps.NONE);
  }

  @Test
  void separatesTheBlocksAtTheJointAndAttachesTheChip() {
    FindChain.Found found = find();

    List<AutoSplit.Piece> bones = found.bones().pieces();
    assertEquals(2, bones.size());
    BoxMask left = bones.get(0).mask();
    BoxMask right = bones.get(1).mask();
    assertTrue(left.contains(10, 14, 14) && !left.contains(20, 14, 14));
    assertTrue(right.contains(25, 14, 14) && !right.contains(17, 14, 14));
    // The chip is no bone of its own: it goes to the nearer block, and is reported as a piece
    // attached at a distance.
    assertTrue(right.contains(37, 13, 13));
    assertEquals(1, found.pieces().size());
    // The chip is the only piece reported, and its kind is DETACHED.
    assertEquals(AutoSplit.Kind.DETACHED, found.pieces().getFirst().kind());
    assertTrue(found.implants().isEmpty());
  }

  @Test
  void findRecordReadsBackAsWritten() {
    FindChain.Found found = find();
    // The six numbers are the row and column direction cosines of axial slices. Each slice gets an
    // image identifier ending in its index and a position z mm along the axis.
    FindRecord.Grid grid = new FindRecord.Grid(SX, SY, new double[] {1, 0, 0, 0, 1, 0}, 1, 1,
        IntStream.range(0, SZ).mapToObj(
            z -> new FindRecord.Slice("1.2." + z, 0, new double[] {0, 0, z})).toList());
    FindRecord record = FindRecord.of(found.pieces(), found.bones().factor(),
        found.opened().skipped(), grid);

    // The map passed to encode comes back as holders, so the entry 1 → {2} must survive unchanged.
    FindRecord.Decoded back = FindRecord.decode(record.encode(Map.of(1, new int[] {2})));

    assertEquals(record.factor(), back.record().factor());
    assertEquals(record.channels(), back.record().channels());
    assertEquals(SZ, back.record().grid().slices().size());
    assertEquals("1.2.7", back.record().grid().slices().get(7).image());
    assertArrayEquals(new int[] {2}, back.holders().get(1));
    FindRecord.Entry was = record.pieces().getFirst();
    FindRecord.Entry is = back.record().pieces().getFirst();
    assertEquals(was.id(), is.id());
    assertEquals(was.piece().kind(), is.piece().kind());
    assertEquals(was.piece().gapMm(), is.piece().gapMm());
    assertEquals(was.piece().mask().box(), is.piece().mask().box());
    // The bits are compared by content because the decoded mask is a separate object.
    assertTrue(was.piece().mask().bits().sameContent(is.piece().mask().bits()));
  }
}
