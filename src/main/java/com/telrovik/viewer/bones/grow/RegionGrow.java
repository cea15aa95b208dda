package com.telrovik.viewer.bones.grow;

import java.util.concurrent.CancellationException;
import java.util.stream.IntStream;

/**
 * Grows a solid region from a seed voxel inside a CT volume: flood fill
 * through 6-connected voxels whose Hounsfield value lies inside the
 * {@link GrowOptions} window, then optional stalk separation, morphological
 * closing, hole filling and removal of small pieces.
 * <p>
 * This class reads the CT through {@link HuSource}. The returned
 * {@link Result} carries its own cropped mask.
 */
public final class RegionGrow {

  /** Why there is no region to grow from. */
  public static final class SeedException extends Exception {

    /** Which of the two things went wrong. */
    public enum Reason { OUTSIDE_BOX, OUT_OF_RANGE }

    private final Reason reason;
    private final double hu;

    SeedException(Reason reason, double hu) {
      super(reason + " (" + hu + " HU)");
      this.reason = reason;
      this.hu = hu;
    }

    public Reason reason() {
      return reason;
    }

    /** The value under the seed; NaN when the seed lies outside the volume. */
    public double hu() {
      return hu;
    }
  }

  /**
   * A grown object, cropped to its own bounding box.
   *
   * @param box         world position of the mask, in voxel indices
   * @param mask        occupancy, indexed in the box's local frame
   * @param seed        voxel the growth started from (world indices)
   * @param seedHu      value at the seed, after any snapping
   * @param grownVoxels voxels the flood fill captured before separation,
   *                    closing and hole filling
   * @param voxels      voxels in the final mask
   * @param separated   whether a stalk was cut after flooding
   * @param piecesDropped pieces removed by the size filter, other than the
   *                    one the seed sits in
   */
  public record Result(
      VoxelBox box,
      BitVolume mask,
      int[] seed,
      double seedHu,
      long grownVoxels,
      long voxels,
      boolean separated,
      int piecesDropped) implements VoxelMask {

    @Override
    public boolean contains(int x, int y, int z) {
      return box.contains(x, y, z) && mask.get(x - box.x0(), y - box.y0(), z - box.z0());
    }

    @Override
    public boolean hasVoxelsInSlice(int z) {
      return z >= box.z0() && z <= box.z1() && mask.countSlice(z - box.z0()) > 0;
    }

    @Override
    public VoxelBox bounds() {
      return box;
    }

    public double volumeCm3(double voxelVolumeMm3) {
      return voxels * voxelVolumeMm3 / 1000.0;
    }
  }

  // Six face neighbours - the growth is 6-connected throughout.
  private static final int[][] NEIGHBOURS = {
      {1, 0, 0}, {-1, 0, 0}, {0, 1, 0}, {0, -1, 0}, {0, 0, 1}, {0, 0, -1}};

  // How often the flood fill and neighbourhood search poll for interruption.
  private static final int CHECK_EVERY = 1 << 16;

  private RegionGrow() {
  }

  /**
   * Grows a region from voxel {@code (x, y, z)}.
   *
   * @param sizeX the global volume's width
   * @param ct    source of Hounsfield units, addressed across the whole volume
   * @param x     seed, in global voxel indices
   * @param crop  optional sub-box to grow inside; null is the whole volume
   * @throws SeedException          if the seed is outside the crop, or too far
   *                                from anything in range
   * @throws CancellationException  if this thread is interrupted mid-growth
   * @throws IllegalArgumentException if the box has too many voxels to be
   *                                indexed with an {@code int}
   */
  public static Result grow(int sizeX, int sizeY, int sizeZ, HuSource ct, int x, int y,
      int z, VoxelBox crop, GrowOptions options, GrowProgress progress)
      throws SeedException {
    // Captured up front: iteration below may end up on parallel streams,
    // whose workers are not the caller and cannot see its interrupt flag.
    Thread caller = Thread.currentThread();
    VoxelBox grid = VoxelBox.of(sizeX, sizeY, sizeZ);
    VoxelBox box = crop == null ? grid : crop.intersect(grid);
    // Read before the box check so that a SeedException can report the value under the seed. It is
    // NaN only when the seed is outside the whole volume.
    double seedHu = grid.contains(x, y, z) ? ct.huAt(x, y, z) : Double.NaN;
    // A null box from the intersection is treated as a seed outside the box.
    if (box == null || !box.contains(x, y, z)) {
      throw new SeedException(SeedException.Reason.OUTSIDE_BOX, seedHu);
    }
    // Every walk below packs a voxel into one int as x + sx * (y + sy * z), so each index in the
    // box has to fit in an int.
    if (box.voxels() > Integer.MAX_VALUE - 8) {
      throw new IllegalArgumentException("Box too large: " + box.voxels() + " voxels");
    }

    // findSeed may move the seed, so the returned seed and its HU can differ from (x, y, z).
    int[] seed = findSeed(ct, box, new int[] {x, y, z}, options);
    if (seed == null) {
      throw new SeedException(SeedException.Reason.OUT_OF_RANGE, seedHu);
    }
    int[] local = {seed[0] - box.x0(), seed[1] - box.y0(), seed[2] - box.z0()};

    progress.update(GrowProgress.Stage.GROWING, 0);
    BitVolume mask = new Flood(ct, box, options, progress, caller).run(local);
    // Counted here, before cropping, separation, closing, hole filling and the size filter change
    // the mask.
    long grownVoxels = mask.count();

    // Crop to the grown region plus a margin so closing has room to work.
    VoxelBox work = around(mask.bounds(), options.closingRadius() + 1, mask);
    mask = mask.crop(work);
    // box becomes the work box in world indices, and the local seed shifts to match. For example,
    // box.x0 = 100, work.x0 = 12 and local x = 30 give a new box x0 of 112 and a local x of 18.
    box = offset(box, work);
    local = new int[] {local[0] - work.x0(), local[1] - work.y0(), local[2] - work.z0()};

    // Separation runs before closing, since closing can bridge gaps narrower
    // than its radius again.
    boolean separated = false;
    if (options.separationVoxels() > 0) {
      progress.update(GrowProgress.Stage.SEPARATING, 0);
      BitVolume split = separate(mask, local, options.separationVoxels(), progress, caller);
      if (split != null) {
        mask = split;
        separated = true;
      }
    }

    if (options.closingRadius() > 0) {
      progress.update(GrowProgress.Stage.CLOSING, 0);
      mask = close(mask, options.closingRadius(), progress, caller);
    }
    if (options.fillHoles()) {
      progress.update(GrowProgress.Stage.FILLING, 0);
      mask = fillHoles(mask, caller);
    }

    progress.update(GrowProgress.Stage.PIECES, 0);
    // If closing or separation cleared the seed voxel, this drops nothing and returns 0.
    int dropped = dropSmallPieces(mask, options.minPieceVoxels(), local, caller);
    progress.update(GrowProgress.Stage.PIECES, 1);

    VoxelBox tight = mask.bounds();
    BitVolume trimmed = mask.crop(tight);
    // The HU is read again at the seed that was actually used, since findSeed may have moved it.
    return new Result(offset(box, tight), trimmed, seed,
        ct.huAt(seed[0], seed[1], seed[2]), grownVoxels, trimmed.count(), separated,
        dropped);
  }

  /**
   * Maps inner, given in outer's local frame, to outer's frame. For example, outer x0 = 100 with
   * inner x0..x1 = 5..9 gives 105..109.
   */
  private static VoxelBox offset(VoxelBox outer, VoxelBox inner) {
    return new VoxelBox(outer.x0() + inner.x0(), outer.x0() + inner.x1(),
        outer.y0() + inner.y0(), outer.y0() + inner.y1(),
        outer.z0() + inner.z0(), outer.z0() + inner.z1());
  }

  /**
   * Pads b by margin on every side, clamped to v's extent.
   */
  private static VoxelBox around(VoxelBox b, int margin, BitVolume v) {
    return new VoxelBox(Math.max(0, b.x0() - margin), Math.min(v.sizeX() - 1, b.x1() + margin),
        Math.max(0, b.y0() - margin), Math.min(v.sizeY() - 1, b.y1() + margin),
        Math.max(0, b.z0() - margin), Math.min(v.sizeZ() - 1, b.z1() + margin));
  }

  /**
   * The seed if it is in range on its own; otherwise the nearest in-range
   * voxel within {@link GrowOptions#seedSearchVoxels()} inside the box, or
   * null if there is none.
   */
  static int[] findSeed(HuSource ct, VoxelBox box, int[] seed, GrowOptions options) {
    // An in-range seed is returned as the same array, not a copy.
    if (options.inRange(ct.huAt(seed[0], seed[1], seed[2]))) {
      return seed;
    }
    // With r <= 0 the loops test nothing beyond the seed, which has already failed, so the result
    // is null.
    int r = options.seedSearchVoxels();
    int[] best = null;
    int bestDistance = Integer.MAX_VALUE;
    for (int dz = -r; dz <= r; dz++) {
      for (int dy = -r; dy <= r; dy++) {
        for (int dx = -r; dx <= r; dx++) {
          int d = dx * dx + dy * dy + dz * dz;
          int x = seed[0] + dx;
          int y = seed[1] + dy;
          int z = seed[2] + dz;
          // The cube is cut to a ball of radius r. The strict < keeps the first of equally near
          // voxels, in the scan order dz, then dy, then dx.
          if (d < bestDistance && d <= r * r && box.contains(x, y, z)
              && options.inRange(ct.huAt(x, y, z))) {
            best = new int[] {x, y, z};
            bestDistance = d;
          }
        }
      }
    }
    return best;
  }

  /**
   * The 6-connected flood fill. One instance per grown object, because the
   * queue and the masks belong to it.
   */
  private static final class Flood {
    private final HuSource ct;
    private final VoxelBox box;
    private final GrowOptions options;
    private final GrowProgress progress;
    private final Thread caller;
    private final int sx;
    private final int sy;
    private final int sz;

    /**
     * tested holds every voxel whose HU has been read, so no voxel is read twice. grown holds only
     * the in-range ones.
     */
    private final BitVolume tested;
    private final BitVolume grown;
    private final IntQueue queue = new IntQueue(CHECK_EVERY);

    Flood(HuSource ct, VoxelBox box, GrowOptions options, GrowProgress progress,
        Thread caller) {
      this.ct = ct;
      this.box = box;
      this.options = options;
      this.progress = progress;
      this.caller = caller;
      this.sx = box.sizeX();
      this.sy = box.sizeY();
      this.sz = box.sizeZ();
      this.tested = new BitVolume(sx, sy, sz);
      this.grown = tested.emptyCopy();
    }

    BitVolume run(int[] seed) {
      tested.set(seed[0], seed[1], seed[2]);
      grown.set(seed[0], seed[1], seed[2]);
      queue.add(seed[0] + sx * (seed[1] + sy * seed[2]));
      double total = box.voxels();

      long seen = 1;
      long polled = 0;
      while (!queue.isEmpty()) {
        int i = queue.poll();
        int x = i % sx;
        int rest = i / sx;
        int y = rest % sy;
        int z = rest / sy;
        // Progress is the fraction of the box tested so far. It reaches 1 only if the flood tests
        // the whole box.
        if (++polled % CHECK_EVERY == 0) {
          checkCancelled(caller);
          progress.update(GrowProgress.Stage.GROWING, seen / total);
        }
        for (int[] n : NEIGHBOURS) {
          int nx = x + n[0];
          int ny = y + n[1];
          int nz = z + n[2];
          // testAndSet is used as a claim here: a voxel already tested is skipped.
          if (nx < 0 || ny < 0 || nz < 0 || nx >= sx || ny >= sy || nz >= sz
              || !tested.testAndSet(nx, ny, nz)) {
            continue;
          }
          seen++;
          // HU lookups need world indices, so the box origin is added back.
          if (options.inRange(ct.huAt(box.x0() + nx, box.y0() + ny, box.z0() + nz))) {
            grown.set(nx, ny, nz);
            queue.add(nx + sx * (ny + sy * nz));
          }
        }
      }
      return grown;
    }
  }

  /**
   * Cuts thin stalks off the grown mask: erodes the hole-filled mask by
   * {@code depth}, keeps the eroded piece connected to the seed (or the
   * nearest one reachable from it) and regrows that piece back over the
   * filled mask.
   * <p>
   * Returns null when no eroded voxel can be reached from the seed, so the
   * caller keeps the flood fill's mask untouched.
   */
  static BitVolume separate(BitVolume grown, int[] seed, int depth,
      GrowProgress progress, Thread caller) {
    // Holes are filled before eroding, so that inner cavities do not eat into the core from
    // inside. The result is built from this filled mask, so a separated object comes back
    // hole-filled even when fillHoles is off.
    BitVolume solid = fillHoles(grown, caller);
    progress.update(GrowProgress.Stage.SEPARATING, 0.25);
    BitVolume core = solid.morph(depth, false, true, null, caller);
    progress.update(GrowProgress.Stage.SEPARATING, 0.5);

    // If erosion removed the seed voxel, start from the nearest core voxel
    // reachable through the solid mask.
    int[] start = core.get(seed[0], seed[1], seed[2])
        ? seed
        : nearestInside(solid, core, seed, caller);
    if (start == null) {
      return null;
    }

    // Only the core piece connected to the start belongs to the object.
    BitVolume seeded = solid.emptyCopy();
    // seeded is a subset of core.
    flood(core, start, seeded, false, caller);
    progress.update(GrowProgress.Stage.SEPARATING, 0.75);
    return regrow(solid, core, seeded, caller);
  }

  /**
   * Grows {@code seeded} back out over everything {@code solid} occupies.
   * All core pieces grow at once, breadth-first, so a voxel reached first
   * from another core piece is not taken by the seeded one.
   */
  static BitVolume regrow(BitVolume solid, BitVolume core, BitVolume seeded,
      Thread caller) {
    int sx = solid.sizeX();
    int sy = solid.sizeY();
    int sz = solid.sizeZ();
    // Every core piece starts out reached, so regrowth never moves a voxel from one core piece to
    // another.
    BitVolume reached = core.copy();
    BitVolume mine = seeded.copy();
    IntQueue queue = new IntQueue(CHECK_EVERY);

    // The front starts at core voxels that border unreached solid voxels;
    // empty core slices are skipped.
    for (int z = 0; z < sz; z++) {
      checkCancelled(caller);
      if (core.countSlice(z) == 0) {
        continue;
      }
      for (int y = 0; y < sy; y++) {
        for (int x = 0; x < sx; x++) {
          if (core.get(x, y, z) && touchesFree(solid, reached, x, y, z)) {
            queue.add(x + sx * (y + sy * z));
          }
        }
      }
    }

    long polled = 0;
    while (!queue.isEmpty()) {
      int i = queue.poll();
      int x = i % sx;
      int y = i / sx % sy;
      int z = i / sx / sy;
      if (++polled % CHECK_EVERY == 0) {
        checkCancelled(caller);
      }
      // Ownership passes along the breadth-first front. Solid voxels with no 6-connected path to
      // any core voxel are never reached and are left out of the result. When two pieces reach a
      // voxel at the same distance, the one queued first takes it.
      boolean own = mine.get(x, y, z);
      for (int[] n : NEIGHBOURS) {
        int nx = x + n[0];
        int ny = y + n[1];
        int nz = z + n[2];
        if (inside(solid, nx, ny, nz) && solid.get(nx, ny, nz)
            && reached.testAndSet(nx, ny, nz)) {
          if (own) {
            mine.set(nx, ny, nz);
          }
          // Voxels reached from other core pieces are still queued, so they keep blocking the
          // seeded piece.
          queue.add(nx + sx * (ny + sy * nz));
        }
      }
    }
    return mine;
  }

  /** Whether a face neighbour is solid but not yet reached. */
  private static boolean touchesFree(BitVolume solid, BitVolume reached,
      int x, int y, int z) {
    for (int[] n : NEIGHBOURS) {
      int nx = x + n[0];
      int ny = y + n[1];
      int nz = z + n[2];
      if (inside(solid, nx, ny, nz) && solid.get(nx, ny, nz)
          && !reached.get(nx, ny, nz)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Breadth-first from {@code start} to the nearest voxel of {@code target},
   * through {@code within}. Null when the two sets share no connected mass.
   */
  static int[] nearestInside(BitVolume within, BitVolume target, int[] start,
      Thread caller) {
    int sx = within.sizeX();
    int sy = within.sizeY();
    BitVolume seen = within.emptyCopy();
    IntQueue queue = new IntQueue(1 << 12);
    seen.set(start[0], start[1], start[2]);
    queue.add(start[0] + sx * (start[1] + sy * start[2]));
    long polled = 0;
    // Nearest means the fewest 6-connected steps through within, not the straight-line distance.
    // The start itself is checked first.
    while (!queue.isEmpty()) {
      int i = queue.poll();
      int x = i % sx;
      int y = i / sx % sy;
      int z = i / sx / sy;
      if (++polled % CHECK_EVERY == 0) {
        checkCancelled(caller);
      }
      if (target.get(x, y, z)) {
        return new int[] {x, y, z};
      }
      for (int[] n : NEIGHBOURS) {
        int nx = x + n[0];
        int ny = y + n[1];
        int nz = z + n[2];
        if (inside(within, nx, ny, nz) && within.get(nx, ny, nz)
            && seen.testAndSet(nx, ny, nz)) {
          queue.add(nx + sx * (ny + sy * nz));
        }
      }
    }
    return null;
  }

  /**
   * Grows {@code marks} out from {@code start} through every set voxel of
   * {@code mask}; with {@code extract} it also clears what it reaches from
   * {@code mask}. Returns the number of voxels reached.
   */
  static long flood(BitVolume mask, int[] start, BitVolume marks, boolean extract,
      Thread caller) {
    int sx = mask.sizeX();
    int sy = mask.sizeY();
    IntQueue queue = new IntQueue(1 << 12);
    marks.set(start[0], start[1], start[2]);
    if (extract) {
      mask.clear(start[0], start[1], start[2]);
    }
    queue.add(start[0] + sx * (start[1] + sy * start[2]));
    long count = 0;
    // The count includes the start and every voxel polled, which is the size of the piece.
    while (!queue.isEmpty()) {
      int i = queue.poll();
      int x = i % sx;
      int y = i / sx % sy;
      int z = i / sx / sy;
      if (++count % CHECK_EVERY == 0) {
        checkCancelled(caller);
      }
      for (int[] n : NEIGHBOURS) {
        int nx = x + n[0];
        int ny = y + n[1];
        int nz = z + n[2];
        if (inside(mask, nx, ny, nz) && mask.get(nx, ny, nz)
            && (extract || !marks.get(nx, ny, nz))) {
          marks.set(nx, ny, nz);
          if (extract) {
            mask.clear(nx, ny, nz);
          }
          queue.add(nx + sx * (ny + sy * nz));
        }
      }
    }
    return count;
  }

  static boolean inside(BitVolume v, int x, int y, int z) {
    return x >= 0 && y >= 0 && z >= 0 && x < v.sizeX() && y < v.sizeY() && z < v.sizeZ();
  }

  static BitVolume close(BitVolume mask, int radius, GrowProgress progress, Thread caller) {
    // Dilation, then erosion by the same radius.
    BitVolume dilated = mask.morph(radius, true, false, null, caller);
    progress.update(GrowProgress.Stage.CLOSING, 0.5);
    return dilated.morph(radius, false, true, null, caller);
  }

  /** Fills enclosed holes slice by slice; empty slices are skipped. */
  static BitVolume fillHoles(BitVolume mask, Thread caller) {
    BitVolume filled = mask.copy();
    int sx = mask.sizeX();
    int sy = mask.sizeY();
    // Each task writes only slice z of filled and reads mask, which is not changed here. Slices
    // without voxels would fill nothing, so skipping them is only a shortcut.
    IntStream.range(0, mask.sizeZ()).parallel().forEach(z -> {
      checkCancelled(caller);
      if (mask.countSlice(z) > 0) {
        fillSlice(mask, filled, z, sx, sy);
      }
    });
    return filled;
  }

  /**
   * Background that is 4-connected to the slice border is outside. Any other background voxel is
   * enclosed and gets filled.
   */
  private static void fillSlice(BitVolume mask, BitVolume filled, int z, int sx, int sy) {
    boolean[] outside = new boolean[sx * sy];
    IntQueue queue = new IntQueue(2 * (sx + sy));
    for (int x = 0; x < sx; x++) {
      reach(mask, outside, queue, x, 0, z, sx);
      reach(mask, outside, queue, x, sy - 1, z, sx);
    }
    for (int y = 0; y < sy; y++) {
      reach(mask, outside, queue, 0, y, z, sx);
      reach(mask, outside, queue, sx - 1, y, z, sx);
    }
    while (!queue.isEmpty()) {
      int i = queue.poll();
      int x = i % sx;
      int y = i / sx;
      if (x > 0) {
        reach(mask, outside, queue, x - 1, y, z, sx);
      }
      if (x < sx - 1) {
        reach(mask, outside, queue, x + 1, y, z, sx);
      }
      if (y > 0) {
        reach(mask, outside, queue, x, y - 1, z, sx);
      }
      if (y < sy - 1) {
        reach(mask, outside, queue, x, y + 1, z, sx);
      }
    }
    for (int y = 0; y < sy; y++) {
      for (int x = 0; x < sx; x++) {
        if (!outside[y * sx + x]) {
          filled.set(x, y, z);
        }
      }
    }
  }

  /**
   * Marks and queues a background pixel once.
   */
  private static void reach(BitVolume mask, boolean[] outside, IntQueue queue,
      int x, int y, int z, int sx) {
    int i = y * sx + x;
    if (!outside[i] && !mask.get(x, y, z)) {
      outside[i] = true;
      queue.add(i);
    }
  }

  /**
   * Clears every piece other than the seed's own that has fewer than
   * {@code minVoxels} voxels. The seed's own piece is never removed. Does
   * nothing when {@code minVoxels} is at most 1 or the seed voxel is not set.
   *
   * @return pieces removed, besides the one the seed sits in
   */
  static int dropSmallPieces(BitVolume mask, long minVoxels, int[] seed, Thread caller) {
    if (minVoxels <= 1 || !mask.get(seed[0], seed[1], seed[2])) {
      return 0;
    }
    // Mark the seed's own piece first, so it is never measured or dropped.
    BitVolume seen = mask.emptyCopy();
    // The seed's piece is marked before the scan, so the scan skips it.
    flood(mask, seed, seen, false, caller);

    int dropped = 0;
    for (int z = 0; z < mask.sizeZ(); z++) {
      checkCancelled(caller);
      if (mask.countSlice(z) == 0) {
        continue;
      }
      for (int y = 0; y < mask.sizeY(); y++) {
        for (int x = 0; x < mask.sizeX(); x++) {
          if (!mask.get(x, y, z) || seen.get(x, y, z)) {
            continue;
          }
          int[] start = {x, y, z};
          // The measuring pass marks the piece in seen, so the scan does not return to it.
          long size = flood(mask, start, seen, false, caller);
          if (size < minVoxels) {
            // Too small: erase the piece the measuring pass just found.
            flood(mask, start, seen, true, caller);
            dropped++;
          }
        }
      }
    }
    return dropped;
  }

  static void checkCancelled(Thread caller) {
    // isInterrupted leaves the flag set, so later checks and the caller still see the interrupt.
    if (caller.isInterrupted()) {
      throw new CancellationException();
    }
  }
}
