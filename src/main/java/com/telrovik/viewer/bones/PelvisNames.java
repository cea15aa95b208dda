package com.telrovik.viewer.bones;

import com.telrovik.viewer.bones.grow.BoxMask;
import com.telrovik.viewer.bones.grow.HuSource;
import com.telrovik.viewer.bones.grow.VoxelBox;
import com.telrovik.viewer.bones.seg.CtGrid;

import java.util.ArrayDeque;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.OptionalDouble;

/**
 * Offers names for the pelvis: a hip bone and a femur on each side of the
 * body's midline.
 *
 * <p>The names are offered only when some piece crosses the measured midline
 * and each side has a hip bone clearly above a femur, with the two sides
 * mirroring each other within a tolerance.
 *
 * <p>This class only describes what would be offered; it selects nothing.
 */
final class PelvisNames {

    /** Pieces smaller than this are not considered. */
    static final double MIN_CM3 = 20;
    /** How far from the midline a piece's centre must be to count for a side. */
    static final double LATERAL_MM = 35;
    /** How much higher the hip bone must sit than the femur. */
    static final double HIGHER_MM = 30;
    /** A piece crossing the midline must have its centre this close to it. */
    static final double MIDLINE_MM = 25;
    /** The two sides' distances from the midline must match within this share of the larger. */
    static final double MIRROR_SHARE = 0.35;
    /** One femur may be at most this many times the volume of the other. */
    static final double FEMUR_RATIO = 2.0;
    static final double PELVIS_SPAN_MM = 150;

    /** The body outline must be at least this wide. */
    static final double MIN_BODY_MM = 220;
    /** Voxels above this HU count as body. */
    static final double BODY_HU = -300;

    /**
     * The row direction's left-right component and the column direction's
     * front-back component must both reach this, so that the slice plane lies
     * across the patient.
     */
    private static final double AXIAL_COS = 0.8;

    /** How far the midlines of the sampled slices may spread. */
    static final double MIDLINE_SPREAD_MM = 15;

    /**
     * A piece measured in patient millimetres: its volume, its centre and its
     * bounding extent.
     */
    record Piece(int id, double cm3, double[] centre, double[] low, double[] high) {}

    /** One offer of the whole-pelvis naming. */
    record Offer(int id, BoneNames.Name name, BoneNames.Side side) {}

    private PelvisNames() {
    }

    /**
     * @param pieces   the bones, in patient millimetres and with their extents
     * @param midlineOf the body's midline on the left-right axis
     * @return the hip bone and femur on each side, or none when the pieces do
     *         not fit that pattern
     */
    static List<Offer> offer(List<Piece> pieces, OptionalDouble midlineOf) {
        if (midlineOf.isEmpty()) {
            return List.of();
        }
        double midline = midlineOf.getAsDouble();
        List<Piece> big = pieces.stream()
            .filter(p -> p.cm3() >= MIN_CM3).toList();
        if (big.size() < 4) {
            return List.of();
        }
        // Some piece must cross the midline with its centre close to it.
        if (big.stream().noneMatch(p -> p.low()[0] < midline && p.high()[0] > midline
                && Math.abs(p.centre()[0] - midline) < MIDLINE_MM)) {
            return List.of();
        }
        // A crossing piece has its centre within 25 mm of the midline, and side pieces at least 35
        // mm away, so these sets are disjoint. A match needs at least five big pieces.
        Piece[] right = side(big, midline, BoneNames.Side.RIGHT);
        Piece[] left = side(big, midline, BoneNames.Side.LEFT);
        if (right == null || left == null
                || !mirrored(right[0], left[0], midline)
                || !mirrored(right[1], left[1], midline)
                // The two femurs must be of similar volume.
                || Math.max(right[1].cm3(), left[1].cm3())
                    > FEMUR_RATIO * Math.min(right[1].cm3(), left[1].cm3())) {
            return List.of();
        }
        BoneNames.Name hipBone = name("bone.hipBone"); //$NON-NLS-1$
        BoneNames.Name femur = name("bone.femur");      //$NON-NLS-1$
        return List.of(new Offer(right[0].id(), hipBone, BoneNames.Side.RIGHT),
            new Offer(right[1].id(), femur, BoneNames.Side.RIGHT),
            new Offer(left[0].id(), hipBone, BoneNames.Side.LEFT),
            new Offer(left[1].id(), femur, BoneNames.Side.LEFT));
    }

    private static boolean mirrored(Piece right, Piece left, double midline) {
        double r = midline - right.centre()[0];
        double l = left.centre()[0] - midline;
        // r and l are each at least LATERAL_MM here. For example, r 80 and l 100 pass (20 ≤ 35); r
        // 60 and l 100 fail (40 > 35).
        return Math.abs(r - l) <= MIRROR_SHARE * Math.max(r, l);
    }

    /**
     * The two largest pieces on a side, as the hip bone and the lower femur, or
     * {@code null} when they do not fit.
     */
    private static Piece[] side(List<Piece> big, double midline, BoneNames.Side side) {
        // In DICOM patient coordinates x grows toward the patient's left, so left pieces lie above
        // the midline.
        List<Piece> lateral = big.stream()
            .filter(p -> side == BoneNames.Side.LEFT
                ? p.centre()[0] - midline >= LATERAL_MM
                : midline - p.centre()[0] >= LATERAL_MM)
            .sorted(Comparator.comparingDouble(Piece::cm3).reversed())
            .limit(2).toList();
        if (lateral.size() < 2) {
            return null;
        }
        Piece a = lateral.get(0);
        Piece b = lateral.get(1);
        // z grows toward the head, so the lower centre is taken as the femur. On a tie, the larger
        // piece is chosen.
        Piece femur = a.centre()[2] <= b.centre()[2] ? a : b;
        Piece hip = femur == a ? b : a;
        // The hip bone must sit clearly higher than the femur, by its centre and
        // by its top.
        if (hip.centre()[2] - femur.centre()[2] < HIGHER_MM
                || hip.high()[2] - femur.high()[2] < HIGHER_MM) {
            return null;
        }
        return new Piece[] { hip, femur };
    }

    private static BoneNames.Name name(String key) {
        // Throws NoSuchElementException when the key is missing from BoneNames.all().
        return BoneNames.all().stream().filter(n -> n.key().equals(key))
            .findFirst().orElseThrow();
    }

    /**
     * Measures one piece: its volume, a sampled centre and its extent, in
     * patient millimetres. Empty when the slice plane does not lie across the
     * patient or no sampled voxel is set.
     */
    static Optional<Piece> piece(int id, BoxMask mask, CtGrid grid) {
        double[] r = grid.rowDirection();
        double[] c = grid.columnDirection();
        // A cosine of 0.8 allows about 37° of tilt. The sign is not checked, so flipped axes pass.
        if (Math.abs(r[0]) < AXIAL_COS || Math.abs(c[1]) < AXIAL_COS) {
            return Optional.empty();
        }
        VoxelBox b = mask.bounds();
        // The centre is sampled on every second voxel along each axis.
        double sx = 0;
        double sy = 0;
        double sz = 0;
        long n = 0;
        // Sampling every second voxel reads about an eighth of the box. A piece thin enough to
        // fall between samples yields empty.
        for (int z = b.z0(); z <= b.z1(); z += 2) {
            for (int y = b.y0(); y <= b.y1(); y += 2) {
                for (int x = b.x0(); x <= b.x1(); x += 2) {
                    if (mask.contains(x, y, z)) {
                        double[] p = patient(grid, x, y, z);
                        sx += p[0];
                        sy += p[1];
                        sz += p[2];
                        n++;
                    }
                }
            }
        }
        if (n == 0) {
            return Optional.empty();
        }
        double[] low = { Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE };
        double[] high = { -Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE };
        // The extent is taken from the bounding box's eight corners.
        for (int i = 0; i < 8; i++) {
            // Bit i picks the low or high end of each axis, so i from 0 to 7 covers all eight
            // corners.
            double[] p = patient(grid, (i & 1) == 0 ? b.x0() : b.x1(),
                (i & 2) == 0 ? b.y0() : b.y1(), (i & 4) == 0 ? b.z0() : b.z1());
            for (int k = 0; k < 3; k++) {
                low[k] = Math.min(low[k], p[k]);
                high[k] = Math.max(high[k], p[k]);
            }
        }
        // The volume uses the full voxel count, not the sample. For example, 40000 voxels of 0.5
        // mm³ give 20 cm³.
        double cm3 = mask.count() * grid.voxelVolumeMm3() / 1000.0;
        return Optional.of(new Piece(id, cm3,
            new double[] { sx / n, sy / n, sz / n }, low, high));
    }

    /**
     * The body's midline on the left-right axis, in patient millimetres, from
     * the body outline found from the seed column at up to nine slices between
     * {@code z0} and {@code z1}, within rows {@code y0} to {@code y1}.
     *
     * <p>Returns nothing when the slice plane does not lie across the patient,
     * an outline reaches the image edge or is too narrow, no outline is found,
     * or the slices' midlines spread too far.
     */
    static OptionalDouble bodyMidline(CtGrid grid, HuSource hu, int seed,
            int y0, int y1, int z0, int z1) {
        double[] r = grid.rowDirection();
        double[] c = grid.columnDirection();
        if (Math.abs(r[0]) < AXIAL_COS || Math.abs(c[1]) < AXIAL_COS) {
            return OptionalDouble.empty();
        }
        // The last column of the grid.
        int lastColumn = grid.columns() - 1;
        y0 = Math.max(0, y0);
        y1 = Math.min(grid.rows() - 1, y1);
        if (y0 > y1) {
            return OptionalDouble.empty();
        }
        // Sampled slices are spaced evenly and include both ends. For example, z0 10 and z1 50
        // give slices 10, 15, 20 and so on. If z1 < z0, nothing is sampled and the result is
        // empty.
        int steps = Math.min(9, z1 - z0 + 1);
        double low = Double.MAX_VALUE;
        double high = -Double.MAX_VALUE;
        double sum = 0;
        int found = 0;
        for (int s = 0; s < steps; s++) {
            int z = steps == 1 ? z0
                : z0 + (int) Math.round((double) (s * (z1 - z0)) / (steps - 1));
            int[] e = bodyExtent(hu, z, seed, y0, y1, lastColumn);
            if (e == null) {
                continue;
            }
            // An outline that reaches the image edge never closed.
            if (e[0] == 0 || e[1] == lastColumn) {
                return OptionalDouble.empty();
            }
            // Both ends use row y0, so the row term cancels: b − a is (e[1] − e[0]) × column
            // spacing × r[0].
            double a = patient(grid, e[0], y0, z)[0];
            double b = patient(grid, e[1], y0, z)[0];
            if (Math.abs(b - a) < MIN_BODY_MM) {
                return OptionalDouble.empty();
            }
            double mid = (a + b) / 2.0;
            low = Math.min(low, mid);
            high = Math.max(high, mid);
            sum += mid;
            found++;
        }
        // For example, slice midlines spanning from -4 to 12 mm (a 16 mm spread) are rejected.
        if (found == 0 || high - low > MIDLINE_SPREAD_MM) {
            return OptionalDouble.empty();
        }
        return OptionalDouble.of(sum / found);
    }

    /**
     * The leftmost and rightmost columns of the body region connected to the
     * body voxel nearest the seed column on the middle row, at one slice.
     * {@code null} when the middle row has no body voxel.
     */
    private static int[] bodyExtent(HuSource hu, int z, int seed, int y0, int y1,
            int lastColumn) {
        int w = lastColumn + 1;
        int h = y1 - y0 + 1;
        boolean[] body = new boolean[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                body[y * w + x] = hu.huAt(x, y0 + y, z) > BODY_HU;
            }
        }
        int start = -1;
        int cy = h / 2;
        // The search moves outward from the seed on the middle row, checking the lower column
        // first at each distance. A seed outside the grid still works, because out-of-range
        // columns are skipped.
        for (int d = 0; d <= w && start < 0; d++) {
            for (int cx : new int[] { seed - d, seed + d }) {
                if (cx < 0 || cx > lastColumn) {
                    continue;
                }
                if (body[cy * w + cx]) {
                    start = cy * w + cx;
                    break;
                }
            }
        }
        if (start < 0) {
            return null;
        }
        boolean[] seen = new boolean[body.length];
        ArrayDeque<Integer> queue = new ArrayDeque<>();
        queue.add(start);
        seen[start] = true;
        int left = lastColumn;
        int right = 0;
        while (!queue.isEmpty()) {
            int i = queue.poll();
            int x = i % w;
            int y = i / w;
            left = Math.min(left, x);
            right = Math.max(right, x);
            // This is a 4-connected flood fill; -1 marks a neighbour outside the image.
            for (int n : new int[] { x > 0 ? i - 1 : -1, x < lastColumn ? i + 1 : -1,
                    y > 0 ? i - w : -1, y < h - 1 ? i + w : -1 }) {
                if (n >= 0 && body[n] && !seen[n]) {
                    seen[n] = true;
                    queue.add(n);
                }
            }
        }
        return new int[] { left, right };
    }

    /** A voxel centre in patient millimetres. */
    static double[] patient(CtGrid grid, int x, int y, int z) {
        // Each slice's own position is used, so uneven or shifted slice stacks are followed.
        double[] o = grid.slice(z).position();
        double[] r = grid.rowDirection();
        double[] c = grid.columnDirection();
        double dx = x * grid.columnSpacing();
        double dy = y * grid.rowSpacing();
        return new double[] { o[0] + dx * r[0] + dy * c[0],
            o[1] + dx * r[1] + dy * c[1], o[2] + dx * r[2] + dy * c[2] };
    }
}
