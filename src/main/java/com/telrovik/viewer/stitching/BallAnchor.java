package com.telrovik.viewer.stitching;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * Bright round markers (balls) located to subpixel by finding their edge along rays from the
 * centre and fitting a circle, and paired across a seam between an upper and a lower piece.
 */
final class BallAnchor {

    /** Largest allowed radius difference between the two sightings of one ball. */
    static final double RADIUS_MM = 0.75;

    /** Balls this close at the same coordinates in both pieces are left out of the pairing. */
    static final double FIXED_MM = 3.0;

    /** Above this RMS radial residual a blob is not a ball, whatever its size. */
    static final double MAX_EDGE_RMS_MM = 0.6;

    private static final int RAYS = 90;

    /** Step along each ray when searching for the edge. */
    private static final double STEP_MM = 0.25;

    private BallAnchor() {}

    /** A fitted ball: position mm, radius mm, RMS of the radial residuals mm. */
    record Ball(double x, double y, double r, double rmsMm) {}

    /** Fits a ball to each round blob found in the piece; blobs that fail the fit are dropped. */
    static List<Ball> find(MatchImage piece) {
        Gray g = piece.full();
        List<Ball> out = new ArrayList<>();
        for (int[] b : Cut.ballBoxes(g)) {
            // Box corners are inclusive cells, so the centre of cells 10..19 is (10 + 19 + 1) / 2
            // = 15 cells, then scaled to mm.
            double cx = (b[0] + b[2] + 1) / 2.0 * g.mm();
            double cy = (b[1] + b[3] + 1) / 2.0 * g.mm();
            // Half the mean of the inclusive width and height: a 10 by 10 cell box gives 5 cells.
            double r = ((b[2] - b[0]) + (b[3] - b[1]) + 2) / 4.0 * g.mm();
            fit(g, cx, cy, r).ifPresent(out::add);
        }
        return out;
    }

    /** Casts rays from the current centre to the edge (sub-pixel peak of the fall), fits a
     *  Kasa circle and repeats, so the centre and radius settle on the contour. */
    private static Optional<Ball> fit(Gray g, double cx, double cy, double r) {
        // Three passes let each fit re-centre the rays for the next one; only the last pass's
        // residual is judged.
        Ball ball = new Ball(cx, cy, r, Double.NaN);
        for (int pass = 0; pass < 3; pass++) {
            List<double[]> edge = new ArrayList<>();
            for (int k = 0; k < RAYS; k++) {
                double a = 2 * Math.PI * k / RAYS;
                double t = edgeAlong(g, ball, Math.cos(a), Math.sin(a));
                // A single ray with no usable edge rejects the whole blob.
                if (Double.isNaN(t)) return Optional.empty();
                edge.add(new double[] {ball.x + t * Math.cos(a), ball.y + t * Math.sin(a)});
            }
            ball = circle(edge);
            // Also catches NaN and the zero radius returned for degenerate point sets.
            if (!(ball.r > 0)) return Optional.empty();
        }
        return ball.rmsMm <= MAX_EDGE_RMS_MM ? Optional.of(ball) : Optional.empty();
    }

    /** Distance along the ray (from 0.5 r to 1.6 r) where the inside-minus-outside fall peaks,
     *  refined by a parabola; NaN if a sample is missing or the peak is not a positive interior
     *  maximum. */
    private static double edgeAlong(Gray g, Ball b, double ux, double uy) {
        double from = 0.5 * b.r;
        // For r = 4 mm the search spans 2 to 6.4 mm, giving ceil(4.4 / 0.25) = 18 samples.
        int n = (int) Math.ceil((1.6 * b.r - from) / STEP_MM);
        double h = g.mm();
        double[] fall = new double[n];
        int best = -1;
        for (int i = 0; i < n; i++) {
            double t = from + i * STEP_MM;
            // Half a cell inside and half a cell outside t, so the fall is positive where it is
            // brighter inside.
            float in = g.sample(b.x + (t - h / 2) * ux, b.y + (t - h / 2) * uy);
            float outside = g.sample(b.x + (t + h / 2) * ux, b.y + (t + h / 2) * uy);
            if (Float.isNaN(in) || Float.isNaN(outside)) return Double.NaN;
            fall[i] = in - outside;
            if (best < 0 || fall[i] > fall[best]) best = i;
        }
        // A peak on the first or last sample has no neighbour for the parabola, and a non-positive
        // fall means the inside is not brighter.
        if (best <= 0 || best >= n - 1 || fall[best] <= 0) return Double.NaN;
        double d = fall[best - 1] - 2 * fall[best] + fall[best + 1];
        // Because fall[best] is at least both neighbours, the vertex offset stays within ±0.5
        // step; d is 0 only when all three are equal.
        double sub = d == 0 ? 0 : 0.5 * (fall[best - 1] - fall[best + 1]) / d;
        return from + (best + sub) * STEP_MM;
    }

    /** Algebraic least-squares (Kasa) circle through points; rms = RMS radial residual, in the
     *  points' own units. */
    private static Ball circle(List<double[]> pts) {
        double mx = 0, my = 0;
        for (double[] p : pts) { mx += p[0]; my += p[1]; }
        // Working relative to the mean keeps the cubic sums small; fit always supplies RAYS
        // points, so the size is never zero.
        mx /= pts.size(); my /= pts.size();
        double suu = 0, suv = 0, svv = 0, suuu = 0, svvv = 0, suvv = 0, svuu = 0;
        for (double[] p : pts) {
            double u = p[0] - mx, v = p[1] - my;
            suu += u * u; suv += u * v; svv += v * v;
            suuu += u * u * u; svvv += v * v * v; suvv += u * v * v; svuu += v * u * u;
        }
        // Zero when the points are collinear or coincide.
        double det = suu * svv - suv * suv;
        if (det == 0) return new Ball(mx, my, 0, Double.NaN);
        double bu = 0.5 * (suuu + suvv), bv = 0.5 * (svvv + svuu);
        double uc = (bu * svv - bv * suv) / det;
        double vc = (bv * suu - bu * suv) / det;
        // Kasa radius: r² = uc² + vc² + mean(u² + v²).
        double r = Math.sqrt(uc * uc + vc * vc + (suu + svv) / pts.size());
        double ss = 0;
        for (double[] p : pts) {
            double e = Math.hypot(p[0] - mx - uc, p[1] - my - vc) - r;
            ss += e * e;
        }
        return new Ball(mx + uc, my + vc, r, Math.sqrt(ss / pts.size()));
    }

    /** One ball seen on both sides of the seam. */
    record Sighting(Ball upper, Ball lower) {

        /** Translation carrying the lower ball onto the upper ball. */
        Rigid shift() {
            return Rigid.shift(upper.x - lower.x, upper.y - lower.y);
        }

        /** Distance between the two balls once the lower piece is placed by lowerToUpper. */
        double apart(Rigid lowerToUpper) {
            double[] p = lowerToUpper.apply(lower.x, lower.y);
            return Math.hypot(p[0] - upper.x, p[1] - upper.y);
        }
    }

    /** The seam-crossing sighting; empty unless exactly one candidate pair exists. */
    static Optional<Sighting> sighting(MatchImage upper, MatchImage lower) {
        List<Sighting> pairs = candidates(find(upper), find(lower),
            upper.heightMm(), lower.heightMm());
        // Zero or several candidates are both treated as ambiguous.
        return pairs.size() == 1 ? Optional.of(pairs.get(0)) : Optional.empty();
    }

    /**
     * Candidate pairings, geometry only. Balls lying at the same coordinates in both pieces are
     * left out first; the rest pair when their radii and x agree and the overlap they imply is
     * neither too short nor too large for the two pieces.
     */
    static List<Sighting> candidates(List<Ball> upper, List<Ball> lower, double upperH, double lowerH) {
        List<Ball> ups = new ArrayList<>(upper);
        List<Ball> lows = new ArrayList<>(lower);
        // Removal is by record equality and iterates the original lists, so one ball close to
        // several others is removed once and the loop is unaffected.
        for (Ball a : upper)
            for (Ball b : lower)
                if (Math.hypot(a.x - b.x, a.y - b.y) <= FIXED_MM) { ups.remove(a); lows.remove(b); }
        List<Sighting> out = new ArrayList<>();
        for (Ball a : ups)
            for (Ball b : lows) {
                // In upper coordinates the lower piece's top sits at a.y - b.y. With upperH 300,
                // a.y 280 and b.y 40, that top is at 240, so the overlap is 60.
                double overlap = upperH - (a.y - b.y); // upper height minus elevation difference
                if (Math.abs(a.r - b.r) <= RADIUS_MM
                        && Math.abs(a.x - b.x) <= SeamMatcher.MAX_SIDE_SHIFT_MM
                        && overlap >= SeamMatcher.MIN_OVERLAP_MM
                        && overlap <= SeamMatcher.MAX_OVERLAP_FRACTION * Math.min(upperH, lowerH))
                    out.add(new Sighting(a, b));
            }
        return out;
    }
}
