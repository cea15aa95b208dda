package com.telrovik.viewer.stitching;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Locale;

/**
 * Where the seam is cut through the overlap. Scans the overlap band, keeping {@link #MARGIN_MM}
 * from its top and bottom and {@link #BALL_MARGIN_MM} from round bright markers, and ranks rows
 * by the ratio of vertical over horizontal edge energy plus a pull towards the band's middle.
 */
final class Cut {

    /** Rows closer than this to the overlap's top or bottom are not considered. */
    static final double MARGIN_MM = 15;

    /** Height of the strip around a row whose edges are scored. */
    static final double WINDOW_MM = 14;

    /** A cut is kept at least this far from a round marker. */
    static final double BALL_MARGIN_MM = 14;

    /** Below this edge score the cut counts as clean (on straight bone). */
    static final double STRAIGHT = 0.6;

    /** Weight of the pull towards the middle of the band, in score units. */
    static final double MIDDLE_PULL = 0.3;

    /** The cut row and what drove it. */
    record Row(double yMm, String note, boolean clean) {}

    private Cut() {}

    /** The fallback: the middle of the overlap. */
    static Row middle(double upperH, Rigid lowerToUpper, double lowerW) {
        double[] sTL = lowerToUpper.apply(0, 0);
        double[] sTR = lowerToUpper.apply(lowerW, 0);
        // The higher of the lower piece's two top corners, clamped to the upper piece.
        double top = Math.max(0, Math.min(sTL[1], sTR[1]));
        return new Row((top + upperH) / 2, "cut in the middle of the overlap", false);
    }

    static Row find(MatchImage upper, MatchImage lower, double upperH, double lowerW, Rigid lowerToUpper) {
        if (upper == null || lower == null) return middle(upperH, lowerToUpper, lowerW);
        double[] ov = SeamMatcher.overlap(upper.widthMm(), upperH, lowerToUpper, lower);
        double top = ov[1], bottom = ov[3];

        double lo = top + MARGIN_MM, hi = bottom - MARGIN_MM;
        // This happens when the overlap is no taller than twice MARGIN_MM, 30 mm.
        if (hi <= lo) { // very short overlap: take what there is
            return new Row((top + bottom) / 2, "cut in the middle of a short overlap", false);
        }

        List<double[]> avoid = new ArrayList<>();
        for (double[] b : balls(upper.full()))
            avoid.add(new double[] {b[0] - BALL_MARGIN_MM, b[1] + BALL_MARGIN_MM});
        for (double[] b : balls(lower.full())) { // lower piece -> upper piece coordinates
            // Marker rows are mapped at the lower piece's middle column only. Taking min and max
            // keeps the range ordered even if the mapping reverses y.
            double y0 = lowerToUpper.apply(lowerW / 2, b[0])[1];
            double y1 = lowerToUpper.apply(lowerW / 2, b[1])[1];
            avoid.add(new double[] {Math.min(y0, y1) - BALL_MARGIN_MM, Math.max(y0, y1) + BALL_MARGIN_MM});
        }

        Gray u = upper.coarse(), l = lower.coarse();
        Gray[] ug = u.gradients(), lg = l.gradients();
        double mm = u.mm();
        // The Otsu threshold of the upper piece covers only the overlap, while the lower piece's
        // covers the whole image. Only cells at or above it contribute, which confines scoring to
        // bone.
        double bright = SeamMatcher.otsu(u, (int) (ov[0] / mm), (int) (top / mm),
            (int) Math.ceil(ov[2] / mm), (int) Math.ceil(bottom / mm));
        double lowerBright = SeamMatcher.otsu(l, 0, 0, l.width(), l.height());
        Rigid toLower = lowerToUpper.inverse();
        double best = Double.NaN, bestScore = Double.POSITIVE_INFINITY, bestRanked = Double.POSITIVE_INFINITY;
        double bestFree = Double.NaN, bestFreeDist = -1; // row farthest from any marker, as fallback
        // hi > lo here; the floor only keeps the division finite.
        double mid = (lo + hi) / 2, half = Math.max(1e-6, (hi - lo) / 2);
        for (double y = lo; y <= hi; y += mm) {
            // vertical vs horizontal edge energy around row y, bright cells of both pieces only
            double gyUp = 0, gxUp = 0;
            for (double r = y - WINDOW_MM / 2; r <= y + WINDOW_MM / 2; r += mm) {
                int row = (int) (r / mm);
                if (row < 0 || row >= u.height()) continue;
                for (int x = (int) (ov[0] / mm); x < Math.min(u.width(), Math.ceil(ov[2] / mm)); x++) {
                    float v = u.at(x, row);
                    float gx = ug[0].at(x, row), gy = ug[1].at(x, row);
                    if (!Float.isNaN(v) && v >= bright && !Float.isNaN(gx) && !Float.isNaN(gy)) {
                        gyUp += Math.abs(gy); gxUp += Math.abs(gx);
                    }
                    // Each upper cell's centre is carried into the lower piece, so both pieces
                    // score the same physical spot.
                    double[] q = toLower.apply((x + 0.5) * mm, r);
                    int lx = (int) (q[0] / mm), ly = (int) (q[1] / mm);
                    if (lx < 0 || ly < 0 || lx >= l.width() || ly >= l.height()) continue;
                    float lv = l.at(lx, ly), lgx = lg[0].at(lx, ly), lgy = lg[1].at(lx, ly);
                    if (!Float.isNaN(lv) && lv >= lowerBright && !Float.isNaN(lgx) && !Float.isNaN(lgy)) {
                        gyUp += Math.abs(lgy); gxUp += Math.abs(lgx);
                    }
                }
            }
            // A vertical shaft has mostly horizontal gradient, so its score is low. With no bright
            // cells, both sums are 0 and the score is 0.
            double score = gyUp / (gxUp + 1e-6);
            double dist = Double.POSITIVE_INFINITY;
            for (double[] a : avoid)
                dist = Math.min(dist, y < a[0] ? a[0] - y : y > a[1] ? y - a[1] : 0);
            if (dist > bestFreeDist) { bestFreeDist = dist; bestFree = y; }
            // Adds 0 at the band's middle and 0.3 at lo or hi.
            double ranked = score + MIDDLE_PULL * Math.abs(y - mid) / half; // prefer the middle
            // Only rows strictly outside every marker zone compete.
            if (dist > 0 && ranked < bestRanked) { bestRanked = ranked; bestScore = score; best = y; }
        }
        // With every distance 0, the strict comparison leaves bestFree at the first row, lo.
        if (Double.isNaN(best)) // every row is near a marker: take the farthest row, flag it
            return new Row(bestFree, "a bright round marker fills the overlap: the cut is as far from it as "
                + "it can be; drag the seam line to move it", false);
        // Cleanliness uses the raw score, without the middle pull.
        boolean clean = bestScore < STRAIGHT;
        String how = clean
            ? String.format(Locale.ROOT, "cut %.0f mm below the overlap's top, on straight bone "
                + "(vertical over horizontal edge %.2f)%s", best - top, bestScore,
                avoid.isEmpty() ? "" : ", clear of a round marker")
            : String.format(Locale.ROOT, "cut %.0f mm below the overlap's top crosses a round bone outline "
                + "(vertical over horizontal edge %.2f; no straight shaft in the overlap): drag the seam "
                + "line to move it", best - top, bestScore);
        return new Row(best, how, clean);
    }

    /** Mean intensity of the one-cell frame [x0,y0]-[x1,y1], ignoring cells outside the image
     *  and NaN cells; 0 if none remain. */
    private static double ring(Gray g, int x0, int y0, int x1, int y1) {
        double s = 0;
        int n = 0;
        for (int y = y0; y <= y1; y++) {
            for (int x = x0; x <= x1; x++) {
                // Only the frame's outer cells count, not its interior.
                if ((x == x0 || x == x1 || y == y0 || y == y1)
                    && x >= 0 && y >= 0 && x < g.width() && y < g.height()) {
                    float v = g.at(x, y);
                    if (!Float.isNaN(v)) { s += v; n++; }
                }
            }
        }
        // Returning 0 makes the contrast test compare the blob's mean against 0.
        return n == 0 ? 0 : s / n;
    }

    /** Gray levels at which bright blobs are searched, from the brightest down. */
    private static final float[] LEVELS = {0.85f, 0.75f, 0.65f};

    /** A ball is a connected run of cells above a level, of limited size, compact and round, that
     *  stands above its surroundings by {@link #BALL_CONTRAST}. */
    private static final int BALL_MIN_CELLS = 20;
    private static final int BALL_MAX_CELLS = 500;
    private static final double BALL_MIN_FILL = 0.55, BALL_MAX_ASPECT = 1.4;
    private static final double BALL_CONTRAST = 0.25;

    static List<double[]> balls(Gray g) { // [yMin, yMax] in mm
        List<double[]> out = new ArrayList<>();
        for (int[] b : ballBoxes(g)) out.add(new double[] {b[1] * g.mm(), (b[3] + 1) * g.mm()});
        return out;
    }

    /** The raw detections as cell boxes [xMin, yMin, xMax, yMax]. */
    static List<int[]> ballBoxes(Gray g) {
        List<int[]> boxes = new ArrayList<>();
        int w = g.width(), h = g.height();
        for (float thr : LEVELS) {
            // Each level floods afresh. Levels run brightest first, so a blob found at a higher
            // level keeps its box and later overlapping ones are dropped.
            boolean[] seen = new boolean[w * h];
            for (int i = 0; i < seen.length; i++) {
                if (seen[i] || g.data()[i] < thr) continue;
                Deque<Integer> stack = new ArrayDeque<>();
                stack.push(i);
                seen[i] = true;
                int n = 0, x0 = w, y0 = h, x1 = -1, y1 = -1;
                double sum = 0;
                while (!stack.isEmpty()) {
                    int k = stack.pop(), x = k % w, y = k / w;
                    n++;
                    sum += g.data()[k];
                    x0 = Math.min(x0, x); x1 = Math.max(x1, x);
                    y0 = Math.min(y0, y); y1 = Math.max(y1, y);
                    // Neighbours are 4-connected, so diagonal-only contact splits blobs.
                    for (int[] q : new int[][] {{x - 1, y}, {x + 1, y}, {x, y - 1}, {x, y + 1}}) {
                        if (q[0] < 0 || q[1] < 0 || q[0] >= w || q[1] >= h) continue;
                        int m = q[1] * w + q[0];
                        if (!seen[m] && g.data()[m] >= thr) { seen[m] = true; stack.push(m); }
                    }
                }
                int bw = x1 - x0 + 1, bh = y1 - y0 + 1;
                // A 10 by 14 cell box has aspect 1.4, the largest allowed.
                double aspect = (double) Math.max(bw, bh) / Math.min(bw, bh);
                // A disc fills about π/4 ≈ 0.79 of its box. 0.55 leaves room for coarse edges and
                // rejects thin or hollow shapes.
                double fill = (double) n / (bw * bh);
                boolean known = false;
                for (int[] b : boxes)
                    known |= x0 <= b[2] && x1 >= b[0] && y0 <= b[3] && y1 >= b[1]; // de-dupe across levels
                if (known || n < BALL_MIN_CELLS || n > BALL_MAX_CELLS
                    || aspect > BALL_MAX_ASPECT || fill < BALL_MIN_FILL
                    || sum / n - ring(g, x0 - 2, y0 - 2, x1 + 2, y1 + 2) < BALL_CONTRAST) continue;
                boxes.add(new int[] {x0, y0, x1, y1});
            }
        }
        return boxes;
    }
}
