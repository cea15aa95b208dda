package com.telrovik.viewer.bones.grow;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.function.IntPredicate;
import java.util.function.Supplier;
import java.util.stream.IntStream;

/**
 * Finds the separate bones inside a merged bone and the right place to draw the cut between them.
 */
public final class AutoSplit {

    /** Stands for an infinite squared distance; voxels at this value are still to be measured. */
    static final float INF = 1e12f;

    /**
     * Which voxels are shown.
     */
    @FunctionalInterface public interface Shown {
        Shown ALL = (x, y, z) -> true;

        boolean at(int x, int y, int z);
    }

    /**
     * How the splitter looks for the cuts.
     */
    public record Options(double boneHu, double denseHu, double mmX, double mmY, double mmZ,
            double minBoneMm3, double minDepthMm, double neckRatio,
            double fragmentMm3, double attachMm, double speckMm3, long maxWorkVoxels,
            double jointHu, double jointReachMm, double jointMaxHu, long maxJointVoxels) {

        /**
         * Defaults: bone at 200 HU, dense at 300 HU, basins of 200 mm³ and 1 mm depth with a 0.45
         * neck, fragments under 1000 mm³, attach within 10 mm, specks under 30 mm³, 16 million
         * work tiles. Joints are 250 HU deep within 1.6 mm and under 900 HU, with the joint check
         * run up to 64 million voxels.
         */
        public static Options of(double mmX, double mmY, double mmZ) {
            return new Options(200, 300, mmX, mmY, mmZ, 200, 1, 0.45, 1000, 10, 30, 16_000_000,
                    250, 1.6, 900, 64_000_000);
        }

        public Options withMaxWorkVoxels(long voxels) {
            return new Options(boneHu, denseHu, mmX, mmY, mmZ, minBoneMm3, minDepthMm, neckRatio,
                    fragmentMm3, attachMm, speckMm3, voxels, jointHu, jointReachMm, jointMaxHu,
                    maxJointVoxels);
        }

        public Options withJointHu(double hu) {
            return new Options(boneHu, denseHu, mmX, mmY, mmZ, minBoneMm3, minDepthMm, neckRatio,
                    fragmentMm3, attachMm, speckMm3, maxWorkVoxels, hu, jointReachMm, jointMaxHu,
                    maxJointVoxels);
        }

        public Options withMaxJointVoxels(long voxels) {
            return new Options(boneHu, denseHu, mmX, mmY, mmZ, minBoneMm3, minDepthMm, neckRatio,
                    fragmentMm3, attachMm, speckMm3, maxWorkVoxels, jointHu, jointReachMm, jointMaxHu,
                    voxels);
        }

        public Options withFragmentMm3(double mm3) {
            return new Options(boneHu, denseHu, mmX, mmY, mmZ, minBoneMm3, minDepthMm, neckRatio,
                    mm3, attachMm, speckMm3, maxWorkVoxels, jointHu, jointReachMm, jointMaxHu,
                    maxJointVoxels);
        }
    }

    /** One bone the divider found. */
    public record Piece(BoxMask mask, int[] anchor, int fragments) {}

    /** What the divider found. */
    public record Result(java.util.List<Piece> pieces, int fragments, int specks, int factor,
            long millis, boolean jointsSkipped) {

        public Result(java.util.List<Piece> pieces, int fragments, int specks, int factor,
                long millis) {
            this(pieces, fragments, specks, factor, millis, false);
        }

        /** The same result, remembering that the joint check was skipped because the block was too large. */
        Result withJointsSkipped(boolean skipped) {
            return new Result(pieces, fragments, specks, factor, millis, skipped);
        }
    }

    /** How an extra piece relates to the bone it was joined to. */
    public enum Kind {
        /** Touches the bone it was joined to. */
        TOUCHING,
        /** Does not touch the bone but lies within reach of it. */
        DETACHED,
        /** Too far from every large bone and too small to keep. */
        DROPPED
    }

    /**
     * A small piece that was joined to a bone or dropped, and how far it lay from that bone.
     */
    public record Attached(BoxMask mask, Kind kind, double gapMm) {
        public boolean detached() {
            return kind == Kind.DETACHED;
        }
    }

    private AutoSplit() {}

    public static Result split(VoxelBox box, Supplier<HuSource> hu, Shown shown, Options o) {
        // null means small pieces are not reported.
        return split(box, hu, shown, o, null);
    }

    /** Same, and also adds each small piece and how it relates to the bone it was joined to. */
    public static Result split(VoxelBox box, Supplier<HuSource> hu, Shown shown, Options o,
            List<Attached> attached) {
        long start = System.nanoTime();
        Thread caller = Thread.currentThread();
        int sx = box.sizeX(), sy = box.sizeY(), sz = box.sizeZ();
        BitVolume atBone = new BitVolume(sx, sy, sz);
        BitVolume atDense = new BitVolume(sx, sy, sz);
        // Each slice task writes only its own slice k and asks the supplier for a HuSource rather
        // than sharing one across tasks.
        IntStream.range(0, sz).parallel().forEach(k -> {
            RegionGrow.checkCancelled(caller);
            HuSource ct = hu.get();
            int gz = box.z0() + k;
            for (int y = 0; y < sy; y++) {
                for (int x = 0; x < sx; x++) {
                    int gx = box.x0() + x, gy = box.y0() + y;
                    if (shown.at(gx, gy, gz)) {
                        double v = ct.huAt(gx, gy, gz);
                        if (v >= o.boneHu()) {
                            atBone.set(x, y, k);
                            if (v >= o.denseHu()) atDense.set(x, y, k);
                        }
                    }
                }
            }
        });
        // The solid is closed by one voxel and hole-filled. Dense is hole-filled but not closed,
        // then limited to the solid.
        BitVolume solid = RegionGrow.fillHoles(
                RegionGrow.close(atBone, 1, GrowProgress.NONE, caller), caller);
        VoxelBox tight = solid.bounds();
        // If nothing shown reaches boneHu, the result has no pieces and factor 1.
        if (tight == null) return new Result(java.util.List.of(), 0, 0, 1, millis(start));
        BitVolume dense = RegionGrow.fillHoles(atDense, caller);
        dense.and(solid);
        // Both volumes are cropped only after dense.and(solid), so they share the tight box's
        // local coordinates. block is that box in volume coordinates.
        solid = solid.crop(tight);
        dense = dense.crop(tight);
        VoxelBox block = new VoxelBox(box.x0() + tight.x0(), box.x0() + tight.x1(),
                box.y0() + tight.y0(), box.y0() + tight.y1(),
                box.z0() + tight.z0(), box.z0() + tight.z1());
        BitVolume joints = null;
        // skipped is reported only when the joint check is on and the box holds more than
        // maxJointVoxels. joints then stays null, and depthOfDense treats every tile as free of
        // joints.
        boolean skipped = o.jointHu() > 0 && tight.voxels() > o.maxJointVoxels();
        if (o.jointHu() > 0 && !skipped) {
            joints = openJointLines(dense, solid, block, hu, shown, o, caller);
        }
        return new Work(solid, dense, joints, block, o, caller, attached).run(start)
                .withJointsSkipped(skipped);
    }

    /** Unit steps covering each direction once, so opposite neighbours are not counted twice. */
    private static final int[][] HALF_NEIGHBOURS = {
            {1, 0, 0}, {0, 1, 0}, {0, 0, 1}, {1, 1, 0}, {1, -1, 0},
            {1, 0, 1}, {1, 0, -1}, {0, 1, 1}, {0, 1, -1},
            {1, 1, 1}, {1, 1, -1}, {1, -1, 1}, {1, -1, -1}};

    /**
     * NO_VALUE lies below every level. A search for dark voxels stops at it, and a search for
     * bright voxels passes over it.
     */
    private static final short NO_VALUE = Short.MIN_VALUE;

    /** Directions whose step is longer than this many times the reach are not looked along. */
    private static final double JOINT_STEP_SLACK = 1.5;
    /** A point whose value falls by this share of the joint depth on both sides is a bright ridge. */
    private static final double JOINT_RIDGE = 0.6;
    /** Bone on both sides of a joint line has to reach at least this HU. */
    private static final int JOINT_PLATE_HU = 600;
    /** Directions whose cosine is at most this count as square to each other. */
    private static final double JOINT_SQUARE = 0.25;
    /** A crossing needs this many neighbours crossing the same way to count as part of a sheet. */
    private static final int JOINT_SHEET = 5;

    /**
     * The smaller part of a split has to be at least this share of the bone, and at least this
     * many cubic millimetres.
     */
    static final double MIN_SIDE_SHARE = 0.10;
    static final double MIN_SIDE_MM3 = 40.0;
    /**
     * Under this share of its cut on joint line a cut is through solid bone and is thrown away.
     */
    static final double MIN_CUT_JOINT_SHARE = 0.40;
    /**
     * This share on joint line justifies a cut even when its smaller part is small.
     */
    static final double CLEAR_LINE_SHARE = 0.80;

    /**
     * Finds thin dark sheets inside the solid with bright bone on both sides, as where two bones
     * press together at a joint. Groups of them that reach the outside of the solid are taken out
     * of {@code dense} and returned.
     */
    private static BitVolume openJointLines(BitVolume dense, BitVolume solid, VoxelBox block,
            Supplier<HuSource> hu, Shown shown, Options o, Thread caller) {
        int tx = block.sizeX(), ty = block.sizeY(), tz = block.sizeZ();
        short[] value = new short[tx * ty * tz];
        IntStream.range(0, tz).parallel().forEach(k -> {
            RegionGrow.checkCancelled(caller);
            HuSource ct = hu.get();
            int gz = block.z0() + k;
            int vi = k * tx * ty;
            for (int ly = 0; ly < ty; ly++) {
                int gy = block.y0() + ly;
                for (int lx = 0, gx = block.x0(); lx < tx; lx++, gx++, vi++) {
                    double v = shown.at(gx, gy, gz) ? ct.huAt(gx, gy, gz) : Double.NaN;
                    // HU values are rounded and clamped to ±32767, so NO_VALUE (Short.MIN_VALUE)
                    // never matches a reading. Voxels that are not shown, or that read NaN, get
                    // NO_VALUE.
                    value[vi] = Double.isNaN(v) ? NO_VALUE
                            : (short) Math.clamp(Math.round(v), -32767, 32767);
                }
            }
        });
        int[] steps = new int[HALF_NEIGHBOURS.length];
        for (int d = 0; d < steps.length; d++) {
            int[] n = HALF_NEIGHBOURS[d];
            // Example at 0.5 mm voxels and the default reach of 1.6 mm: 3 steps along the axes,
            // and 2 along both face diagonals (0.71 mm) and body diagonals (0.87 mm). A direction
            // given 0 steps is never used, because reaches() with 0 steps is always false.
            double mm = Math.sqrt(sq(n[0] * o.mmX()) + sq(n[1] * o.mmY()) + sq(n[2] * o.mmZ()));
            // Directions whose single step is much longer than the reach are not looked along.
            steps[d] = mm > JOINT_STEP_SLACK * o.jointReachMm() ? 0
                    : Math.max(1, (int) Math.round(o.jointReachMm() / mm));
        }
        // Which directions are square to each one.
        int[] square = new int[HALF_NEIGHBOURS.length];
        // Bit e of square[d] is set when |cos| ≤ 0.25, that is, about 75.5° to 104.5° apart in
        // millimetre space. A direction is never square to itself, and the thirteen directions fit
        // in an int mask.
        for (int d = 0; d < square.length; d++)
            for (int e = 0; e < square.length; e++)
                if (Math.abs(cosine(HALF_NEIGHBOURS[d], HALF_NEIGHBOURS[e], o)) <= JOINT_SQUARE) {
                    square[d] |= 1 << e;
                }
        // With the default jointHu of 250, depth is 250 and ridge is 150.
        int depth = (int) Math.ceil(o.jointHu());
        int ridge = (int) Math.ceil(o.jointHu() * JOINT_RIDGE);
        int cap = (int) Math.ceil(o.jointMaxHu());
        BitVolume[] across = new BitVolume[HALF_NEIGHBOURS.length];
        for (int d = 0; d < across.length; d++) across[d] = new BitVolume(tx, ty, tz);
        IntStream.range(0, tz).parallel().forEach(lz -> {
            RegionGrow.checkCancelled(caller);
            for (int ly = 0; ly < ty; ly++)
                for (int lx = 0; lx < tx; lx++) {
                    if (!solid.get(lx, ly, lz)) continue;
                    int v = value[(lz * ty + ly) * tx + lx];
                    // Voxels at or above jointMaxHu (900 by default) are too bright to be a joint
                    // gap. Voxels without a reading are skipped as well.
                    if (v >= cap || v == NO_VALUE) continue;
                    // Both sides must rise jointHu above this voxel and reach at least
                    // JOINT_PLATE_HU. Example: 300 HU here gives a level of max(550, 600) = 600,
                    // and 500 HU gives 750.
                    int level = Math.max(v + depth, JOINT_PLATE_HU);
                    int along = 0;
                    for (int d = 0; d < steps.length; d++) {
                        int[] n = HALF_NEIGHBOURS[d];
                        // A search for bright bone fails when it leaves the block, so no crossing
                        // is found against the block's edge.
                        if (reaches(value, tx, ty, tz, lx, ly, lz, n[0], n[1], n[2], steps[d],
                                level, true)
                                && reaches(value, tx, ty, tz, lx, ly, lz,
                                -n[0], -n[1], -n[2], steps[d], level, true)) {
                            along |= 1 << d;
                        }
                    }
                    // A voxel that falls off by ridge on both sides along some direction is a
                    // bright crest itself, not a dark gap.
                    if (along == 0 || isRidge(value, tx, ty, tz, lx, ly, lz, v - ridge, steps)) continue;
                    // A point that is dark across two square directions lies in a pit, not on a
                    // sheet, so only directions with no square partner count.
                    for (int d = 0; d < steps.length; d++)
                        if ((along & 1 << d) != 0 && (along & square[d]) == 0) across[d].set(lx, ly, lz);
                }
        });
        // Keep only crossings that form a sheet with their neighbours
        BitVolume valley = new BitVolume(tx, ty, tz);
        // Each task sets valley bits only in its own slice lz.
        IntStream.range(0, tz).parallel().forEach(lz -> {
            RegionGrow.checkCancelled(caller);
            for (BitVolume a : across) {
                if (a.countSlice(lz) == 0) continue;
                for (int ly = 0; ly < ty; ly++)
                    for (int lx = 0; lx < tx; lx++) {
                        // Only crossings in the same direction are counted, so at least
                        // JOINT_SHEET of the 26 neighbours must share this orientation.
                        if (a.get(lx, ly, lz) && !valley.get(lx, ly, lz)
                                && neighbours(a, lx, ly, lz) >= JOINT_SHEET) {
                            valley.set(lx, ly, lz);
                        }
                    }
            }
        });
        BitVolume joints = new BitVolume(tx, ty, tz);
        // This is a flood over 26-connected valley groups. Voxels are cleared from valley as they
        // are queued, so each one joins exactly one group. The array doubles when it is full.
        int[] group = new int[4096];
        for (int z0 = 0; z0 < tz; z0++) {
            RegionGrow.checkCancelled(caller);
            if (valley.countSlice(z0) == 0) continue;
            for (int y0 = 0; y0 < ty; y0++)
                for (int x0 = 0; x0 < tx; x0++) {
                    if (!valley.get(x0, y0, z0)) continue;
                    int size = 0;
                    boolean open = false;
                    valley.clear(x0, y0, z0);
                    group[size++] = (z0 * ty + y0) * tx + x0;
                    for (int next = 0; next < size; next++) {
                        int i = group[next];
                        int x = i % tx, y = i / tx % ty, z = i / (tx * ty);
                        // A group is open when any member has a face neighbour inside the block
                        // that lies outside the solid. The block's own edge does not count.
                        open = open || x > 0 && !solid.get(x - 1, y, z)
                                || x < tx - 1 && !solid.get(x + 1, y, z)
                                || y > 0 && !solid.get(x, y - 1, z)
                                || y < ty - 1 && !solid.get(x, y + 1, z)
                                || z > 0 && !solid.get(x, y, z - 1)
                                || z < tz - 1 && !solid.get(x, y, z + 1);
                        for (int dz = -1; dz <= 1; dz++) {
                            int pz = z + dz;
                            if (pz < 0 || pz >= tz) continue;
                            for (int dy = -1; dy <= 1; dy++) {
                                int py = y + dy;
                                if (py < 0 || py >= ty) continue;
                                for (int dx = -1; dx <= 1; dx++) {
                                    int px = x + dx;
                                    if (px < 0 || px >= tx || !valley.get(px, py, pz)) continue;
                                    valley.clear(px, py, pz);
                                    if (size == group.length) group = Arrays.copyOf(group, 2 * size);
                                    group[size++] = (pz * ty + py) * tx + px;
                                }
                            }
                        }
                    }
                    // Only open groups are taken out of dense. Closed dark sheets inside the solid
                    // stay in dense.
                    if (open) {
                        for (int n = 0; n < size; n++) {
                            int i = group[n];
                            int x = i % tx, y = i / tx % ty, z = i / (tx * ty);
                            // joints only takes voxels that were dense, so joints and dense never
                            // overlap after this.
                            if (dense.get(x, y, z)) {
                                dense.clear(x, y, z);
                                joints.set(x, y, z);
                            }
                        }
                    }
                }
        }
        return joints;
    }

    private static double sq(double v) {
        return v * v;
    }

    /** Cosine of the angle between two directions measured in millimetres. */
    private static double cosine(int[] a, int[] b, Options o) {
        double ax = a[0] * o.mmX(), ay = a[1] * o.mmY(), az = a[2] * o.mmZ();
        double bx = b[0] * o.mmX(), by = b[1] * o.mmY(), bz = b[2] * o.mmZ();
        return (ax * bx + ay * by + az * bz)
                / Math.sqrt((ax * ax + ay * ay + az * az) * (bx * bx + by * by + bz * bz));
    }

    /**
     * Whether a point is a bright ridge: along some direction the value falls to {@code level}
     * or lower within reach on both sides.
     */
    private static boolean isRidge(short[] value, int tx, int ty, int tz, int x, int y, int z,
            int level, int[] steps) {
        for (int d = 0; d < steps.length; d++) {
            int[] n = HALF_NEIGHBOURS[d];
            if (reaches(value, tx, ty, tz, x, y, z, n[0], n[1], n[2], steps[d], level, false)
                    && reaches(value, tx, ty, tz, x, y, z, -n[0], -n[1], -n[2], steps[d], level, false)) {
                return true;
            }
        }
        return false;
    }

    /** How many of the 26 neighbours of a point are set. */
    private static int neighbours(BitVolume bits, int x, int y, int z) {
        int count = 0;
        for (int dz = -1; dz <= 1; dz++) {
            int pz = z + dz;
            if (pz < 0 || pz >= bits.sizeZ()) continue;
            for (int dy = -1; dy <= 1; dy++) {
                int py = y + dy;
                if (py < 0 || py >= bits.sizeY()) continue;
                for (int dx = -1; dx <= 1; dx++) {
                    int px = x + dx;
                    if ((dx | dy | dz) == 0 || px < 0 || px >= bits.sizeX()) continue;
                    if (bits.get(px, py, pz)) count++;
                }
            }
        }
        return count;
    }

    /**
     * Whether, within {@code steps} steps in one direction, the value reaches {@code level}
     * (at or above it, or at or below it). Leaving the block counts only when looking below.
     */
    private static boolean reaches(short[] value, int tx, int ty, int tz, int x, int y, int z,
            int dx, int dy, int dz, int steps, int level, boolean above) {
        for (int s = 1; s <= steps; s++) {
            int px = x + s * dx, py = y + s * dy, pz = z + s * dz;
            if (px < 0 || py < 0 || pz < 0 || px >= tx || py >= ty || pz >= tz) return !above;
            int v = value[(pz * ty + py) * tx + px];
            if (above ? v >= level : v <= level) return true;
        }
        return false;
    }

    private static long millis(long start) {
        return (System.nanoTime() - start) / 1_000_000L;
    }

    /**
     * Shrink factors whose coarse grid fits the work budget.
     */
    static int[] factors(int sx, int sy, int sz, Options o) {
        // Each round raises some factors by one, to at most 4. Example: 512 × 512 × 400 voxels at
        // 0.5, 0.5, 1.0 mm with a budget of 16 million. Round one raises x and y to 2, leaving
        // 26.2 million tiles. Round two raises all three, to 3, 3, 2, giving 171 × 171 × 200 =
        // 5.85 million tiles.
        int[] f = {1, 1, 1};
        int[] size = {sx, sy, sz};
        double[] mm = {o.mmX(), o.mmY(), o.mmZ()};
        while ((long) Work.coarse(sx, f[0]) * Work.coarse(sy, f[1]) * Work.coarse(sz, f[2])
                > o.maxWorkVoxels()) {
            // Coarsen the direction that is currently the most detailed, so the voxels stay
            // roughly cubic
            double least = Double.POSITIVE_INFINITY;
            for (int a = 0; a < 3; a++)
                if (f[a] < 4 && size[a] > 1) least = Math.min(least, mm[a] * f[a]);
            // When every axis is at 4 or one voxel thick, the loop stops even if the grid is still
            // over budget.
            if (least == Double.POSITIVE_INFINITY) break;
            // Axes within 2% of the finest spacing are raised together, so equal spacings stay
            // equal.
            for (int a = 0; a < 3; a++)
                if (f[a] < 4 && size[a] > 1 && mm[a] * f[a] <= least * 1.02) f[a]++;
        }
        return f;
    }

    /**
     * All of the division work for one block.
     */
    private static final class Work {

        private final BitVolume solid;
        private final BitVolume dense;
        /** Joint lines found between bones, or null. */
        private final BitVolume joints;
        private final VoxelBox block;
        private final Options o;
        private final Thread caller;

        private final int fx, fy, fz;
        private final int wx, wy, wz;
        private final double fineMm3;
        private final java.util.List<Attached> attached;

        Work(BitVolume solid, BitVolume dense, BitVolume joints, VoxelBox block, Options o,
                Thread caller, java.util.List<Attached> attached) {
            this.attached = attached;
            this.solid = solid;
            this.dense = dense;
            this.joints = joints;
            this.block = block;
            this.o = o;
            this.caller = caller;
            // Factors are chosen on the cropped solid, so only the bone's box counts against
            // maxWorkVoxels.
            int[] f = factors(solid.sizeX(), solid.sizeY(), solid.sizeZ(), o);
            this.fx = f[0];
            this.fy = f[1];
            this.fz = f[2];
            this.wx = coarse(solid.sizeX(), fx);
            this.wy = coarse(solid.sizeY(), fy);
            this.wz = coarse(solid.sizeZ(), fz);
            this.fineMm3 = o.mmX() * o.mmY() * o.mmZ();
        }

        private static int coarse(int size, int factor) {
            // Ceiling division: 10 voxels at factor 4 make 3 tiles, and the last holds 2.
            return (size + factor - 1) / factor;
        }

        private int index(int x, int y, int z) {
            return (z * wy + y) * wx + x;
        }

        Result run(long start) {
            boolean[] solidW = new boolean[wx * wy * wz];
            // depthOfDense fills solidW as it goes.
            float[] depth = depthOfDense(solidW);
            int[] label = watershed(depth);
            // Dropping the reference lets the depth array be reclaimed while regrow and pieces
            // run.
            depth = null; // no longer needed
            int pieces = regrow(label, solidW);
            return pieces(label, pieces, start);
        }

        /**
         * Per coarse tile: for dense tiles, the distance in millimetres to the nearest tile that
         * is not dense; zero elsewhere.
         */
        private float[] depthOfDense(boolean[] solidW) {
            float[] g = new float[wx * wy * wz];
            IntStream.range(0, wz).parallel().forEach(z -> {
                RegionGrow.checkCancelled(caller);
                for (int y = 0; y < wy; y++)
                    for (int x = 0; x < wx; x++) {
                        // present counts only voxels inside the solid, so a partial last tile is
                        // judged on what it holds.
                        int denseCount = 0, present = 0;
                        boolean any = false, joint = false;
                        for (int dz = 0; dz < fz; dz++) {
                            int pz = z * fz + dz;
                            if (pz >= solid.sizeZ()) continue;
                            for (int dy = 0; dy < fy; dy++) {
                                int py = y * fy + dy;
                                if (py >= solid.sizeY()) continue;
                                for (int dx = 0; dx < fx; dx++) {
                                    int px = x * fx + dx;
                                    if (px >= solid.sizeX()) continue;
                                    present++;
                                    any |= solid.get(px, py, pz);
                                    if (dense.get(px, py, pz)) denseCount++;
                                    joint |= joints != null && joints.get(px, py, pz);
                                }
                            }
                        }
                        // A tile is dense when at least half its voxels are dense and none lies on
                        // a joint line. With factors 2, 2, 2 that means 4 of 8. INF marks a tile
                        // still to be measured, and 0 marks a source of distance.
                        int idx = index(x, y, z);
                        solidW[idx] = any;
                        // Cartilage between the bones keeps the parts apart, like air would
                        g[idx] = (present > 0 && !joint && 2 * denseCount >= present) ? INF : 0;
                    }
            });
            // Each dense tile gets the squared distance to the nearest tile that is not dense.
            distanceTransform(g);
            // Back to millimetres. Tiles that are not dense stay 0.
            for (int i = 0; i < g.length; i++) g[i] = g[i] > 0 ? (float) Math.sqrt(g[i]) : 0;
            return g;
        }

        private void distanceTransform(float[] g) {
            double ux = o.mmX() * fx, uy = o.mmY() * fy, uz = o.mmZ() * fz;
            squaredDistance(g, wx, wy, wz, ux, uy, uz, caller);
            clampToEdges(g, ux, uy, uz);
        }

        /**
         * The block's edge counts as not dense, just outside the outermost tile. A tile at x = 0
         * with 1.5 mm tiles is therefore at most 1.5 mm deep. This also bounds depths when every
         * tile is dense and the transform leaves them at INF.
         */
        private void clampToEdges(float[] g, double ux, double uy, double uz) {
            for (int z = 0; z < wz; z++) {
                double ez = Math.min(z + 1, wz - z) * uz;
                for (int y = 0; y < wy; y++) {
                    double ey = Math.min(y + 1, wy - y) * uy;
                    for (int x = 0; x < wx; x++) {
                        int i = index(x, y, z);
                        if (g[i] <= 0) continue;
                        double ex = Math.min(x + 1, wx - x) * ux;
                        double e = Math.min(ex, Math.min(ey, ez));
                        g[i] = (float) Math.min(g[i], e * e);
                    }
                }
            }
        }

        /**
         * Cuts the dense tiles apart, keeping a separate basin once it is large and deep enough
         * and the neck between it and its neighbour is thin enough.
         */
        private int[] watershed(float[] depth) {
            // Order the tiles from the deepest down by a counting sort on the depth level.
            int levels = 1;
            // Buckets are 0.05 mm wide, at level 20·d. Example: with the deepest tile at 3.0 mm,
            // levels = 61. A tile 2.5 mm deep goes to bucket 61 - 50 = 11 and the deepest to
            // bucket 1, so lower buckets hold deeper tiles.
            for (float d : depth) levels = Math.max(levels, (int) (d * 20) + 1);
            int[] count = new int[levels + 1];
            int bone = 0;
            for (float d : depth)
                if (d > 0) {
                    count[levels - (int) (d * 20)]++;
                    bone++;
                }
            for (int i = 1; i <= levels; i++) count[i] += count[i - 1];
            int[] order = new int[bone];
            int[] next = new int[levels + 1];
            // After the prefix sums, count[b] is the number of tiles in buckets up to b. Shifted
            // one place, next[b] is the first slot of bucket b. Tiles within one bucket keep their
            // index order, so depths within 0.05 mm are treated as equal.
            System.arraycopy(count, 0, next, 1, levels);
            for (int i = 0; i < depth.length; i++)
                if (depth[i] > 0) order[next[levels - (int) (depth[i] * 20)]++] = i;
            RegionGrow.checkCancelled(caller);
            int[] node = new int[depth.length];
            Arrays.fill(node, -1);
            Nodes nodes = new Nodes();
            // A tile has at most six face neighbours, so there are at most six distinct roots.
            int[] roots = new int[6];
            int[] kept = new int[6];
            // Basin volume is counted in tiles, and this turns it into cubic millimetres.
            double coarseMm3 = fineMm3 * fx * fy * fz;
            for (int n = 0; n < order.length; n++) {
                if ((n & 0xFFFF) == 0) RegionGrow.checkCancelled(caller);
                int i = order[n];
                float d = depth[i];
                int r = neighbourRoots(node, nodes, i, roots);
                // A tile with no labelled neighbour is a new local peak and starts its own basin.
                if (r == 0) {
                    node[i] = nodes.add(d, i);
                } else {
                    // The deepest peak comes first, and the first root is always kept, so kept[0]
                    // is the deepest basin touching this tile.
                    sortByPeak(roots, r, nodes);
                    // Each neighbouring basin merges into a deeper one kept so far, unless both
                    // stand apart.
                    int k = 0;
                    for (int j = 0; j < r; j++) {
                        int a = roots[j];
                        int joinTo = -1;
                        // d, the depth of the current tile, is the depth of the neck where the two
                        // basins meet.
                        for (int m = 0; m < k; m++)
                            if (!apart(nodes, kept[m], a, d, coarseMm3)) {
                                joinTo = kept[m];
                                break;
                            }
                        if (joinTo < 0) {
                            kept[k++] = a;
                        } else nodes.union(joinTo, a);
                    }
                    node[i] = kept[0]; // i joins the deepest basin it touches
                    // kept[0] is never folded into another basin, so it is still a root and its
                    // volume is the basin's.
                    nodes.volume[kept[0]] += 1;
                }
            }
            // Number the surviving basins from 1
            int[] pieceOfRoot = new int[nodes.size];
            int pieces = 0;
            for (int i = 0; i < node.length; i++) {
                // Tiles that were not dense get label 0.
                if (node[i] < 0) {
                    node[i] = 0;
                    continue;
                }
                int root = nodes.find(node[i]);
                // The first tile met of each surviving basin gives it its number, and its peak
                // voxel is kept for the anchor.
                if (pieceOfRoot[root] == 0) {
                    pieces++;
                    pieceOfRoot[root] = pieces;
                    peakOfPiece.put(pieces, nodes.peakVoxel[root]);
                }
                node[i] = pieceOfRoot[root];
            }
            return node;
        }

        /** The deepest tile of each piece, for putting its name on. */
        private final java.util.Map<Integer, Integer> peakOfPiece = new java.util.HashMap<>();

        /** Whether two basins may be kept as separate. */
        private boolean apart(Nodes nodes, int a, int b, float d, double voxelMm3) {
            // Both basins have to qualify, so a large basin next to a shallow bump still absorbs
            // the bump.
            return standsAlone(nodes, a, d, voxelMm3) && standsAlone(nodes, b, d, voxelMm3);
        }

        /** Whether one basin has grown enough to get a part of its own. */
        private boolean standsAlone(Nodes nodes, int a, float d, double voxelMm3) {
            // Example with the defaults: a basin peaking at 5 mm stands alone once its neck d is
            // at most 0.45 × 5 = 2.25 mm and it holds at least 200 mm³. The 1 mm depth rule alone
            // would allow a neck of up to 4 mm.
            float peak = nodes.peak[a];
            return nodes.volume[a] * voxelMm3 >= o.minBoneMm3()
                    && peak - d >= o.minDepthMm() // the floor is this much below its deepest point
                    && d <= o.neckRatio() * peak; // and has thinned to at most this share of it
        }

        /** The distinct basin roots among the six face neighbours of tile {@code i}. */
        private int neighbourRoots(int[] node, Nodes nodes, int i, int[] roots) {
            int x = i % wx, y = i / wx % wy, z = i / (wx * wy);
            int r = 0;
            for (int dir = 0; dir < 6; dir++) {
                int j = neighbour(x, y, z, dir);
                if (j < 0 || node[j] < 0) continue;
                int root = nodes.find(node[j]);
                boolean seen = false;
                for (int m = 0; m < r; m++) seen |= roots[m] == root;
                if (!seen) roots[r++] = root;
            }
            return r;
        }

        /** The index of the neighbour across face {@code dir}, or -1 past the block's edge. */
        private int neighbour(int x, int y, int z, int dir) {
            return switch (dir) {
                case 0 -> x > 0 ? index(x - 1, y, z) : -1;
                case 1 -> x < wx - 1 ? index(x + 1, y, z) : -1;
                case 2 -> y > 0 ? index(x, y - 1, z) : -1;
                case 3 -> y < wy - 1 ? index(x, y + 1, z) : -1;
                case 4 -> z > 0 ? index(x, y, z - 1) : -1;
                default -> z < wz - 1 ? index(x, y, z + 1) : -1;
            };
        }

        /**
         * Insertion sort, deepest peak first, over at most six roots.
         */
        private static void sortByPeak(int[] roots, int r, Nodes nodes) {
            for (int a = 1; a < r; a++) {
                int v = roots[a], b = a - 1;
                while (b >= 0 && nodes.peak[roots[b]] < nodes.peak[v]) {
                    roots[b + 1] = roots[b];
                    b--;
                }
                roots[b + 1] = v;
            }
        }

        /**
         * Grows the labels over the rest of the solid tiles, then gives every solid tile still
         * unreached a piece of its own.
         */
        private int regrow(int[] label, boolean[] solidW) {
            IntQueue queue = new IntQueue(1 << 16);
            // All basins grow at once, breadth first over face neighbours. A contested tile goes
            // to the basin that reaches it in fewer steps, or to the earlier one in the queue on a
            // tie.
            for (int i = 0; i < label.length; i++) if (label[i] > 0) queue.add(i);
            int pieces = 0;
            // Watershed numbers its pieces 1 to pieces with no gaps, so new labels continue after
            // the largest.
            for (int l : label) pieces = Math.max(pieces, l);
            spread(label, solidW, queue);
            // Solid tiles no basin reached become pieces of their own
            for (int i = 0; i < label.length; i++) {
                // This solid has no dense basin in its connected part, so it is flooded whole
                // under one new label.
                if (solidW[i] && label[i] == 0) {
                    label[i] = ++pieces;
                    queue.add(i);
                    spread(label, solidW, queue);
                }
            }
            return pieces;
        }

        private void spread(int[] label, boolean[] solidW, IntQueue queue) {
            int visited = 0;
            while (!queue.isEmpty()) {
                if ((++visited & 0xFFFF) == 0) RegionGrow.checkCancelled(caller);
                int i = queue.poll();
                int x = i % wx, y = i / wx % wy, z = i / (wx * wy);
                for (int dir = 0; dir < 6; dir++) {
                    int j = neighbour(x, y, z, dir);
                    if (j < 0 || !solidW[j] || label[j] != 0) continue;
                    label[j] = label[i];
                    queue.add(j);
                }
            }
        }

        /**
         * Measures each piece on the fine solid, joins small pieces to large ones or drops them,
         * and builds the final masks.
         */
        private Result pieces(int[] label, int count, long start) {
            long[] voxels = new long[count + 1];
            int[][] extent = new int[count + 1][]; // x0 x1 y0 y1 z0 z1, at the fine scale
            for (int z = 0; z < solid.sizeZ(); z++) {
                RegionGrow.checkCancelled(caller);
                if (solid.countSlice(z) == 0) continue;
                for (int y = 0; y < solid.sizeY(); y++)
                    for (int x = 0; x < solid.sizeX(); x++) {
                        if (!solid.get(x, y, z)) continue;
                        // Every solid fine voxel lies in a solid tile, and regrow labels every
                        // solid tile, so the label here is positive.
                        int l = label[index(x / fx, y / fy, z / fz)];
                        voxels[l]++;
                        extent[l] = grow(extent[l], x, y, z);
                    }
            }
            // Faces each pair of pieces shares on the coarse grid
            Map<Long, Integer> contacts = contacts(label);
            Reach reach = null;
            int[] home = new int[count + 1]; // where a piece ends up, itself if it survives
            boolean[] byReach = new boolean[count + 1];
            int fragments = 0, specks = 0;
            boolean anyLarge = false;
            // When no piece reaches fragmentMm3, none counts as large and every piece is kept as
            // it is.
            for (int l = 1; l <= count; l++) anyLarge |= voxels[l] * fineMm3 >= o.fragmentMm3();
            for (int l = 1; l <= count; l++) {
                // Labels whose tiles hold no fine solid voxel yield no piece.
                if (voxels[l] == 0) {
                    home[l] = -1;
                    continue;
                }
                boolean large = voxels[l] * fineMm3 >= o.fragmentMm3();
                if (!anyLarge || large) {
                    home[l] = l;
                    continue;
                }
                // Small pieces join only large ones, and large ones always keep themselves. Joins
                // are therefore one level deep: a joined piece's home is its own home.
                int to = mostTouched(l, contacts, voxels);
                if (to < 0) {
                    // Touches no large piece: join it to the nearest one within reach
                    if (reach == null) reach = new Reach(label, voxels, count);
                    to = reach.nearestLarge(l);
                    byReach[l] = true;
                }
                if (to > 0) {
                    home[l] = to;
                    fragments++;
                } else if (voxels[l] * fineMm3 >= o.speckMm3()) {
                    home[l] = l; // far from every large piece, but big enough to keep
                } else {
                    home[l] = -1;
                    specks++;
                }
            }
            // Report every piece that was joined to another or dropped
            if (attached != null) {
                for (int l = 1; l <= count; l++) {
                    if (extent[l] == null || home[l] == l) continue;
                    int m = l;
                    BoxMask piece = mask(label, k -> k == m, extent[l]);
                    // reach was built whenever byReach is set.
                    if (home[l] > 0) {
                        attached.add(new Attached(piece,
                                byReach[l] ? Kind.DETACHED : Kind.TOUCHING,
                                byReach[l] ? reach.gapMm(l) : 0.0));
                    } else {
                        attached.add(new Attached(piece, Kind.DROPPED, 0));
                    }
                }
            }
            java.util.List<Piece> pieces = new java.util.ArrayList<>();
            for (int l = 1; l <= count; l++) {
                if (home[l] != l) continue;
                int[] e = null;
                int joined = 0;
                // Gathers the extents of the piece and of every piece joined to it. joined counts
                // only the others.
                for (int m = 1; m <= count; m++) {
                    if (home[m] != l || extent[m] == null) continue;
                    e = e == null ? extent[m].clone() : union(e, extent[m]);
                    joined += m == l ? 0 : 1;
                }
                int bone = l;
                // The anchor comes from the piece's own deepest point, not from what joined it
                pieces.add(new Piece(mask(label, p -> p > 0 && home[p] == bone, e),
                        anchor(l, e), joined));
            }
            // Largest first, by fine voxel count.
            pieces.sort(Comparator.comparingLong((Piece p) -> p.mask().count()).reversed());
            // factor reports the coarsest shrink along any axis.
            return new Result(java.util.List.copyOf(pieces), fragments, specks,
                    Math.max(fx, Math.max(fy, fz)), millis(start));
        }

        /** How many coarse faces each pair of pieces shares, keyed by the pair. */
        private Map<Long, Integer> contacts(int[] label) {
            Map<Long, Integer> contacts = new HashMap<>();
            for (int z = 0; z < wz; z++)
                for (int y = 0; y < wy; y++)
                    for (int x = 0; x < wx; x++) {
                        int a = label[index(x, y, z)];
                        if (a == 0) continue;
                        for (int dir = 1; dir < 6; dir += 2) { // the three positive directions
                            int j = neighbour(x, y, z, dir);
                            int b = j < 0 ? 0 : label[j];
                            if (b == 0 || b == a) continue;
                            // Labels are positive, so the smaller label in the high half and the
                            // larger in the low half give one key per unordered pair.
                            long key = (long) Math.min(a, b) << 32 | Math.max(a, b);
                            contacts.merge(key, 1, Integer::sum);
                        }
                    }
            return contacts;
        }

        /** The large part this small one shares the most faces with, or -1. */
        private int mostTouched(int l, Map<Long, Integer> contacts, long[] voxels) {
            // Because the test is strictly greater, the first of equally touched pieces met in the
            // map's iteration order wins.
            int best = -1, bestFaces = 0;
            for (var e : contacts.entrySet()) {
                // Splits the key back into its high and low 32 bits.
                int a = (int) (e.getKey() >>> 32), b = (int) (long) e.getKey();
                int other = a == l ? b : (b == l ? a : -1);
                if (other <= 0 || voxels[other] * fineMm3 < o.fragmentMm3()) continue;
                if (e.getValue() > bestFaces) {
                    best = other;
                    bestFaces = e.getValue();
                }
            }
            return best;
        }

        /**
         * For each small piece, the nearest large piece within {@code attachMm}, measured on the
         * coarse grid.
         */
        private final class Reach {

            private final int[] label;
            private final long[] voxels;
            /** The nearest large part to each piece, or -1. */
            private final int[] target;
            private final double[] targetMm2;
            private final double ux, uy, uz;
            /** The squared distance of the last {@link #nearestTo} result. */
            private double foundMm2;

            Reach(int[] label, long[] voxels, int count) {
                this.label = label;
                this.voxels = voxels;
                ux = o.mmX() * fx;
                uy = o.mmY() * fy;
                uz = o.mmZ() * fz;
                // Large tiles are the sources. Every other tile gets its squared distance to the
                // nearest large tile.
                float[] g = new float[label.length];
                for (int i = 0; i < g.length; i++) g[i] = large(label[i]) ? 0 : INF;
                squaredDistance(g, wx, wy, wz, ux, uy, uz, caller);
                // The closest any tile of each piece comes to a large piece
                double[] nearestMm2 = new double[count + 1];
                Arrays.fill(nearestMm2, Double.POSITIVE_INFINITY);
                // Large tiles sit at 0, so a small piece's minimum here is how close it comes to
                // any large piece.
                for (int i = 0; i < g.length; i++)
                    if (label[i] > 0 && g[i] < nearestMm2[label[i]]) nearestMm2[label[i]] = g[i];
                target = new int[count + 1];
                Arrays.fill(target, -1);
                targetMm2 = new double[count + 1];
                double reach2 = o.attachMm() * o.attachMm();
                // Search exactly only from the tiles of each piece that come closest
                for (int i = 0; i < g.length; i++) {
                    int m = label[i];
                    if (m <= 0 || large(m)) continue;
                    // Only tiles within attachMm and at the piece's closest distance are searched,
                    // with a slack of 1e-6 relative plus 1e-6 absolute for float rounding. No
                    // other tile can give a nearer target.
                    if (g[i] > reach2 || g[i] > nearestMm2[m] * (1 + 1e-6) + 1e-6) continue;
                    int to = nearestTo(i, g[i], m);
                    // Keep the nearest, breaking ties toward the better piece
                    if (to > 0 && (target[m] < 0 || nearer(foundMm2, targetMm2[m])
                            || same(foundMm2, targetMm2[m]) && better(to, target[m]))) {
                        target[m] = to;
                        targetMm2[m] = foundMm2;
                    }
                }
            }

            private boolean large(int m) {
                return m > 0 && voxels[m] * fineMm3 >= o.fragmentMm3();
            }

            /** For a tie: the larger part, then the lower number. */
            private boolean better(int a, int b) {
                return voxels[a] > voxels[b] || voxels[a] == voxels[b] && a < b;
            }

            /** Whether two distances are the same, up to rounding. */
            private static boolean same(double a, double b) {
                // The tolerance is relative, 1e-9 of the larger value, and absolute below 1.
                return Math.abs(a - b) <= 1e-9 * Math.max(1.0, Math.max(a, b));
            }

            /** Closer, telling the same distance two ways apart as the same. */
            private static boolean nearer(double a, double b) {
                return a < b && !same(a, b);
            }

            /** The square root, clamped at zero. */
            private static double lowest(double mm2) {
                return Math.sqrt(Math.max(0, mm2));
            }

            double gapMm(int l) {
                return Math.sqrt(Math.max(0, targetMm2[l]));
            }

            int nearestLarge(int l) {
                return target[l];
            }

            /**
             * The large part, other than {@code self}, found at squared distance {@code mm2}
             * from tile {@code i}, or -1.
             */
            private int nearestTo(int i, double mm2, int self) {
                // Scans only the shell of tiles whose distance from i matches mm2, to find which
                // large piece lies at the distance the transform reported. Example with 1 mm tiles
                // and mm2 = 4: at dy = dz = 0 only dx = 2 is looked at, on both sides.
                int x = i % wx, y = i / wx % wy, z = i / (wx * wy);
                // Allow for rounding in the squared distance
                double tol = 1e-4 * Math.max(1.0, mm2);
                int ry = (int) Math.min(wy, Math.floor(Math.sqrt(mm2 + tol) / uy));
                int rz = (int) Math.min(wz, Math.floor(Math.sqrt(mm2 + tol) / uz));
                int best = -1;
                double bestMm2 = Double.POSITIVE_INFINITY;
                long looked = 0;
                for (int dz = Math.max(-rz, -z); dz <= Math.min(rz, wz - 1 - z); dz++) {
                    RegionGrow.checkCancelled(caller);
                    int pz = z + dz;
                    if (pz < 0 || pz >= wz) continue;
                    for (int dy = Math.max(-ry, -y); dy <= Math.min(ry, wy - 1 - y); dy++) {
                        int py = y + dy;
                        // This is what is left of mm2 for the x offset. A rest below -tol means
                        // this row is already too far away.
                        double rest = mm2 - sq(dy * uy) - sq(dz * uz);
                        if (py < 0 || py >= wy || rest < -tol) continue;
                        int widest = Math.max(x, wx - 1 - x);
                        // from and to bound dx·ux to between sqrt(rest - tol) and sqrt(rest +
                        // tol). The 1e-9 keeps exact values from being lost to rounding.
                        int from = (int) Math.min(widest + 1.0,
                                Math.ceil(lowest(rest - tol) / ux - 1e-9));
                        // Only the columns whose distance can match mm2 within the tolerance
                        int to = (int) Math.min(widest,
                                Math.floor(Math.sqrt(rest + tol) / ux + 1e-9));
                        for (int dx = Math.max(0, from); dx <= to; dx++) {
                            if ((++looked & 0xFFFF) == 0) RegionGrow.checkCancelled(caller);
                            double d2 = sq(dx * ux) + sq(dy * uy) + sq(dz * uz);
                            for (int side = -1; side <= 1; side += 2) {
                                int px = x + side * dx;
                                if (px >= 0 && px < wx) {
                                    int m = label[index(px, py, pz)];
                                    // The piece itself is skipped. A tie goes to the larger piece,
                                    // then to the lower number.
                                    if (m != self && large(m) && (best < 0 || nearer(d2, bestMm2)
                                            || same(d2, bestMm2) && better(m, best))) {
                                        best = m;
                                        bestMm2 = d2;
                                    }
                                }
                                if (dx == 0) break; // both sides are the same column
                            }
                        }
                    }
                }
                // foundMm2 carries the distance back to the constructor. It stays +∞ when -1 is
                // returned.
                foundMm2 = bestMm2;
                return best;
            }
        }

        private BoxMask mask(int[] label, IntPredicate in, int[] e) {
            BitVolume bits = new BitVolume(e[1] - e[0] + 1, e[3] - e[2] + 1, e[5] - e[4] + 1);
            for (int z = e[4]; z <= e[5]; z++)
                for (int y = e[2]; y <= e[3]; y++)
                    for (int x = e[0]; x <= e[1]; x++) {
                        if (!solid.get(x, y, z)) continue;
                        // Each fine voxel takes the label of its coarse tile.
                        if (!in.test(label[index(x / fx, y / fy, z / fz)])) continue;
                        bits.set(x - e[0], y - e[2], z - e[4]);
                    }
            return new BoxMask(
                    new VoxelBox(block.x0() + e[0], block.x0() + e[1],
                            block.y0() + e[2], block.y0() + e[3], block.z0() + e[4], block.z0() + e[5]),
                    bits);
        }

        /** A point inside the piece, for putting its name on. */
        private int[] anchor(int l, int[] e) {
            Integer peak = peakOfPiece.get(l);
            if (peak != null) {
                // The anchor is the centre of the peak tile in fine voxels. It is clamped because
                // the last tile along an axis may be partial.
                int x = Math.min(solid.sizeX() - 1, peak % wx * fx + fx / 2);
                int y = Math.min(solid.sizeY() - 1, peak / wx % wy * fy + fy / 2);
                int z = Math.min(solid.sizeZ() - 1, peak / (wx * wy) * fz + fz / 2);
                return new int[]{block.x0() + x, block.y0() + y, block.z0() + z};
            }
            // Pieces grown from solid with no basin have no peak, so they use the centre of their
            // extent.
            return new int[]{(e[0] + e[1]) / 2 + block.x0(), (e[2] + e[3]) / 2 + block.y0(),
                    (e[4] + e[5]) / 2 + block.z0()};
        }

        private static int[] grow(int[] e, int x, int y, int z) {
            if (e == null) return new int[]{x, x, y, y, z, z};
            e[0] = Math.min(e[0], x);
            e[1] = Math.max(e[1], x);
            e[2] = Math.min(e[2], y);
            e[3] = Math.max(e[3], y);
            e[4] = Math.min(e[4], z);
            e[5] = Math.max(e[5], z);
            return e;
        }

        private static int[] union(int[] a, int[] b) {
            return new int[]{Math.min(a[0], b[0]), Math.max(a[1], b[1]), Math.min(a[2], b[2]),
                    Math.max(a[3], b[3]), Math.min(a[4], b[4]), Math.max(a[5], b[5])};
        }
    }

    /**
     * Squared distance transform in place, with voxel sizes {@code ux, uy, uz}: each voxel gets
     * the least squared distance plus value over all voxels. Voxels at {@link #INF} are only
     * measured, never measured from.
     */
    static void squaredDistance(float[] g, int nx, int ny, int nz, double ux, double uy, double uz,
            Thread caller) {
        // The passes run x, then y within each slice, then z. Each pass works on the output of the
        // one before, and the z pass starts only after every slice is finished. One Line per task,
        // sized for the longest axis, is reused for every row. A grid with no finite value comes
        // out all INF.
        int longest = Math.max(nx, Math.max(ny, nz));
        IntStream.range(0, nz).parallel().forEach(z -> {
            RegionGrow.checkCancelled(caller);
            Line line = new Line(longest);
            for (int y = 0; y < ny; y++) {
                int base = (z * ny + y) * nx;
                System.arraycopy(g, base, line.in, 0, nx);
                line.transform(nx, ux);
                System.arraycopy(line.out, 0, g, base, nx);
            }
            for (int x = 0; x < nx; x++) {
                for (int y = 0; y < ny; y++) line.in[y] = g[(z * ny + y) * nx + x];
                line.transform(ny, uy);
                for (int y = 0; y < ny; y++) g[(z * ny + y) * nx + x] = line.out[y];
            }
        });
        IntStream.range(0, ny).parallel().forEach(y -> {
            RegionGrow.checkCancelled(caller);
            Line line = new Line(longest);
            for (int x = 0; x < nx; x++) {
                for (int z = 0; z < nz; z++) line.in[z] = g[(z * ny + y) * nx + x];
                line.transform(nz, uz);
                for (int z = 0; z < nz; z++) g[(z * ny + y) * nx + x] = line.out[z];
            }
        });
    }

    // -----------------------------------------------------------------------------------------
    // The split itself: costs in, cut out
    // -----------------------------------------------------------------------------------------

    /**
     * Splits a bone between a voxel to keep and a voxel to cut, flooding from both by the
     * distance to the bone's surface.
     */
    public static BoneSplit.Split splitBetween(BoxMask bone, int[] keep, int[] cut,
            double mmX, double mmY, double mmZ) throws BoneSplit.SplitException {
        return splitBetween(bone, keep, cut, mmX, mmY, mmZ, null);
    }

    /**
     * Same, flooding by brightness when {@code hu} is given.
     */
    public static BoneSplit.Split splitBetween(BoxMask bone, int[] keep, int[] cut,
            double mmX, double mmY, double mmZ, HuSource hu) throws BoneSplit.SplitException {
        return flood(bone, keep, cut, null, null, null, mmX, mmY, mmZ, hu, null);
    }

    /**
     * The same, throwing when the parts it makes do not look like two bones.
     */
    public static BoneSplit.Split splitBetweenChecked(BoxMask bone, int[] keep, int[] cut,
            double mmX, double mmY, double mmZ, HuSource hu)
            throws BoneSplit.SplitException {
        var s = splitBetween(bone, keep, cut, mmX, mmY, mmZ, hu);
        // This is judged with the default options, so the joint depth is 250 HU.
        if (!plausible(s, bone, Options.of(mmX, mmY, mmZ), hu)) {
            throw new BoneSplit.SplitException(BoneSplit.SplitException.Reason.IMPLAUSIBLE);
        }
        return s;
    }

    /** Whether any voxel of one mask shares a face with the other. */
    public static boolean sidesTouch(BoxMask a, BoxMask b) {
        // The scan runs over the smaller mask.
        BoxMask small = a.count() <= b.count() ? a : b;
        BoxMask other = small == a ? b : a;
        VoxelBox box = small.box();
        for (int z = box.z0(); z <= box.z1(); z++)
            for (int y = box.y0(); y <= box.y1(); y++)
                for (int x = box.x0(); x <= box.x1(); x++) {
                    if (!small.contains(x, y, z)) continue;
                    for (int[] d : FACES)
                        if (other.contains(x + d[0], y + d[1], z + d[2])) return true;
                }
        return false;
    }

    /**
     * Whether a split looks like bones rather than slivers and chips.
     */
    static boolean plausible(BoneSplit.Split s, BoxMask bone, Options o, HuSource hu) {
        // Example at 0.5 mm voxels (0.125 mm³): the smaller part needs at least 320 voxels. Unless
        // its joint share reaches 0.8, it also needs 10% of the bone.
        double voxelMm3 = o.mmX() * o.mmY() * o.mmZ();
        long smaller = Math.min(s.kept().count(), s.cut().count());
        double[] line = hu == null ? null
                : jointShare(s.kept(), s.cut(), o, hu);
        // The two parts share no face at all: they are already apart
        if (line != null && line[1] == 0 && smaller > 0) return true;
        if (smaller * voxelMm3 < MIN_SIDE_MM3) return false;
        // Without brightness, only size decides.
        if (line == null) return smaller >= MIN_SIDE_SHARE * bone.count();
        double share = line[0];
        if (share < MIN_CUT_JOINT_SHARE) return false;
        return smaller >= MIN_SIDE_SHARE * bone.count() || share >= CLEAR_LINE_SHARE;
    }

    static BoneSplit.Split splitFrom(BoxMask bone, BoxMask keepSeeds, BoxMask cutSeeds,
            double mmX, double mmY, double mmZ, HuSource hu) throws BoneSplit.SplitException {
        // anyVoxel throws on an empty seed mask.
        return flood(bone, anyVoxel(keepSeeds), anyVoxel(cutSeeds), keepSeeds, cutSeeds, null,
                mmX, mmY, mmZ, hu, null);
    }

    /**
     * Redraws the border between two touching bones, from a click on each.
     */
    public static BoneSplit.Split splitBorder(BoxMask keepBone, BoxMask cutBone,
            int[] keep, int[] cut, double mmX, double mmY, double mmZ,
            HuSource hu, double bandMm) throws BoneSplit.SplitException {
        // Seed each side with the part of its bone far from the other
        BoxMask union = BoxMask.union(java.util.List.of(keepBone, cutBone));
        // Seeds are the voxels of each bone more than bandMm from the other, so the banded flood
        // redraws the border only inside that band.
        BoxMask keepCore = farFrom(keepBone, cutBone, bandMm, mmX, mmY, mmZ);
        BoxMask cutCore = farFrom(cutBone, keepBone, bandMm, mmX, mmY, mmZ);
        BoneSplit.Split banded = null;
        BoneSplit.SplitException refused = null;
        try {
            // cutBone is the cutOwner, so voxels of it that the flood never reaches stay with the
            // cut.
            banded = flood(union, keep, cut, keepCore, cutCore,
                    cutBone, mmX, mmY, mmZ, hu, null);
        } catch (BoneSplit.SplitException e) {
            refused = e;
        }
        // The click-led split needs brightness. It replaces the banded one only when both walks
        // reached cortex, both parts keep 30% of their bones, and its joint share is at least 0.6
        // and at least 0.15 above the banded split's.
        if (hu != null) {
            Options o = Options.of(mmX, mmY, mmZ);
            boolean[] climbed = new boolean[2];
            try {
                BoneSplit.Split s = flood(union, keep, cut, null, null,
                        cutBone, mmX, mmY, mmZ, hu, climbed);
                // Trust the clicks only when both walks reached cortex
                if (climbed[0] && climbed[1] && bothStand(s, keepBone, cutBone)) {
                    // This is measured with the default options, so the joint depth is 250 HU.
                    double byClicks = jointShare(s.kept(), s.cut(), o, hu)[0];
                    double byBand = banded == null ? 0
                            : jointShare(banded.kept(), banded.cut(), o, hu)[0];
                    // Taken only when it lies clearly more on the joint line than the banded split
                    if (byClicks >= WIDER_SHARE && byClicks >= byBand + WIDER_GAIN) return s;
                }
            } catch (BoneSplit.SplitException e) {
                // fall back to the banded split
            }
        }
        if (banded != null && bothStand(banded, keepBone, cutBone)) return banded;
        // The banded flood's error is rethrown when it threw. Otherwise the banded split kept too
        // little of a bone.
        throw refused != null ? refused
                : new BoneSplit.SplitException(BoneSplit.SplitException.Reason.NOT_SEPARABLE);
    }

    /** Whether both parts of a split keep enough of their bones. */
    private static boolean bothStand(BoneSplit.Split s, BoxMask keepBone, BoxMask cutBone) {
        // Example: bones of 10 000 and 4 000 voxels need at least 3 000 and 1 200 voxels on their
        // sides.
        return s.kept().count() >= WIDER_KEEPS * keepBone.count()
                && s.cut().count() >= WIDER_KEEPS * cutBone.count();
    }

    /** Bands, in millimetres, tried when redrawing a border, narrowest first. */
    static final double[] REFINE_BANDS_MM = {2.5, 5, 8, 14};
    /** A border with this share on joint line is settled. */
    static final double JOINT_SHARE = 0.8;
    /** How much on joint line a wider band's border needs to be taken. */
    static final double WIDER_SHARE = 0.6;
    /** How much a wider band's share must exceed the best so far to be taken. */
    static final double WIDER_GAIN = 0.15;
    /** From this share on joint line at the narrowest band, no wider band is tried. */
    static final double WIDER_FROM = 0.5;
    /** How much of each bone, as found, a redrawn border has to keep. */
    static final double WIDER_KEEPS = 0.3;
    /** How much of each bone the narrowest redrawing has to keep to replace the border outright. */
    static final double NARROW_KEEPS = 0.8;
    /** The largest box a border is redrawn in. */
    static final long REFINE_MAX_VOXELS = 64_000_000;
    /** At or above this, a CT value is read as metal. */
    static final double METAL_HU = 2500;
    /** How far either side of a face the joint check looks for bone. */
    static final double JOINT_LOOK_MM = 2;

    /**
     * Redraws the border between every pair of touching pieces, with a wider band where that
     * puts the border clearly more on the joint line.
     */
    public static Result refineBorders(Result found, Supplier<HuSource> hu, Options o) {
        long start = System.nanoTime();
        Thread caller = Thread.currentThread();
        HuSource ct = hu.get();
        java.util.List<BoxMask> masks = new java.util.ArrayList<>();
        for (Piece p : found.pieces()) masks.add(p.mask());
        int n = masks.size();
        // Each redraw must keep 30% of these found sizes. A piece redrawn against several
        // neighbours therefore never drops below 30% of its found size through a redraw.
        long[] asFound = new long[n];
        for (int i = 0; i < n; i++) asFound[i] = masks.get(i).count();
        // Pairs are visited in order and masks are replaced in place, so later pairs see earlier
        // redraws.
        for (int i = 0; i < n; i++)
            for (int j = i + 1; j < n; j++) {
                RegionGrow.checkCancelled(caller);
                VoxelBox touch = contact(masks.get(i), masks.get(j));
                if (touch == null) continue;
                // Widen the band one step at a time and keep the border most on the joint line.
                BoxMask[] best = null;
                double bestShare = -1;
                double bestFaces = Double.MAX_VALUE;
                for (double band : REFINE_BANDS_MM) {
                    BoxMask[] drawn = redrawn(masks.get(i), masks.get(j), touch, band, o, ct);
                    // A null redraw ends the search for this pair, keeping the best found so far.
                    if (drawn == null) break;
                    double[] onLine = jointShare(drawn[0], drawn[1], o, ct);
                    // With the joint check off, every border counts as fully on the line, so the
                    // narrowest band settles the pair.
                    double share = o.jointHu() > 0 ? onLine[0] : 1;
                    double faces = onLine[1];
                    boolean narrowest = band == REFINE_BANDS_MM[0];
                    boolean bothStay = drawn[0].count() >= WIDER_KEEPS * asFound[i]
                            && drawn[1].count() >= WIDER_KEEPS * asFound[j];
                    if (narrowest) {
                        // The narrowest redraw replaces the border if it keeps most of both;
                        // otherwise the border as it is sets the baseline
                        if (bothStay && drawn[0].count() >= NARROW_KEEPS * masks.get(i).count()
                                && drawn[1].count() >= NARROW_KEEPS * masks.get(j).count()) {
                            best = drawn;
                        } else {
                            double[] asIs = jointShare(masks.get(i), masks.get(j), o, ct);
                            share = o.jointHu() > 0 ? asIs[0] : 1;
                            faces = asIs[1];
                        }
                        bestShare = share;
                        bestFaces = faces;
                        // Already on the joint line enough, or no contact faces: no wider band
                        if (share >= WIDER_FROM || faces == 0) break;
                    } else if (bothStay && faces > 0 && faces <= bestFaces && share >= WIDER_SHARE
                            && share >= bestShare + WIDER_GAIN) {
                        // A wider band must keep both pieces, still touch, touch on no more faces
                        // than the best so far, and reach a share of 0.6 that is also 0.15 above
                        // the best.
                        best = drawn;
                        bestShare = share;
                        bestFaces = faces;
                    }
                    if (bestShare >= JOINT_SHARE) break;
                }
                if (best != null) {
                    masks.set(i, best[0]);
                    masks.set(j, best[1]);
                }
            }
        java.util.List<Piece> pieces = new java.util.ArrayList<>();
        for (int i = 0; i < n; i++) {
            Piece p = found.pieces().get(i);
            // After a redraw the old anchor may lie in the neighbour, and anchorIn moves it back
            // into this piece.
            pieces.add(new Piece(masks.get(i),
                    anchorIn(masks.get(i), p.anchor()), p.fragments()));
        }
        // Masks line up with found.pieces() by index until this sort.
        pieces.sort(java.util.Comparator.comparingLong((Piece p) -> p.mask().count()).reversed());
        return new Result(java.util.List.copyOf(pieces), found.fragments(), found.specks(),
                found.factor(), found.millis() + millis(start), found.jointsSkipped());
    }

    /** The two pieces with their border redrawn inside a box around where they touch, or null. */
    private static BoxMask[] redrawn(BoxMask wholeA, BoxMask wholeB, VoxelBox touch, double band,
            Options o, HuSource ct) {
        // The box around the contact is padded by the band plus 2 mm on each axis. Example: a 2.5
        // mm band at 0.5 mm spacing pads 9 voxels each way.
        int padX = pad(band + 2, o.mmX()), padY = pad(band + 2, o.mmY()),
                padZ = pad(band + 2, o.mmZ());
        VoxelBox crop = new VoxelBox(touch.x0() - padX, touch.x1() + padX,
                touch.y0() - padY, touch.y1() + padY, touch.z0() - padZ, touch.z1() + padZ);
        if (crop.voxels() > REFINE_MAX_VOXELS) return null;
        BoxMask a = within(wholeA, crop), b = within(wholeB, crop);
        if (a == null || b == null) return null;
        BoxMask coreA, coreB;
        try {
            coreA = farFrom(a, wholeB, band, o.mmX(), o.mmY(), o.mmZ());
            coreB = farFrom(b, wholeA, band, o.mmX(), o.mmY(), o.mmZ());
        } catch (TooLargeException e) {
            return null; // too large: the border stays as it is
        }
        if (coreA == null || coreB == null) return null; // nothing of a bone left that far out
        try {
            // With b as cutOwner, voxels of b the flood does not reach stay with b.
            BoneSplit.Split s = flood(BoxMask.union(java.util.List.of(a, b)),
                    anyVoxel(coreA), anyVoxel(coreB), coreA, coreB,
                    b, o.mmX(), o.mmY(), o.mmZ(), ct, null);
            // Only the cropped parts are redrawn, and the rest of each piece outside the box is
            // put back.
            return new BoxMask[]{ rejoined(wholeA, a, s.kept()), rejoined(wholeB, b, s.cut()) };
        } catch (BoneSplit.SplitException | TooLargeException e) {
            return null;
        }
    }

    private static int pad(double mm, double spacing) {
        // The cap keeps the padding within int range for very small spacings.
        return (int) Math.min(65_536, Math.ceil(mm / spacing));
    }

    /**
     * For two masks: the share of their contact faces that lie on a joint line, and the number
     * of contact faces.
     */
    static double[] jointShare(BoxMask a, BoxMask b, Options o, HuSource ct) {
        // The scan runs over the smaller mask.
        if (a.count() > b.count()) return jointShare(b, a, o, ct);
        // How many steps make up JOINT_LOOK_MM along each direction
        int[] steps = new int[HALF_NEIGHBOURS.length];
        for (int d = 0; d < steps.length; d++) {
            int[] nb = HALF_NEIGHBOURS[d];
            double mm = Math.sqrt(sq(nb[0] * o.mmX()) + sq(nb[1] * o.mmY()) + sq(nb[2] * o.mmZ()));
            // Example at 0.5 mm: 4 steps along the axes, 3 along face diagonals (2.83) and 2 along
            // body diagonals (2.31).
            steps[d] = Math.max(1, (int) Math.round(JOINT_LOOK_MM / mm));
        }
        VoxelBox ab = a.box(), bb = b.box();
        // Only voxels of a within one voxel of b's box can share a face with b.
        int x0 = Math.max(ab.x0(), bb.x0() - 1), x1 = Math.min(ab.x1(), bb.x1() + 1);
        int y0 = Math.max(ab.y0(), bb.y0() - 1), y1 = Math.min(ab.y1(), bb.y1() + 1);
        int z0 = Math.max(ab.z0(), bb.z0() - 1), z1 = Math.min(ab.z1(), bb.z1() + 1);
        long faces = 0, onLine = 0;
        Thread caller = Thread.currentThread();
        for (int z = z0; z <= z1; z++) {
            RegionGrow.checkCancelled(caller);
            if (!a.hasVoxelsInSlice(z)) continue;
            for (int y = y0; y <= y1; y++)
                for (int x = x0; x <= x1; x++) {
                    if (!a.contains(x, y, z)) continue;
                    double own = Double.NaN;
                    for (int[] f : FACES) {
                        if (!b.contains(x + f[0], y + f[1], z + f[2])) continue;
                        if (Double.isNaN(own))
                            own = valleyDepth(ct, a, b, x, y, z, steps); // once per voxel, not per face
                        faces++;
                        // A face is on the joint line if either of its voxels lies deep enough
                        if (own >= o.jointHu()
                                || valleyDepth(ct, a, b, x + f[0], y + f[1], z + f[2], steps)
                                >= o.jointHu()) onLine++;
                    }
                }
        }
        // The result is {share, faces}, and the share is 0 when the masks share no face.
        return new double[]{faces == 0 ? 0 : (double) onLine / faces, faces};
    }

    /**
     * How deep a voxel lies below the bone on both sides of it: over the directions where the
     * brightest voxels within reach on the two sides belong to different masks, the lower of the
     * two peaks less the value here, both capped at {@link #BRIGHT_HU}. Zero near metal.
     */
    private static double valleyDepth(HuSource ct, BoxMask a, BoxMask b,
            int x, int y, int z, int[] steps) {
        double here = value(ct, x, y, z);
        // With metal here the depth is 0, so this voxel's own depth does not put the face on the
        // line.
        if (here >= METAL_HU) return 0;
        double[] peak = new double[2];
        int[] whose = new int[2];
        double best = 0;
        for (int d = 0; d < steps.length; d++) {
            int[] nb = HALF_NEIGHBOURS[d];
            boolean metal = false;
            for (int way = 0; way < 2 && !metal; way++) {
                int sign = way == 0 ? 1 : -1;
                peak[way] = Double.NEGATIVE_INFINITY;
                whose[way] = 0;
                for (int s = 1; s <= steps[d]; s++) {
                    int px = x + sign * s * nb[0], py = y + sign * s * nb[1],
                            pz = z + sign * s * nb[2];
                    double v = value(ct, px, py, pz);
                    if (v >= METAL_HU) {
                        metal = true;
                        break;
                    }
                    if (v > peak[way]) {
                        // Only voxels of a or b can be a peak, so brighter voxels outside both are
                        // passed over.
                        int owner = a.contains(px, py, pz) ? 1
                                : b.contains(px, py, pz) ? 2 : 0;
                        if (owner != 0) {
                            peak[way] = v;
                            whose[way] = owner;
                        }
                    }
                }
            }
            // A direction counts only when both sides reach voxels of a or b and those voxels
            // belong to different masks. Metal within reach skips the direction.
            if (metal || whose[0] == 0 || whose[1] == 0 || whose[0] == whose[1]) continue;
            // Example: 200 HU here, with peaks of 1200 on a's side and 900 on b's, gives 700.
            // Peaks above BRIGHT_HU count as 1500.
            double low = Math.min(Math.min(peak[0], peak[1]), BRIGHT_HU);
            best = Math.max(best, low - Math.min(here, BRIGHT_HU));
        }
        return best;
    }

    /**
     * The anchor if the mask contains it, else the nearest voxel of the mask's largest part,
     * preferring voxels with all six faces inside.
     */
    static int[] anchorIn(BoxMask mask, int[] anchor) {
        // A null anchor is returned as it is.
        if (anchor == null || mask.contains(anchor[0], anchor[1], anchor[2])) return anchor;
        // Look only in the piece's largest connected part
        VoxelBox box = mask.box();
        BitVolume main = largestPart(mask.bits());
        int[] best = anchor;
        long bestD = Long.MAX_VALUE;
        boolean bestInside = false;
        for (int z = 0; z < box.sizeZ(); z++) {
            long dz = box.z0() + z - anchor[2];
            for (int y = 0; y < box.sizeY(); y++) {
                long dy = box.y0() + y - anchor[1];
                for (int x = 0; x < box.sizeX(); x++) {
                    if (!main.get(x, y, z)) continue;
                    long dx = box.x0() + x - anchor[0];
                    long d = dx * dx + dy * dy + dz * dz;
                    // Inner voxels first, then the nearest
                    boolean inside = x > 0 && y > 0 && z > 0
                            && x < box.sizeX() - 1 && y < box.sizeY() - 1 && z < box.sizeZ() - 1
                            && main.get(x - 1, y, z) && main.get(x + 1, y, z)
                            && main.get(x, y - 1, z) && main.get(x, y + 1, z)
                            && main.get(x, y, z - 1) && main.get(x, y, z + 1);
                    // An inner voxel always beats an edge voxel. Among equals the nearest wins,
                    // and the first scanned wins a tie.
                    if ((inside && !bestInside) || inside == bestInside && d < bestD) {
                        bestD = d;
                        bestInside = inside;
                        best = new int[]{box.x0() + x, box.y0() + y, box.z0() + z};
                    }
                }
            }
        }
        return best;
    }

    /** The largest face-connected part of a volume. */
    private static BitVolume largestPart(BitVolume bits) {
        int nx = bits.sizeX(), ny = bits.sizeY(), nz = bits.sizeZ();
        BitVolume seen = new BitVolume(nx, ny, nz);
        BitVolume best = null;
        long bestCount = 0, left = bits.count();
        // Scanning stops once the voxels not yet assigned cannot outnumber the best part. The
        // check is made once per slice.
        for (int z = 0; z < nz && left > bestCount; z++)
            for (int y = 0; y < ny; y++)
                for (int x = 0; x < nx; x++) {
                    if (!bits.get(x, y, z) || seen.get(x, y, z)) continue;
                    BitVolume part = new BitVolume(nx, ny, nz);
                    ArrayDeque<int[]> open = new ArrayDeque<>();
                    open.add(new int[]{x, y, z});
                    seen.set(x, y, z);
                    long count = 0;
                    while (!open.isEmpty()) {
                        int[] v = open.poll();
                        part.set(v[0], v[1], v[2]);
                        count++;
                        for (int[] f : FACES) {
                            int px = v[0] + f[0], py = v[1] + f[1], pz = v[2] + f[2];
                            if (px < 0 || py < 0 || pz < 0 || px >= nx || py >= ny || pz >= nz
                                    || !bits.get(px, py, pz) || seen.get(px, py, pz)) continue;
                            seen.set(px, py, pz);
                            open.add(new int[]{px, py, pz});
                        }
                    }
                    left -= count;
                    if (count > bestCount) {
                        bestCount = count;
                        best = part;
                    }
                }
        // An empty volume is returned unchanged.
        return best == null ? bits : best;
    }

    private static final int[][] FACES = {
            {1, 0, 0}, {-1, 0, 0}, {0, 1, 0}, {0, -1, 0}, {0, 0, 1}, {0, 0, -1}};
    private static final double BRIGHT_HU = 1500;

    private static double value(HuSource ct, int x, int y, int z) {
        double v = ct.huAt(x, y, z);
        // A NaN reading counts as -1000 HU.
        return Double.isNaN(v) ? -1000 : v;
    }

    /** The bounds of the voxels of the smaller mask that share a face with the other, or null. */
    static VoxelBox contact(BoxMask a, BoxMask b) {
        // The scan runs over the smaller mask.
        if (a.count() > b.count()) return contact(b, a);
        VoxelBox ab = a.box(), bb = b.box();
        int x0 = Math.max(ab.x0(), bb.x0() - 1), x1 = Math.min(ab.x1(), bb.x1() + 1);
        int y0 = Math.max(ab.y0(), bb.y0() - 1), y1 = Math.min(ab.y1(), bb.y1() + 1);
        int z0 = Math.max(ab.z0(), bb.z0() - 1), z1 = Math.min(ab.z1(), bb.z1() + 1);
        int[] e = null;
        Thread caller = Thread.currentThread();
        for (int z = z0; z <= z1; z++) {
            RegionGrow.checkCancelled(caller);
            if (!a.hasVoxelsInSlice(z)) continue;
            for (int y = y0; y <= y1; y++)
                for (int x = x0; x <= x1; x++)
                    if (a.contains(x, y, z) && (b.contains(x + 1, y, z) || b.contains(x - 1, y, z)
                            || b.contains(x, y + 1, z) || b.contains(x, y - 1, z)
                            || b.contains(x, y, z + 1) || b.contains(x, y, z - 1)))
                        e = grow(e, x, y, z);
        }
        return e == null ? null : new VoxelBox(e[0], e[1], e[2], e[3], e[4], e[5]);
    }

    private static int[] grow(int[] e, int x, int y, int z) {
        if (e == null) return new int[]{x, x, y, y, z, z};
        e[0] = Math.min(e[0], x);
        e[1] = Math.max(e[1], x);
        e[2] = Math.min(e[2], y);
        e[3] = Math.max(e[3], y);
        e[4] = Math.min(e[4], z);
        e[5] = Math.max(e[5], z);
        return e;
    }

    /** The part of a mask inside {@code crop}, or null when none of its box lies there. */
    static BoxMask within(BoxMask mask, VoxelBox crop) {
        var common = mask.box().intersect(crop);
        if (common == null) return null;
        VoxelBox b = mask.box();
        // The common box in mask-local coordinates, for cropping the bits.
        VoxelBox local = new VoxelBox(common.x0() - b.x0(), common.x1() - b.x0(),
                common.y0() - b.y0(), common.y1() - b.y0(), common.z0() - b.z0(), common.z1() - b.z0());
        return BoxMask.trimmed(common, mask.bits().crop(local));
    }

    private static int[] anyVoxel(BoxMask mask) {
        VoxelBox b = mask.box();
        for (int z = 0; z < b.sizeZ(); z++)
            for (int y = 0; y < b.sizeY(); y++)
                for (int x = 0; x < b.sizeX(); x++)
                    if (mask.bits().get(x, y, z))
                        return new int[]{b.x0() + x, b.y0() + y, b.z0() + z};
        throw new IllegalArgumentException("empty mask");
    }

    /** The whole mask with its part {@code was} replaced by {@code now}. */
    private static BoxMask rejoined(BoxMask whole, BoxMask was, BoxMask now) {
        BoxMask rest = whole.minus(java.util.List.of(was));
        // rest is null when the whole mask lay inside the crop.
        return rest == null ? now : BoxMask.union(java.util.List.of(rest, now));
    }

    /**
     * The voxels of {@code a} that lie more than {@code mm} millimetres from {@code b}.
     */
    static BoxMask farFrom(BoxMask a, BoxMask b, double mm,
            double mmX, double mmY, double mmZ) {
        VoxelBox box = a.box();
        Thread caller = Thread.currentThread();
        // Padding of pad(mm) + 1 voxels lets voxels of b just outside a's box count. Example: 2.5
        // mm at 0.5 mm spacing pads 6 voxels.
        int px = pad(mm, mmX) + 1, py = pad(mm, mmY) + 1, pz = pad(mm, mmZ) + 1;
        int nx = box.sizeX() + 2 * px, ny = box.sizeY() + 2 * py, nz = box.sizeZ() + 2 * pz;
        float[] g = new float[cells(nx, ny, nz, 5)];
        Arrays.fill(g, INF);
        VoxelBox bb = b.box();
        for (int z = 0; z < nz; z++) {
            RegionGrow.checkCancelled(caller);
            int gz = box.z0() - pz + z;
            if (gz < bb.z0() || gz > bb.z1()) continue;
            for (int y = 0; y < ny; y++) {
                int gy = box.y0() - py + y;
                for (int x = 0; x < nx; x++)
                    if (b.contains(box.x0() - px + x, gy, gz)) g[(z * ny + y) * nx + x] = 0;
            }
        }
        // Every cell gets its squared distance to b. If b has no voxel in the padded grid, every
        // cell stays INF and all of a counts as far.
        squaredDistance(g, nx, ny, nz, mmX, mmY, mmZ, caller);
        BitVolume far = new BitVolume(box.sizeX(), box.sizeY(), box.sizeZ());
        double limit = mm * mm;
        for (int z = 0; z < box.sizeZ(); z++)
            for (int y = 0; y < box.sizeY(); y++)
                for (int x = 0; x < box.sizeX(); x++)
                    if (a.bits().get(x, y, z) && g[((z + pz) * ny + y + py) * nx + x + px] > limit)
                        far.set(x, y, z);
        return BoxMask.trimmed(box, far);
    }

    /**
     * The shared search of all the split flavours: floods the bone from both sides, highest cost
     * first, and returns the two parts. Where {@code cutOwner} is given, bone voxels the flood
     * never reached go to the cut when they belong to it. With brightness and without seed
     * masks, each click first walks up to cortex; {@code climbed} tells whether each walk did.
     */
    private static BoneSplit.Split flood(BoxMask bone, int[] keep, int[] cut,
            BoxMask keepSeeds, BoxMask cutSeeds, BoxMask cutOwner,
            double mmX, double mmY, double mmZ, HuSource hu, boolean[] climbed)
            throws BoneSplit.SplitException {
        Thread caller = Thread.currentThread();
        VoxelBox box = bone.box();
        // One voxel of border, so every step from a bone voxel stays inside the array
        int nx = box.sizeX() + 2, ny = box.sizeY() + 2, nz = box.sizeZ() + 2;
        int[] a = nearestOnBone(bone, keep), b = nearestOnBone(bone, cut);
        if (a == null || b == null) throw new BoneSplit.SplitException(BoneSplit.SplitException.Reason.NOT_IN_BONE);

        // Outside the bone the cost stays 0, so the flood never enters it. Inside, cells start at
        // INF until they are measured or given a brightness.
        float[] g = new float[cells(nx, ny, nz, 9)];
        for (int z = 0; z < box.sizeZ(); z++)
            for (int y = 0; y < box.sizeY(); y++)
                for (int x = 0; x < box.sizeX(); x++)
                    if (bone.bits().get(x, y, z)) g[((z + 1) * ny + y + 1) * nx + x + 1] = INF;
        // By distance, the two floods meet where the bone is thinnest. By brightness, they meet
        // where the bone is darkest.
        if (hu == null) {
            squaredDistance(g, nx, ny, nz, mmX, mmY, mmZ, caller);
            // The cost is the distance to the bone's surface
            for (int i = 0; i < g.length; i++) if (g[i] > 0) g[i] = (float) Math.sqrt(g[i]);
        } else {
            // The cost is how bright the voxel is
            brightness(g, box, nx, ny, nz, hu);
        }
        int ia = ((a[2] - box.z0() + 1) * ny + a[1] - box.y0() + 1) * nx + a[0] - box.x0() + 1;
        int ib = ((b[2] - box.z0() + 1) * ny + b[1] - box.y0() + 1) * nx + b[0] - box.x0() + 1;
        // Both clicks resolved to the same voxel.
        if (ia == ib) throw new BoneSplit.SplitException(BoneSplit.SplitException.Reason.NOT_SEPARABLE);

        // There is one bucket per 0.05 of cost. Brightness costs of at most 8 give at most 161
        // buckets.
        int levels = 1;
        for (float v : g) if (v > 0) levels = Math.max(levels, level(v) + 1);
        IntQueue[] buckets = new IntQueue[levels];
        byte[] side = new byte[g.length]; // 1 kept, 2 cut
        side[ia] = 1;
        side[ib] = 2;
        // Both clicks and any seed masks start in the top bucket.
        push(buckets, ia, levels - 1);
        push(buckets, ib, levels - 1);
        seed(keepSeeds, (byte) 1, box, nx, ny, side, buckets, levels - 1);
        seed(cutSeeds, (byte) 2, box, nx, ny, side, buckets, levels - 1);
        // Walks run only with brightness, and only for a side that has no seed mask.
        if (hu != null && (keepSeeds == null || cutSeeds == null)) {
            // Walk each click up to cortex so the flood starts from bright bone
            int[] step6 = {1, -1, nx, -nx, nx * ny, -nx * ny};
            // Each walk may visit at most max(2000, bone voxels / 20) voxels.
            int cap = Math.max(2000, (int) Math.min(Integer.MAX_VALUE, bone.count() / 20));
            IntPredicate inCut = cutOwner == null ? null
                    : voxel -> cutOwner.contains(box.x0() + voxel % nx - 1,
                    box.y0() + voxel / nx % ny - 1, box.z0() + voxel / (nx * ny) - 1);
            // The keep walk stays out of the cut bone, the cut walk inside it
            int[] keepWay = keepSeeds != null ? null
                    : climb(g, side, ia, inCut == null ? null : inCut.negate(), cap, step6, caller);
            int[] cutWay = cutSeeds != null ? null
                    : climb(g, side, ib, inCut, cap, step6, caller);
            // Walks that meet are both dropped
            if (keepWay != null && cutWay != null && share(keepWay, cutWay)) {
                keepWay = null;
                cutWay = null;
            }
            // A dropped or failed walk leaves that click as the side's only seed.
            take(keepWay, (byte) 1, g, side, buckets, levels - 1);
            take(cutWay, (byte) 2, g, side, buckets, levels - 1);
            if (climbed != null) {
                climbed[0] = keepWay != null;
                climbed[1] = cutWay != null;
            }
        }
        int[] step = {1, -1, nx, -nx, nx * ny, -nx * ny};
        long visited = 0;
        // Pushes never go above lv, so a bucket never refills once it is empty, and lv only goes
        // down.
        for (int lv = levels - 1; lv >= 0; ) {
            IntQueue q = buckets[lv];
            if (q == null || q.isEmpty()) {
                lv--;
                continue;
            }
            if ((++visited & 0xFFFF) == 0) RegionGrow.checkCancelled(caller);
            int i = q.poll();
            for (int s : step) {
                int j = i + s;
                // A cost of 0 marks the border or non-bone. A voxel that already has a side is not
                // taken again, so the first side to reach a voxel keeps it.
                if (g[j] <= 0 || side[j] != 0) continue;
                side[j] = side[i];
                int l = Math.min(level(g[j]), lv); // keep the pop order monotone
                push(buckets, j, l);
            }
        }

        BitVolume cutBits = new BitVolume(box.sizeX(), box.sizeY(), box.sizeZ());
        for (int z = 0; z < box.sizeZ(); z++)
            for (int y = 0; y < box.sizeY(); y++)
                for (int x = 0; x < box.sizeX(); x++) {
                    byte s = side[((z + 1) * ny + y + 1) * nx + x + 1];
                    // Side 0 on a bone voxel means the flood never reached it. Such voxels go to
                    // the cut only when cutOwner holds them, and are otherwise kept.
                    if (s == 2 || (s == 0 && cutOwner != null && bone.bits().get(x, y, z)
                            && cutOwner.contains(box.x0() + x, box.y0() + y, box.z0() + z)))
                        cutBits.set(x, y, z);
                }
        BitVolume keptBits = bone.bits().copy();
        keptBits.andNot(cutBits);
        BoxMask kept = BoxMask.trimmed(box, keptBits);
        BoxMask gone = BoxMask.trimmed(box, cutBits);
        // If either part is empty, the flood gave no division.
        if (kept == null || gone == null)
            throw new BoneSplit.SplitException(BoneSplit.SplitException.Reason.NOT_SEPARABLE);
        return new BoneSplit.Split(kept, gone, 0);
    }

    /**
     * The cost that counts as cortex for a walk: the level above which the brightest 15% of the
     * voxels lie, capped at 8 and at least 3.
     */
    private static float cortexLevel(float[] g, IntPredicate own) {
        // The histogram covers levels 0 to 161. Brightness costs stop at 8, which is level 160.
        int[] count = new int[level(8) + 2];
        long total = 0;
        Thread caller = Thread.currentThread();
        for (int i = 0; i < g.length; i++) {
            if ((i & 0xFFFFF) == 0) RegionGrow.checkCancelled(caller);
            if (g[i] <= 0 || own != null && !own.test(i)) continue;
            count[Math.min(count.length - 1, level(g[i]))]++;
            total++;
        }
        int lv = count.length - 1;
        // Walks down from the brightest bucket until the voxels at lv and above make up 15% of the
        // total.
        for (long above = 0; lv > 0 && above + count[lv] < total * 0.15; above += count[lv--]) ;
        // The floor of 3 is 500 HU under the brightness mapping (3 · 200 - 100).
        return Math.max(lv / 20f, 3f);
    }

    /**
     * The way from {@code from} to the first voxel bright enough to be cortex, starting at that
     * voxel, or null when none is found within {@code cap} visits.
     */
    static int[] climb(float[] g, byte[] side, int from, IntPredicate own, int cap,
            int[] step, Thread caller) {
        float cortex = cortexLevel(g, own);
        // Highest cost first, so the walk climbs toward bright voxels before it explores dark
        // ones.
        PriorityQueue<Integer> open = new PriorityQueue<>(
                (x, y) -> Float.compare(g[y], g[x]));
        java.util.Map<Integer, Integer> cameFrom = new java.util.HashMap<>();
        open.add(from);
        cameFrom.put(from, -1);
        int looked = 0;
        while (!open.isEmpty() && looked < cap) {
            int i = open.poll();
            if ((++looked & 0xFFF) == 0) RegionGrow.checkCancelled(caller);
            if (g[i] >= cortex) {
                var way = new java.util.ArrayList<Integer>();
                // Traced back through cameFrom, so way[0] is the cortex voxel and the last entry
                // is the click.
                for (int at = i; at >= 0; at = cameFrom.get(at)) way.add(at);
                return way.stream().mapToInt(Integer::intValue).toArray();
            }
            for (int s : step) {
                int j = i + s;
                // The walk never passes through voxels already held by either side, including seed
                // masks. own keeps the walk on its side of the cut bone.
                if (g[j] <= 0 || side[j] != 0 || own != null && !own.test(j)) continue;
                if (cameFrom.containsKey(j)) continue;
                cameFrom.put(j, i);
                open.add(j);
            }
        }
        return null;
    }

    private static boolean share(int[] a, int[] b) {
        Set<Integer> seen = new java.util.HashSet<>();
        for (int i : a) seen.add(i);
        for (int i : b) if (seen.contains(i)) return true;
        return false;
    }

    /** Gives the voxels of a walk to one side, skipping voxels already taken. */
    static void take(int[] way, byte who, float[] g, byte[] side, IntQueue[] buckets, int top) {
        // Voxels the other side already holds are left to it.
        if (way == null) return;
        for (int k = 0; k < way.length; k++) {
            int i = way[k];
            if (side[i] != 0) continue;
            side[i] = who;
            // The cortex end starts from the top; the rest never above the top bucket.
            push(buckets, i, k == 0 ? top : Math.min(top, level(g[i])));
        }
    }

    /**
     * Thrown when a working grid would not fit in memory.
     */
    static final class TooLargeException extends IllegalStateException {
        TooLargeException(String message) {
            super(message);
        }
    }

    /** A grid sized for {@code bytesEach} bytes of scratch per voxel, or refusal. */
    static int cells(long nx, long ny, long nz, int bytesEach) {
        double n = (double) nx * ny * nz;
        // Refuses a grid that would not fit an int-indexed array, or that would take more than
        // half the maximum heap at bytesEach per cell. Example: 200 million cells at 9 bytes need
        // a maximum heap of at least 3.6 GB.
        if (n > Integer.MAX_VALUE - 8 || n * bytesEach > Runtime.getRuntime().maxMemory() / 2.0) {
            throw new TooLargeException("the block of %.0f million voxels is too large for the memory the viewer has"
                    .formatted(n / 1e6));
        }
        return (int) n;
    }

    private static void brightness(float[] g, VoxelBox box, int nx, int ny, int nz, HuSource hu) {
        Thread caller = Thread.currentThread();
        for (int z = 1; z < nz - 1; z++) {
            RegionGrow.checkCancelled(caller);
            int gz = box.z0() + z - 1;
            for (int y = 1; y < ny - 1; y++) {
                int gy = box.y0() + y - 1;
                for (int x = 1; x < nx - 1; x++) {
                    int i = (z * ny + y) * nx + x;
                    if (g[i] <= 0) continue;
                    double v = hu.huAt(box.x0() + x - 1, gy, gz);
                    // Cost comes from HU: clamp to [-100, 1500], then (v + 100) / 200. Examples:
                    // 1500 gives 8.0, 300 gives 2.0, -100 gives the 0.01 floor. The floor keeps
                    // dark bone above 0, so the flood still crosses it. NaN reads as 0 HU, a cost
                    // of 0.5.
                    double value = Double.isNaN(v) ? 0 : v;
                    double clamped = Math.max(-100, Math.min(1500, value));
                    g[i] = (float) Math.max(0.01, (clamped + 100) / 200);
                }
            }
        }
    }

    private static int level(float depth) {
        return (int) (depth * 20);
    }

    private static void seed(BoxMask seeds, byte who, VoxelBox box, int nx, int ny, byte[] side,
            IntQueue[] buckets, int level) {
        if (seeds == null) return;
        VoxelBox sb = seeds.box();
        for (int z = 0; z < sb.sizeZ(); z++)
            for (int y = 0; y < sb.sizeY(); y++)
                for (int x = 0; x < sb.sizeX(); x++) {
                    if (!seeds.bits().get(x, y, z)) continue;
                    int i = ((sb.z0() + z - box.z0() + 1) * ny + sb.y0() + y - box.y0() + 1) * nx
                            + sb.x0() + x - box.x0() + 1;
                    if (side[i] != 0) continue;
                    side[i] = who;
                    push(buckets, i, level);
                }
    }

    private static void push(IntQueue[] buckets, int voxel, int level) {
        if (buckets[level] == null) buckets[level] = new IntQueue(256);
        buckets[level].add(voxel);
    }

    private static int[] nearestOnBone(BoxMask bone, int[] v) {
        if (bone.contains(v[0], v[1], v[2])) return v;
        int[] best = null;
        long bestD = Long.MAX_VALUE;
        // Looks within 3 voxels along each axis, a 7 × 7 × 7 cube, by squared voxel distance with
        // no spacing applied. The first voxel found wins a tie, and the result is null when no
        // bone is there.
        int r = 3;
        for (int z = v[2] - r; z <= v[2] + r; z++)
            for (int y = v[1] - r; y <= v[1] + r; y++)
                for (int x = v[0] - r; x <= v[0] + r; x++) {
                    long d = (long) (x - v[0]) * (x - v[0]) + (long) (y - v[1]) * (y - v[1])
                            + (long) (z - v[2]) * (z - v[2]);
                    if (d >= bestD || !bone.contains(x, y, z)) continue;
                    bestD = d;
                    best = new int[]{x, y, z};
                }
        return best;
    }

    /**
     * Union-find over the basins of the watershed, with each basin's peak depth, the voxel at
     * that peak and its volume.
     */
    private static final class Nodes {

        int[] parent = new int[1024];
        float[] peak = new float[1024];
        /** The voxel with that peak, to put a piece's name on. */
        int[] peakVoxel = new int[1024];
        long[] volume = new long[1024];
        int size;

        /**
         * All four arrays double together, so an index stays valid in each of them.
         */
        int add(float depth, int voxel) {
            if (size == parent.length) {
                int n = 2 * size;
                parent = Arrays.copyOf(parent, n);
                peak = Arrays.copyOf(peak, n);
                peakVoxel = Arrays.copyOf(peakVoxel, n);
                volume = Arrays.copyOf(volume, n);
            }
            parent[size] = size;
            peak[size] = depth;
            this.peakVoxel[size] = voxel;
            volume[size] = 1;
            return size++;
        }

        /**
         * Path compression points every node on the way straight at the root.
         */
        int find(int a) {
            int root = a;
            while (parent[root] != root) root = parent[root];
            while (parent[a] != root) {
                int next = parent[a];
                parent[a] = root;
                a = next;
            }
            return root;
        }

        /** Folds root {@code b} into root {@code into}, adding its volume. */
        void union(int into, int b) {
            // watershed always folds a basin into a kept root whose peak is equal or deeper, so
            // the surviving peak needs no update.
            parent[b] = into;
            volume[into] += volume[b];
        }
    }

    /**
     * One axis of the squared-distance transform, as the lower envelope of parabolas.
     */
    private static final class Line {

        final float[] in, out;
        private final int[] v;
        private final double[] z;

        Line(int n) {
            this.in = new float[n];
            this.out = new float[n];
            this.v = new int[n];
            this.z = new double[n + 1];
        }

        /**
         * Lower envelope of the parabolas in[p] + (x - p)², with positions in millimetres along
         * the line. Each new point drops the parabolas it hides, and z[k] is where parabola k
         * starts to be the lowest. Example with unit 1 and in = {0, INF, INF}: out = {0, 1, 4}.
         */
        void transform(int n, double unit) {
            int k = -1;
            for (int q = 0; q < n; q++) {
                if (in[q] >= INF) continue; // unreached, not part of the envelope
                double pq = q * unit;
                double s = 0;
                while (k >= 0) {
                    double pp = v[k] * unit;
                    // This is where the parabola of q overtakes that of v[k]. If that point is not
                    // past z[k], then v[k] is never the lowest and is dropped.
                    s = ((in[q] + pq * pq) - (in[v[k]] + pp * pp)) / (2 * (pq - pp));
                    if (s > z[k]) break;
                    k--;
                }
                k++;
                v[k] = q;
                z[k] = k == 0 ? Double.NEGATIVE_INFINITY : s;
                z[k + 1] = Double.POSITIVE_INFINITY;
            }
            // Every input was INF, so there is nothing to measure from and the whole line stays
            // INF.
            if (k < 0) {
                Arrays.fill(out, 0, n, INF);
                return;
            }
            int j = 0;
            // The spans of the parabolas grow along the line, so j only moves forward while q
            // walks the line once.
            for (int q = 0; q < n; q++) {
                double pq = q * unit;
                while (z[j + 1] < pq) j++;
                double d = pq - v[j] * unit;
                out[q] = (float) (d * d + in[v[j]]);
            }
        }
    }
}
