package com.telrovik.viewer.stitching;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;

/**
 * Blends the aligned pieces into one 16-bit panorama. Each piece contributes
 * a smooth tone layer, mapped through its exposure fit and feathered over a
 * band around each seam, plus its own detail relative to that tone layer.
 * A label strip is drawn above the image and each seam gets a bright tick
 * at the left and right edges.
 */
final class Compositor {

    @FunctionalInterface
    private interface Sampler {
        float at(double x, double y);
    }

    /** A full-resolution piece held open while the output bands it touches are written. */
    private record Full(float[] d, int w, int h, double colMm, double rowMm) {

        /** Bilinear lookup at a position in mm; NaN outside the piece. */
        float sample(double xMm, double yMm) {
            // Pixel centres sit at whole indices, so with colMm 0.2 the point x = 0.1 mm gives fx
            // = 0, the centre of the first pixel.
            double fx = xMm / colMm - 0.5;
            double fy = yMm / rowMm - 0.5;
            // Anything within the outer half pixel still counts as inside the piece, and the clamp
            // below repeats the edge pixel there.
            if (fx < -0.5 || fy < -0.5 || fx > w - 0.5 || fy > h - 0.5) return Float.NaN;
            // The bound stays just under w - 1 so that ax stays below 1. A one-pixel-wide piece
            // clamps to 0.
            fx = Math.max(0, Math.min(w - 1.0001, fx));
            fy = Math.max(0, Math.min(h - 1.0001, fy));
            int x0 = (int) fx;
            int y0 = (int) fy;
            double ax = fx - x0;
            double ay = fy - y0;
            int i = y0 * w + x0;
            // These are index steps to the right and lower neighbours. They become 0 on a
            // one-pixel-wide or one-pixel-tall piece, so reads stay inside d.
            int x1 = x0 + 1 < w ? 1 : 0;
            int y1 = y0 + 1 < h ? w : 0;
            double t = d[i] * (1 - ax) + d[i + x1] * ax;
            double b = d[i + y1] * (1 - ax) + d[i + y1 + x1] * ax;
            return (float) (t * (1 - ay) + b * ay);
        }
    }

    /** Progress/cancellation hook: returns false to cancel. */
    @FunctionalInterface
    interface Progress {
        boolean rows(int done, int total);
    }

    private final Stitch stitch;
    private final List<Rigid> inverses;
    private final List<double[]> maps;
    private final Sampler[] tones;
    final double mm;
    final int cols;
    final int rows;
    /** The label block placed in the strip above the image. */
    private final Overlay overlay;

    /** Output y (mm) of every seam. */
    private final double[] seamY;

    /** Half-width (mm) of each seam's tone blend band. */
    private final double[] toneHalf;

    /** Output y range (mm) covered by each placed piece. */
    private final double[] pieceTop;
    private final double[] pieceBottom;

    /** Display window in stored units, spanning the 1st to 99th percentile of the levels. */
    final double windowCenter;
    final double windowWidth;
    /** Offset and scale from blended values to stored 16-bit levels. */
    private final double lo;
    private final double gain;

    /** Largest stored level, including the label strip. */
    static final int MAX_VALUE = 65000;

    static final double TONE_MM = 60;

    /** Blur radius of each piece's tone layer, in mm. */
    static final double TONE_SIGMA_MM = 8;

    static final int PADDING = 0;

    /** Output rows written per band. */
    private static final int STRIP = 128;

    /** Seam ticks are drawn only within this distance of the left and right edges, in mm. */
    private static final double TICK_MM = 15;

    /** Label line height, in mm. */
    private static final double LABEL_LINE_MM = 5;

    /** Margin around the label, in mm. */
    private static final double MARGIN_MM = 3;

    /**
     * Needs at least one piece: with none, the per-seam arrays would get length -1 and
     * construction throws.
     */
    Compositor(Stitch stitch) {
        this.stitch = stitch;
        List<Rigid> poses = stitch.poses();

        inverses = poses.stream().map(Rigid::inverse).toList();
        int n = stitch.pieces.size();
        seamY = new double[n - 1];
        for (int i = 0; i < n - 1; i++) seamY[i] = stitch.seamY(i);
        // Vertical extent of each placed piece, from its four corners.
        pieceTop = new double[n];
        pieceBottom = new double[n];
        for (int i = 0; i < n; i++) {
            Piece p = stitch.pieces.get(i);
            pieceTop[i] = Double.POSITIVE_INFINITY;
            pieceBottom[i] = Double.NEGATIVE_INFINITY;
            for (double[] c : new double[][]{{0, 0}, {p.widthMm(), 0}, {0, p.heightMm()},
                    {p.widthMm(), p.heightMm()}}) {
                double y = poses.get(i).apply(c[0], c[1])[1];
                pieceTop[i] = Math.min(pieceTop[i], y);
                pieceBottom[i] = Math.max(pieceBottom[i], y);
            }
        }
        // Tone bands between 5 and 30 mm, kept 1 mm inside both neighbours.
        toneHalf = new double[n - 1];
        // Example: seam at 100 mm, next piece's top at 80 mm, this piece's bottom at 110 mm gives
        // min(19, 9) = 9 mm. The 5 mm floor holds even when the overlap is narrower.
        for (int i = 0; i < n - 1; i++)
            toneHalf[i] = Math.max(5,
                    Math.min(30, Math.min(seamY[i] - pieceTop[i + 1] - 1, pieceBottom[i] - seamY[i] - 1)));
        tones = stitch.pieces.stream().map(pp -> {
            Gray level = pp.level();
            // The blur radius is given in level-image pixels, e.g. 8 mm on a 0.5 mm grid is 16 px.
            Gray tone = level.blurred(TONE_SIGMA_MM / level.mm());
            return (Sampler) tone::sample;
        }).toArray(Sampler[]::new);
        maps = stitch.exposure();
        mm = stitch.outputMm();
        cols = stitch.columns();
        overlay = Overlay.place(stitch.labelLines(), mm, cols);
        // The strip rows come first, so originY is moved up by the strip height and row 0 is the
        // top of the label.
        rows = stitch.rows() + overlay.strip();
        double[] b = stitch.bounds();
        originX = b[0];
        originY = b[1] - overlay.strip() * mm;

        // Level range from a coarse preview, trimmed of outliers: wide ranges
        // are squeezed into the 16-bit cap, narrow ones stretched.
        Gray preview = preview(2.0, false);
        float[] v = preview.finiteValues();
        Arrays.sort(v);
        // Trims 0.02% at each end, e.g. 1,000,000 values gives indices 200 and 999,800. With no
        // values the range is 0..1.
        double vlo = v.length == 0 ? 0 : v[(int) (v.length * 0.0002)];
        double vhi = v.length == 0 ? 1 : v[Math.min(v.length - 1, (int) (v.length * 0.9998))];
        double span = Math.max(vhi - vlo, 1e-6);
        lo = vlo;
        // lo maps to 0. A span of 100,000 gets gain 0.65 and fills 65000 levels. A span of 100
        // gets gain 40.95 and fills 4095. Spans from 256 to 65000 keep gain 1.
        gain = span > MAX_VALUE ? MAX_VALUE / span : span < 256 ? 4095.0 / span : 1.0;

        // Display window from the 1st to the 99th percentile.
        double w1 = v.length == 0 ? 0 : stored(v[(int) (v.length * 0.01)]);
        double w99 = v.length == 0 ? MAX_VALUE : stored(v[Math.min(v.length - 1, (int) (v.length * 0.99))]);
        windowCenter = (w1 + w99) / 2;
        windowWidth = Math.max(1, w99 - w1);
    }

    /** Blended value to stored level, clamped to 1..65000. */
    int stored(double value) {
        // Never returns 0. In write(), 0 is left for points no piece covers and for the label
        // background.
        return (int) Math.max(1, Math.min(MAX_VALUE, Math.round((value - lo) * gain)));
    }

    /** Output origin (top-left, including the label strip), in mm. */
    final double originX;
    final double originY;

    /** Coarse blend on a {@code gridMm} grid over the stitch bounds; seam rows dotted with NaN when asked. */
    Gray preview(double gridMm, boolean withSeams) {
        double[] b = stitch.bounds();
        // Example: 301 mm of bounds on a 2 mm grid gives 151 columns. The grid is at least 1 by 1.
        int w = Math.max(1, (int) Math.ceil((b[2] - b[0]) / gridMm));
        int h = Math.max(1, (int) Math.ceil((b[3] - b[1]) / gridMm));
        Sampler[] s = new Sampler[stitch.pieces.size()];
        for (int i = 0; i < s.length; i++) {
            Gray level = stitch.pieces.get(i).level();
            // The preview reads each piece's level image, not the full-resolution data.
            s[i] = level::sample;
        }
        float[] out = new float[w * h];
        double[] wt = new double[s.length];
        for (int y = 0; y < h; y++) {
            double gy = b[1] + (y + 0.5) * gridMm;
            for (int x = 0; x < w; x++)
                out[y * w + x] = (float) value(b[0] + (x + 0.5) * gridMm, gy, s, wt);
        }
        if (withSeams) {
            for (double sy : seamY) {
                int row = (int) ((sy - b[1]) / gridMm);
                if (row >= 0 && row < h)
                    for (int x = 0; x < w; x += 3) out[row * w + x] = Float.NaN;
            }
        }
        return new Gray(w, h, gridMm, out);
    }

    /**
     * Writes rows × cols little-endian 16-bit samples and leaves the stream open. Progress is
     * reported after each band. Cancelling throws CancellationException after that band has
     * already been written.
     */
    void write(OutputStream out, Progress progress) throws IOException {
        // Pieces are read at full resolution only while an output band
        // overlaps them, and released once it no longer does.
        final int n = stitch.pieces.size();
        var loaded = new HashMap<Integer, Full>();
        var s = new Sampler[n];
        double[] wt = new double[n];
        // Rows are written band by band as little-endian 16-bit samples.
        final int band = STRIP;
        // Sized for a full band. The last band may be shorter, so only k bytes are written.
        byte[] buf = new byte[cols * 2 * band];
        for (int r0 = 0; r0 < rows; r0 += band) {
            int r1 = Math.min(rows, r0 + band);
            double top = originY + r0 * mm;
            double bottom = originY + r1 * mm;
            for (int i = 0; i < n; i++) {
                // A piece is needed while its y range meets the band [top, bottom]. Dropping it
                // from the map lets its array go, and its sampler becomes null, which value()
                // skips.
                boolean needed = pieceBottom[i] >= top && pieceTop[i] <= bottom;
                if (needed && !loaded.containsKey(i)) {
                    Piece p = stitch.pieces.get(i);
                    loaded.put(i, new Full(p.read(), p.width, p.height, p.spacing.colMm(), p.spacing.rowMm()));
                } else if (!needed) {
                    loaded.remove(i);
                }
                Full f = loaded.get(i);
                s[i] = f == null ? null : f::sample;
            }
            int k = 0;
            for (int r = r0; r < r1; r++) {
                double gy = originY + (r + 0.5) * mm;
                for (int c = 0; c < cols; c++) {
                    double v = value(originX + (c + 0.5) * mm, gy, s, wt);
                    // Uncovered points become 0. The overlay then replaces every strip row, and
                    // the tick is applied last, so it wins over both.
                    int px = overlay.apply(c, r, Double.isNaN(v) ? 0 : stored(v));
                    px = tick(c, r, px);
                    buf[k++] = (byte) px;
                    buf[k++] = (byte) (px >> 8);
                }
            }
            out.write(buf, 0, k);
            if (!progress.rows(r1, rows)) throw new CancellationException();
        }
    }

    /**
     * One output value: the pieces' tone layers, each mapped through its
     * exposure fit and weighted over the tone bands, plus the pieces' detail
     * (sample minus tone), weighted over narrow 5 mm bands. NaN where no
     * piece covers the point.
     */
    private double value(double gx, double gy, Sampler[] s, double[] wt) {
        double tone = 0, toneW = 0, detail = 0, detailW = 0;
        // The second pass drops the seam bands, for points no band covers.
        for (int pass = 0; pass < 2 && toneW <= 0; pass++) {
            tone = 0; toneW = 0; detail = 0; detailW = 0;
            for (int i = 0; i < s.length; i++) {
                if (s[i] == null) continue;
                // Detail ramps over a fixed 10 mm. Tone ramps over 2 × toneHalf, which is at least
                // as wide, so any point with detail weight also has tone weight.
                double wd = pass == 0 ? seamWeight(i, gy, 5) : 1;
                double wtn = pass == 0 ? seamWeight(i, gy, toneHalf) : 1;
                if (wtn <= 0) continue;
                double[] p = inverses.get(i).apply(gx, gy);
                float v = s[i].at(p[0], p[1]);
                if (Float.isNaN(v)) continue;
                float t = tones[i].at(p[0], p[1]);
                if (Float.isNaN(t)) t = v; // no tone sample: no detail from this piece
                float cov = stitch.pieces.get(i).match().coarse().sample(p[0], p[1]);
                if (Float.isNaN(cov)) {
                    wd *= 0.001;
                    wtn *= 0.001; // outside the match image: kept, at negligible weight
                }
                double[] m = maps.get(i);
                // m[0] scales and m[1] offsets. The offset cancels in the detail difference, so
                // detail takes only the scale.
                tone += wtn * (m[0] * t + m[1]); // tone through the piece's exposure map
                toneW += wtn;
                detail += wd * m[0] * (v - t); // detail relative to the tone layer
                detailW += wd;
            }
        }
        if (toneW <= 0) return Double.NaN;
        // Tone and detail are normalised by their own weight sums.
        return tone / toneW + (detailW > 0 ? detail / detailW : 0);
    }

    /** Weight of piece {@code i} at {@code y}: ramps from 0 to 1 over 2·half
     *  across each neighbouring seam. */
    private double seamWeight(int i, double y, double half) {
        double w = 1;
        // Piece i lies between seam i-1 above and seam i below. Example: seam at 100 mm, half 5:
        // the lower piece weighs 0 at 95, 0.5 at 100 and 1 at 105. The upper piece weighs the
        // reverse, so the two always sum to 1 across a seam.
        if (i > 0) w *= clamp((y - (seamY[i - 1] - half)) / (2 * half));
        if (i < seamY.length) w *= clamp((seamY[i] + half - y) / (2 * half));
        return w;
    }

    /** As above, with its own half-width for each seam. */
    private double seamWeight(int i, double y, double[] halves) {
        double w = 1;
        if (i > 0) w *= clamp((y - (seamY[i - 1] - halves[i - 1])) / (2 * halves[i - 1]));
        if (i < seamY.length) w *= clamp((seamY[i] + halves[i] - y) / (2 * halves[i]));
        return w;
    }

    double toneHalfMm(int i) {
        return toneHalf[i];
    }

    /** Output row of seam {@code i}. */
    int seamRow(int i) {
        // Counted from originY, so the label strip rows are included.
        return (int) Math.round((seamY[i] - originY) / mm);
    }

    private static double clamp(double v) {
        return Math.max(0, Math.min(1, v));
    }

    /** Marks each seam with a bright tick within {@link #TICK_MM} of the left
     *  and right edges. */
    private int tick(int c, int r, int px) {
        double x = (c + 0.5) * mm;
        // Columns more than 15 mm from both edges are left untouched.
        if (x > TICK_MM && x < cols * mm - TICK_MM) return px;
        double y = originY + (r + 0.5) * mm;
        for (double sy : seamY)
            if (Math.abs(y - sy) <= Math.max(0.4, mm)) return MAX_VALUE;
        return px;
    }

    /** The label block, white text on black, in the strip of {@code strip}
     *  rows above the image. */
    record Overlay(int x, int y, int w, int h, int strip, byte[] alpha) {
        int apply(int c, int r, int px) {
            // Strip rows outside the label block are 0. Alpha 0..255 scales to 0..65000, e.g. 128
            // gives 32627.
            if (r < strip)
                return (c < x || r < y || c >= x + w || r >= y + h) ? 0
                        : (alpha[(r - y) * w + (c - x)] & 0xff) * MAX_VALUE / 255;
            return px;
        }

        /** Renders the label lines, wrapped to the output width, and places
         *  them top-left in the strip. */
        static Overlay place(List<String> lines, double mm, int cols) {
            // Example at 0.2 mm per pixel: a 15 px margin, a 10 px quiet zone and a 25 px font.
            int margin = Math.max(1, (int) Math.round(MARGIN_MM / mm)); // 3 mm around the block
            int pad = Math.max(1, (int) Math.round(2.0 / mm));     // 2 mm quiet zone
            int avail = Math.max(1, cols - 2 * margin - 2 * pad);
            // 5 mm lines, shrunk to fit the widest line but not below 2.5 mm
            // or 10 px.
            int fontPx = Math.max(10, (int) Math.round(LABEL_LINE_MM / mm));
            int minPx = Math.max(10, (int) Math.round(2.5 / mm));
            var probe = new BufferedImage(1, 1, BufferedImage.TYPE_BYTE_GRAY);
            Graphics2D pg = probe.createGraphics();
            Font font = new Font(Font.SANS_SERIF, Font.BOLD, fontPx);
            FontMetrics fm = pg.getFontMetrics(font);
            // With no lines the widest is taken as 1 px.
            int widest = lines.stream().mapToInt(fm::stringWidth).max().orElse(1);
            if (widest > avail) {
                // Proportional shrink, e.g. 25 px × 400 / 500 = 20 px. If the minimum is still too
                // wide, wrap() breaks the lines.
                fontPx = Math.max(minPx, fontPx * avail / widest);
                font = font.deriveFont((float) fontPx);
                fm = pg.getFontMetrics(font);
            }
            List<String> wrapped = new ArrayList<>();
            for (String l : lines) wrapped.addAll(wrap(l, fm, avail));
            pg.dispose();
            // Capped at the output width, so a wider line is clipped.
            int w = Math.min(cols, wrapped.stream().mapToInt(fm::stringWidth).max().orElse(1) + 2 * pad);
            int h = wrapped.size() * fm.getHeight() + 2 * pad;
            var img = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_GRAY);
            Graphics2D g = img.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            g.setColor(Color.BLACK);
            g.fillRect(0, 0, w, h);
            g.setColor(Color.WHITE);
            g.setFont(font);
            int baseline = pad + fm.getAscent();
            for (String l : wrapped) {
                g.drawString(l, pad, baseline);
                baseline += fm.getHeight();
            }
            g.dispose();
            byte[] alpha = new byte[w * h];
            // A byte-gray raster fills one byte per pixel, row by row.
            img.getRaster().getDataElements(0, 0, w, h, alpha);
            // Keeps the block inside the columns when the output is narrower than margin + w.
            int x = Math.max(0, Math.min(margin, cols - w));
            // The strip is the block height plus a margin above and below.
            return new Overlay(x, margin, w, h, h + 2 * margin, alpha);
        }

        /** Word-wraps one line to at most {@code avail} pixels; a single
         *  word wider than that stays on its own line. */
        static List<String> wrap(String line, FontMetrics fm, int avail) {
            List<String> out = new ArrayList<>();
            StringBuilder cur = new StringBuilder();
            for (String word : line.split(" ")) {
                // An empty line produces no output lines.
                String next = cur.isEmpty() ? word : cur + " " + word;
                // Breaks only when something is already on the line, so an over-wide word goes on
                // its own line.
                if (fm.stringWidth(next) > avail && !cur.isEmpty()) {
                    out.add(cur.toString());
                    cur = new StringBuilder(word);
                } else cur = new StringBuilder(next);
            }
            if (!cur.isEmpty()) out.add(cur.toString());
            return out;
        }
    }
}
