package com.telrovik.viewer.stitching;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * Image-based matching of one seam.
 *
 * A coarse correlation of the gradient grids finds candidate shifts of the
 * lower picture in the upper one. The fine stage matches small PATCHES of the
 * fine grid around each candidate by normalized cross-correlation with
 * sub-pixel peaks, fits a rigid transform to them with RANSAC, and runs the
 * match a second time at the fitted placement.
 *
 * Every automatic seam is gated: residual, rotation, spread over the overlap,
 * fit of held-back points, agreement of the two image halves, and uncertainty
 * of the rotation. A seam that passes becomes status CHECK and says what to
 * inspect; a seam that fails any gate becomes FAILED and says why.
 */
final class SeamMatcher {

    /**
     * Static methods only.
     */
    private SeamMatcher() {}

    // ------------------------------------------------------------------- public api

    /** Automatic seam for one lower-to-upper shift, checked against the calibration ball. */
    static Seam match(MatchImage upper, MatchImage lower, Band band) {
        return withBall(upper, lower, matchOnStructure(upper, lower, band));
    }

    /**
     * Compares the seam with the round marker seen in both pieces. A failed
     * automatic seam may be placed on the marker when the overlap agrees there
     * at least as well; a passed automatic seam that leaves the marker far
     * apart is refused; otherwise the finding is added as a note.
     */
    static Seam withBall(MatchImage upper, MatchImage lower, Seam seam) {
        // Without a marker seen in both pieces the seam is returned unchanged.
        BallAnchor.Sighting ball = BallAnchor.sighting(upper, lower).orElse(null);
        if (ball == null) return seam;
        double apart = ball.apart(seam.transform());
        Rigid onBall = ball.shift();
        boolean failed = seam.status() == Seam.Status.FAILED;
        String placement = "the round marker taken to be the calibration ball";
        // overlap correlation with the marker itself left out, at the marker's
        // shift and at the seam's
        double atBall = overlapScore(upper, lower, onBall, ball);
        double atSeam = overlapScore(upper, lower, seam.transform(), ball);
        boolean automatic = seam.method() == Seam.Method.AUTOMATIC;
        boolean gross = apart > BALL_GROSS_MM;
        // beyond this distance the two round marks are taken to be different markers
        boolean inReach = apart <= BALL_REACH_MM;
        // The marker's shift may score at most BALL_SCORE_SLACK below the seam's: with atSeam
        // 0.500, atBall 0.491 passes and 0.489 does not.
        boolean overlapAgrees = atBall >= atSeam - BALL_SCORE_SLACK;
        if (failed && automatic && gross && inReach && overlapAgrees) {
            List<String> reasons = new ArrayList<>();
            reasons.add(String.format(Locale.ROOT,
                    "placed on %s, which shows in both pieces (shift %.1f, %.1f mm, rotation 0.00 deg):"
                    + " the refused match left its two pictures %.1f mm apart. Right at the marker's depth only, with no turn;"
                    + " the seam is still failed",
                    placement, onBall.tx(), onBall.ty(), apart));
            // Earlier "placed at " lines are dropped, because the seam now rests on the marker and
            // a second placement line would contradict it.
            seam.reasons().stream().filter(r -> !r.startsWith(PLACED_AT)).forEach(reasons::add);
            // A seam on the marker has no fit of its own, so residual, sigmas and scale are NaN
            // and the pairs are emptied.
            return new Seam(onBall, seam.method(), Seam.Status.FAILED,
                    Double.NaN, Double.NaN, Double.NaN, Double.NaN, seam.uniqueness(), seam.holdoutMm(),
                    List.of(), reasons);
        }
        if (!failed && automatic && gross && inReach) {
            List<String> reasons = new ArrayList<>();
            reasons.add(String.format(Locale.ROOT,
                    "refused although the match passed its own checks: it leaves the two pictures of %s %.1f mm apart (more than %.0f mm;"
                    + " on the marker the shift would be %.1f, %.1f mm). Either the match is wrong,"
                    + " or the marker does not lie at the bone's depth. The seam is left where the match put it: inspect it and line it up by hand",
                    placement, apart, BALL_GROSS_MM, onBall.tx(), onBall.ty()));
            reasons.addAll(seam.reasons());
            return new Seam(seam.transform(), seam.method(), Seam.Status.FAILED,
                    seam.rmsMm(), seam.rotationSigmaDeg(), seam.shiftSigmaMm(), seam.scale(),
                    seam.uniqueness(), seam.holdoutMm(), seam.pairs(), reasons);
        }
        String note = String.format(Locale.ROOT,
                "%s shows in both pieces, %.1f mm apart at this seam (on the marker the shift would be %.1f, %.1f mm)",
                placement, apart, onBall.tx(), onBall.ty());
        if (gross && !inReach) {
            note += String.format(Locale.ROOT,
                    ": more than %.0f mm, so the two are taken to be different markers; it was not used", BALL_REACH_MM);
        } else if (gross && automatic) {
            note += String.format(Locale.ROOT,
                    ", and the overlap matches worse at the marker's shift (score %.3f) than where the refused seam rests (%.3f), so the seam was not put on it",
                    atBall, atSeam);
        } else if (gross) {
            note += String.format(Locale.ROOT,
                    ": more than %.0f mm. This seam was set by hand and is left as it is; check which of the two is right",
                    BALL_GROSS_MM);
        }
        List<String> reasons = new ArrayList<>(seam.reasons());
        // A hand-set seam that leaves the marker more than BALL_GROSS_MM apart but within reach
        // gets the note at the front of its reasons, so it is read first; every other note is
        // appended.
        reasons.add(gross && inReach && !automatic ? 0 : reasons.size(), note);
        return new Seam(seam.transform(), seam.method(), seam.status(),
                seam.rmsMm(), seam.rotationSigmaDeg(), seam.shiftSigmaMm(), seam.scale(),
                seam.uniqueness(), seam.holdoutMm(), seam.pairs(), reasons);
    }

    /** Correlation of the two pictures at the overlap implied by SEAM, with a
     *  disk around the marker in either picture left out. */
    static double overlapScore(MatchImage upper, MatchImage lower, Rigid seam,
                               BallAnchor.Sighting marker) {
        double[] box = overlap(upper.widthMm(), upper.heightMm(), seam, lower);
        double cx = (box[0] + box[2]) / 2, cy = (box[1] + box[3]) / 2;
        double[] q = seam.inverse().apply(cx, cy);
        double g = MatchImage.FINE_MM;
        // Only the translation at the overlap middle is used, rounded to whole fine cells; a turn
        // of SEAM is not applied across the overlap.
        int ox = (int) Math.round((cx - q[0]) / g), oy = (int) Math.round((cy - q[1]) / g);
        Gray u = upper.fine(), l = lower.fine();
        // The disk left out is 1.3 times each sighting's radius, so the marker itself does not
        // raise the score at its own shift.
        double keepOut = 1.3;
        double ur = keepOut * marker.upper().r(), lr = keepOut * marker.lower().r();
        double sa = 0, sb = 0, saa = 0, sbb = 0, sab = 0;
        int n = 0;
        for (int y = Math.max(0, -oy); y < Math.min(l.height(), u.height() - oy); y++) {
            for (int x = Math.max(0, -ox); x < Math.min(l.width(), u.width() - ox); x++) {
                float a = u.at(x + ox, y + oy), b = l.at(x, y);
                double lxm = (x + 0.5) * g, lym = (y + 0.5) * g;
                if (Float.isNaN(a) || Float.isNaN(b)
                        || Math.hypot(lxm - marker.lower().x(), lym - marker.lower().y()) <= lr
                        || Math.hypot(lxm + ox * g - marker.upper().x(), lym + oy * g - marker.upper().y()) <= ur) continue;
                sa += a; sb += b; saa += a * a; sbb += b * b; sab += a * b; n++;
            }
        }
        // Too few cells or a flat side score negative infinity.
        if (n < MIN_COARSE_CELLS) return Double.NEGATIVE_INFINITY;
        double va = saa - sa * sa / n, vb = sbb - sb * sb / n;
        if (va <= 1e-12 || vb <= 1e-12) return Double.NEGATIVE_INFINITY;
        return (sab - sa * sb / n) / Math.sqrt(va * vb);
    }

    /** Automatic match on the structure of the overlap within the band, without the ball check. */
    private static Seam matchOnStructure(MatchImage upper, MatchImage lower, Band band) {
        List<Coarse> peaks = coarsePeaks(upper, lower, band, CANDIDATES);
        if (peaks.isEmpty()) {
            return Seam.failed(Rigid.IDENTITY, Seam.Method.AUTOMATIC,
                    List.of("no overlap with enough structure was found between these two pieces"));
        }
        // Only the strongest peak carries uniqueness and slide, so the checks below read them from
        // it whichever candidate is taken.
        Coarse c = peaks.get(0);

        // refine every coarse candidate and pick one of them
        List<Fine> fines = new ArrayList<>();
        for (Coarse p : peaks) {
            fines.add(fine(upper, lower, band, Rigid.shift(p.dx, p.dy)));
        }
        int taken = choose(fines, upper, lower);

        // a candidate elsewhere with nearly as many agreeing points is a rival
        Fine f = fines.get(taken);
        Coarse chosenRough = peaks.get(taken);
        int rivalPoints = 0;
        boolean rival = false;
        for (Fine q : fines) {
            if (q == f || q.inliers.size() < 2) continue;
            if (differs(f.fit, q.fit, upper, lower) <= RIVAL_MM) continue;
            rivalPoints = Math.max(rivalPoints, q.inliers.size());
            // A rival needs at least max(MIN_INLIERS, ceil(RIVAL_SHARE * chosen)) inliers: with 20
            // chosen it needs 14, with 5 chosen it still needs 6.
            rival |= q.inliers.size() >= Math.max(MIN_INLIERS, Math.ceil(RIVAL_SHARE * f.inliers.size()));
        }

        List<String> fail = new ArrayList<>();
        List<String> check = new ArrayList<>();
        // an ambiguous rough match is accepted only when the fine match has enough points
        boolean roughAmbiguous = c.uniqueness < MIN_UNIQUENESS;
        // && binds tighter than ||: a rival always fails, an ambiguous rough match fails only with
        // fewer than MIN_INLIERS agreeing points.
        if (rival || roughAmbiguous && f.inliers.size() < MIN_INLIERS) {
            fail.add(String.format(Locale.ROOT,
                    "the overlap matches almost as well at another position (uniqueness %.2f; %d agreeing points there against %d here):",
                    c.uniqueness, rivalPoints, f.inliers.size())
                    + " a repeating pattern such as ruler ticks, or too little structure");
        } else if (roughAmbiguous) {
            check.add(String.format(Locale.ROOT,
                    "the rough match was ambiguous (uniqueness %.2f); the fine match on structure chose one position with %d agreeing points, at most %d at the other candidates",
                    c.uniqueness, f.inliers.size(), rivalPoints));
        }
        if (c.slideYMm > 4.0 || c.slideXMm > 4.0) {
            check.add(String.format(Locale.ROOT,
                    "the rough match could slide %.0f mm up or down and %.0f mm sideways; the fine match settles it",
                    c.slideYMm, c.slideXMm));
        }

        // The level shift of the taken candidate is the fallback placement when a failed seam has
        // too few points of its own.
        return judge(upper, lower, band, f, levelShift(upper, lower, band, chosenRough), c.uniqueness, fail, check, Seam.Method.AUTOMATIC);
    }

    /**
     * Picks the candidate to fit by its number of agreeing points. A candidate
     * replaces the current one only when its fit lies elsewhere (more than
     * RIVAL_MM away) and it has more points, at least MIN_INLIERS.
     */
    static int choose(List<Fine> fines, MatchImage upper, MatchImage lower) {
        int taken = 0;
        for (int i = 1; i < fines.size(); i++) {
            Fine now = fines.get(taken), f = fines.get(i);
            // A current run with fewer than two inliers has no real fit to compare, so any
            // candidate counts as lying elsewhere.
            boolean elsewhere = now.inliers.size() < 2
                    || differs(now.fit, f.fit, upper, lower) > RIVAL_MM;
            // A candidate must have strictly more points, so ties keep the earlier, stronger
            // coarse peak.
            if (replaces(f.inliers.size(), now.inliers.size(), elsewhere)) taken = i;
        }
        return taken;
    }

    static boolean replaces(int candidatePoints, int chosenPoints, boolean elsewhere) {
        // For example 8 against 7 elsewhere replaces; 5 against 3 does not, because 5 is below
        // MIN_INLIERS.
        return elsewhere && candidatePoints > chosenPoints && candidatePoints >= MIN_INLIERS;
    }

    /**
     * Refines the coarse shift on the fine grid: NCC over a window of
     * LEVEL_MM around it, with a sub-cell parabola peak along each axis. An
     * axis without an interior maximum keeps its coarse value.
     */
    static Rigid levelShift(MatchImage upper, MatchImage lower, Band band, Coarse c) {
        Gray u = upper.fine(), l = lower.fine();
        double g = MatchImage.FINE_MM;
        int cx = (int) Math.round(c.dx / g), cy = (int) Math.round(c.dy / g);
        // The grid has one ring more than the search radius so that peakAt has neighbours on both
        // sides even at the edge: LEVEL_MM 2 on 1 mm cells gives r 2, e 3, a 7 by 7 grid searched
        // over its inner 5 by 5.
        int r = (int) Math.round(LEVEL_MM / g), e = r + 1, n = 2 * e + 1;
        double[] s = new double[n * n];
        for (int j = 0; j < n; j++)
            for (int i = 0; i < n; i++)
                s[j * n + i] = ncc(u, l, cx + i - e, cy + j - e, band);
        int bi = -1, bj = -1;
        for (int j = e - r; j <= e + r; j++)
            for (int i = e - r; i <= e + r; i++) {
                double v = s[j * n + i];
                if (Double.isFinite(v) && (bi < 0 || v > s[bj * n + bi])) { bi = i; bj = j; }
            }
        if (bi < 0) return Rigid.shift(c.dx, c.dy);
        double px = peakAt(line(s, n, bj, true), bi, e, r);
        double py = peakAt(line(s, n, bi, false), bj, e, r);
        // when only one axis has a peak, the other is read along the window's middle line
        if (Double.isNaN(px) != Double.isNaN(py)) {
            // The axis without a peak is re-read along the window's middle line, where its best
            // value may lie elsewhere.
            if (Double.isNaN(px)) py = peakOf(line(s, n, e, false), e, r);
            else px = peakOf(line(s, n, e, true), e, r);
        }
        // Peak offsets are in cells from the rounded coarse shift; an axis still NaN keeps its
        // coarse value in mm.
        return Rigid.shift(Double.isNaN(px) ? c.dx : (cx + px) * g,
                           Double.isNaN(py) ? c.dy : (cy + py) * g);
    }

    private static double[] line(double[] s, int n, int at, boolean row) {
        double[] l = new double[n];
        for (int k = 0; k < n; k++) l[k] = row ? s[at * n + k] : s[k * n + at];
        return l;
    }

    /** Sub-cell peak of the best finite value along a line, NaN when there is none. */
    private static double peakOf(double[] line, int e, int r) {
        int k = -1;
        for (int i = e - r; i <= e + r; i++) {
            if (Double.isFinite(line[i]) && (k < 0 || line[i] > line[k])) k = i;
        }
        return k < 0 ? Double.NaN : peakAt(line, k, e, r);
    }

    /** Sub-cell peak along one line, NaN when the line has no interior maximum. */
    private static double peakAt(double[] line, int k, int e, int r) {
        double before = line[k - 1], after = line[k + 1];
        // At the edge of the search a maximum counts only if the outer ring is strictly lower; a
        // score still rising outward means the peak lies outside the window.
        if (k == e - r && !(before < line[k]) || k == e + r && !(after < line[k])) return Double.NaN;
        return k - e + parabola(before, line[k], after);
    }

    /** Re-match from a position set by hand, checked against the calibration ball. */
    static Seam refine(MatchImage upper, MatchImage lower, Band band, Rigid start) {
        return withBall(upper, lower, refineOnStructure(upper, lower, band, start));
    }

    /**
     * Fine match from the hand-set position. Coarse candidates within
     * LOCAL_MM of the start that fit elsewhere with nearly as many points
     * fail the seam.
     */
    private static Seam refineOnStructure(MatchImage upper, MatchImage lower, Band band, Rigid start) {
        List<String> fail = new ArrayList<>();
        List<String> check = new ArrayList<>();
        check.add("refined by the automatic match from a position set by hand");

        Fine chosen = fine(upper, lower, band, start);
        int rivalPoints = 0;
        boolean rival = false;
        // Only coarse peaks within LOCAL_MM of the hand position can be rivals.
        for (Coarse c : coarsePeaks(upper, lower, band, CANDIDATES, start, LOCAL_MM)) {
            Fine q = fine(upper, lower, band, Rigid.shift(c.dx, c.dy));
            if (q.inliers.size() < 2 || differs(chosen.fit, q.fit, upper, lower) <= RIVAL_MM) continue;
            rivalPoints = Math.max(rivalPoints, q.inliers.size());
            rival |= q.inliers.size() >= Math.max(MIN_INLIERS, Math.ceil(RIVAL_SHARE * chosen.inliers.size()));
        }
        if (rival) {
            fail.add(String.format(Locale.ROOT,
                    "another position within %.0f mm of the one set by hand matches almost as well (%d agreeing points there against %d here):",
                    LOCAL_MM, rivalPoints, chosen.inliers.size())
                    + " a repeating pattern, or two layers at different depths; check which structure is lined up");
        }
        // The start is the fallback placement; no coarse search over the whole map, so uniqueness
        // is NaN.
        return judge(upper, lower, band, chosen, start, Double.NaN, fail, check, Seam.Method.SEMI_AUTOMATIC);
    }

    /**
     * Gates and verdict shared by the automatic and the semi-automatic path.
     * FAIL and CHECK reasons are collected separately; comparisons are phrased
     * so that a NaN value fails the gate. A failed seam keeps only a shift.
     */
    private static Seam judge(MatchImage upper, MatchImage lower, Band band,
                              Fine f, Rigid rough, double uniqueness,
                              List<String> fail, List<String> check, Seam.Method method) {

        // edges in one direction only leave the shift along them undetermined
        double edgeRatio = edgeRatio(upper.coarse(), f.start, lower, band);
        // With fewer than 12 inliers a one-directional overlap fails; with 12 or more it is only a
        // CHECK note.
        if (edgeRatio < MIN_EDGE_RATIO) {
            (f.inliers.size() < 12 ? fail : check).add(
                    ("the overlap has edges in one direction only (straight shaft or ruler): the shift along the bone is %s")
                            .formatted(f.inliers.size() < 12
                                    ? "not determined. Pick matching points on something that is not a straight line: "
                                    + "a ruler numeral, a nutrient foramen, the other leg, a skin crease"
                                    : "fixed only by the %d matched points; inspect the overlap".formatted(f.inliers.size())));
        }

        // fewer than two pairs leave nothing to fit: fail at the rough position
        double[] extent = new double[] { 0, 0 };
        List<Rigid.Pair> pairs = f.pairs, heldPairs = f.heldPairs;
        if (pairs.size() < 2) {
            fail.add("too few matching points on structure in the overlap");
            // Seam.failed builds the failed values; the seam is rebuilt to carry the uniqueness
            // and an empty pair list.
            Seam failed = Seam.failed(rough, method, fail);
            return new Seam(rough, failed.method(), failed.status(), failed.rmsMm(),
                    failed.rotationSigmaDeg(), failed.shiftSigmaMm(), failed.scale(),
                    uniqueness, failed.holdoutMm(), List.of(), fail);
        }

        List<Rigid.Pair> inliers = f.inliers;
        Rigid fit = f.fit;
        double rms = fit.rms(inliers);
        double[] sigma = Rigid.uncertainty(fit, inliers);
        double scale = Rigid.similarityScale(inliers);
        // Held residuals are sorted ascending. The median takes index length/2, the upper one of
        // two middles: 4 values give index 2, the upper quarter index 3; with 3 values the upper
        // quarter is the worst.
        double[] heldRes = heldPairs.stream().mapToDouble(fit::residual).sorted().toArray();
        double holdout = heldRes.length == 0 ? Double.NaN : heldRes[heldRes.length / 2];
        // the upper quarter is judged beside the median
        double quarterHeld = heldRes.length == 0 ? Double.NaN
                : heldRes[(3 * heldRes.length) / 4];
        double worstHeld = heldRes.length == 0 ? Double.NaN : heldRes[heldRes.length - 1];
        extent[0] = pairs.stream().mapToDouble(Rigid.Pair::tx).min().orElse(0);
        extent[1] = pairs.stream().mapToDouble(Rigid.Pair::tx).max().orElse(0);
        // the thirds of the matched extent that hold inliers, clamped to three bins
        double width = Math.max(1e-6, extent[1] - extent[0]);
        double lo = inliers.stream().mapToDouble(Rigid.Pair::tx).min().orElse(0);
        double hi = inliers.stream().mapToDouble(Rigid.Pair::tx).max().orElse(0);
        // Thirds are cut over the x extent of all pairs, not only the inliers. With extent 10 to
        // 70 mm an inlier at 40 mm falls in bin 1; one at 70 mm gives 3, clamped to 2.
        long thirds = inliers.stream()
                .mapToInt(q -> (int) Math.min(2, Math.max(0, (q.tx() - extent[0]) * 3 / width))).distinct().count();

        // gates
        if (inliers.size() < MIN_INLIERS)
            fail.add("only %d matching points agree (at least %d needed)".formatted(inliers.size(), MIN_INLIERS));
        if (rms > MAX_RMS_MM) fail.add(String.format(Locale.ROOT, "residual %.2f mm is too large", rms));
        if (Math.abs(fit.degrees()) > MAX_ROTATION_DEG)
            fail.add(String.format(Locale.ROOT, "rotation %.1f deg is more than a film can turn", fit.degrees()));
        double spanY = inliers.stream().mapToDouble(Rigid.Pair::ty).max().orElse(0)
                - inliers.stream().mapToDouble(Rigid.Pair::ty).min().orElse(0);
        // Fails when the inliers cover under 40% of the matched extent, lie in a single third, or
        // span under 20 mm along both axes.
        if (hi - lo < MIN_SPREAD * width || thirds < 2 || Math.max(hi - lo, spanY) < MIN_SPREAD_MM)
            fail.add("the matching points cluster in one place of the overlap: they do not fix the rotation; pick matching points spread across it");
        // Written as a negated <= so that a NaN uncertainty fails the gate.
        if (!(sigma[0] <= MAX_ROTATION_SIGMA_DEG))
            fail.add(String.format(Locale.ROOT, "the rotation is uncertain by %.2f deg (at most %.2f allowed)",
                    sigma[0], MAX_ROTATION_SIGMA_DEG));
        // Fewer than MIN_HELD held points fail; otherwise the median must stay within 2 mm and the
        // upper quarter within 4 mm.
        if (heldPairs.size() < MIN_HELD)
            fail.add("only %d held-back points could be matched (at least %d needed to check the fit)"
                    .formatted(heldPairs.size(), MIN_HELD));
        else if (holdout > MAX_HOLDOUT_MM || quarterHeld > 2 * MAX_HOLDOUT_MM)
            fail.add(String.format(Locale.ROOT,
                    "the %d held-back points disagree with the fit (median %.1f mm, upper quarter %.1f mm, worst %.1f mm; at most %.0f and %.0f mm)",
                    heldPairs.size(), holdout, quarterHeld, worstHeld, MAX_HOLDOUT_MM, 2 * MAX_HOLDOUT_MM));
        else check.add(String.format(Locale.ROOT,
                    "%d held-back points agree with the fit (median %.1f mm, upper quarter %.1f mm, worst %.1f mm)",
                    heldPairs.size(), holdout, quarterHeld, worstHeld));
        // the two image sides must share the seam
        String halves = halvesDisagree(upper, band, fit, inliers);
        if (halves != null) fail.add(halves);
        if (Math.abs(scale - 1.0) > SCALE_TOLERANCE)
            check.add(String.format(Locale.ROOT,
                    "the pieces look %.1f %% different in scale: magnification differs, or the match is wrong; the scale is not applied",
                    (scale - 1) * 100));

        // These two notes are added to every judged seam, passed or failed.
        check.add("automatic match, not reviewed: inspect the overlap");
        check.add("ruler and skin are not yet excluded from the match automatically");

        boolean failed = !fail.isEmpty();
        if (failed) {
            // a refused fit keeps no rotation: place at the points' mean shift
            // when there are enough of them, otherwise at the rough position
            boolean onPoints = method == Seam.Method.AUTOMATIC && inliers.size() >= MIN_INLIERS;
            Rigid placed = onPoints ? meanShift(inliers) : rough;
            String basis = onPoints ? "average shift of the matched points"
                    : method == Seam.Method.AUTOMATIC ? "rough position refined by shift only" : "position set by hand";
            // Inserted first among the CHECK reasons; all FAIL reasons still precede it in the
            // final list.
            check.add(0, String.format(Locale.ROOT, "placed at the %s (shift %.1f, %.1f mm, rotation %.2f deg)"
                            + " without the failed fit (%d points, rotation %.2f deg, residual %.2f mm):"
                            + " a match the gates refuse keeps no fitted rotation",
                    basis, placed.tx(), placed.ty(), placed.degrees(),
                    inliers.size(), fit.degrees(), rms));
            // From here the seam holds a pure shift; residual, sigmas and scale become NaN so no
            // quality of the refused fit is reported, while the inliers are kept.
            fit = placed;
            rms = Double.NaN;
            sigma = new double[] { Double.NaN, Double.NaN };
            scale = Double.NaN;
        }

        List<String> reasons = new ArrayList<>(fail);
        reasons.addAll(check);
        return new Seam(fit, method,
                failed ? Seam.Status.FAILED : Seam.Status.CHECK,
                rms, sigma[0], sigma[1], scale, uniqueness, holdout, inliers, reasons);
    }

    /**
     * Checks that the inliers on the left and on the right side of the image
     * share one seam. The split is the middle of the image, or the middle of
     * a gap of at least SIDE_GAP_MM between the points. Returns the reason
     * when the sides disagree, null otherwise or when the band covers only
     * one half.
     */
    static String halvesDisagree(MatchImage upper, Band band, Rigid fit, List<Rigid.Pair> inliers) {
        // Runs only when the band straddles the image middle, as WHOLE does; fewer than 4 inliers
        // cannot give two points to each side.
        if (band.from() >= 0.5 || band.to() <= 0.5 || inliers.size() < 4) return null;
        double[] xs = inliers.stream().mapToDouble(Rigid.Pair::tx).sorted().toArray();
        // The split defaults to half the upper width; with a gap of at least SIDE_GAP_MM it moves
        // to the middle of the first widest gap.
        double gap = 0, split = upper.widthMm() / 2;
        for (int i = 1; i < xs.length; i++) if (xs[i] - xs[i - 1] > gap) gap = xs[i] - xs[i - 1];
        boolean separate = gap >= SIDE_GAP_MM;
        if (separate) for (int i = 1; i < xs.length; i++)
            if (xs[i] - xs[i - 1] == gap) { split = (xs[i] + xs[i - 1]) / 2; break; }
        double at = split;
        List<Rigid.Pair> left = inliers.stream().filter(q -> q.tx() < at).toList();
        List<Rigid.Pair> right = inliers.stream().filter(q -> q.tx() >= at).toList();
        if (left.size() < 2 || right.size() < 2) return null;
        var own = new Rigid[2];
        var fixed = new boolean[2];
        // a side with enough points and a well-determined rotation of its own
        // must turn like the whole fit
        String worst = null;
        double worstDeg = MAX_LEG_DISAGREE_DEG;
        for (int s = 0; s < 2; s++) {
            List<Rigid.Pair> part = s == 0 ? left : right;
            // A side with fewer than MIN_INLIERS points gets no fit of its own and never counts as
            // fixed.
            if (part.size() < MIN_INLIERS) continue;
            own[s] = Rigid.fit(part);
            double sigma = Rigid.uncertainty(own[s], part)[0];
            fixed[s] = sigma <= MAX_ROTATION_SIGMA_DEG;
            double deg = Math.abs(own[s].degrees() - fit.degrees());
            // differences within three times the side's own uncertainty are noise
            if (fixed[s] && deg > Math.max(worstDeg, 3 * sigma)) {
                worstDeg = deg;
                worst = String.format(Locale.ROOT,
                        "the %d matched points on the %s side of the image, fitted on their own, turn %.2f deg where the fit of all %d points turns %.2f deg:"
                                + " the two sides do not share one seam (two legs that moved differently between the exposures, parallax)."
                                + " Choose one target leg and match on its half of the image",
                        part.size(), s == 0 ? "left" : "right", own[s].degrees(),
                        inliers.size(), fit.degrees());
            }
        }
        if (worst != null) return worst;
        // a side that fixes its own seam must place the other side's points
        for (int s = 0; s < 2; s++) {
            if (!fixed[s]) continue;
            List<Rigid.Pair> mine = s == 0 ? left : right, others = s == 0 ? right : left;
            double ox = others.stream().mapToDouble(Rigid.Pair::fx).average().orElse(0);
            double oy = others.stream().mapToDouble(Rigid.Pair::fy).average().orElse(0);
            double tx = others.stream().mapToDouble(Rigid.Pair::tx).average().orElse(0);
            double ty = others.stream().mapToDouble(Rigid.Pair::ty).average().orElse(0);
            double mx = mine.stream().mapToDouble(Rigid.Pair::fx).average().orElse(0);
            double my = mine.stream().mapToDouble(Rigid.Pair::fy).average().orElse(0);
            // The fixed side's own fit carries the other side's mean lower point, to be compared
            // with that side's mean upper point.
            double[] put = own[s].apply(ox, oy);
            double off = Math.hypot(put[0] - tx, put[1] - ty);
            double lever = Math.hypot(ox - mx, oy - my);
            // the rotation uncertainty, carried across the lever to the other side
            double sigma = Math.toRadians(Rigid.uncertainty(own[s], mine)[0]);
            // The allowance grows with the lever: sigma 0.1 deg, about 0.00175 rad, over 100 mm
            // adds about 0.52 mm to the 1.5 mm.
            if (off > MAX_LEG_DISAGREE_MM + 3 * sigma * lever) {
                return String.format(Locale.ROOT,
                        "the %d matched points on the %s side of the image lie %.1f mm from where the seam of the %d points on the %s side puts them:"
                                + " the two sides do not share one seam (two legs that moved differently between the exposures, parallax)."
                                + " Choose one target leg and match on its half of the image",
                        others.size(), s == 0 ? "right" : "left", off, mine.size(), s == 0 ? "left" : "right");
            }
        }
        // With both sides fixed their fits are compared at the mean of all lower points, and the
        // test ends here either way.
        if (fixed[0] && fixed[1]) {
            double fx = inliers.stream().mapToDouble(Rigid.Pair::fx).average().orElse(0);
            double fy = inliers.stream().mapToDouble(Rigid.Pair::fy).average().orElse(0);
            double[] a = own[0].apply(fx, fy), b = own[1].apply(fx, fy);
            double mm = Math.hypot(a[0] - b[0], a[1] - b[1]);
            if (mm > MAX_LEG_DISAGREE_MM) {
                return String.format(Locale.ROOT,
                        "the matched points on the left and on the right side of the image, fitted one side at a time,"
                                + " put the middle of the overlap %.1f mm apart:"
                                + " the two sides do not share one seam (two legs that moved differently between the exposures, parallax)."
                                + " Choose one target leg and match on its half of the image", mm);
            }
            return null;
        }
        // two separate groups, neither fixing a rotation: a turn of the whole
        // fit rests only on the difference between them
        if (!separate || fixed[0] || fixed[1]
                || !(Math.abs(fit.degrees()) > MAX_LEG_DISAGREE_DEG))
            return null;
        return String.format(Locale.ROOT,
                "the rotation of %.2f deg rests only on the difference between two separate groups of matched points "
                        + "(%d on the left, %d on the right, %.0f mm apart), and neither group fixes a rotation on its own:"
                        + " a film that turned cannot be told from two legs that moved differently between the exposures "
                        + "(parallax), so the two sides do not share one seam that is known. Choose one target leg and match "
                        + "on its half of the image, or pick matching points",
                fit.degrees(), left.size(), right.size(), gap);
    }

    /** The pure mean shift of matched points, the placement under a refused match. */
    static Rigid meanShift(List<Rigid.Pair> pairs) {
        double dx = 0, dy = 0;
        for (Rigid.Pair q : pairs) { dx += q.tx() - q.fx(); dy += q.ty() - q.fy(); }
        // Callers pass a non-empty list; an empty one would give NaN shifts from 0/0.
        return Rigid.shift(dx / pairs.size(), dy / pairs.size());
    }

    /**
     * Automatic seam for both legs: the whole width and each half are matched
     * on their own, and the two halves must agree with each other.
     */
    static Seam matchBothLegs(MatchImage upper, MatchImage lower) {
        // The three bands are matched independently; the ball check runs once, on the combined
        // verdict.
        return withBall(upper, lower, bothLegs(upper, lower,
                matchOnStructure(upper, lower, Band.WHOLE),
                matchOnStructure(upper, lower, Band.LEFT_HALF),
                matchOnStructure(upper, lower, Band.RIGHT_HALF),
                ", or line the seam up by hand"));
    }

    /**
     * Refinement of a hand seam for both legs. A refused refinement that moved
     * away from the start falls back to the start, without fitted values.
     */
    static Seam refineBothLegs(MatchImage upper, MatchImage lower, Rigid start) {
        Seam judged = bothLegs(upper, lower,
                refineOnStructure(upper, lower, Band.WHOLE, start),
                refineOnStructure(upper, lower, Band.LEFT_HALF, start),
                refineOnStructure(upper, lower, Band.RIGHT_HALF, start),
                ", or fit matching points picked on both legs");
        // A failed refinement that moved anywhere off the start is put back on the start, without
        // fitted values or pairs.
        if (judged.status() == Seam.Status.FAILED && !judged.transform().equals(start)) {
            return withBall(upper, lower, new Seam(start, judged.method(), Seam.Status.FAILED,
                    Double.NaN, Double.NaN, Double.NaN, Double.NaN,
                    judged.uniqueness(), Double.NaN, List.of(), judged.reasons()));
        }
        return withBall(upper, lower, judged);
    }

    private static Seam bothLegs(MatchImage upper, MatchImage lower,
                                 Seam whole, Seam left, Seam right, String otherwise) {
        // A failed half fails the seam, but the whole-width transform and values are kept.
        if (left.status() == Seam.Status.FAILED || right.status() == Seam.Status.FAILED) {
            return withReason(whole, Seam.Status.FAILED,
                    ("the legs could not be matched one at a time to check that they agree: %s leg failed;")
                            .formatted(left.status() == Seam.Status.FAILED ? "the left" : "the right")
                    + " choose one target leg and match on its half of the image" + otherwise);
        }
        // the two halves' seams compared at the middle of the overlap
        Rigid base = whole.status() == Seam.Status.CHECK ? whole.transform() : left.transform();
        double[] box = overlap(upper.widthMm(), upper.heightMm(), base, lower);
        // The lower point that the base maps to the overlap middle is carried by both half seams.
        double[] q = base.inverse().apply((box[0] + box[2]) / 2, (box[1] + box[3]) / 2);
        double[] a = left.transform().apply(q[0], q[1]), b = right.transform().apply(q[0], q[1]);
        double mm = Math.hypot(a[0] - b[0], a[1] - b[1]);
        double deg = Math.abs(left.transform().degrees() - right.transform().degrees());
        String words = String.format(Locale.ROOT,
                "the left and right legs, matched one at a time, differ by %.1f mm and %.2f deg", mm, deg);
        // Either limit refuses: 1.6 mm, or 0.31 deg between the halves.
        if (mm > MAX_LEG_DISAGREE_MM || deg > MAX_LEG_DISAGREE_DEG) {
            return refused(whole, words
                    + ": parallax or movement between the exposures. Choose one target leg and match on its half of the image");
        }
        if (whole.status() == Seam.Status.CHECK) {
            return withReason(whole, Seam.Status.CHECK, words + ", within the limits");
        }
        // the halves agree, but the whole-width match failed
        return refused(whole, words
                + ", within the limits, but the match on the whole width failed; choose one target leg and match on its half of the image"
                + otherwise);
    }

    /** Refuses the whole-width seam, keeping only its shift (the mean shift of its pairs when it has any). */
    private static Seam refused(Seam whole, String reason) {
        // An already failed seam keeps its placement and only gains the reason.
        if (whole.status() == Seam.Status.FAILED) {
            return withReason(whole, Seam.Status.FAILED, reason);
        }
        // Without pairs the refused seam keeps only the translation of its transform, dropping the
        // turn.
        Rigid placed = whole.pairs().isEmpty()
                ? Rigid.shift(whole.transform().tx(), whole.transform().ty())
                : meanShift(whole.pairs());
        List<String> reasons = new ArrayList<>();
        reasons.add(reason);
        reasons.add(String.format(Locale.ROOT, "placed at the average shift of the matched points (shift %.1f, %.1f mm, rotation 0.00 deg)"
                        + " without the refused fit (%d points, rotation %.2f deg, residual %.2f mm):"
                        + " a match the gates refuse keeps no fitted rotation",
                placed.tx(), placed.ty(), whole.pairs().size(),
                whole.transform().degrees(), whole.rmsMm()));
        reasons.addAll(whole.reasons());
        return new Seam(placed, whole.method(), Seam.Status.FAILED,
                Double.NaN, Double.NaN, Double.NaN, Double.NaN, whole.uniqueness(),
                whole.holdoutMm(), whole.pairs(), reasons);
    }

    /** A both-leg manual seam must have point pairs on both halves of the image. */
    static Seam manualBothLegs(List<Rigid.Pair> pairs, double upperWidthMm) {
        Seam seam = manual(pairs);
        long onLeft = pairs.stream().filter(p -> p.tx() < upperWidthMm / 2).count();
        // An empty pick returns the failure from manual unchanged.
        if (pairs.isEmpty()) return seam;
        // Pairs on both halves, split at half the upper width by upper x: a CHECK seam gains a
        // note, a failed one is returned as it is.
        if (onLeft != 0 && onLeft != pairs.size()) {
            return seam.status() == Seam.Status.CHECK
                    ? withReason(seam, Seam.Status.CHECK, "the point pairs lie on both legs") : seam;
        }
        return withReason(seam, Seam.Status.FAILED,
                "target leg Both, but every point pair is on the %s half of the image: pick at least"
                        .formatted(onLeft == 0 ? "right" : "left")
                + " one pair on the other leg too, so that both legs are held to one seam; or choose one target leg");
    }

    private static Seam withReason(Seam s, Seam.Status status, String reason) {
        List<String> reasons = new ArrayList<>();
        // The new reason is put before the existing ones.
        reasons.add(reason);
        reasons.addAll(s.reasons());
        return new Seam(s.transform(), s.method(), status, s.rmsMm(),
                s.rotationSigmaDeg(), s.shiftSigmaMm(), s.scale(),
                s.uniqueness(), s.holdoutMm(), s.pairs(), reasons);
    }

    /** Manual seam from pairs of corresponding points. With three or more
     *  pairs spread far enough, each pair is checked against the fit of the
     *  others; fewer pairs fail the seam. */
    static Seam manual(List<Rigid.Pair> pairs) {
        if (pairs.isEmpty()) return Seam.failed(Rigid.IDENTITY, Seam.Method.MANUAL, List.of("no point pairs picked"));
        Rigid fit = Rigid.fit(pairs);
        List<String> reasons = new ArrayList<>();
        Seam.Status status = Seam.Status.CHECK;
        double spread = pairs.stream().mapToDouble(Rigid.Pair::tx).max().orElse(0)
                - pairs.stream().mapToDouble(Rigid.Pair::tx).min().orElse(0);
        // With fewer than three pairs the fit is still computed and returned, but the seam is
        // failed.
        if (pairs.size() < 3) {
            status = Seam.Status.FAILED;
            reasons.add("manual seam with %d point pairs, unconfirmed: three or more agreeing pairs on bone,"
                    .formatted(pairs.size()) + " spread across the overlap, are needed for a left-out check");
        } else if (spread < MIN_MANUAL_SPREAD_MM) {
            status = Seam.Status.FAILED;
            reasons.add(String.format(Locale.ROOT, "the point pairs lie within %.0f mm of each other:"
                        + " spread them at least %.0f mm across the overlap so they fix the rotation",
                    spread, MIN_MANUAL_SPREAD_MM));
        } else {
            double worst = 0;
            // Leave-one-out: each pair is predicted by the fit of the rest; three pairs give three
            // two-point fits.
            for (int i = 0; i < pairs.size(); i++) {
                List<Rigid.Pair> others = new ArrayList<>(pairs);
                Rigid.Pair left = others.remove(i);
                worst = Math.max(worst, Rigid.fit(others).residual(left));
            }
            if (worst > MAX_HOLDOUT_MM) {
                status = Seam.Status.FAILED;
                reasons.add(String.format(Locale.ROOT,
                        "a point pair disagrees with the fit of the others by %.1f mm: check the points", worst));
            } else {
                reasons.add(String.format(Locale.ROOT,
                        "each point pair agrees with the fit of the others within %.1f mm", worst));
            }
        }
        // The rotation gate applies whatever the outcome above.
        if (Math.abs(fit.degrees()) > MAX_ROTATION_DEG) {
            status = Seam.Status.FAILED;
            reasons.add(String.format(Locale.ROOT, "rotation %.1f deg is more than a film can turn", fit.degrees()));
        }
        reasons.add("manual seam, not reviewed: inspect the overlap");
        double[] sigma = Rigid.uncertainty(fit, pairs);
        // One pair has no residual or scale, so both are NaN.
        return new Seam(fit, Seam.Method.MANUAL, status,
                pairs.size() >= 2 ? fit.rms(pairs) : Double.NaN,
                sigma[0], sigma[1],
                pairs.size() >= 2 ? Rigid.similarityScale(pairs) : Double.NaN,
                Double.NaN, Double.NaN, pairs, reasons);
    }

    // ------------------------------------------------------------ geometry helpers

    /** Least vertical overlap searched by the coarse stage. */
    static final double MIN_OVERLAP_MM = 15;

    /** Largest overlap, as a share of the shorter picture's height. */
    static final double MAX_OVERLAP_FRACTION = 0.85;

    /** Largest sideways shift searched by the coarse stage. */
    static final double MAX_SIDE_SHIFT_MM = 40;

    /** The coarse score must beat its runner-up outside the peak's neighbourhood by this factor. */
    static final double MIN_UNIQUENESS = 1.15;

    /** Coarse scores within this of the best belong to the same plateau. */
    static final double SLIDE_SCORE = 0.05;

    /** Coarse candidates refined by the fine stage. */
    static final int CANDIDATES = 3;

    /** Radius around a hand-set position in which rival candidates are searched. */
    static final double LOCAL_MM = 25;

    // ----------------------------------------------------------------- coarse stage

    /** Rough position of the lower picture in the upper one, and how sharp the peak is. */
    record Coarse(double dx, double dy, double score, double uniqueness, double slideXMm, double slideYMm) {}

    static Coarse coarse(MatchImage upper, MatchImage lower, Band band) {
        List<Coarse> top = coarsePeaks(upper, lower, band, 1);
        return top.isEmpty() ? null : top.get(0);
    }

    /** Up to k peaks of the coarse correlation map, strongest first; the
     *  neighbourhood of each taken peak is blocked. Only the first carries
     *  uniqueness and slide extent. */
    static List<Coarse> coarsePeaks(MatchImage upper, MatchImage lower, Band band, int k) {
        return coarsePeaks(upper, lower, band, k, null, 0);
    }

    /** Peaks over the whole map, or only within radiusMm of AROUND. */
    static List<Coarse> coarsePeaks(MatchImage upper, MatchImage lower, Band band,
                                    int k, Rigid around, double radiusMm) {
        List<Coarse> result = new ArrayList<>();
        Gray u = upper.coarseGrad(), l = lower.coarseGrad();
        double g = MatchImage.COARSE_MM;
        double maxOverlap = MAX_OVERLAP_FRACTION * Math.min(upper.heightMm(), lower.heightMm());
        // oy is the top of the lower picture in upper rows, so overlap is upper height minus oy*g.
        // Upper 200 mm and lower 180 mm give a largest overlap of 153 mm, oyMin 24 and oyMax 92.
        int oyMin = (int) Math.ceil((u.heightMm() - maxOverlap) / g);
        int oyMax = (int) Math.floor((u.heightMm() - MIN_OVERLAP_MM) / g);
        // 40 mm on 2 mm cells gives 20 cells each way, 41 columns.
        int oxMax = (int) Math.round(MAX_SIDE_SHIFT_MM / g);
        // Pictures too short for MIN_OVERLAP_MM within the largest overlap give no peaks.
        if (oyMax < oyMin) return result;

        int nx = 2 * oxMax + 1, ny = oyMax - oyMin + 1;
        double[] map = new double[nx * ny];
        Arrays.fill(map, Double.NEGATIVE_INFINITY);
        for (int j = 0; j < ny; j++)
            for (int i = 0; i < nx; i++) {
                // With AROUND set, only shifts within radiusMm of it along both axes, a square,
                // are scored; the rest stay negative infinity.
                if (around == null
                        || !(Math.abs((i - oxMax) * g - around.tx()) > radiusMm)
                        && !(Math.abs((j + oyMin) * g - around.ty()) > radiusMm))
                    map[j * nx + i] = ncc(u, l, i - oxMax, j + oyMin, band);
            }
        int best = argmax(map);
        if (best < 0 || map[best] == Double.NEGATIVE_INFINITY) return result;
        int bx = best % nx, by = best / nx;
        // The peak's neighbourhood is 4 cells, 8 mm, in either axis.
        int r = 4;

        double second = Double.NEGATIVE_INFINITY;
        for (int j = 0; j < ny; j++)
            for (int i = 0; i < nx; i++)
                if (Math.max(Math.abs(i - bx), Math.abs(j - by)) > r) second = Math.max(second, map[j * nx + i]);
        double score = map[best];
        // A positive score over a non-positive runner-up is infinitely unique, a non-positive
        // score has uniqueness 0; 0.6 over 0.5 gives 1.2, which passes 1.15.
        double uniqueness = score <= 0 ? 0 : second <= 0 ? Double.POSITIVE_INFINITY : score / Math.max(second, 1e-6);

        double slideX = slide(map, nx, ny, bx, by, 1, 0, score) * g;
        double slideY = slide(map, nx, ny, bx, by, 0, 1, score) * g;
        result.add(new Coarse((bx - oxMax) * g, (by + oyMin) * g, score, uniqueness, slideX, slideY));

        List<int[]> taken = new ArrayList<>();
        taken.add(new int[] { bx, by });
        while (result.size() < k) {
            int pick = -1;
            for (int j = 0; j < ny; j++)
                for (int i = 0; i < nx; i++) {
                    double v = map[j * nx + i];
                    // Later peaks must score above zero and lie outside every taken neighbourhood;
                    // on ties the first cell in scan order stays.
                    if (v <= 0 || pick >= 0 && v <= map[pick] || near(taken, i, j, r)) continue;
                    pick = j * nx + i;
                }
            if (pick < 0) break;
            int i = pick % nx, j = pick / nx;
            taken.add(new int[] { i, j });
            // Later peaks carry NaN uniqueness and slide.
            result.add(new Coarse((i - oxMax) * g, (j + oyMin) * g, map[pick],
                    Double.NaN, Double.NaN, Double.NaN));
        }
        return result;
    }

    private static boolean near(List<int[]> taken, int i, int j, int r) {
        for (int[] t : taken)
            if (Math.max(Math.abs(t[0] - i), Math.abs(t[1] - j)) <= r) return true;
        return false;
    }

    /** How far, in cells, the plateau of the best shift stretches along the direction. */
    private static int slide(double[] map, int nx, int ny, int bx, int by,
                             int sx, int sy, double top) {
        int far = 0;
        for (int dir = -1; dir <= 1; dir += 2) {
            int k = 1;
            while (true) {
                int i = bx + dir * k * sx, j = by + dir * k * sy;
                // The walk stops at the map edge or at a score more than SLIDE_SCORE below the
                // top; the longer of the two directions is returned, so 3 cells one way on the
                // coarse grid read as 6 mm.
                if (i < 0 || j < 0 || i >= nx || j >= ny || map[j * nx + i] < top - SLIDE_SCORE) break;
                k++;
            }
            far = Math.max(far, k - 1);
        }
        return far;
    }

    /** Normalized cross-correlation of the overlap: upper grid shifted by
     *  (ox,oy), lower grid unshifted, within the x band. NaN cells excluded. */
    private static double ncc(Gray u, Gray l, int ox, int oy, Band band) {
        // The band is given on upper x; subtracting ox turns it into lower columns.
        int x0 = Math.max(Math.max(0, -ox), (int) Math.ceil(band.from() * u.width()) - ox);
        int x1 = Math.min(Math.min(l.width(), u.width() - ox), (int) Math.floor(band.to() * u.width()) - ox);
        int y0 = Math.max(0, -oy), y1 = Math.min(l.height(), u.height() - oy);
        double sa = 0, sb = 0, saa = 0, sbb = 0, sab = 0;
        int n = 0;
        for (int y = y0; y < y1; y++) {
            // ox is folded into the upper row offset, so index lu + x addresses upper cell x + ox.
            int lu = (y + oy) * u.width() + ox, ll = y * l.width();
            for (int x = x0; x < x1; x++) {
                float a = u.data()[lu + x], b = l.data()[ll + x];
                if (Float.isNaN(a) || Float.isNaN(b)) continue;
                sa += a; sb += b; saa += a * a; sbb += b * b; sab += a * b; n++;
            }
        }
        // too few cells are no evidence
        if (n < MIN_COARSE_CELLS) return Double.NEGATIVE_INFINITY;
        double cov = sab - sa * sb / n;
        double va = saa - sa * sa / n, vb = sbb - sb * sb / n;
        if (va <= 1e-12 || vb <= 1e-12) return Double.NEGATIVE_INFINITY;   //    flat
        return cov / Math.sqrt(va * vb);
    }

    /** Least number of valid cells a correlation is scored on. */
    private static final int MIN_COARSE_CELLS = 150;

    // --------------------------------------------------------------- fine patches

    /** Side of a fine patch, in cells. */
    private static final int PATCH = 15;

    /** Spacing of the patch grid, in cells. */
    private static final int STEP = 4;

    /** Search reach of a patch around its guess, in cells. */
    private static final int SEARCH = 10;

    /** Strongest patches kept. */
    private static final int MAX_PATCHES = 300;

    /** Every this many patches one is held back from the fit to check it. */
    private static final int HOLD_EVERY = 10;

    private static final double HELD_EXCLUDE = 0.5;

    /** Reach of the level shift around the coarse shift. */
    static final double LEVEL_MM = 2;

    /** A gap this wide between the points splits them into two separate sides. */
    static final double SIDE_GAP_MM = 40;
    static final double MAX_LEG_DISAGREE_MM = 1.5;
    static final double MAX_LEG_DISAGREE_DEG = 0.3;

    /** The part of the upper image width the match may use. */
    record Band(double from, double to, String words) {
        static final Band WHOLE = new Band(0, 1, "whole image width");
        static final Band LEFT_HALF = new Band(0, 0.5, "left half of the image");
        static final Band RIGHT_HALF = new Band(0.5, 1, "right half of the image");

        /** Whether an upper x position lies within the band. */
        boolean contains(double xMm, double widthMm) {
            // Both ends are inclusive, so the middle belongs to both halves.
            double f = xMm / widthMm;
            return f >= from && f <= to;
        }

        @Override public String toString() {
            return words;
        }
    }

    /** One fine patch: upper-picture cell, strength in its weaker gradient direction, and region. */
    record Patch(int x, int y, double strength, int region) {}

    /** One fine-stage run at a given starting shift. */
    record Fine(Rigid start, List<Rigid.Pair> pairs, List<Rigid.Pair> heldPairs,
                List<Rigid.Pair> inliers, Rigid fit) {
        double rms() {
            // A run without a fit has infinite RMS.
            return inliers.size() < 2 ? Double.POSITIVE_INFINITY : fit.rms(inliers);
        }
    }

    /** Fine stage at a given placement: patches are matched, fitted with
     *  RANSAC, and matched again at the fitted placement; the second set is
     *  kept when it has at least as many inliers. */
    private static Fine fine(MatchImage upper, MatchImage lower, Band band, Rigid start) {
        List<Patch> patches = patches(upper, lower, start, band, new double[2]);
        List<Patch> held = holdOut(patches);
        List<Rigid.Pair> pairs = matchAll(patches, upper, lower, start);
        // Fewer than two pairs give nothing to fit: no inliers, and the start stands as the fit.
        if (pairs.size() < 2) return new Fine(start, pairs, matchAll(held, upper, lower, start), List.of(), start);
        List<Rigid.Pair> inliers = ransac(pairs);
        Rigid fit = Rigid.fit(inliers);
        // Matching again at the fitted placement can find pairs the shift alone missed; the second
        // set wins ties.
        List<Rigid.Pair> again = matchAll(patches, upper, lower, fit);
        if (again.size() >= 2) {
            List<Rigid.Pair> in2 = ransac(again);
            if (in2.size() >= inliers.size()) { pairs = again; inliers = in2; fit = Rigid.fit(in2); }
        }
        // Held points are matched at the final fit, which they then check.
        return new Fine(start, pairs, matchAll(held, upper, lower, fit), inliers, fit);
    }

    /** Distance between where two transforms put the middle of the overlap of the first. */
    private static double differs(Rigid a, Rigid b, MatchImage upper, MatchImage lower) {
        // Measured at the overlap middle of the first transform, so swapping the arguments can
        // give a different distance.
        double[] box = overlap(upper.widthMm(), upper.heightMm(), a, lower);
        double[] q = a.inverse().apply((box[0] + box[2]) / 2, (box[1] + box[3]) / 2);
        double[] pa = a.apply(q[0], q[1]), pb = b.apply(q[0], q[1]);
        return Math.hypot(pa[0] - pb[0], pa[1] - pb[1]);
    }

    /** Ratio of the weaker to the stronger gradient direction over the bright
     *  part of the band's overlap; near zero for edges in one direction only. */
    static double edgeRatio(Gray upperCoarse, Rigid lowerToUpper, MatchImage lower, Band band) {
        double[] box = bandBox(upperCoarse, lowerToUpper, lower, band);
        Gray[] g = upperCoarse.gradients();
        double mm = upperCoarse.mm();
        double bright = otsu(upperCoarse, (int) (box[0] / mm), (int) (box[1] / mm),
                (int) Math.ceil(box[2] / mm), (int) Math.ceil(box[3] / mm));
        double sxx = 0, syy = 0, sxy = 0;
        for (int y = 0; y < upperCoarse.height(); y++) {
            double cy = (y + 0.5) * mm;
            if (cy < box[1] || cy > box[3]) continue;
            for (int x = 0; x < upperCoarse.width(); x++) {
                double cx = (x + 0.5) * mm;
                float gx = g[0].at(x, y), gy = g[1].at(x, y), v = upperCoarse.at(x, y);
                // The negated >= also drops NaN grey values.
                if (cx < box[0] || cx > box[2] || Float.isNaN(gx) || Float.isNaN(gy) || !(v >= bright)) continue;
                sxx += gx * gx; syy += gy * gy; sxy += gx * gy;
            }
        }
        double[] ev = eigen(sxx, sxy, syy);
        // Weaker over stronger eigenvalue of the gradient tensor; no gradient energy at all gives
        // 0.
        return ev[0] <= 1e-12 ? 0 : ev[1] / ev[0];
    }

    /** Overlap rectangle in upper-picture coordinates for a lower-to-upper transform. */
    static double[] overlap(double upperW, double upperH, Rigid lowerToUpper, MatchImage lower) {
        double[] tl = lowerToUpper.apply(0, 0);
        double[] br = lowerToUpper.apply(lower.widthMm(), lower.heightMm());
        return new double[] {
                Math.max(0, Math.min(tl[0], br[0])), Math.max(0, Math.min(tl[1], br[1])),
                Math.min(upperW, Math.max(tl[0], br[0])), Math.min(upperH, Math.max(tl[1], br[1])) };
    }

    /** Overlap rectangle clipped to the x band. */
    static double[] bandBox(Gray upperGrid, Rigid lowerToUpper, MatchImage lower, Band band) {
        double[] box = overlap(upperGrid.widthMm(), upperGrid.heightMm(), lowerToUpper, lower);
        box[0] = Math.max(box[0], band.from() * upperGrid.widthMm());
        box[2] = Math.min(box[2], band.to() * upperGrid.widthMm());
        return box;
    }

    /** Fine patches on a grid over the band's overlap: bright (above the Otsu
     *  threshold) and with gradients in both directions. The strongest
     *  MAX_PATCHES are kept, each tagged with its third of the x range. */
    private static List<Patch> patches(MatchImage upper, MatchImage lower, Rigid start, Band band, double[] extent) {
        extent[0] = Double.NaN;
        extent[1] = Double.NaN;
        Gray f = upper.fine();
        double[] box = bandBox(f, start, lower, band);
        double margin = 3;
        // Patches start 3 mm inside the box; x1 and y1 are the last origins at which a whole patch
        // still fits.
        int x0 = (int) Math.ceil((box[0] + margin) / f.mm()), x1 = (int) Math.floor((box[2] - margin) / f.mm()) - PATCH;
        int y0 = (int) Math.ceil((box[1] + margin) / f.mm()), y1 = (int) Math.floor((box[3] - margin) / f.mm()) - PATCH;
        if (x1 < x0 || y1 < y0) return new ArrayList<>();
        double bright = otsu(f, x0, y0, x1 + PATCH, y1 + PATCH);
        Gray[] g = f.gradients();
        List<Patch> out = new ArrayList<>();
        for (int y = y0; y <= y1; y += STEP)
            for (int x = x0; x <= x1; x += STEP) {
                double[] st = patchStats(f, g, x, y);
                if (st == null || st[0] < bright) continue;   //    not bright
                double[] ev = eigen(st[1], st[2], st[3]);
                if (ev[0] <= 1e-12 || ev[1] / ev[0] < MIN_PATCH_ISOTROPY) continue;   //    edges in one direction only
                out.add(new Patch(x, y, ev[1], 0));
            }
        if (out.isEmpty()) return out;
        int[] xs = out.stream().mapToInt(Patch::x).sorted().toArray();
        // Cuts at the first and second third of the sorted patch x positions tag each patch with
        // its region.
        int cut1 = xs[xs.length / 3], cut2 = xs[Math.min(xs.length - 1, 2 * xs.length / 3)];
        extent[0] = (xs[0] + PATCH / 2.0) * f.mm();
        extent[1] = (xs[xs.length - 1] + PATCH / 2.0) * f.mm();
        out.replaceAll(p -> new Patch(p.x, p.y, p.strength,
                p.x < cut1 ? 0 : p.x < cut2 ? 1 : 2));
        // Strongest first, so the held-back selection and the cap both follow strength.
        out.sort(Comparator.comparingDouble(Patch::strength).reversed());
        return new ArrayList<>(out.subList(0, Math.min(MAX_PATCHES, out.size())));
    }

    /** Mean and gradient covariance of a patch, null when less than 90% of its cells are valid. */
    private static double[] patchStats(Gray f, Gray[] g, int px, int py) {
        double mean = 0, sxx = 0, sxy = 0, syy = 0;
        int n = 0;
        for (int y = py; y < py + PATCH; y++)
            for (int x = px; x < px + PATCH; x++) {
                float v = f.at(x, y), gx = g[0].at(x, y), gy = g[1].at(x, y);
                if (Float.isNaN(v) || Float.isNaN(gx) || Float.isNaN(gy)) continue;
                mean += v; sxx += gx * gx; sxy += gx * gy; syy += gy * gy; n++;
            }
        // 90% of 225 cells means at least 203 valid ones.
        return n < PATCH * PATCH * 0.9 ? null : new double[] { mean / n, sxx, sxy, syy };
    }

    /** Takes every HOLD_EVERY-th patch out for checking, and removes patches overlapping a held one. */
    private static List<Patch> holdOut(List<Patch> patches) {
        List<Patch> held = new ArrayList<>();
        // Starts at index 5 and takes every tenth, so the held points are spread over the whole
        // strength order rather than all taken from the strongest end.
        for (int i = HOLD_EVERY / 2; i < patches.size(); i += HOLD_EVERY) held.add(patches.get(i));
        // Removes every patch lying within half a patch of a held one in both axes, the held patch
        // itself included at distance zero, so a held point never enters the fit it checks and no
        // fitted neighbour shares most of its cells.
        patches.removeIf(p -> held.stream().anyMatch(h -> Math.abs(h.x - p.x) < PATCH / 2.0 && Math.abs(h.y - p.y) < PATCH / 2.0));
        return held;
    }

    /** Matches every patch into the lower picture around where START puts it. */
    private static List<Rigid.Pair> matchAll(List<Patch> patches, MatchImage upper, MatchImage lower, Rigid start) {
        Rigid toLower = start.inverse();
        List<Rigid.Pair> pairs = new ArrayList<>();
        for (Patch p : patches) {
            Rigid.Pair pair = matchPatch(p, upper.fine(), lower.fine(), toLower);
            if (pair != null) pairs.add(pair);
        }
        return pairs;
    }

    // ----------------------------------------------------------- calibration ball

    static final double BALL_GROSS_MM = 4;
    /**
     * Prefix of placement reasons, stripped when a seam is put on the marker.
     */
    static final String PLACED_AT = "placed at ";
    static final double BALL_REACH_MM = 40;
    static final double BALL_SCORE_SLACK = 0.01;

    /** Matches one patch; null unless the correlation has a clear, curved
     *  interior peak with no other position within RIDGE_SCORE of it. */
    private static Rigid.Pair matchPatch(Patch p, Gray u, Gray l, Rigid toLower) {
        double mm = u.mm();
        double cux = (p.x + PATCH / 2.0) * mm, cuy = (p.y + PATCH / 2.0) * mm;
        double[] guess = toLower.apply(cux, cuy);
        // The guessed lower centre becomes the origin of a patch-sized window.
        int gx = (int) Math.round(guess[0] / mm - PATCH / 2.0);
        int gy = (int) Math.round(guess[1] / mm - PATCH / 2.0);

        int n = 2 * SEARCH + 1;
        double[] score = new double[n * n];
        for (int j = 0; j < n; j++)
            for (int i = 0; i < n; i++)
                score[j * n + i] = patchNcc(u, p.x, p.y, l, gx + i - SEARCH, gy + j - SEARCH);
        int best = argmax(score);
        if (best < 0) return null;
        int bi = best % n, bj = best / n;
        // A maximum on the search border is not a peak, as the true one may lie outside.
        if (score[best] < MIN_PATCH_NCC || bi == 0 || bj == 0 || bi == n - 1 || bj == n - 1) return null;   //    border = no peak
        // the peak must curve down along both axes
        boolean notEdge = score[best - 1] - 2 * score[best] + score[best + 1] < 0
                && score[best - n] - 2 * score[best] + score[best + n] < 0;
        if (!notEdge) return null;
        // a second position nearly as good away from the peak makes it ambiguous
        for (int j = 0; j < n; j++)
            for (int i = 0; i < n; i++)
                if (Math.max(Math.abs(i - bi), Math.abs(j - bj)) > RIDGE_PX && score[j * n + i] >= score[best] - RIDGE_SCORE)
                    return null;
        double sx = bi + parabola(score[best - 1], score[best], score[best + 1]);
        double sy = bj + parabola(score[best - n], score[best], score[best + n]);
        // The lower point is the centre of the matched window in mm, paired with the upper patch
        // centre.
        double lx = (gx + sx - SEARCH + PATCH / 2.0) * mm;
        double ly = (gy + sy - SEARCH + PATCH / 2.0) * mm;
        return new Rigid.Pair(lx, ly, cux, cuy);
    }

    /** NCC of the fine stage between upper patch at ux and lower window at lx. */
    private static double patchNcc(Gray u, int ux, int uy, Gray l, int lx, int ly) {
        if (lx < 0 || ly < 0 || lx + PATCH > l.width() || ly + PATCH > l.height()) return Double.NEGATIVE_INFINITY;
        double sa = 0, sb = 0, saa = 0, sbb = 0, sab = 0;
        int n = 0;
        for (int y = 0; y < PATCH; y++) {
            int iu = (uy + y) * u.width() + ux, il = (ly + y) * l.width() + lx;
            for (int x = 0; x < PATCH; x++) {
                float a = u.data()[iu + x], b = l.data()[il + x];
                if (Float.isNaN(a) || Float.isNaN(b)) continue;
                sa += a; sb += b; saa += a * a; sbb += b * b; sab += a * b; n++;
            }
        }
        // At least 180 of the 225 cells must be valid.
        if (n < PATCH * PATCH * 0.8) return Double.NEGATIVE_INFINITY;   //    too few valid cells
        double va = saa - sa * sa / n, vb = sbb - sb * sb / n;
        if (va <= 1e-12 || vb <= 1e-12) return Double.NEGATIVE_INFINITY;   //    flat
        return (sab - sa * sb / n) / Math.sqrt(va * vb);
    }

    // ------------------------------------------------------------ robust fit

    /** RANSAC over correspondence pairs with bounded rotation per 2-point sample. */
    private static List<Rigid.Pair> ransac(List<Rigid.Pair> pairs) {
        // A fixed seed makes the same pairs always yield the same inliers.
        Random rnd = new Random(42L);
        List<Rigid.Pair> best = List.of(pairs.get(0));
        double bestRms = Double.POSITIVE_INFINITY;
        // Bounded by the number of ordered pairs: two pairs give two iterations. Callers pass at
        // least two pairs.
        int iterations = Math.min(500, pairs.size() * (pairs.size() - 1));
        for (int it = 0; it < iterations; it++) {
            int a = rnd.nextInt(pairs.size()), b = rnd.nextInt(pairs.size() - 1);
            // b is drawn from one fewer and shifted past a, so the two samples always differ.
            if (b >= a) b++;
            Rigid r = Rigid.fit(List.of(pairs.get(a), pairs.get(b)));
            // Samples may turn up to twice MAX_ROTATION_DEG, 6 deg; the gate on the final fit is
            // stricter.
            if (Math.abs(r.degrees()) > MAX_ROTATION_DEG * 2) continue;
            List<Rigid.Pair> in = pairs.stream().filter(p -> r.residual(p) <= INLIER_MM).toList();
            double rms = in.size() < 2 ? Double.POSITIVE_INFINITY : Rigid.fit(in).rms(in);
            // Equal counts are broken by the lower RMS of their own refit.
            if (in.size() > best.size() || in.size() == best.size() && rms < bestRms) { best = in; bestRms = rms; }
        }
        Rigid refit = Rigid.fit(best);
        List<Rigid.Pair> again = pairs.stream().filter(p -> refit.residual(p) <= INLIER_MM).toList();
        // The refit may gather more pairs; it is kept only when the set does not shrink.
        return again.size() >= best.size() ? again : best;
    }

    // ----------------------------------------------------------- pipeline parameters

    /** Least ratio of the weaker to the stronger gradient direction of a patch. */
    private static final double MIN_PATCH_ISOTROPY = 0.15;

    /**
     * Rotation limit for automatic and manual seams.
     */
    static final double MAX_ROTATION_DEG = 3;

    /** Largest median residual of the held-back points. */
    static final double MAX_HOLDOUT_MM = 2;

    /** Largest scale difference that is not reported. */
    static final double SCALE_TOLERANCE = 0.01;

    private static final double MIN_PATCH_NCC = 0.6;

    /** Scores within this of a patch peak away from it make the peak ambiguous. */
    private static final double RIDGE_SCORE = 0.03;

    /** Distance from a patch peak, in cells, beyond which rival scores count. */
    private static final int RIDGE_PX = 2;

    /** RANSAC inlier residual. */
    private static final double INLIER_MM = 1.5;

    private static final int REGIONS = 3;

    static final double MIN_EDGE_RATIO = 0.08;

    /**
     * Least agreeing points, used for the gates, the rivals, candidate choice and per-side fits.
     */
    static final int MIN_INLIERS = 6;

    // --------------------------------------------------------------------- gates

    /** A rival needs at least this share of the chosen candidate's inliers. */
    static final double RIVAL_SHARE = 0.7;

    /** Fits further apart than this at the overlap are different positions. */
    static final double RIVAL_MM = 2;

    static final double MAX_RMS_MM = 1.5;

    static final double MAX_ROTATION_SIGMA_DEG = 0.15;

    /** Least spread of the inliers, as a share of the matched extent. */
    static final double MIN_SPREAD = 0.4;

    static final double MIN_SPREAD_MM = 20;

    static final int MIN_HELD = 3;

    /** Least spread of the point pairs of a manual seam. */
    static final double MIN_MANUAL_SPREAD_MM = 30;

    // --------------------------------------------------------------------- helpers

    /** Otsu threshold of the valid values in a cell range, on 64 bins of 0..1. */
    static double otsu(Gray f, int x0, int y0, int x1, int y1) {
        int[] hist = new int[64];
        int n = 0;
        for (int y = y0; y < Math.min(y1, f.height()); y++)
            for (int x = x0; x < Math.min(x1, f.width()); x++) {
                float v = f.at(x, y);
                if (Float.isNaN(v)) continue;
                // Values are binned on 0..1; exactly 1 would index 64 and is clamped into the last
                // bin.
                hist[Math.min(63, (int) (v * 64f))]++;
                n++;
            }
        // With no valid value the threshold is 0, so every valid value counts as bright.
        if (n == 0) return 0;
        double total = 0;
        for (int i = 0; i < 64; i++) total += (double) i * hist[i];
        double sumB = 0;
        int wB = 0;
        double bestVar = -1;
        int bestT = 0;
        for (int t = 0; t < 64; t++) {
            wB += hist[t];
            if (wB == 0 || wB == n) continue;
            sumB += (double) t * hist[t];
            double mB = sumB / wB;
            double mF = (total - sumB) / (n - wB);
            double between = (double) wB * (n - wB) * (mB - mF) * (mB - mF);
            if (between > bestVar) { bestVar = between; bestT = t; }
        }
        // The threshold is the upper edge of the best background bin: bin 31 gives 0.5.
        return (bestT + 1) / 64.0;
    }

    /** Eigenvalues of the symmetric 2x2 matrix [a b; b c], larger first. */
    private static double[] eigen(double a, double b, double c) {
        double tr = a + c;
        // Clamped so rounding cannot take the square root of a small negative number.
        double d = Math.sqrt(Math.max(0, (a - c) * (a - c) / 4 + b * b));
        return new double[] { tr / 2 + d, Math.max(0, tr / 2 - d) };
    }

    /** Sub-cell offset of a parabola's peak through three values, within +-0.5. */
    private static double parabola(double l, double c, double r) {
        if (!Double.isFinite(l) || !Double.isFinite(r)) return 0;
        double den = l - 2 * c + r;
        // A non-negative curvature is not a maximum, so no offset. For 0.8, 1.0, 0.9 the offset is
        // 0.17 toward the higher side.
        return den >= 0 ? 0 : Math.max(-0.5, Math.min(0.5, (l - r) / (2 * den)));
    }

    /** Index of the largest non-NaN value, -1 when there is none. */
    private static int argmax(double[] v) {
        int best = -1;
        for (int i = 0; i < v.length; i++)
            if (!Double.isNaN(v[i]) && (best < 0 || v[i] > v[best])) best = i;
        return best;
    }
}
