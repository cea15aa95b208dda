package com.telrovik.viewer.stitching;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Locale;

/**
 * Chooses the row where two overlapping pieces are cut: a row on straight
 * bone (strong vertical edges compared with horizontal ones), near the
 * middle of the overlap, kept {@link #MARGIN_MM} from the overlap's edges
 * and {@link #BALL_MARGIN_MM} from bright round markers. The choice is
 * described in the row's note.
 */
final class Cut {

    static final double MARGIN_MM = 15;
    static final double WINDOW_MM = 14;
    static final double BALL_MARGIN_MM = 14;
    /**
     * The score is summed |gy| over summed |gx|. Rows scoring below this count as straight.
     */
    static final double STRAIGHT = 0.6;
    /**
     * Weight of the middle pull: 0 at the middle, this full amount at lo or hi.
     */
    static final double MIDDLE_PULL = 0.3;

    /** One cut: its y in the upper piece (mm), a note for the user, and
     *  whether it lies on straight bone. */
    record Row(double yMm, String note, boolean clean) {
    }

    private Cut() {
    }

    /**
     * The middle of the overlap by geometry alone, between the lower piece's
     * top edge and the upper piece's bottom.
     */
    static Row middle(double upperH, Rigid lowerToUpper, double lowerW) {
        double[] tl = lowerToUpper.apply(0, 0);
        double[] tr = lowerToUpper.apply(lowerW, 0); // lower right corner
        // The higher of the lower piece's two top corners, floored at the upper piece's top.
        double top = Math.max(0, Math.min(tl[1], tr[1]));
        // Example: top 140 mm, upperH 200 mm gives a cut at 170 mm.
        return new Row((top + upperH) / 2, "cut in the middle of the overlap", false);
    }

    /**
     * The best cut row inside the overlap. Each candidate row is scored by
     * the ratio of vertical to horizontal edge strength over bright pixels of
     * both pieces in a {@link #WINDOW_MM} band, plus a pull towards the
     * middle. Rows near a bright round marker are excluded; if none remain,
     * the row farthest from the markers is taken. Falls back to
     * {@link #middle} when either match image is missing.
     *
     * @param vUpper       match image of the upper piece
     * @param vLower       match image of the lower piece
     * @param upperH       upper piece height, in mm
     * @param lowerW       lower piece width, in mm
     * @param lowerToUpper lower piece → upper piece
     */
    static Row find(MatchImage vUpper, MatchImage vLower, double upperH, double lowerW,
                           Rigid lowerToUpper) {
        if (vUpper == null || vLower == null)
            return middle(upperH, lowerToUpper, lowerW);

        double[] box = SeamMatcher.overlap(vUpper.widthMm(), upperH, lowerToUpper, vLower);
        double top = box[1];
        double bottom = box[3];
        double lo = top + MARGIN_MM; // keep clear of both edges
        double hi = bottom - MARGIN_MM;
        // An overlap under 30 mm leaves no room for the margins, e.g. 120..145 gives lo 135 and hi
        // 130.
        if (hi <= lo) return new Row((top + bottom) / 2, "cut in the middle of a short overlap", false);

        // Marker rows of both pieces, in upper-piece coordinates, padded.
        var avoid = new ArrayList<double[]>();
        for (double[] b : balls(vUpper.full()))
            avoid.add(new double[]{b[0] - BALL_MARGIN_MM, b[1] + BALL_MARGIN_MM});
        for (double[] b : balls(vLower.full())) {
            // The lower piece's markers are mapped at its mid-width. Rotation can swap their
            // order, hence min and max.
            double y0 = lowerToUpper.apply(lowerW / 2, b[0])[1], y1 = lowerToUpper.apply(lowerW / 2, b[1])[1];
            avoid.add(new double[]{Math.min(y0, y1) - BALL_MARGIN_MM, Math.max(y0, y1) + BALL_MARGIN_MM});
        }

        var u = vUpper.coarse();
        var l = vLower.coarse();
        var ug = u.gradients();
        var lg = l.gradients();
        double mm = u.mm();
        // Brightness thresholds: the upper piece's threshold is taken over the overlap box, the
        // lower piece's over its whole image.
        double bright = SeamMatcher.otsu(u, (int) (box[0] / mm), (int) (top / mm),
                (int) Math.ceil(box[2] / mm), (int) Math.ceil(bottom / mm));
        double lowerBright = SeamMatcher.otsu(l, 0, 0, l.width(), l.height());
        Rigid toLower = lowerToUpper.inverse();
        double best = Double.NaN, bestScore = Double.POSITIVE_INFINITY, bestRanked = Double.POSITIVE_INFINITY;
        double bestFree = Double.NaN, bestFreeDist = -1;
        double mid = (lo + hi) / 2;
        double half = Math.max(1e-6, (hi - lo) / 2);
        for (double y = lo; y <= hi; y += mm) {
            double gyUp = 0, gxUp = 0;
            // A window of ±7 mm around the candidate row.
            for (double r = y - WINDOW_MM / 2; r <= y + WINDOW_MM / 2; r += mm) {
                int row = (int) (r / mm);
                if (row < 0 || row >= u.height()) continue;
                for (int x = (int) (box[0] / mm); x < Math.min(u.width(), Math.ceil(box[2] / mm)); x++) {
                    float v = u.at(x, row);
                    float gx = ug[0].at(x, row), gy = ug[1].at(x, row);
                    if (!Float.isNaN(v) && v >= bright && !Float.isNaN(gx) && !Float.isNaN(gy)) {
                        gyUp += Math.abs(gy);
                        gxUp += Math.abs(gx);
                    }
                    // The same point in the lower piece adds into the same sums, but only where it
                    // falls inside the lower image.
                    double[] q = toLower.apply((x + 0.5) * mm, r);
                    int lx = (int) (q[0] / mm), ly = (int) (q[1] / mm);
                    if (lx >= 0 && ly >= 0 && lx < l.width() && ly < l.height()) {
                        float lv = l.at(lx, ly);
                        float lgx = lg[0].at(lx, ly), lgy = lg[1].at(lx, ly);
                        if (!Float.isNaN(lv) && lv >= lowerBright && !Float.isNaN(lgx) && !Float.isNaN(lgy)) {
                            gyUp += Math.abs(lgy);
                            gxUp += Math.abs(lgx);
                        }
                    }
                }
            }
            // With no bright pixels in the window, both sums are 0 and the score is 0.
            double score = gyUp / (gxUp + 1e-6);
            double dist = Double.POSITIVE_INFINITY; // clearance from the nearest marker band
            for (double[] a : avoid)
                dist = Math.min(dist, y < a[0] ? a[0] - y : y > a[1] ? y - a[1] : 0);
            if (dist > bestFreeDist) {
                bestFreeDist = dist; // fallback: farthest from any marker
                bestFree = y;
            }
            // Example: lo 100, hi 160, y 145 adds 0.3 × 15 / 30 = 0.15.
            double ranked = score + MIDDLE_PULL * Math.abs(y - mid) / half;
            // Strict comparison, so on a tie the upper row is kept.
            if (dist > 0 && ranked < bestRanked) {
                bestRanked = ranked;
                bestScore = score;
                best = y;
            }
        }
        // bestFree is always set, since the first row's clearance of at least 0 beats -1.
        if (Double.isNaN(best)) // every row is next to a marker
            return new Row(bestFree,
                    "a bright round marker fills the overlap: the cut is as far from it as it can be; drag the seam line to move it",
                    false);
        boolean clean = bestScore < STRAIGHT;
        String note = clean
                ? String.format(Locale.ROOT, "cut %.0f mm below the overlap's top, on straight bone "
                        + "(vertical over horizontal edge %.2f)%s", best - top, bestScore,
                        avoid.isEmpty() ? "" : ", clear of a round marker")
                : String.format(Locale.ROOT, "cut %.0f mm below the overlap's top crosses a round bone outline "
                        + "(vertical over horizontal edge %.2f; no straight shaft in the overlap): drag the seam line to move it", best - top, bestScore);
        return new Row(best, note, clean);
    }

    /** Mean of the finite values on the rectangle's border, clipped to the image. */
    private static double ring(Gray g, int x0, int y0, int x1, int y1) {
        double s = 0;
        int n = 0;
        for (int y = y0; y <= y1; y++)
            for (int x = x0; x <= x1; x++)
                if (x == x0 || x == x1 || y == y0 || y == y1)
                    if (x >= 0 && y >= 0 && x < g.width() && y < g.height()) {
                        float v = g.at(x, y);
                        if (!Float.isNaN(v)) {
                            s += v;
                            n++;
                        }
                    }
        // With no finite border cells the ring mean is 0.
        return n == 0 ? 0 : s / n;
    }

    /** Thresholds at which bright blobs are segmented, and the limits a blob
     *  must meet to count as a round marker. */
    private static final float[] LEVELS = {0.85f, 0.75f, 0.65f};
    private static final int BALL_MIN_CELLS = 20, BALL_MAX_CELLS = 500;
    private static final double BALL_MIN_FILL = 0.55, BALL_MAX_ASPECT = 1.4;
    private static final double BALL_CONTRAST = 0.25;

    /** Bright, compact, roughly round blobs, found at each threshold level
     *  and returned as y ranges in mm. A blob overlapping one already found
     *  is skipped. */
    static List<double[]> balls(Gray g) {
        var out = new ArrayList<double[]>();
        var boxes = new ArrayList<int[]>();
        int w = g.width(), h = g.height();
        for (float thr : LEVELS) {
            // seen is reset per level, so each threshold is segmented afresh.
            var seen = new boolean[w * h];
            for (int i = 0; i < seen.length; i++) {
                // The negated test also skips NaN cells.
                if (seen[i] || !(g.data()[i] >= thr)) continue;
                // An explicit stack with 4-neighbour growth, so a large blob does not deepen the
                // call stack.
                Deque<Integer> stack = new ArrayDeque<>();
                stack.push(i);
                seen[i] = true;
                int n = 0, x0 = w, x1 = -1, y0 = h, y1 = -1;
                double sum = 0;
                while (!stack.isEmpty()) {
                    int k = stack.pop(), x = k % w, y = k / w;
                    n++;
                    sum += g.data()[k];
                    x0 = Math.min(x0, x);
                    x1 = Math.max(x1, x);
                    y0 = Math.min(y0, y);
                    y1 = Math.max(y1, y);
                    for (int[] q : new int[][]{{x - 1, y}, {x + 1, y}, {x, y - 1}, {x, y + 1}})
                        if (q[0] >= 0 && q[1] >= 0 && q[0] < w && q[1] < h) {
                            int m = q[1] * w + q[0];
                            if (!seen[m] && g.data()[m] >= thr) {
                                seen[m] = true;
                                stack.push(m);
                            }
                        }
                }
                int bw = x1 - x0 + 1, bh = y1 - y0 + 1;
                double aspect = (double) Math.max(bw, bh) / Math.min(bw, bh);
                // A disc fills about 0.785 of its bounding box.
                double fill = (double) n / (bw * bh);
                boolean known = false;
                for (int[] b : boxes)
                    known |= x0 <= b[2] && x1 >= b[0] && y0 <= b[3] && y1 >= b[1];
                if (!known && n >= BALL_MIN_CELLS && n <= BALL_MAX_CELLS
                        && aspect <= BALL_MAX_ASPECT && fill >= BALL_MIN_FILL
                        && sum / n - ring(g, x0 - 2, y0 - 2, x1 + 2, y1 + 2) >= BALL_CONTRAST) {
                    boxes.add(new int[]{x0, y0, x1, y1});
                    // The end is exclusive, e.g. rows 10..14 at 0.5 mm give 5.0..7.5 mm.
                    out.add(new double[]{y0 * g.mm(), (y1 + 1) * g.mm()});
                }
            }
        }
        return out;
    }
}
