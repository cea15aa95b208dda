package com.telrovik.viewer.bones.grow;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Supplier;

/**
 * Joins neighbouring pieces of an automatic split that share a large face, show little joint
 * between them and have almost no metal along that face. Pairs are joined one at a time, lowest
 * joint share first, until no pair qualifies.
 */
public final class FalseSplits {
    private FalseSplits() {
    }

    public record Join(int[] keptAnchor, int[] joinedAnchor, double jointShare, double face) {
    }

    public record Joined(AutoSplit.Result result, List<Join> joins) {
    }

    /** Joint share below which two touching pieces may be joined. */
    static final double MAX_JOINT_SHARE = 0.5;

    /** Shared face, relative to the smaller piece's volume to the power 2/3, above which pieces may be joined. */
    static final double MIN_FACE = 3.5;

    /** Radius in millimetres searched around each face voxel for metal (2500 HU or more). */
    static final double METAL_MM = 3.0;

    /** Largest share of face voxels near metal that still allows a join. */
    static final double MAX_METAL_SHARE = 0.02;

    public static Joined join(AutoSplit.Result found, Supplier<HuSource> hu, AutoSplit.Options o) {
        long start = System.nanoTime();
        Thread caller = Thread.currentThread();
        HuSource ct = hu.get();
        // Converts voxel counts to mm³ for the face ratio.
        double voxelMm3 = Math.abs(o.mmX() * o.mmY() * o.mmZ());
        List<AutoSplit.Piece> pieces = new ArrayList<>(found.pieces());
        List<Join> joins = new ArrayList<>();
        // Every round rescans all pairs because a merged piece has new faces and a new volume. It
        // stops when no pair qualifies.
        while (true) {
            Candidate worst = null;
            for (int i = 0; i < pieces.size(); i++) {
                for (int j = i + 1; j < pieces.size(); j++) {
                    RegionGrow.checkCancelled(caller);
                    BoxMask a = pieces.get(i).mask();
                    BoxMask b = pieces.get(j).mask();
                    // Cheap pre-test: the boxes overlap or lie within one voxel on every axis.
                    if (!near(a.box(), b.box())) {
                        continue;
                    }
                    double faceMm2 = JointShells.sharedFaceMm2(a, b, o);
                    if (faceMm2 <= 0) {
                        continue;
                    }
                    double smallerMm3 = Math.min(a.count(), b.count()) * voxelMm3;
                    // A dimensionless face ratio, e.g. smaller piece 1000 mm³ gives 100 mm², so a
                    // 400 mm² face scores 4.0 and passes 3.5.
                    double face = faceMm2 / Math.pow(smallerMm3, 2.0 / 3.0);
                    if (face <= MIN_FACE) {
                        continue;
                    }
                    double share = AutoSplit.jointShare(a, b, o, ct)[0];
                    // Keep the pair with the lowest joint share that has little metal along its face.
                    if (share >= MAX_JOINT_SHARE || (worst != null && share >= worst.share)
                            || metalShare(a, b, o, ct) > MAX_METAL_SHARE) {
                        continue;
                    }
                    worst = new Candidate(i, j, share, face);
                }
            }
            if (worst == null) {
                break;
            }
            AutoSplit.Piece big = pieces.get(worst.i);
            AutoSplit.Piece small = pieces.get(worst.j);
            // The larger piece keeps its anchor.
            if (small.mask().count() > big.mask().count()) {
                AutoSplit.Piece t = big;
                big = small;
                small = t;
            }
            joins.add(new Join(big.anchor(), small.anchor(), worst.share, worst.face));
            AutoSplit.Piece merged = new AutoSplit.Piece(
                    BoxMask.union(List.of(big.mask(), small.mask())), big.anchor(),
                    big.fragments() + small.fragments());
            // The higher index is removed first so the lower index still points at the right
            // piece.
            pieces.remove(Math.max(worst.i, worst.j));
            pieces.remove(Math.min(worst.i, worst.j));
            // The merged piece is appended and joins the next round's scan.
            pieces.add(merged);
        }
        if (joins.isEmpty()) {
            // Without joins the original result is returned unchanged.
            return new Joined(found, List.of());
        }
        // Pieces are sorted largest first.
        pieces.sort(Comparator.comparingLong((AutoSplit.Piece p) -> p.mask().count()).reversed());
        // millis adds the time spent in this pass.
        AutoSplit.Result result = new AutoSplit.Result(List.copyOf(pieces), found.fragments(),
                found.specks(), found.factor(), found.millis() + (System.nanoTime() - start) / 1_000_000,
                found.jointsSkipped());
        return new Joined(result, List.copyOf(joins));
    }

    /**
     * Share of the smaller piece's voxels touching the other piece that have metal (2500 HU or
     * more) within {@link #METAL_MM}.
     */
    static double metalShare(BoxMask a, BoxMask b, AutoSplit.Options o, HuSource ct) {
        // Always scans from the smaller piece, so the share is symmetric in a and b.
        if (a.count() > b.count()) {
            return metalShare(b, a, o, ct);
        }
        // The radius in voxels is rounded up per axis, e.g. 3 mm at 0.7 mm gives 5.
        int rx = (int) Math.ceil(METAL_MM / o.mmX());
        int ry = (int) Math.ceil(METAL_MM / o.mmY());
        int rz = (int) Math.ceil(METAL_MM / Math.abs(o.mmZ()));
        VoxelBox box = a.box();
        long faces = 0;
        long nearMetal = 0;
        for (int z = box.z0(); z <= box.z1(); z++) {
            for (int y = box.y0(); y <= box.y1(); y++) {
                for (int x = box.x0(); x <= box.x1(); x++) {
                    // A face voxel lies in a and has a 6-neighbour in b.
                    if (!a.contains(x, y, z) || !touches(b, x, y, z)) {
                        continue;
                    }
                    faces++;
                    if (metalNear(ct, x, y, z, rx, ry, rz)) {
                        nearMetal++;
                    }
                }
            }
        }
        // No face voxels gives a share of 0.
        return faces == 0 ? 0 : (double) nearMetal / faces;
    }

    private static boolean touches(BoxMask m, int x, int y, int z) {
        return m.contains(x - 1, y, z) || m.contains(x + 1, y, z) || m.contains(x, y - 1, z)
                || m.contains(x, y + 1, z) || m.contains(x, y, z - 1) || m.contains(x, y, z + 1);
    }

    private static boolean metalNear(HuSource ct, int x, int y, int z, int rx, int ry, int rz) {
        // Searches a box of ±r voxels per axis, not a sphere.
        for (int dz = -rz; dz <= rz; dz++) {
            for (int dy = -ry; dy <= ry; dy++) {
                for (int dx = -rx; dx <= rx; dx++) {
                    if (ct.huAt(x + dx, y + dy, z + dz) >= 2500) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private record Candidate(int i, int j, double share, double face) {
    }

    private static boolean near(VoxelBox a, VoxelBox b) {
        return a.x0() <= b.x1() + 1 && b.x0() <= a.x1() + 1
                && a.y0() <= b.y1() + 1 && b.y0() <= a.y1() + 1
                && a.z0() <= b.z1() + 1 && b.z0() <= a.z1() + 1;
    }
}
