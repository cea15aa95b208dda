package com.telrovik.viewer.stitching;

import java.util.List;

/**
 * A rigid 2D transform — rotation about the origin, then translation — in millimetres. It has no
 * scale and no perspective.
 */
record Rigid(double theta, double tx, double ty) {
    /**
     * The zero transform: both apply and after leave points and transforms unchanged under it.
     */
    static final Rigid IDENTITY = new Rigid(0, 0, 0);

    /** A corresponding feature in the two frames, both coordinates in millimetres. */
    record Pair(double fx, double fy, double tx, double ty) {}

    /** A pure shift of {@code dx},{@code dy} millimetres. */
    static Rigid shift(double dx, double dy) {
        return new Rigid(0, dx, dy);
    }

    /** The image of a point under this transform. */
    double[] apply(double x, double y) {
        double c = Math.cos(theta);
        double s = Math.sin(theta);
        return new double[] {c * x - s * y + tx, s * x + c * y + ty};
    }

    /** The inverse transform, so that {@code inverse().apply(apply(x, y))} returns the point. */
    Rigid inverse() {
        double c = Math.cos(theta);
        double s = Math.sin(theta);
        // The inverse turns by -theta and undoes the shift in the rotated frame. For theta 0 and
        // shift 3,4 it is the shift -3,-4.
        return new Rigid(-theta, -(c * tx + s * ty), -(-s * tx + c * ty));
    }

    /** This transform after {@code first}: a point is carried by {@code first} and then by this. */
    Rigid after(Rigid first) {
        // Angles add without wrapping, so the sum can pass ±pi. The shift is first's shift carried
        // on by this transform.
        double[] t = apply(first.tx, first.ty);
        return new Rigid(theta + first.theta, t[0], t[1]);
    }

    /** The rotation in degrees, for reporting. */
    double degrees() {
        return Math.toDegrees(theta);
    }

    /** How far {@link #apply} carries {@code pair}'s floating point off its target, in mm. */
    double residual(Pair pair) {
        double[] p = apply(pair.fx, pair.fy);
        return Math.hypot(p[0] - pair.tx, p[1] - pair.ty);
    }

    /** The root-mean-square of {@link #residual} over the pairs; 0 when there are none. */
    double rms(List<Pair> pairs) {
        if (pairs.isEmpty()) return 0;
        double s = 0;
        for (Pair p : pairs) {
            double r = residual(p);
            s += r * r;
        }
        return Math.sqrt(s / pairs.size());
    }

    /**
     * The rigid transform that best carries each floating point onto its target, in the
     * least-squares sense (Kabsch/Umeyama without scale). With one pair it is a pure shift; with
     * two or more it also recovers the rotation.
     */
    static Rigid fit(List<Pair> pairs) {
        if (pairs.isEmpty()) throw new IllegalArgumentException("no pairs");
        double[] c = centroids(pairs);
        // With one pair the centroids are the two points themselves, so no rotation can be
        // recovered.
        if (pairs.size() == 1) return shift(c[2] - c[0], c[3] - c[1]);
        // The best rotation angle follows from the summed dot and cross products of the centred
        // points. Only proper rotations result, never a reflection.
        double s1 = 0;
        double s2 = 0;
        for (Pair p : pairs) {
            double fx = p.fx - c[0];
            double fy = p.fy - c[1];
            double tx = p.tx - c[2];
            double ty = p.ty - c[3];
            s1 += fx * tx + fy * ty;
            s2 += fx * ty - fy * tx;
        }
        // atan2 keeps theta within ±pi. When every floating point coincides, both sums are 0 and
        // theta is 0.
        double theta = Math.atan2(s2, s1);
        double cosT = Math.cos(theta);
        double sinT = Math.sin(theta);
        // The shift puts the rotated floating centroid exactly on the target centroid.
        return new Rigid(
                theta,
                c[2] - (cosT * c[0] - sinT * c[1]),
                c[3] - (sinT * c[0] + cosT * c[1]));
    }

    /**
     * The isotropic scale that best carries each floating point onto its target after centring on
     * the two centroids: 1.000 for a pure rigid motion. With fewer than two pairs, or no spread in
     * the floating points, it is 1.
     */
    static double similarityScale(List<Pair> pairs) {
        if (pairs.size() < 2) return 1;
        double[] c = centroids(pairs);
        double source = 0;
        double s1 = 0;
        double s2 = 0;
        for (Pair p : pairs) {
            double fx = p.fx - c[0];
            double fy = p.fy - c[1];
            double tx = p.tx - c[2];
            double ty = p.ty - c[3];
            source += fx * fx + fy * fy;
            s1 += fx * tx + fy * ty;
            s2 += fx * ty - fy * tx;
        }
        // The hypot removes the rotation, so the scale does not depend on the angle. If every
        // target is twice its floating point, s1 equals 2·source, s2 is 0, and the result is 2.
        return source <= 0 ? 1 : Math.hypot(s1, s2) / source;
    }

    /**
     * The uncertainty of a rigid fit: of its rotation (degrees) and of its translation (mm).
     *
     * <p>A rotation error {@code sigma_theta} displaces a point at distance {@code d} from the
     * centroid by {@code d sigma_theta}, so the rotation error shrinks with the spread of the
     * points. With fewer than three pairs both values are NaN; the rotation is NaN when the
     * floating points have no spread.
     */
    static double[] uncertainty(Rigid fit, List<Pair> pairs) {
        int n = pairs.size();
        if (n < 3) return new double[] {Double.NaN, Double.NaN};
        double[] c = centroids(pairs);
        double spread = 0;
        for (Pair p : pairs) {
            spread += (p.fx - c[0]) * (p.fx - c[0]) + (p.fy - c[1]) * (p.fy - c[1]);
        }
        // This rescales the mean square from a division by n to one by n-2. With n=4 and an rms of
        // 0.5 mm, sigma is 0.5·√2 ≈ 0.71 mm.
        double sigma = fit.rms(pairs) * Math.sqrt(n / (n - 2.0));
        double rotation = spread <= 0 ? Double.NaN : Math.toDegrees(sigma / Math.sqrt(spread));
        // The shift uncertainty is the per-point sigma averaged down over n pairs.
        return new double[] {rotation, sigma / Math.sqrt(n)};
    }

    /** Centroids of the floating points and of the target points: fx, fy, tx, ty. */
    private static double[] centroids(List<Pair> pairs) {
        double fx = 0;
        double fy = 0;
        double tx = 0;
        double ty = 0;
        for (Pair p : pairs) {
            fx += p.fx;
            fy += p.fy;
            tx += p.tx;
            ty += p.ty;
        }
        int n = pairs.size();
        // An empty list gives NaN here, since every caller needs at least one pair before it gets
        // this far.
        return new double[] {fx / n, fy / n, tx / n, ty / n};
    }
}
