package com.telrovik.viewer.bones.grow;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

/**
 * Regrows weak bone around the pieces found by {@link AutoSplit}.
 * <p>
 * Each piece grows outward one layer per round into shown voxels of at least
 * {@link #WEAK_HU}, up to {@link #REACH_MM} from its original mask, and never
 * into a voxel another piece already holds.
 */
public final class WeakBone {

  /** The lowest HU a regrown voxel may have. */
  public static final double WEAK_HU = 150;

  /** How far, in millimetres, a piece may grow out from its own mask. */
  public static final double REACH_MM = 20;

  private WeakBone() {
  }

  /** A piece's mask while it grows. */
  private static final class Growing {

    /** The piece's box, padded by the reach and clipped to {@code within}. */
    final VoxelBox block;
    /** What the piece and its regrowth hold, in block coordinates. */
    final BitVolume own;
    /** What has been looked at, so that nothing is walked twice. */
    final BitVolume tested;
    /** Voxels to expand from in the next round. */
    IntList front = new IntList();

    Growing(BoxMask mask, VoxelBox within, int px, int py, int pz) {
      VoxelBox b = mask.box();
      block = new VoxelBox(b.x0() - px, b.x1() + px, b.y0() - py, b.y1() + py,
          b.z0() - pz, b.z1() + pz).intersect(within);
      own = new BitVolume(block.sizeX(), block.sizeY(), block.sizeZ());
      tested = own.emptyCopy();
      for (int z = b.z0(); z <= b.z1(); z++) {
        for (int y = b.y0(); y <= b.y1(); y++) {
          for (int x = b.x0(); x <= b.x1(); x++) {
            if (mask.contains(x, y, z) && block.contains(x, y, z)) {
              own.set(x - block.x0(), y - block.y0(), z - block.z0());
              // The front starts as every mask voxel, interior ones included. Interior voxels
              // claim nothing, because all their neighbours are already owned.
              front.add(index(x, y, z));
            }
          }
        }
      }
    }

    /**
     * x varies fastest. grow decodes the index in the same layout.
     */
    int index(int x, int y, int z) {
      return ((z - block.z0()) * block.sizeY() + (y - block.y0()))
          * block.sizeX() + (x - block.x0());
    }

    boolean has(int x, int y, int z) {
      return block.contains(x, y, z) && own.get(x - block.x0(),
          y - block.y0(), z - block.z0());
    }
  }

  /** A growable int list. */
  private static final class IntList {
    int[] values = new int[256];
    int size;

    void add(int v) {
      if (size == values.length) {
        values = Arrays.copyOf(values, size * 2);
      }
      values[size++] = v;
    }
  }

  public static AutoSplit.Result grow(AutoSplit.Result found, VoxelBox within,
      Supplier<HuSource> hu, AutoSplit.Shown shown,
      AutoSplit.Options o) {
    long start = System.nanoTime();
    Thread caller = Thread.currentThread();
    List<AutoSplit.Piece> pieces = found.pieces();
    if (pieces.isEmpty()) {
      return found;
    }

    // Each round steps one voxel of the finer in-plane spacing; the reach in
    // millimetres sets the number of rounds and the padding per axis.
    double step = Math.min(o.mmX(), o.mmY());
    // For example, mmX = mmY = 0.5 and mmZ = 1.25 give 40 rounds, px = py = 40 and pz = 16. A
    // slice step then comes on round 3, leaving 0.25, and again on round 5.
    int rounds = (int) Math.ceil(REACH_MM / step);
    int px = (int) Math.ceil(REACH_MM / o.mmX());
    int py = (int) Math.ceil(REACH_MM / o.mmY());
    // The sign of the slice spacing is ignored throughout.
    int pz = (int) Math.ceil(REACH_MM / Math.abs(o.mmZ()));

    List<Growing> bones = new ArrayList<>();
    for (AutoSplit.Piece p : pieces) {
      bones.add(new Growing(p.mask(), within, px, py, pz));
    }

    HuSource ct = hu.get();
    double acrossSlices = 0;
    for (int round = 1; round <= rounds; round++) {
      RegionGrow.checkCancelled(caller);
      // A round also steps through-plane once the accumulated in-plane
      // distance covers one slice spacing.
      acrossSlices += step;
      boolean slices = acrossSlices >= Math.abs(o.mmZ());
      if (slices) {
        acrossSlices -= Math.abs(o.mmZ());
      }
      boolean any = false;
      for (int i = 0; i < bones.size(); i++) {
        // Pieces grow in list order, so within a round an earlier piece claims contested voxels
        // first.
        any |= grow(bones, i, slices, ct, shown);
      }
      // A round that grew nothing only ends the loop when no through-plane step remains. The kept
      // front can still grow across slices.
      if (!any && !slicesPending(acrossSlices, step, o, rounds - round)) {
        break;
      }
    }

    List<AutoSplit.Piece> grown = new ArrayList<>();
    for (int i = 0; i < bones.size(); i++) {
      RegionGrow.checkCancelled(caller);
      Growing g = bones.get(i);
      // Fill holes, then take back filled voxels that are not shown or that
      // another piece holds.
      BitVolume filled = RegionGrow.fillHoles(g.own, caller);
      takeBack(filled, g, bones, i, shown);

      AutoSplit.Piece p = pieces.get(i);
      // When trimming returns null, the piece keeps its original mask.
      BoxMask mask = BoxMask.trimmed(g.block, filled);
      grown.add(mask == null ? p : new AutoSplit.Piece(mask, p.anchor(),
          p.fragments()));
    }

    return new AutoSplit.Result(List.copyOf(grown), found.fragments(),
        found.specks(), found.factor(),
        found.millis() + (System.nanoTime() - start) / 1_000_000,
        found.jointsSkipped());
  }

  /**
   * Whether the remaining rounds still add up to at least one through-plane
   * step.
   */
  private static boolean slicesPending(double across, double step,
      AutoSplit.Options o, int roundsLeft) {
    return across + roundsLeft * step >= Math.abs(o.mmZ());
  }

  /** In-plane steps, then through-plane: x, y, z. */
  private static final int[][] STEPS = {
      {1, 0, 0}, {-1, 0, 0}, {0, 1, 0}, {0, -1, 0}, {0, 0, 1}, {0, 0, -1}};

  /** Grows piece {@code i} by one layer; returns whether any voxel was claimed. */
  private static boolean grow(List<Growing> bones, int i, boolean slices,
      HuSource ct, AutoSplit.Shown shown) {
    Growing g = bones.get(i);
    VoxelBox b = g.block;
    int sx = b.sizeX();
    int sy = b.sizeY();
    IntList next = new IntList();
    IntList stay = new IntList();
    // Through-plane neighbours only on rounds that step a slice.
    int directions = slices ? 6 : 4;
    for (int f = 0; f < g.front.size; f++) {
      int at = g.front.values[f];
      int x = b.x0() + at % sx;
      int y = b.y0() + at / sx % sy;
      int z = b.z0() + at / (sx * sy);
      for (int d = 0; d < directions; d++) {
        int nx = x + STEPS[d][0];
        int ny = y + STEPS[d][1];
        int nz = z + STEPS[d][2];
        if (!b.contains(nx, ny, nz)) {
          continue;
        }
        int lx = nx - b.x0();
        int ly = ny - b.y0();
        int lz = nz - b.z0();
        // A voxel is tried once. If it is rejected, even because another piece holds it, it is
        // never retried on a later round.
        if (g.own.get(lx, ly, lz) || g.tested.get(lx, ly, lz)) {
          continue;
        }
        g.tested.set(lx, ly, lz);
        // The negated comparison also rejects a NaN HU.
        if (!shown.at(nx, ny, nz) || !(ct.huAt(nx, ny, nz) >= WEAK_HU)
            || taken(bones, i, nx, ny, nz)) {
          continue;
        }
        g.own.set(lx, ly, lz);
        next.add(g.index(nx, ny, nz));
      }
      // On slice rounds the old front is dropped, because all six of its neighbours have now been
      // tried.
      if (!slices) {
        stay.add(at);
      }
    }
    boolean grew = next.size > 0;
    // On in-plane-only rounds the front is kept, so its through-plane
    // neighbours are still tried on a later round.
    for (int k = 0; k < stay.size; k++) {
      next.add(stay.values[k]);
    }
    g.front = next;
    return grew;
  }

  /** Whether a piece other than {@code except} already holds the voxel. */
  private static boolean taken(List<Growing> bones, int except, int x, int y, int z) {
    for (int j = 0; j < bones.size(); j++) {
      if (j != except && bones.get(j).has(x, y, z)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Clears filled voxels the piece did not grow itself when they are not
   * shown or another piece holds them.
   */
  private static void takeBack(BitVolume filled, Growing g, List<Growing> bones,
      int i, AutoSplit.Shown shown) {
    VoxelBox b = g.block;
    for (int z = 0; z < b.sizeZ(); z++) {
      for (int y = 0; y < b.sizeY(); y++) {
        for (int x = 0; x < b.sizeX(); x++) {
          // Only voxels added by hole filling are checked. These voxels are not held to WEAK_HU.
          if (!filled.get(x, y, z) || g.own.get(x, y, z)) {
            continue;
          }
          int gx = b.x0() + x;
          int gy = b.y0() + y;
          int gz = b.z0() + z;
          if (!shown.at(gx, gy, gz) || taken(bones, i, gx, gy, gz)) {
            filled.clear(x, y, z);
          }
        }
      }
    }
  }
}
