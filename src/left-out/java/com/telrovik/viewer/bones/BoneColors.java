package com.telrovik.viewer.bones;

import com.telrovik.viewer.bones.grow.BoxMask;
import com.telrovik.viewer.bones.grow.VoxelBox;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;

/** Assigning colours: for a whole list of masks and for adding one bone. */
final class BoneColors {

  /** 12 distinct hues. */
  static final Color[] PALETTE =
      new Color[] {new Color(241, 214, 145), new Color(111, 184, 210),
          new Color(216, 101, 79), new Color(128, 174, 128), new Color(183, 156, 220),
          new Color(220, 200, 60), new Color(240, 140, 190), new Color(90, 130, 220),
          new Color(245, 150, 60), new Color(70, 200, 180), new Color(170, 110, 90),
          new Color(150, 210, 80)};

  /** Masks within this many voxels of each other count as touching. */
  static final int REACH = 3;

  /**
   * Holds static helpers only.
   */
  private BoneColors() {}

  /** Colours for a whole list of masks, in list order: each avoids the colours of earlier masks it touches. */
  static List<Color> assign(List<BoxMask> masks) {
    List<Color> out = new ArrayList<>();
    for (int i = 0; i < masks.size(); i++) {
      List<Color> taken = new ArrayList<>();
      for (int j = 0; j < i; j++)
        if (near(masks.get(i), masks.get(j), REACH))
          taken.add(out.get(j));
      // Starting the search at slot i makes colours cycle with list position. The 13th mask (i =
      // 12) starts at slot 0 again.
      out.add(firstFree(i, taken));
    }
    return out;
  }

  /**
   * A colour for a new segment: avoids the colours of every existing bone it touches.
   */
  static Color pick(int id, BoxMask mask, List<Bone> others) {
    return pick(id, taken(mask, others));
  }

  /** The colours of every bone the mask touches. */
  static List<Color> taken(BoxMask mask, List<Bone> others) {
    List<Color> taken = new ArrayList<>();
    for (Bone b : others)
      if (near(mask, b.mask(), REACH))
        taken.add(b.color());
    return taken;
  }

  /** A colour not in {@code taken}, searching the palette from the slot of {@code id}. */
  static Color pick(int id, List<Color> taken) {
    // Id 1 starts at slot 0, the same slot as list position 0 in assign.
    return firstFree(id - 1, taken);
  }

  /**
   * A colour from a previously computed {@code taken} list, or null when there is none or the
   * bones have changed since it was computed (compared by identity, in order).
   */
  static Color pick(int id, List<Color> taken, List<Bone> looked, List<Bone> now) {
    // A list computed for a different number of bones is never reused.
    if (taken == null || looked.size() != now.size())
      return null;
    for (int i = 0; i < now.size(); i++)
      if (looked.get(i) != now.get(i))
        return null;
    return pick(id, taken);
  }

  /** First in the palette, starting at {@code start} (mod), that is not in {@code taken}. */
  private static Color firstFree(int start, List<Color> taken) {
    for (int k = 0; k < PALETTE.length; k++) {
      Color c = PALETTE[Math.floorMod(start + k, PALETTE.length)];
      if (!taken.contains(c))
        return c;
    }
    // When all 12 colours are taken, the start slot is reused even though a touching bone has it.
    return PALETTE[Math.floorMod(start, PALETTE.length)];
  }

  /**
   * Two masks touch when a boundary voxel of the smaller one lies within {@code reach} voxels
   * of the larger one. Only the overlap of the boxes, widened by {@code reach}, is scanned, and
   * the thread's interrupt flag is checked once per slice.
   */
  static boolean near(BoxMask a, BoxMask b, int reach) {
    // Swap so the mask with fewer voxels is the one scanned. The other is only probed with
    // contains.
    if (a.count() > b.count())
      return near(b, a, reach);
    VoxelBox ab = a.box();
    VoxelBox bb = b.box();
    // The window is a's box cut down to b's box widened by reach. When the masks are farther
    // apart, some lower bound exceeds its upper bound and no slice is scanned. Example: a in x
    // 0..10, b in x 12..20, reach 3 gives x 9..10.
    int x0 = Math.max(ab.x0(), bb.x0() - reach);
    int x1 = Math.min(ab.x1(), bb.x1() + reach);
    int y0 = Math.max(ab.y0(), bb.y0() - reach);
    int y1 = Math.min(ab.y1(), bb.y1() + reach);
    int z0 = Math.max(ab.z0(), bb.z0() - reach);
    int z1 = Math.min(ab.z1(), bb.z1() + reach);
    for (int z = z0; z <= z1; z++) {
      // Lets a cancelled background task stop a long scan. It ends by throwing
      // CancellationException, not by returning false.
      if (Thread.currentThread().isInterrupted())
        throw new CancellationException();
      if (!a.hasVoxelsInSlice(z))
        continue;
      for (int y = y0; y <= y1; y++)
        for (int x = x0; x <= x1; x++)
          if (a.contains(x, y, z) && !inside(a, x, y, z))
            for (int r = 0; r <= reach; r++)
              if (onShell(b, x, y, z, r))
                return true;
    }
    return false;
  }

  private static boolean inside(BoxMask a, int x, int y, int z) {
    return a.contains(x + 1, y, z) && a.contains(x - 1, y, z) && a.contains(x, y + 1, z)
        && a.contains(x, y - 1, z) && a.contains(x, y, z + 1) && a.contains(x, y, z - 1);
  }

  /**
   * Whether {@code b} has a voxel on the surface of the cube of half-size {@code r} around
   * the point: full rows on the outer y and z layers, only the two end voxels elsewhere.
   */
  private static boolean onShell(BoxMask b, int x, int y, int z, int r) {
    for (int dz = -r; dz <= r; dz++)
      for (int dy = -r; dy <= r; dy++) {
        boolean face = Math.abs(dz) == r || Math.abs(dy) == r;
        // On face layers every dx is tested. On inner layers the step 2r visits only dx = -r and
        // dx = r, for example -2 and 2 at r = 2. At r = 0 the step is forced to 1, since a step of
        // 0 would loop forever.
        for (int dx = -r; dx <= r; dx += face || r == 0 ? 1 : 2 * r)
          if (b.contains(x + dx, y + dy, z + dz))
            return true;
      }
    return false;
  }
}
