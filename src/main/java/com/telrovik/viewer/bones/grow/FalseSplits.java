package com.telrovik.viewer.bones.grow;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.function.Supplier;

/**
 * Joins pieces of a split that were wrongly separated: touching pairs
 * with a broad shared face and a thin joint are merged.
 */
public final class FalseSplits {

    private FalseSplits() {
    }

    /** Joint share below which two touching pieces may be joined. */
    static final double MAX_JOINT_SHARE = 0.50;
    /** Minimum shared face, relative to the smaller piece's size. */
    static final double MIN_FACE = 3.5;

    /** Distance in mm within which metal counts as near a face voxel. */
    static final double METAL_MM = 3.0;
    /** Largest fraction of face voxels near metal for a join. */
    static final double MAX_METAL_SHARE = 0.02;

    /**
     * A reported join between two pieces.
     *
     * @param keptAnchor   anchor of the larger piece
     * @param joinedAnchor anchor of the piece folded in
     * @param jointShare   the joint share that decided the join
     * @param face         the shared face normalised by the smaller
     *                     piece's size
     */
    public record Join(int[] keptAnchor, int[] joinedAnchor,
                       double jointShare, double face) {
    }

    /**
     * A result with the {@code joins} made, in the order they were made,
     * and, per resulting piece, the pieces it was folded from.
     */
    public record Joined(AutoSplit.Result result, List<Join> joins,
                         List<List<AutoSplit.Piece>> sources) {
    }

    /**
     * Repeatedly merges the touching pair with the lowest joint share
     * until no pair qualifies.
     */
    public static Joined join(AutoSplit.Result found,
            Supplier<HuSource> hu, AutoSplit.Options o) {
        // The time spent here is added to found's millis in the result.
        long start = System.nanoTime();
        Thread caller = Thread.currentThread();
        // The HU source is fetched once, even when no pair ends up joined.
        HuSource ct = hu.get();
        double voxelMm3 = Math.abs(o.mmX() * o.mmY() * o.mmZ());

        List<AutoSplit.Piece> pieces = new ArrayList<>(found.pieces());
        // the original pieces each current piece was merged from
        List<List<AutoSplit.Piece>> made = new ArrayList<>();
        for (AutoSplit.Piece p : pieces) made.add(List.of(p));
        List<Join> joins = new ArrayList<>();
        // Each pass merges one pair and leaves one piece fewer, so the loop ends after at most n -
        // 1 joins. Every pass scores all pairs again.
        while (true) {
            Candidate worst = null;
            for (int i = 0; i < pieces.size(); i++) {
                for (int j = i + 1; j < pieces.size(); j++) {
                    RegionGrow.checkCancelled(caller);
                    BoxMask a = pieces.get(i).mask(), b = pieces.get(j).mask();
                    // A cheap box test comes first, because pairs whose boxes are more than one
                    // voxel apart cannot share a face.
                    if (!near(a.box(), b.box())) continue;
                    double faceMm2 = JointShells.sharedFaceMm2(a, b, o);
                    if (faceMm2 <= 0) continue;
                    double smallerMm3 = Math.min(a.count(), b.count()) * voxelMm3;
                    // Face area divided by volume^(2/3) has no unit. Example: a smaller piece of
                    // 1000 mm3 gives 100 mm2, so a 400 mm2 face scores 4.0 and passes.
                    double face = faceMm2 / Math.pow(smallerMm3, 2.0 / 3.0);
                    if (face <= MIN_FACE) continue;
                    double share = AutoSplit.jointShare(a, b, o, ct)[0];
                    // metalShare is evaluated last, and only for pairs that already beat the
                    // current best. On a tie, the earlier pair is kept.
                    if (share < MAX_JOINT_SHARE
                            && (worst == null || share < worst.share)
                            && metalShare(a, b, o, ct) <= MAX_METAL_SHARE) {
                        // the lowest joint share wins
                        worst = new Candidate(i, j, share, face);
                    }
                }
            }
            if (worst == null) {
                // With no join, the input result is returned as it was, with pieces in their
                // original order.
                if (joins.isEmpty()) {
                    return new Joined(found, List.of(), List.copyOf(made));
                }
                // order the pieces by size, largest first
                Integer[] order = new Integer[pieces.size()];
                for (int i = 0; i < order.length; i++) order[i] = i;
                // Arrays.sort on objects is stable, so pieces of equal size keep their list order.
                Arrays.sort(order, (a, b) ->
                        Long.compare(count(pieces, b), count(pieces, a)));
                List<AutoSplit.Piece> sorted = new ArrayList<>();
                List<List<AutoSplit.Piece>> sources = new ArrayList<>();
                for (int i : order) {
                    sorted.add(pieces.get(i));
                    sources.add(made.get(i));
                }
                AutoSplit.Result r = new AutoSplit.Result(List.copyOf(sorted),
                        found.fragments(), found.specks(), found.factor(),
                        found.millis() + (System.nanoTime() - start) / 1_000_000,
                        found.jointsSkipped());
                return new Joined(r, List.copyOf(joins), List.copyOf(sources));
            }
            AutoSplit.Piece big = pieces.get(worst.i), small = pieces.get(worst.j);
            // the larger piece keeps its anchor
            if (small.mask().count() > big.mask().count()) {
                AutoSplit.Piece t = big;
                big = small;
                small = t;
            }
            joins.add(new Join(big.anchor(), small.anchor(), worst.share, worst.face));
            AutoSplit.Piece merged = new AutoSplit.Piece(
                    BoxMask.union(List.of(big.mask(), small.mask())),
                    big.anchor(), big.fragments() + small.fragments());
            List<AutoSplit.Piece> both = new ArrayList<>(made.get(worst.i));
            both.addAll(made.get(worst.j));
            both.sort(Comparator
                    .comparingLong((AutoSplit.Piece p) -> p.mask().count()).reversed());
            // remove the higher index first so the lower one stays valid
            for (int k : new int[]{Math.max(worst.i, worst.j), Math.min(worst.i, worst.j)}) {
                pieces.remove(k);
                made.remove(k);
            }
            // The merged piece goes to the end, and made is kept in step with pieces.
            pieces.add(merged);
            made.add(List.copyOf(both));
        }
    }

    private static long count(List<AutoSplit.Piece> pieces, int i) {
        return pieces.get(i).mask().count();
    }

    /**
     * Fraction of the smaller piece's voxels facing the other piece that
     * lie within {@link #METAL_MM} of metal.
     */
    static double metalShare(BoxMask a, BoxMask b, AutoSplit.Options o, HuSource ct) {
        // The pieces are swapped so that a is always the smaller one; equal counts keep their
        // order.
        if (a.count() > b.count()) return metalShare(b, a, o, ct);
        // These are search half-widths in voxels, rounded up. Example: 0.4 mm spacing gives
        // ceil(7.5) = 8. The search region is a box, not a sphere.
        int rx = (int) Math.ceil(METAL_MM / o.mmX());
        int ry = (int) Math.ceil(METAL_MM / o.mmY());
        int rz = (int) Math.ceil(METAL_MM / Math.abs(o.mmZ()));
        VoxelBox box = a.box();
        long faces = 0, nearMetal = 0;
        for (int z = box.z0(); z <= box.z1(); z++)
            for (int y = box.y0(); y <= box.y1(); y++)
                for (int x = box.x0(); x <= box.x1(); x++) {
                    if (!a.contains(x, y, z)) continue;
                    // only voxels of the smaller piece touching the other
                    if (!touches(b, x, y, z)) continue;
                    faces++;
                    if (metalNear(ct, x, y, z, rx, ry, rz)) nearMetal++;
                }
        // No facing voxels counts as no metal, which lets the join through.
        return faces == 0 ? 0 : (double) nearMetal / faces;
    }

    private static boolean touches(BoxMask b, int x, int y, int z) {
        // This tests six-connected contact, unlike the 26-connected flood in AttachedPieces.
        return b.contains(x - 1, y, z) || b.contains(x + 1, y, z)
                || b.contains(x, y - 1, z) || b.contains(x, y + 1, z)
                || b.contains(x, y, z - 1) || b.contains(x, y, z + 1);
    }

    private static boolean metalNear(HuSource ct, int x, int y, int z,
                                      int rx, int ry, int rz) {
        for (int dz = -rz; dz <= rz; dz++)
            for (int dy = -ry; dy <= ry; dy++)
                for (int dx = -rx; dx <= rx; dx++)
                    if (ct.huAt(x + dx, y + dy, z + dz) >= AutoSplit.METAL_HU) {
                        return true;
                    }
        return false;
    }

    private record Candidate(int i, int j, double share, double face) {
    }

    private static boolean near(VoxelBox a, VoxelBox b) {
        // The boxes overlap or lie within one voxel of each other on every axis; corner contact is
        // included.
        return a.x0() <= b.x1() + 1 && b.x0() <= a.x1() + 1
                && a.y0() <= b.y1() + 1 && b.y0() <= a.y1() + 1
                && a.z0() <= b.z1() + 1 && b.z0() <= a.z1() + 1;
    }
}
