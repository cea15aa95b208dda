package com.telrovik.viewer.stitching;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * Seam registration between two overlapping pieces. A normalized
 * cross-correlation on coarse gradient images, evaluated only on the overlap
 * band, locates the offset roughly. Structure patches matched against the
 * rough position give anchors for a robust rigid fit; some patches are held
 * back to check the fit.
 */
final class SeamMatcher {
    /** Smallest overlap height searched. */
    static final double MIN_OVERLAP_MM = 15;
    /** Largest overlap fraction offered to the search. */
    static final double MAX_OVERLAP_FRACTION = 0.85;
    /** Largest sideways shift searched. */
    static final double MAX_SIDE_SHIFT_MM = 40;
    /** Largest rotation accepted as physical. */
    static final double MAX_ROTATION_DEG = 3;
    /** Accepted rough position this many times better than the runner-up. */
    static final double MIN_UNIQUENESS = 1.15;
    /** NCC drop within which the rough peak counts as sliding. */
    static final double SLIDE_SCORE = 0.05;
    /** Number of alternative rough positions the fine match checks. */
    static final int CANDIDATES = 3;
    /** Agreeing points a second position needs to challenge the first. */
    static final double RIVAL_SHARE = 0.7;
    /** ...and how far apart (mm) two fits must be to count as different. */
    static final double RIVAL_MM = 2;
    /** Minimum edge-direction variance ratio for a constrained registration. */
    static final double MIN_EDGE_RATIO = 0.08;
    /** Anchors needed for automatic success. */
    static final int MIN_INLIERS = 6;
    /** Residual below which the seam is good enough. */
    static final double MAX_RMS_MM = 1.5;
    /** Largest median residual of the held-back points (mm). */
    static final double MAX_HOLDOUT_MM = 2.0;
    /** Scale deviation above which a note is added; the scale is never applied. */
    static final double SCALE_TOLERANCE = 0.01;
    /** Failure threshold on rotation uncertainty (degrees). */
    static final double MAX_ROTATION_SIGMA_DEG = 0.15;
    /** Span the matched points need across the overlap, as a fraction of
     *  its width: below this the rotation is a short-lever guess. */
    static final double MIN_SPREAD = 0.4;
    /** ...and an absolute floor in millimetres. */
    static final double MIN_SPREAD_MM = 20;
    /** Held-back points needed to check the fit. */
    static final int MIN_HELD = 3;
    /** Smallest spread of point pairs picked by hand. */
    static final double MIN_MANUAL_SPREAD_MM = 30;

    private SeamMatcher() {
    }

    private static final int PATCH = 15;
    private static final int STEP = 4;
    private static final int SEARCH = 10;
    private static final int MAX_PATCHES = 300;
    private static final int HOLD_EVERY = 10;
    private static final double HELD_EXCLUDE = 0.5;
    /** Radius around a position set by hand within which rivals are looked for. */
    static final double LOCAL_MM = 25;
    private static final double MIN_PATCH_NCC = 0.6;
    private static final double MIN_PATCH_ISOTROPY = 0.15;
    private static final double RIDGE_SCORE = 0.03;
    private static final int RIDGE_PX = 2;
    private static final double INLIER_MM = 1.5;
    private static final int MIN_COARSE_CELLS = 150;
    private static final int REGIONS = 3;
    /** Search radius of the shift-only level refinement. */
    static final double LEVEL_MM = 2;
    /** A gap this wide between matched points splits them into two separate groups. */
    static final double SIDE_GAP_MM = 40;
    /** Both-legs check: the left-leg and right-leg matches, evaluated at the
     *  centre of the overlap, must agree within this many millimetres. */
    static final double MAX_LEG_DISAGREE_MM = 1.5;
    /** ...and this many degrees. */
    static final double MAX_LEG_DISAGREE_DEG = 0.3;

    /** Horizontal part of the upper image, as fractions of its width, that the match uses. */
    record Band(double from, double to, String words) {
        static final Band WHOLE = new Band(0.0, 1.0, "whole image width");
        static final Band LEFT_HALF = new Band(0.0, 0.5, "left half of the image");
        static final Band RIGHT_HALF = new Band(0.5, 1.0, "right half of the image");

        boolean contains(double xMm, double widthMm) {
            // Both ends are inclusive, so x exactly at the middle is in both halves.
            double f = xMm / widthMm;
            return f >= from && f <= to;
        }

        @Override
        public String toString() {
            return words;
        }
    }

    static Seam match(MatchImage upper, MatchImage lower, Band band) {
        // An empty list means no offset had enough valid overlap and variance for a score.
        List<Coarse> peaks = coarsePeaks(upper, lower, band, CANDIDATES);
        if (peaks.isEmpty()) {
            return Seam.failed(Rigid.IDENTITY, Seam.Method.AUTOMATIC,
                    List.of("no overlap with enough structure was found between these two pieces"));
        }
        Coarse coarse = peaks.get(0);

        // Fine-match every rough candidate; a candidate that differs from the
        // current choice by more than RIVAL_MM replaces it when it has more
        // agreeing points.
        List<Fine> fines = new ArrayList<>();
        for (Coarse c : peaks) {
            fines.add(fine(upper, lower, band, Rigid.shift(c.dx, c.dy)));
        }
        // fines follows the order of peaks, so index 0 is the fine match of the best rough peak.
        Fine chosen = fines.get(0);
        Coarse chosenRough = coarse;
        for (int i = 0; i < fines.size(); i++) {
            Fine f = fines.get(i);
            // Candidates are compared with the current choice in order, so a later candidate must
            // beat whichever one replaced the first. It needs strictly more inliers and a seam
            // more than RIVAL_MM away; a fit that agrees within RIVAL_MM never replaces the
            // choice, even with more points.
            if (f.inliers.size() > chosen.inliers.size()
                    && (chosen.inliers.size() < 2
                            || differs(chosen.fit, f.fit, upper, lower) > RIVAL_MM)) {
                chosen = f;
                chosenRough = peaks.get(i);
            }
        }

        // A fine match that agrees with the chosen one is no rival; one that
        // disagrees is a rival when it has enough agreeing points.
        int rivalPoints = 0;
        boolean rival = false;
        for (Fine f : fines) {
            if (f == chosen || f.inliers.size() < 2
                    || differs(chosen.fit, f.fit, upper, lower) <= RIVAL_MM) {
                continue;
            }
            rivalPoints = Math.max(rivalPoints, f.inliers.size());
            // Rival threshold: at least MIN_INLIERS and at least RIVAL_SHARE of the chosen count,
            // rounded up. For example, with 20 chosen inliers a rival needs 14, and with 5 it
            // needs 6.
            rival |= f.inliers.size() >= Math.max(MIN_INLIERS,
                    Math.ceil(RIVAL_SHARE * chosen.inliers.size()));
        }
        List<String> fail = new ArrayList<>();
        List<String> check = new ArrayList<>();
        // The uniqueness comes from the best rough peak, not from chosenRough. It is 0 for a
        // non-positive peak and infinite when no positive runner-up exists, so only a real close
        // second counts as ambiguous.
        boolean roughAmbiguous = coarse.uniqueness < MIN_UNIQUENESS;
        if (rival || (roughAmbiguous && chosen.inliers.size() < MIN_INLIERS)) {
            fail.add(String.format(Locale.ROOT, "the overlap matches almost as well at another position "
                    + "(uniqueness %.2f; %d agreeing points there against %d here): "
                    + "a repeating pattern such as ruler ticks, or too little structure",
                    coarse.uniqueness, rivalPoints, chosen.inliers.size()));
        } else if (roughAmbiguous) {
            check.add(String.format(Locale.ROOT, "the rough match was ambiguous (uniqueness %.2f); "
                    + "the fine match on structure chose one position with %d agreeing points, "
                    + "at most %d at the other candidates",
                    coarse.uniqueness, chosen.inliers.size(), rivalPoints));
        }
        if (coarse.slideYMm > 4 || coarse.slideXMm > 4) {
            check.add(String.format(Locale.ROOT,
                    "the rough match could slide %.0f mm up or down and %.0f mm sideways; the fine match settles it",
                    coarse.slideYMm, coarse.slideXMm));
        }
        // The shift-only fallback refines the rough position that led to the chosen fine match,
        // not necessarily the best rough peak.
        return judge(upper, lower, band, chosen, levelShift(upper, lower, band, chosenRough),
                coarse.uniqueness, fail, check, Seam.Method.AUTOMATIC);
    }

    /**
     * Shift-only placement: refines the rough position by NCC on the fine
     * images within LEVEL_MM and a sub-grid parabola, without rotation.
     */
    static Rigid levelShift(MatchImage upper, MatchImage lower, Band band, Coarse coarse) {
        Gray u = upper.fine();
        Gray l = lower.fine();
        // Cell size in mm assumed for the fine images here: with LEVEL_MM = 2 the grid is 5 × 5
        // around the rough shift.
        double g = 1.0;
        int cx = (int) Math.round(coarse.dx / g);
        int cy = (int) Math.round(coarse.dy / g);
        int r = (int) Math.round(LEVEL_MM / g);
        int n = 2 * r + 1;
        double[] score = new double[n * n];
        for (int j = 0; j < n; j++) {
            for (int i = 0; i < n; i++) {
                score[j * n + i] = ncc(u, l, cx + i - r, cy + j - r, band);
            }
        }
        int best = argmax(score);
        // Without a finite NCC anywhere, the rough shift is returned unchanged.
        if (best < 0 || !Double.isFinite(score[best])) {
            return Rigid.shift(coarse.dx, coarse.dy);
        }
        int bi = best % n;
        int bj = best / n;
        // A best cell on the grid border gets no sub-cell offset on that axis. For example, best
        // index 12 of 25 is the centre (2, 2) and gets the parabola offsets on both axes.
        double sx = (bi > 0 && bi < n - 1) ? parabola(score[best - 1], score[best], score[best + 1]) : 0;
        double sy = (bj > 0 && bj < n - 1) ? parabola(score[best - n], score[best], score[best + n]) : 0;
        return Rigid.shift((cx + bi + sx - r) * g, (cy + bj + sy - r) * g);
    }

    /**
     * The same fine match from a position given by hand instead of the
     * coarse stage. Rivals are looked for within LOCAL_MM of that position;
     * the acceptance gates are those of {@link #match}.
     */
    static Seam refine(MatchImage upper, MatchImage lower, Band band, Rigid start) {
        List<String> fail = new ArrayList<>();
        List<String> check = new ArrayList<>();
        check.add("refined by the automatic match from a position set by hand");
        // The hand-set start is always the chosen fit; other candidates can only raise a rival
        // failure, never replace it.
        Fine chosen = fine(upper, lower, band, start);
        int rivalPoints = 0;
        boolean rival = false;
        // Rival candidates come from rough cells within LOCAL_MM of the start on each axis.
        for (Coarse c : coarsePeaks(upper, lower, band, CANDIDATES, start, LOCAL_MM)) {
            Fine f = fine(upper, lower, band, Rigid.shift(c.dx, c.dy));
            if (f.inliers.size() < 2
                    || differs(chosen.fit, f.fit, upper, lower) <= RIVAL_MM) {
                continue;
            }
            rivalPoints = Math.max(rivalPoints, f.inliers.size());
            rival |= f.inliers.size() >= Math.max(MIN_INLIERS,
                    Math.ceil(RIVAL_SHARE * chosen.inliers.size()));
        }
        if (rival) {
            fail.add(String.format(Locale.ROOT, "another position within %.0f mm of the one set by hand matches almost as well "
                    + "(%d agreeing points there against %d here): "
                    + "a repeating pattern, or two layers at different depths; "
                    + "check which structure is lined up",
                    LOCAL_MM, rivalPoints, chosen.inliers.size()));
        }
        // No rough uniqueness exists here, so NaN is carried.
        return judge(upper, lower, band, chosen, start, Double.NaN, fail, check,
                Seam.Method.SEMI_AUTOMATIC);
    }

    /**
     * The shared tail of {@link #match} and {@link #refine}: the remaining
     * plausibility measures, the acceptance gates and the outcome. A refused
     * fit is placed by shift only, at the matched points or at {@code rough}.
     */
    private static Seam judge(MatchImage upper, MatchImage lower, Band band,
            Fine chosen, Rigid rough, double uniqueness, List<String> fail, List<String> check,
            Seam.Method method) {
        // Edges in one direction only leave the shift along them undetermined.
        double edgeRatio = edgeRatio(upper.coarse(), chosen.start, lower, band);
        // Below MIN_EDGE_RATIO, fewer than 12 inliers fail the match; 12 or more only add a check
        // note.
        if (edgeRatio < MIN_EDGE_RATIO) {
            (chosen.inliers.size() < 12 ? fail : check).add(
                    "the overlap has edges in one direction only (straight shaft or ruler): "
                    + "the shift along the bone is "
                    + (chosen.inliers.size() < 12
                            ? "not determined. Pick matching points on something that is not "
                                    + "a straight line: a ruler numeral, a nutrient foramen, the "
                                    + "other leg, a skin crease"
                            : "fixed only by the %d matched points; inspect the overlap".formatted(
                                    chosen.inliers.size())));
        }

        List<Rigid.Pair> pairs;
        double[] extent = new double[2];
        List<Rigid.Pair> inliers;
        Rigid fit;
        double rms;
        double[] sigma;
        double scale;
        List<Rigid.Pair> heldPairs;
        double holdout;
        double quarterHeld;
        double worstHeld;
        pairs = chosen.pairs;
        heldPairs = chosen.heldPairs;
        // Under two pairs no fit exists. The seam is placed at rough: the level-shifted rough
        // position in match, or the hand-set start in refine. It keeps the uniqueness and carries
        // no pairs.
        if (pairs.size() < 2) {
            fail.add("too few matching points on structure in the overlap");
            Seam f = Seam.failed(rough, method, fail);
            return new Seam(rough, f.method(), f.status(), f.rmsMm(),
                    f.rotationSigmaDeg(), f.shiftSigmaMm(), f.scale(), uniqueness, f.holdoutMm(),
                    List.of(), fail);
        }
        inliers = chosen.inliers;
            fit = chosen.fit;
            rms = fit.rms(inliers);
            sigma = Rigid.uncertainty(fit, inliers);
            scale = Rigid.similarityScale(inliers);
            double[] heldRes = heldPairs.stream().mapToDouble(fit::residual).sorted().toArray();
            // Median and upper-quarter residuals by index on the sorted array. For example, [0.5,
            // 1, 1.5, 5] gives a median of 1.5 (index 2) and an upper quarter of 5 (index 3). The
            // 5 exceeds 2 × MAX_HOLDOUT_MM and fails the fit. NaN appears only when no held pair
            // matched, which the MIN_HELD gate already fails.
            holdout = heldRes.length == 0 ? Double.NaN : heldRes[heldRes.length / 2];
            quarterHeld = heldRes.length == 0 ? Double.NaN
                    : heldRes[3 * heldRes.length / 4];
            worstHeld = heldRes.length == 0 ? Double.NaN : heldRes[heldRes.length - 1];

            extent[0] = pairs.stream().mapToDouble(Rigid.Pair::tx).min().orElse(0);
            extent[1] = pairs.stream().mapToDouble(Rigid.Pair::tx).max().orElse(0);
        // Floor keeps the division in the thirds computation finite when all pairs share one x.
        double width = Math.max(1e-6, extent[1] - extent[0]);
        double lo = inliers.stream().mapToDouble(Rigid.Pair::tx).min().orElse(0);
        double hi = inliers.stream().mapToDouble(Rigid.Pair::tx).max().orElse(0);
        // Counts how many thirds of the matched-point extent (taken from all pairs, not just
        // inliers) hold an inlier. For example, extent 0..90 mm with inliers at x 10, 20, 70 mm
        // gives thirds 0, 0, 2, so 2 distinct thirds. The spread test then passes: 60 mm ≥ 0.4 ×
        // 90 mm, and 60 mm ≥ MIN_SPREAD_MM.
        long thirds = inliers.stream().mapToInt(q -> (int) Math.min(REGIONS - 1,
                Math.max(0, (q.tx() - extent[0]) * REGIONS / width))).distinct().count();
        if (inliers.size() < MIN_INLIERS) {
            fail.add("only %d matching points agree (at least %d needed)".formatted(
                    inliers.size(), MIN_INLIERS));
        }
        if (rms > MAX_RMS_MM) {
            fail.add(String.format(java.util.Locale.ROOT, "residual %.2f mm is too large", rms));
        }
        if (Math.abs(fit.degrees()) > MAX_ROTATION_DEG) {
            fail.add(String.format(java.util.Locale.ROOT,
                    "rotation %.1f deg is more than a film can turn", fit.degrees()));
        }
        double spanY = inliers.stream().mapToDouble(Rigid.Pair::ty).max().orElse(0)
                - inliers.stream().mapToDouble(Rigid.Pair::ty).min().orElse(0);
        if (hi - lo < MIN_SPREAD * width || thirds < REGIONS - 1
                || Math.max(hi - lo, spanY) < MIN_SPREAD_MM) {
            fail.add("the matching points cluster in one place of the overlap: "
                    + "they do not fix the rotation; pick matching points spread across it");
        }
        // Written as a negated "<=" so that a NaN uncertainty also fails.
        if (!(sigma[0] <= MAX_ROTATION_SIGMA_DEG)) {
            fail.add(String.format(java.util.Locale.ROOT,
                    "the rotation is uncertain by %.2f deg (at most %.2f allowed)", sigma[0],
                    MAX_ROTATION_SIGMA_DEG));
        }
        if (heldPairs.size() < MIN_HELD) {
            fail.add("only %d held-back points could be matched "
                    .formatted(heldPairs.size())
                    + "(at least %d needed to check the fit)".formatted(MIN_HELD));
        } else if (holdout > MAX_HOLDOUT_MM || quarterHeld > 2 * MAX_HOLDOUT_MM) {
            fail.add(String.format(java.util.Locale.ROOT,
                    "the %d held-back points disagree with the fit (median %.1f mm, "
                    + "upper quarter %.1f mm, worst %.1f mm; at most %.0f and %.0f mm)",
                    heldPairs.size(), holdout, quarterHeld, worstHeld, MAX_HOLDOUT_MM, 2 * MAX_HOLDOUT_MM));
        } else {
            check.add(String.format(java.util.Locale.ROOT,
                    "%d held-back points agree with the fit (median %.1f mm, "
                    + "upper quarter %.1f mm, worst %.1f mm)",
                    heldPairs.size(), holdout, quarterHeld, worstHeld));
        }
        // The left and right parts of the matched points must share one seam.
        String halves = halvesDisagree(upper, band, fit, inliers);
            if (halves != null) {
                fail.add(halves);
            }

            if (Math.abs(scale - 1) > SCALE_TOLERANCE) {
                check.add(String.format(java.util.Locale.ROOT,
                        "the pieces look %.1f %% different in scale: magnification differs, "
                                + "or the match is wrong; the scale is not applied",
                        (scale - 1) * 100));
            }

        check.add("automatic match, not reviewed: inspect the overlap");
        check.add("ruler and skin are not yet excluded from the match automatically");
        boolean failed = !fail.isEmpty();
        if (failed) {
            // A refused fit keeps no rotation: it is placed by shift only, at
            // the mean shift of the matched points when there are enough of
            // them in an automatic match, otherwise at the rough position.
            boolean onPoints = method == Seam.Method.AUTOMATIC && inliers.size() >= MIN_INLIERS;
            // Only an automatic match with at least MIN_INLIERS inliers is placed at their mean
            // shift. Refine, or too few points, uses rough.
            Rigid placed = onPoints ? meanShift(inliers) : rough;
            // Inserted at index 0 so the placement note leads the check notes; fail reasons still
            // come first in the result.
            check.add(0, String.format(java.util.Locale.ROOT,
                    "placed at the %s (shift %.1f, %.1f mm, rotation %.2f deg) " +
                    "without the failed fit (%d points, rotation %.2f deg, residual %.2f mm): a match " +
                    "the gates refuse keeps no fitted rotation",
                    onPoints ? "average shift of the matched points"
                        : method == Seam.Method.AUTOMATIC
                            ? "rough position refined by shift only"
                            : "position set by hand",
                    placed.tx(), placed.ty(), placed.degrees(),
                    inliers.size(), fit.degrees(), rms));
            // The refused fit's rotation, RMS, sigmas and scale are dropped, but the holdout and
            // inliers stay in the seam.
            fit = placed;
            rms = Double.NaN;
            sigma = new double[] {Double.NaN, Double.NaN};
            scale = Double.NaN;
        }
        // Reason order: every fail reason, then every check note.
        List<String> reasons = new ArrayList<>(fail);
        reasons.addAll(check);
        return new Seam(fit, method, failed ? Seam.Status.FAILED : Seam.Status.CHECK,
                rms, sigma[0], sigma[1], scale, uniqueness, holdout, inliers, reasons);
    }

    /**
     * Splits the matched points into a left and a right group (at the widest
     * gap when it is at least SIDE_GAP_MM, otherwise at the image middle) and
     * tests whether both groups share one seam. Returns the reason when they
     * do not, otherwise null. Only applies to bands that cross the middle.
     */
    static String halvesDisagree(MatchImage upper, Band band, Rigid fit, List<Rigid.Pair> inliers) {
        // Of the three named bands only WHOLE crosses 0.5 strictly, so LEFT_HALF and RIGHT_HALF
        // never get this test.
        if (band.from() >= 0.5 || band.to() <= 0.5 || inliers.size() < 4) {
            return null;
        }
        double[] xs = inliers.stream().mapToDouble(Rigid.Pair::tx).sorted().toArray();
        double gap = 0;
        double split = upper.widthMm() / 2;
        for (int i = 1; i < xs.length; i++) {
            if (xs[i] - xs[i - 1] > gap) {
                gap = xs[i] - xs[i - 1];
            }
        }
        // A gap of at least SIDE_GAP_MM splits at its midpoint; otherwise the split stays at half
        // the upper image width. Exact equality is used to find the gap again, since it is the
        // same subtraction on the same values.
        boolean separate = gap >= SIDE_GAP_MM;
        if (separate) {
            for (int i = 1; i < xs.length; i++) {
                if (xs[i] - xs[i - 1] == gap) {
                    split = (xs[i] + xs[i - 1]) / 2;
                    break;
                }
            }
        }
        double at = split;
        List<Rigid.Pair> left = inliers.stream().filter(q -> q.tx() < at).toList();
        List<Rigid.Pair> right = inliers.stream().filter(q -> q.tx() >= at).toList();
        // Each side needs two points to be tested at all; each needs MIN_INLIERS to be fitted on
        // its own.
        if (left.size() < 2 || right.size() < 2) {
            return null;
        }
        Rigid[] own = new Rigid[2];
        boolean[] fixed = new boolean[2];
        // A side fitted on its own whose well-fixed rotation departs from the
        // whole fit by more than the limit and three of its sigmas; the worst
        // such side is reported.
        String worst = null;
        double worstDeg = MAX_LEG_DISAGREE_DEG;
        for (int s = 0; s < 2; s++) {
            List<Rigid.Pair> part = s == 0 ? left : right;
            if (part.size() >= MIN_INLIERS) {
                own[s] = Rigid.fit(part);
                double sigma = Rigid.uncertainty(own[s], part)[0];
                fixed[s] = sigma <= MAX_ROTATION_SIGMA_DEG;
                double deg = Math.abs(own[s].degrees() - fit.degrees());
                // worstDeg starts at MAX_LEG_DISAGREE_DEG, so a side is reported only past both
                // that and 3σ. For example, σ 0.1 deg needs more than 0.3 deg, and σ 0.15 deg
                // needs more than 0.45 deg. A second side must also exceed the first one's
                // departure.
                if (fixed[s] && deg > Math.max(worstDeg, 3 * sigma)) {
                    worstDeg = deg;
                    worst = String.format(Locale.ROOT, "the %d matched points on the %s side of the image, fitted "
                            + "on their own, turn %.2f deg where "
                            + "the fit of all %d points turns %.2f deg: the two sides do "
                            + "not share one seam (two legs that moved differently between "
                            + "the exposures, parallax). Choose one target leg and match on "
                            + "its half of the image", part.size(), s == 0 ? "left" : "right",
                            own[s].degrees(), inliers.size(), fit.degrees());
                }
            }
        }
        if (worst != null) {
            return worst;
        }
        // The seam of a well-fixed side must put the other side's points where
        // they were matched, within a floor plus its rotation uncertainty
        // times the lever between the two groups.
        for (int s = 0; s < 2; s++) {
            if (!fixed[s]) {
                continue;
            }
            List<Rigid.Pair> mine = s == 0 ? left : right;
            List<Rigid.Pair> others = s == 0 ? right : left;
            double ox = others.stream().mapToDouble(Rigid.Pair::fx).average().orElse(0);
            double oy = others.stream().mapToDouble(Rigid.Pair::fy).average().orElse(0);
            double tx = others.stream().mapToDouble(Rigid.Pair::tx).average().orElse(0);
            double ty = others.stream().mapToDouble(Rigid.Pair::ty).average().orElse(0);
            double mx = mine.stream().mapToDouble(Rigid.Pair::fx).average().orElse(0);
            double my = mine.stream().mapToDouble(Rigid.Pair::fy).average().orElse(0);
            // fx/fy are the lower-image positions and tx/ty the upper ones (matchPatch builds
            // pairs in that order). Applying a side's seam to the other side's mean lower point
            // should therefore land on their mean upper point.
            double[] put = own[s].apply(ox, oy);
            double off = Math.hypot(put[0] - tx, put[1] - ty);
            double lever = Math.hypot(ox - mx, oy - my);
            // The rotation sigma is converted to radians so that sigma × lever is a distance. For
            // example, 0.1 deg is 0.001745 rad; over a 100 mm lever the limit becomes 1.5 + 3 ×
            // 0.1745 ≈ 2.02 mm.
            double sigma = Math.toRadians(Rigid.uncertainty(own[s], mine)[0]);
            if (off > MAX_LEG_DISAGREE_MM + 3 * sigma * lever) {
                return String.format(Locale.ROOT, "the %d matched points on the %s side of the image lie %.1f mm from where the seam of "
                        + "the %d points on the %s side puts them: the "
                        + "two sides do not share one seam (two legs that moved "
                        + "differently between the exposures, parallax). Choose "
                        + "one target leg and match on its half of the image", others.size(),
                        s == 0 ? "right" : "left", off, mine.size(),
                        s == 0 ? "left" : "right");
            }
        }
        // Both sides fixed: their own seams must put the centre of the matched
        // points at the same place.
        if (fixed[0] && fixed[1]) {
            // Both sides' seams are compared at the mean lower position of all inliers.
            double fx = inliers.stream().mapToDouble(Rigid.Pair::fx).average().orElse(0);
            double fy = inliers.stream().mapToDouble(Rigid.Pair::fy).average().orElse(0);
            double[] a = own[0].apply(fx, fy);
            double[] b = own[1].apply(fx, fy);
            double mm = Math.hypot(a[0] - b[0], a[1] - b[1]);
            if (mm > MAX_LEG_DISAGREE_MM) {
                return String.format(Locale.ROOT, "the matched points on the left and on the right side of the image, "
                        + "fitted one side at a time, put the middle of the overlap %.1f mm apart: "
                        + "the two sides do not share one seam (two legs that moved differently between "
                        + "the exposures, parallax). Choose one target leg and match on its half of the image",
                        mm);
            }
        }
        // Two separate groups, neither fixing a rotation: a turn of the whole
        // fit rests only on their difference and cannot be trusted.
        if (separate && !fixed[0] && !fixed[1]
                && Math.abs(fit.degrees()) > MAX_LEG_DISAGREE_DEG) {
            return String.format(Locale.ROOT, "the rotation of %.2f deg rests only on the difference between two " + "separate groups of matched points (%d on the left, %d "
                    + "on the right, %.0f mm apart), and neither group fixes a " + "rotation on its own: a film that turned cannot be told " + "from two legs that moved differently between the exposures (parallax), "
                    + "so the two sides do not share one seam that is known. " + "Choose one target leg and match on its half of the image, or "
                    + "pick matching points", fit.degrees(), left.size(), right.size(), gap);
        }
        return null;
    }

    /** Shift-only placement: the mean offset of the pairs, no rotation. */
    static Rigid meanShift(List<Rigid.Pair> pairs) {
        double dx = 0;
        double dy = 0;
        for (Rigid.Pair q : pairs) {
            dx += q.tx() - q.fx();
            dy += q.ty() - q.fy();
        }
        return Rigid.shift(dx / pairs.size(), dy / pairs.size());
    }

    /**
     * Matches the whole width and each half of the image on its own; the two
     * halves must agree for the whole-width match to be kept.
     */
    static Seam matchBothLegs(MatchImage upper, MatchImage lower) {
        return bothLegs(upper, lower,
                match(upper, lower, Band.WHOLE),
                match(upper, lower, Band.LEFT_HALF),
                match(upper, lower, Band.RIGHT_HALF),
                ", or line the seam up by hand");
    }

    /** {@link #matchBothLegs} from a position set by hand. */
    static Seam refineBothLegs(MatchImage upper, MatchImage lower, Rigid start) {
        Seam judged = bothLegs(upper, lower,
                refine(upper, lower, Band.WHOLE, start),
                refine(upper, lower, Band.LEFT_HALF, start),
                refine(upper, lower, Band.RIGHT_HALF, start),
                ", or fit matching points picked on both legs");
        // The fallback keeps the uniqueness and reasons, but drops measures and pairs that
        // belonged to the refused transform.
        if (judged.status() == Seam.Status.FAILED
                && !judged.transform().equals(start)) {
            // A refused refinement falls back to the position set by hand.
            return new Seam(start, judged.method(), Seam.Status.FAILED,
                    Double.NaN, Double.NaN, Double.NaN, Double.NaN,
                    judged.uniqueness(), Double.NaN, List.of(), judged.reasons());
        }
        return judged;
    }

    private static Seam bothLegs(MatchImage upper, MatchImage lower,
            Seam whole, Seam left, Seam right, String otherwise) {
        // A failed leg fails the whole result without comparing the legs, whatever the whole-width
        // status.
        if (left.status() == Seam.Status.FAILED || right.status() == Seam.Status.FAILED) {
            return withReason(whole, Seam.Status.FAILED,
                    "the legs could not be matched one at a time to check that "
                    + "they agree: %s leg failed; ".formatted(
                            left.status() == Seam.Status.FAILED ? "the left" : "the right")
                    + "choose one target leg and match on its half of the image" + otherwise);
        }
        // The two leg fits are compared at the centre of the overlap, taken
        // from the whole-width match when it passed.
        Rigid base = whole.status() == Seam.Status.CHECK
                ? whole.transform() : left.transform();
        // The box comes from the whole-width transform when it passed, otherwise from the left
        // leg.
        double[] box = overlap(upper.widthMm(), upper.heightMm(), base, lower);
        // The centre of the overlap box in upper mm is taken back to lower coordinates. Each leg's
        // transform then maps that same lower point, so the legs are compared at one physical
        // spot.
        double[] q = base.inverse().apply((box[0] + box[2]) / 2, (box[1] + box[3]) / 2);
        double[] a = left.transform().apply(q[0], q[1]);
        double[] b = right.transform().apply(q[0], q[1]);
        double mm = Math.hypot(a[0] - b[0], a[1] - b[1]);
        double deg = Math.abs(left.transform().degrees() - right.transform().degrees());
        String words = String.format(Locale.ROOT, "the left and right legs, matched one at a time, differ by " +
                "%.1f mm and %.2f deg", mm, deg);
        // Either limit alone refuses the whole-width seam, even a CHECK one.
        if (mm > MAX_LEG_DISAGREE_MM || deg > MAX_LEG_DISAGREE_DEG) {
            return refused(whole, words + ": parallax or movement between the exposures. "
                    + "Choose one target leg and match on its half of the image");
        }
        if (whole.status() == Seam.Status.CHECK) {
            return withReason(whole, Seam.Status.CHECK,
                    words + ", within the limits");
        }
        return refused(whole, words + ", within the limits, but the match on the whole width failed; "
                + "choose one target leg and match on its half of the image" + otherwise);
    }

    /**
     * A manual seam for target leg Both: every pair on one half of the image
     * fails it; the seam keeps its fit so its numbers stay visible.
     */
    static Seam manualBothLegs(List<Rigid.Pair> pairs, double upperWidthMm) {
        Seam seam = manual(pairs);
        // Side is decided by the upper x against half of upperWidthMm; a point exactly on the
        // middle counts as right.
        long onLeft = pairs.stream().filter(p -> p.tx() < upperWidthMm / 2).count();
        // manual already handles an empty list, so its seam is returned as it is.
        if (pairs.isEmpty()) {
            return seam;
        }
        // Mixed sides add a note only to a passing seam; a failed one is returned unchanged.
        if (onLeft != 0 && onLeft != pairs.size()) {
            return seam.status() == Seam.Status.CHECK
                    ? withReason(seam, Seam.Status.CHECK, "the point pairs lie on both legs")
                    : seam;
        }
        return withReason(seam, Seam.Status.FAILED,
                "target leg Both, but every point pair is on the %s half of the image: ".formatted(
                        onLeft == 0 ? "right" : "left")
                + "pick at least one pair on the other leg too, so that both legs are "
                + "held to one seam; or choose one target leg");
    }

    /** Refuses a seam: a failed one gains the reason, a passed one is failed
     *  and placed by shift only. */
    private static Seam refused(Seam whole, String reason) {
        // An already failed seam keeps its transform and only gains the reason in front.
        if (whole.status() == Seam.Status.FAILED) {
            return withReason(whole, Seam.Status.FAILED, reason);
        }
        // The shift-only survivor of a CHECK keeps its measured shift:
        // the refusal retracts the rotation and claims nothing else.
        Rigid placed = whole.pairs().isEmpty()
                ? Rigid.shift(whole.transform().tx(), whole.transform().ty())
                : meanShift(whole.pairs());
        // A CHECK seam becomes FAILED at the mean shift of its pairs, or at its own translation
        // when it has none. The rotation is always zero here, as the note states.
        List<String> reasons = new ArrayList<>();
        reasons.add(reason);
        reasons.add(String.format(java.util.Locale.ROOT,
                "placed at the average shift of the matched points (shift %.1f, %.1f mm, " +
                "rotation 0.00 deg) without the refused fit (%d points, rotation %.2f deg, " +
                "residual %.2f mm): a match the gates refuse keeps no fitted rotation",
                placed.tx(), placed.ty(), whole.pairs().size(),
                whole.transform().degrees(), whole.rmsMm()));
        reasons.addAll(whole.reasons());
        return new Seam(placed, whole.method(), Seam.Status.FAILED,
                Double.NaN, Double.NaN, Double.NaN, Double.NaN,
                whole.uniqueness(), whole.holdoutMm(), whole.pairs(), reasons);
    }

    private static Seam withReason(Seam s, Seam.Status status, String reason) {
        List<String> reasons = new ArrayList<>();
        // The new reason goes in front of the existing ones.
        reasons.add(reason);
        reasons.addAll(s.reasons());
        return new Seam(s.transform(), s.method(), status, s.rmsMm(),
                s.rotationSigmaDeg(), s.shiftSigmaMm(), s.scale(), s.uniqueness(), s.holdoutMm(),
                s.pairs(), reasons);
    }

    /**
     * A seam made of point pairs the operator chose on both pieces. With
     * three or more pairs spread across the overlap, each pair is checked
     * against the rigid fit of all the others (leave-one-out).
     */
    static Seam manual(List<Rigid.Pair> pairs) {
        if (pairs.isEmpty()) {
            return Seam.failed(Rigid.IDENTITY, Seam.Method.MANUAL, List.of("no point pairs picked"));
        }
        Rigid fit = Rigid.fit(pairs);
        List<String> reasons = new ArrayList<>();
        Seam.Status status = Seam.Status.CHECK;
        double spread = pairs.stream().mapToDouble(Rigid.Pair::tx).max().orElse(0)
                - pairs.stream().mapToDouble(Rigid.Pair::tx).min().orElse(0);
        if (pairs.size() < 3) {
            status = Seam.Status.FAILED;
            reasons.add("manual seam with %d point pairs, unconfirmed: three or more agreeing pairs on bone,".formatted(
                    pairs.size()) + " spread across the overlap, are needed for a left-out check");
        } else if (spread < MIN_MANUAL_SPREAD_MM) {
            status = Seam.Status.FAILED;
            reasons.add(String.format(java.util.Locale.ROOT,
                    "the point pairs lie within %.0f mm of each other: spread them at least %.0f mm across the overlap "
                            + "so they fix the rotation",
                    spread, MIN_MANUAL_SPREAD_MM));
        } else {
            double worst = 0;
            // Leave-one-out: each pair is measured against the fit of all the others. With three
            // pairs, each check uses a two-pair fit.
            for (int i = 0; i < pairs.size(); i++) {
                List<Rigid.Pair> others = new ArrayList<>(pairs);
                Rigid.Pair left = others.remove(i);
                worst = Math.max(worst, Rigid.fit(others).residual(left));
            }
            if (worst > MAX_HOLDOUT_MM) {
                status = Seam.Status.FAILED;
                reasons.add(String.format(java.util.Locale.ROOT,
                        "a point pair disagrees with the fit of the others by %.1f mm: check the points", worst));
            } else {
                reasons.add(String.format(java.util.Locale.ROOT,
                        "each point pair agrees with the fit of the others within %.1f mm", worst));
            }
        }
        // The rotation gate applies whatever the count and spread gates decided.
        if (Math.abs(fit.degrees()) > MAX_ROTATION_DEG) {
            status = Seam.Status.FAILED;
            reasons.add(String.format(java.util.Locale.ROOT,
                    "rotation %.1f deg is more than a film can turn", fit.degrees()));
        }
        reasons.add("manual seam, not reviewed: inspect the overlap");
        // rms and scale are NaN for a single pair; the sigmas are whatever Rigid.uncertainty gives
        // for that count.
        double[] sigma = Rigid.uncertainty(fit, pairs);
        return new Seam(fit, Seam.Method.MANUAL, status,
                pairs.size() >= 2 ? fit.rms(pairs) : Double.NaN,
                sigma[0], sigma[1],
                pairs.size() >= 2 ? Rigid.similarityScale(pairs) : Double.NaN,
                Double.NaN, Double.NaN, pairs, reasons);
    }

    /** Everything downstream of one rough position, so alternatives are judged on what they measure. */
    private record Fine(Rigid start, List<Rigid.Pair> pairs, List<Rigid.Pair> heldPairs,
            List<Rigid.Pair> inliers, Rigid fit) {
        double rms() {
            return inliers.size() < 2 ? Double.POSITIVE_INFINITY : fit.rms(inliers);
        }
    }

    /** One refinement pass: patch matching, held-out split, RANSAC, re-match. */
    private static Fine fine(MatchImage upper, MatchImage lower, Band band, Rigid start) {
        // Order matters: holdOut removes held and overlapping patches from the list before it is
        // matched.
        List<Patch> patches = patches(upper, lower, start, band, new double[2]);
        List<Patch> held = holdOut(patches);
        List<Rigid.Pair> pairs = matchAll(patches, upper, lower, start);
        if (pairs.size() < 2) {
            // Under two pairs, RANSAC is not run: inliers are empty and the fit stays at start.
            return new Fine(start, pairs, matchAll(held, upper, lower, start), List.of(), start);
        }
        List<Rigid.Pair> inliers = ransac(pairs);
        Rigid fit = Rigid.fit(inliers);
        List<Rigid.Pair> again = matchAll(patches, upper, lower, fit);
        if (again.size() >= 2) {
            List<Rigid.Pair> in2 = ransac(again);
            // The re-match from the fit is kept only if it gives at least as many inliers.
            if (in2.size() >= inliers.size()) {
                pairs = again;
                inliers = in2;
                fit = Rigid.fit(in2);
            }
        }
        // Held patches are matched from the final fit, so the holdout tests that fit.
        return new Fine(start, pairs, matchAll(held, upper, lower, fit), inliers, fit);
    }

    /** How far apart two fits put the overlap centre (mm): the rival test. */
    private static double differs(Rigid a, Rigid b, MatchImage upper, MatchImage lower) {
        double[] box = overlap(upper.widthMm(), upper.heightMm(), a, lower);
        // The overlap centre of a is taken into lower coordinates, and both fits map that one
        // point.
        double[] q = a.inverse().apply((box[0] + box[2]) / 2, (box[1] + box[3]) / 2);
        double[] pa = a.apply(q[0], q[1]);
        double[] pb = b.apply(q[0], q[1]);
        return Math.hypot(pa[0] - pb[0], pa[1] - pb[1]);
    }

    /** Coarse translation in mm (lower relative to upper), plus peak sharpness. */
    record Coarse(double dx, double dy, double score, double uniqueness,
            double slideXMm, double slideYMm) {
    }

    static Coarse coarse(MatchImage upper, MatchImage lower, Band band) {
        List<Coarse> peaks = coarsePeaks(upper, lower, band, 1);
        return peaks.isEmpty() ? null : peaks.get(0);
    }

    static List<Coarse> coarsePeaks(MatchImage upper, MatchImage lower, Band band, int k) {
        return coarsePeaks(upper, lower, band, k, null, 0);
    }

    /**
     * Up to {@code k} coarse peaks, best first. The best carries the
     * uniqueness ratio (best over the runner-up outside its neighbourhood)
     * and how far it slides within SLIDE_SCORE; later candidates are the best
     * positive cells outside the earlier ones' neighbourhoods. With a centre
     * {@code near}, only cells within {@code radiusMm} of it are searched.
     */
    static List<Coarse> coarsePeaks(MatchImage upper, MatchImage lower, Band band,
            int k, Rigid near, double radiusMm) {
        List<Coarse> out = new ArrayList<>();
        Gray u = upper.coarseGrad();
        Gray l = lower.coarseGrad();
        // Cell size in mm assumed for the coarse gradient images; the offsets and slides below are
        // in these cells.
        double g = 2.0;
        double maxOverlap = MAX_OVERLAP_FRACTION
                * Math.min(upper.heightMm(), lower.heightMm());
        // Vertical offsets in cells keep the overlap between MIN_OVERLAP_MM and maxOverlap. For
        // example, upper 300 mm and lower 280 mm give maxOverlap 238 mm, oyMin = ceil(62/2) = 31,
        // oyMax = floor(285/2) = 142, so 112 rows. oxMax = 20 gives 41 columns.
        int oyMin = (int) Math.ceil((u.heightMm() - maxOverlap) / g);
        int oyMax = (int) Math.floor((u.heightMm() - MIN_OVERLAP_MM) / g);
        int oxMax = (int) Math.round(MAX_SIDE_SHIFT_MM / g);
        // An upper image shorter than MIN_OVERLAP_MM plus the searchable range leaves no offset
        // and no peak.
        if (oyMax < oyMin) {
            return out;
        }
        int nx = 2 * oxMax + 1;
        int ny = oyMax - oyMin + 1;
        double[] map = new double[nx * ny];
        Arrays.fill(map, Double.NEGATIVE_INFINITY);
        for (int j = 0; j < ny; j++) {
            for (int i = 0; i < nx; i++) {
                // The near window is a square of ±radiusMm on the cell's mm offset, not a circle.
                // Cells outside it stay at negative infinity.
                if (near != null
                        && (Math.abs((i - oxMax) * g - near.tx()) > radiusMm
                                || Math.abs((j + oyMin) * g - near.ty()) > radiusMm)) {
                    continue;
                }
                map[j * nx + i] = ncc(u, l, i - oxMax, j + oyMin, band);
            }
        }
        int best = argmax(map);
        if (best < 0 || map[best] == Double.NEGATIVE_INFINITY) {
            return out;
        }
        int bx = best % nx;
        int by = best / nx;
        // Neighbourhood radius (cells) around a peak.
        int r = 4;
        double second = Double.NEGATIVE_INFINITY;
        for (int j = 0; j < ny; j++) {
            for (int i = 0; i < nx; i++) {
                if (Math.max(Math.abs(i - bx), Math.abs(j - by)) > r) {
                    second = Math.max(second, map[j * nx + i]);
                }
            }
        }
        // The runner-up is the best cell more than r = 4 cells (8 mm) from the peak in either
        // axis. For example, 0.6 against 0.5 gives 1.2, which passes MIN_UNIQUENESS. A runner-up
        // that is negative infinity counts as non-positive.
        double score = map[best];
        // A non-positive best gives 0; a non-positive runner-up gives infinity.
        double uniqueness = score <= 0 ? 0.0
                : second <= 0 ? Double.POSITIVE_INFINITY
                : score / Math.max(second, 1e-6);
        // Slides are the longer run in either direction, converted to mm. For example, 3 cells
        // within SLIDE_SCORE give 6 mm, more than the 4 mm that match flags.
        int slideX = slide(map, nx, ny, bx, by, 1, 0, score);
        int slideY = slide(map, nx, ny, bx, by, 0, 1, score);
        out.add(new Coarse((bx - oxMax) * g, (by + oyMin) * g, score, uniqueness,
                slideX * g, slideY * g));
        List<int[]> taken = new ArrayList<>();
        taken.add(new int[] {bx, by});
        while (out.size() < k) {
            int pick = -1;
            for (int j = 0; j < ny; j++) {
                for (int i = 0; i < nx; i++) {
                    double v = map[j * nx + i];
                    // Non-positive and unsearched cells are skipped. A strict comparison lets ties
                    // go to the first cell in scan order; cells within r of an earlier pick are
                    // excluded.
                    if (v <= 0 || pick >= 0 && v <= map[pick] || near(taken, i, j, r)) {
                        continue;
                    }
                    pick = j * nx + i;
                }
            }
            if (pick < 0) {
                break;
            }
            int i = pick % nx;
            int j = pick / nx;
            taken.add(new int[] {i, j});
            // Only the first peak carries uniqueness and slides; later candidates get NaN, and
            // match reads these from the first peak only.
            out.add(new Coarse((i - oxMax) * g, (j + oyMin) * g, map[pick],
                    Double.NaN, Double.NaN, Double.NaN));
        }
        return out;
    }

    private static boolean near(List<int[]> taken, int i, int j, int r) {
        for (int[] t : taken) {
            if (Math.max(Math.abs(t[0] - i), Math.abs(t[1] - j)) <= r) {
                return true;
            }
        }
        return false;
    }

    /** Run outward from the peak while the score stays within SLIDE_SCORE of it. */
    private static int slide(double[] map, int nx, int ny, int bx, int by,
            int sx, int sy, double top) {
        int far = 0;
        for (int dir = -1; dir <= 1; dir += 2) {
            int k = 1;
            while (true) {
                int i = bx + dir * k * sx;
                int j = by + dir * k * sy;
                if (i < 0 || j < 0 || i >= nx || j >= ny
                        || map[j * nx + i] < top - SLIDE_SCORE) {
                    break;
                }
                k++;
            }
            far = Math.max(far, k - 1);
        }
        return far;
    }

    /** Normalized cross-correlation with the overlap clipped to {@code band}. */
    private static double ncc(Gray u, Gray l, int ox, int oy, Band band) {
        // Lower-image columns x whose upper column x + ox lies in both images and inside the
        // band's columns of the upper image.
        int x0 = Math.max(Math.max(0, -ox), (int) Math.ceil(band.from() * u.width()) - ox);
        int x1 = Math.min(Math.min(l.width(), u.width() - ox), (int) Math.floor(band.to() * u.width()) - ox);
        int y0 = Math.max(0, -oy);
        int y1 = Math.min(l.height(), u.height() - oy);
        double sa = 0;
        double sb = 0;
        double saa = 0;
        double sbb = 0;
        double sab = 0;
        int n = 0;
        for (int y = y0; y < y1; y++) {
            // Row offsets in u and l, shared by every x.
            int lu = (y + oy) * u.width() + ox;
            // Index lu + x addresses upper pixel (x + ox, y + oy), and ll + x addresses lower
            // pixel (x, y).
            int ll = y * l.width();
            for (int x = x0; x < x1; x++) {
                float a = u.data()[lu + x];
                float b = l.data()[ll + x];
                if (!Float.isNaN(a) && !Float.isNaN(b)) {
                    sa += a;
                    sb += b;
                    saa += a * a;
                    sbb += b * b;
                    sab += a * b;
                    n++;
                }
            }
        }
        // Too few valid cell pairs or a flat side gives negative infinity, so argmax prefers any
        // real score.
        if (n < MIN_COARSE_CELLS) {
            return Double.NEGATIVE_INFINITY;
        }
        double cov = sab - sa * sb / n;
        double va = saa - sa * sa / n;
        double vb = sbb - sb * sb / n;
        if (va <= 1e-12 || vb <= 1e-12) {
            return Double.NEGATIVE_INFINITY;
        }
        return cov / Math.sqrt(va * vb);
    }

    /** Edge-direction anisotropy: smaller over larger eigenvalue of the gradient covariance. */
    static double edgeRatio(Gray upperCoarse, Rigid lowerToUpper, MatchImage lower, Band band) {
        // Overlap box in upper-coarse coordinates, clipped to the band horizontally.
        double[] box = bandBox(upperCoarse, lowerToUpper, lower, band);
        Gray[] g = upperCoarse.gradients();
        // Only pixels at least as bright as the overlap's Otsu threshold count.
        double mm0 = upperCoarse.mm();
        // Box mm to coarse cells: start columns are truncated and end columns rounded up.
        double bright = otsu(upperCoarse, (int) (box[0] / mm0), (int) (box[1] / mm0),
                (int) Math.ceil(box[2] / mm0), (int) Math.ceil(box[3] / mm0));
        double sxx = 0;
        double syy = 0;
        double sxy = 0;
        double mm = upperCoarse.mm();
        for (int y = 0; y < upperCoarse.height(); y++) {
            double cy = (y + 0.5) * mm;
            if (cy < box[1] || cy > box[3]) {
                continue;
            }
            for (int x = 0; x < upperCoarse.width(); x++) {
                double cx = (x + 0.5) * mm;
                float gx = g[0].at(x, y);
                float gy = g[1].at(x, y);
                float v = upperCoarse.at(x, y);
                if (cx < box[0] || cx > box[2] || Float.isNaN(gx) || Float.isNaN(gy) || v < bright) {
                    continue;
                }
                sxx += gx * gx;
                syy += gy * gy;
                sxy += gx * gy;
            }
        }
        double[] ev = eigen(sxx, sxy, syy);
        // 0 when there is no gradient energy at all. For example, gradients purely along y give 0,
        // which fails MIN_EDGE_RATIO.
        return ev[0] <= 1e-12 ? 0 : ev[1] / ev[0];
    }

    /** The overlap box of {@code lower} cast into upper mm, [x0,y0,x1,y1]. */
    static double[] overlap(double upperW, double upperH, Rigid lowerToUpper, MatchImage lower) {
        double[] tl = lowerToUpper.apply(0, 0);
        double[] br = lowerToUpper.apply(lower.widthMm(), lower.heightMm());
        // Only the images of the two lower corners (0, 0) and (w, h) bound the box, clipped to the
        // upper image. Without overlap, x0 can exceed x1.
        return new double[] {Math.max(0, Math.min(tl[0], br[0])), Math.max(0, Math.min(tl[1], br[1])),
                Math.min(upperW, Math.max(tl[0], br[0])), Math.min(upperH, Math.max(tl[1], br[1]))};
    }

    /** The overlap box clipped to {@code band} horizontally, in upper mm. */
    static double[] bandBox(Gray upperGrid, Rigid lowerToUpper, MatchImage lower, Band band) {
        double[] box = overlap(upperGrid.widthMm(), upperGrid.heightMm(), lowerToUpper, lower);
        // The band cuts the box horizontally in upper mm.
        box[0] = Math.max(box[0], band.from() * upperGrid.widthMm());
        box[2] = Math.min(box[2], band.to() * upperGrid.widthMm());
        return box;
    }

    /** One structure patch: fine-pixel anchor, strength and spatial region. */
    record Patch(int x, int y, double strength, int region) {
    }

    private static List<Patch> patches(MatchImage upper, MatchImage lower, Rigid start, Band band,
            double[] extent) {
        extent[0] = Double.NaN;
        extent[1] = Double.NaN;
        Gray f = upper.fine();
        double[] box = bandBox(f, start, lower, band);
        double margin = 3; // keep the patches inside the overlap
        int x0 = (int) Math.ceil((box[0] + margin) / f.mm());
        // PATCH is subtracted so a patch starting at x1 or y1 still ends inside the margin.
        int x1 = (int) Math.floor((box[2] - margin) / f.mm()) - PATCH;
        int y0 = (int) Math.ceil((box[1] + margin) / f.mm());
        int y1 = (int) Math.floor((box[3] - margin) / f.mm()) - PATCH;
        if (x1 < x0 || y1 < y0) {
            return new ArrayList<>();
        }
        // Only patches whose mean reaches the overlap's Otsu threshold and
        // whose gradients are not all in one direction are kept.
        double bright = otsu(f, x0, y0, x1 + PATCH, y1 + PATCH);
        Gray[] g = f.gradients();
        List<Patch> out = new ArrayList<>();
        for (int y = y0; y <= y1; y += STEP) {
            for (int x = x0; x <= x1; x += STEP) {
                double[] st = patchStats(f, g, x, y);
                if (st == null || st[0] < bright) {
                    continue;
                }
                double[] ev = eigen(st[1], st[2], st[3]);
                if (ev[0] <= 1e-12 || ev[1] / ev[0] < MIN_PATCH_ISOTROPY) {
                    continue;
                }
                // Strength is the smaller eigenvalue, so a patch strong in one direction only
                // ranks low.
                out.add(new Patch(x, y, ev[1], 0));
            }
        }
        if (out.isEmpty()) {
            return out;
        }
        // Tag each patch with its third of the patch positions along x.
        int[] xs = out.stream().mapToInt(Patch::x).sorted().toArray();
        // Region cuts at the first and second thirds of the sorted x positions. For example, 9
        // patches give cut1 = xs[3] and cut2 = xs[6].
        int cut1 = xs[xs.length / 3];
        int cut2 = xs[Math.min(xs.length - 1, 2 * xs.length / 3)];
        extent[0] = (xs[0] + PATCH / 2.0) * f.mm();
        extent[1] = (xs[xs.length - 1] + PATCH / 2.0) * f.mm();
        out.replaceAll(p -> new Patch(p.x, p.y, p.strength,
                p.x < cut1 ? 0 : p.x < cut2 ? 1 : 2));
        // Strongest first; only the first MAX_PATCHES are kept.
        out.sort(java.util.Comparator.comparingDouble(Patch::strength).reversed());
        return new ArrayList<>(out.subList(0, Math.min(MAX_PATCHES, out.size())));
    }

    /** Mean and gradient covariance sums [mean, sxx, sxy, syy] of one fine-pixel patch. */
    private static double[] patchStats(Gray f, Gray[] g, int px, int py) {
        double mean = 0;
        double sxx = 0;
        double sxy = 0;
        double syy = 0;
        int n = 0;
        for (int y = py; y < py + PATCH; y++) {
            for (int x = px; x < px + PATCH; x++) {
                float v = f.at(x, y);
                float gx = g[0].at(x, y);
                float gy = g[1].at(x, y);
                if (Float.isNaN(v) || Float.isNaN(gx) || Float.isNaN(gy)) {
                    continue;
                }
                mean += v;
                sxx += gx * gx;
                sxy += gx * gy;
                syy += gy * gy;
                n++;
            }
        }
        // Keep only patches with at least 90 % valid pixels.
        if (n < PATCH * PATCH * 0.9) {
            // PATCH × PATCH is 225, so at least 203 valid pixels are needed.
            return null;
        }
        return new double[] {mean / n, sxx, sxy, syy};
    }

    /** Split off every HOLD_EVERY-th strong patch as a check of the fit. */
    private static List<Patch> holdOut(List<Patch> patches) {
        List<Patch> held = new ArrayList<>();
        // The held-back patches are every tenth from index 5 of the strength-sorted list, so they
        // mix strong and weaker patches: with 300 patches, 30 are held (indices 5, 15, ..., 295).
        // With fewer than 6 patches none are held, and judge then fails on MIN_HELD. The removeIf
        // below also drops each held patch itself (distance 0), so held patches are never matched
        // as anchors.
        for (int i = 5; i < patches.size(); i += HOLD_EVERY) {
            held.add(patches.get(i));
        }
        // Remove any non-held patch that overlaps a held one, so the held set
        // is independent of the anchors the fit is trained on.
        patches.removeIf(p -> held.stream().anyMatch(h ->
                Math.abs(h.x - p.x) < PATCH / 2.0 && Math.abs(h.y - p.y) < PATCH / 2.0));
        return held;
    }

    private static List<Rigid.Pair> matchAll(List<Patch> patches, MatchImage upper, MatchImage lower, Rigid start) {
        Rigid toLower = start.inverse();
        List<Rigid.Pair> pairs = new ArrayList<>();
        for (Patch p : patches) {
            Rigid.Pair pair = matchPatch(p, upper.fine(), lower.fine(), toLower);
            if (pair != null) {
                pairs.add(pair);
            }
        }
        return pairs;
    }

    /** Sub-pixel NCC match of one upper patch in the lower image; null if no coherent peak. */
    private static Rigid.Pair matchPatch(Patch p, Gray u, Gray l, Rigid toLower) {
        double mm = u.mm();
        // Patch centre in upper mm.
        double cux = (p.x + PATCH / 2.0) * mm;
        double cuy = (p.y + PATCH / 2.0) * mm;
        double[] guess = toLower.apply(cux, cuy);
        // Top-left of the lower window whose centre lands on the guessed point.
        int gx = (int) Math.round(guess[0] / mm - PATCH / 2.0);
        int gy = (int) Math.round(guess[1] / mm - PATCH / 2.0);
        int n = 2 * SEARCH + 1;
        double[] score = new double[n * n];
        for (int j = 0; j < n; j++) {
            for (int i = 0; i < n; i++) {
                score[j * n + i] = patchNcc(u, p.x, p.y, l, gx + i - SEARCH, gy + j - SEARCH);
            }
        }
        int best = argmax(score);
        if (best < 0) {
            return null;
        }
        int bi = best % n;
        int bj = best / n;
        // Rejects weak peaks and peaks on the search border, where no parabola can be fitted.
        // Ridge cells are counted below.
        if (score[best] < MIN_PATCH_NCC || bi == 0 || bj == 0 || bi == n - 1 || bj == n - 1) {
            return null;
        }
        // The peak must curve down in both directions, and no cell outside
        // its immediate neighbourhood may come within RIDGE_SCORE of it.
        if (score[best - 1] - 2 * score[best] + score[best + 1] >= 0
                || score[best - n] - 2 * score[best] + score[best + n] >= 0) {
            return null;
        }
        // Any cell more than RIDGE_PX from the peak and within RIDGE_SCORE of it marks a ridge or
        // repeat, and the patch gives no pair.
        int ridge = 0;
        for (int j = 0; j < n; j++) {
            for (int i = 0; i < n; i++) {
                if (Math.max(Math.abs(i - bi), Math.abs(j - bj)) <= RIDGE_PX) {
                    continue;
                }
                if (score[j * n + i] >= score[best] - RIDGE_SCORE) {
                    ridge++;
                }
            }
        }
        if (ridge != 0) {
            return null;
        }
        double sx = bi + parabola(score[best - 1], score[best], score[best + 1]);
        double sy = bj + parabola(score[best - n], score[best], score[best + n]);
        // Converts the sub-cell best offset back to the matched window's centre in lower mm; the
        // window's top-left is gx + sx - SEARCH.
        double lx = (gx + sx - SEARCH + PATCH / 2.0) * mm;
        double ly = (gy + sy - SEARCH + PATCH / 2.0) * mm;
        return new Rigid.Pair(lx, ly, cux, cuy);
    }

    /**
     * NCC of the {@link #PATCH}² patch at upper fine ({@code ux},{@code uy})
     * against the lower window at lower fine ({@code lx},{@code ly}); the
     * window must lie within the lower image.
     */
    private static double patchNcc(Gray u, int ux, int uy, Gray l, int lx, int ly) {
        // A window partly outside the lower image scores negative infinity, so it is never the
        // peak.
        if (lx < 0 || ly < 0 || lx + PATCH > l.width() || ly + PATCH > l.height()) {
            return Double.NEGATIVE_INFINITY;
        }
        double sa = 0;
        double sb = 0;
        double saa = 0;
        double sbb = 0;
        double sab = 0;
        int n = 0;
        for (int y = 0; y < PATCH; y++) {
            int iu = (uy + y) * u.width() + ux;
            int il = (ly + y) * l.width() + lx;
            for (int x = 0; x < PATCH; x++) {
                float a = u.data()[iu + x];
                float b = l.data()[il + x];
                if (Float.isNaN(a) || Float.isNaN(b)) {
                    continue;
                }
                sa += a;
                sb += b;
                saa += a * a;
                sbb += b * b;
                sab += a * b;
                n++;
            }
        }
        // At least 80 % of the 225 pixels, that is 180, must be valid in both.
        if (n < PATCH * PATCH * 0.8) {
            return Double.NEGATIVE_INFINITY;
        }
        double va = saa - sa * sa / n;
        double vb = sbb - sb * sb / n;
        return va <= 1e-12 || vb <= 1e-12 ? Double.NEGATIVE_INFINITY
                : (sab - sa * sb / n) / Math.sqrt(va * vb);
    }

    /**
     * RANSAC rigid fit from samples of two pairs, with a fixed seed so results
     * are reproducible. Samples turning more than 6 deg are skipped; ties in
     * the inlier count go to the lower residual.
     */
    private static List<Rigid.Pair> ransac(List<Rigid.Pair> pairs) {
        // Fixed seed: the same pairs always give the same consensus.
        Random rnd = new Random(42);
        List<Rigid.Pair> best = List.of(pairs.get(0));
        double bestRms = Double.POSITIVE_INFINITY;
        // Sample count is the number of ordered pairs, capped at 500. For example, 10 pairs give
        // 90 samples and 23 pairs give 500 (506 capped).
        int iterations = Math.min(500, pairs.size() * (pairs.size() - 1));
        for (int it = 0; it < iterations; it++) {
            int a = rnd.nextInt(pairs.size());
            // b is drawn from n - 1 values and moved past a, so the two samples are always
            // distinct. With fewer than two pairs, nextInt(0) throws, so callers must pass at
            // least two.
            int b = rnd.nextInt(pairs.size() - 1);
            if (b >= a) b++;
            Rigid r = Rigid.fit(List.of(pairs.get(a), pairs.get(b)));
            if (Math.abs(r.degrees()) > 6) {
                continue;
            }
            List<Rigid.Pair> in = pairs.stream()
                    .filter(p -> r.residual(p) <= INLIER_MM)
                    .toList();
            double rms = in.size() < 2 ? Double.POSITIVE_INFINITY : Rigid.fit(in).rms(in);
            // More inliers wins. On equal counts the lower RMS of the refit wins; samples with
            // fewer than two inliers carry an infinite RMS.
            if (in.size() > best.size() || in.size() == best.size() && rms < bestRms) {
                best = in;
                bestRms = rms;
            }
        }
        // Refit on the consensus, then add any pair now within threshold.
        Rigid refit = Rigid.fit(best);
        List<Rigid.Pair> again = pairs.stream().filter(p -> refit.residual(p) <= INLIER_MM).toList();
        // The widened set replaces the consensus only if it is at least as large.
        return again.size() >= best.size() ? again : best;
    }

    /** Otsu threshold (64 bins) over the rect [x0,x1)x[y0,y1) of {@code f}; NaN skipped. */
    static double otsu(Gray f, int x0, int y0, int x1, int y1) {
        int[] hist = new int[64];
        int n = 0;
        for (int y = y0; y < Math.min(y1, f.height()); y++) {
            for (int x = x0; x < Math.min(x1, f.width()); x++) {
                float v = f.at(x, y);
                if (Float.isNaN(v)) {
                    continue;
                }
                // Values are expected from 0 upward; values of 1 or more fall in the top bin.
                hist[Math.min(63, (int) (v * 64))]++;
                n++;
            }
        }
        // An empty rectangle gives 0, so every value counts as bright.
        if (n == 0) {
            return 0;
        }
        double total = 0;
        for (int i = 0; i < 64; i++) {
            total += i * (double) hist[i];
        }
        double sumB = 0;
        int wB = 0;
        double bestVar = -1;
        int bestT = 0;
        for (int t = 0; t < 64; t++) {
            wB += hist[t];
            if (wB == 0 || wB == n) {
                continue;
            }
            sumB += t * (double) hist[t];
            double mB = sumB / wB;
            double mF = (total - sumB) / (n - wB);
            double between = (double) wB * (n - wB) * (mB - mF) * (mB - mF);
            if (between > bestVar) {
                bestVar = between;
                bestT = t;
            }
        }
        // The threshold is the upper edge of the background bin. For example, bestT = 31 gives
        // 0.5.
        return (bestT + 1) / 64.0;
    }

    /** Larger eigenvalue and the other (>=0) of the 2x2 symmetric matrix [a b;b c]. */
    private static double[] eigen(double a, double b, double c) {
        double tr = a + c;
        double d = Math.sqrt(Math.max(0, (a - c) * (a - c) / 4 + b * b));
        // Returns [larger, smaller]; the smaller is clamped to at least 0 against rounding.
        return new double[] {tr / 2 + d, Math.max(0, tr / 2 - d)};
    }

    /** Sub-grid parabola-fit offset (−0.5..0.5) from three evenly-spaced samples. */
    private static double parabola(double l, double c, double r) {
        // A neighbour at negative infinity, such as a window outside the image, gives no offset.
        if (!Double.isFinite(l) || !Double.isFinite(r)) {
            return 0;
        }
        double den = l - 2 * c + r;
        // A non-negative curvature is no maximum, so no offset is applied.
        if (den >= 0) {
            return 0;
        }
        // The vertex is clamped to half a cell. For example, 0.8, 1.0, 0.9 gives den = -0.3 and an
        // offset of +0.167, toward the right sample.
        return Math.max(-0.5, Math.min(0.5, (l - r) / (2 * den)));
    }

    private static int argmax(double[] v) {
        int best = -1;
        for (int i = 0; i < v.length; i++) {
            // NaN is skipped and negative infinity can win. Ties go to the first index, and -1 is
            // returned only for an empty or all-NaN array.
            if (!Double.isNaN(v[i]) && (best < 0 || v[i] > v[best])) {
                best = i;
            }
        }
        return best;
    }
}
