/*
 * Holds a gray image as a flat row-major float array plus a pixel size, and derives new images
 * from it: resampling, contrast normalization, flat-region masking, Sobel gradients, percentile
 * clipping, a NaN-aware blur and mask growth. Each derived image is a new Gray, and methods that
 * change values clone data first. resample is separable: the private Weights record computes, for
 * each target index, a span of source pixels and their area-overlap weights, and apply runs it
 * along rows into an intermediate array, then down that array's columns. Pixel i covers [i*mm,
 * (i+1)*mm), so its centre sits at (i+0.5)*mm.
 */
package com.telrovik.viewer.stitching;

import java.util.Arrays;

/**
 * One row-major grid of values with a square pixel size in millimetres.
 *
 * <p>Unavailable pixels are NaN. Most operations here skip NaN values instead
 * of reading them as zero.
 */
record Gray(int width, int height, double mm, float[] data) {

    /**
     * Keeps data.length equal to width*height, which every index of the form row*width+col below
     * relies on.
     */
    Gray {
        if (data.length != width * height) {
            throw new IllegalArgumentException("size");
        }
    }

    /**
     * The new array is all zeros, not NaN, so every pixel of a blank image counts as available.
     */
    static Gray blank(int width, int height, double mm) {
        return new Gray(width, height, mm, new float[width * height]);
    }

    float at(int col, int row) {
        return data[row * width + col];
    }

    double widthMm() {
        return width * mm;
    }

    double heightMm() {
        return height * mm;
    }

    /// Bilinear sample at a physical millimetre position. Near the border the
    /// nearest pixel is used; more than half a pixel outside the grid the result
    /// is NaN.
    float sample(double xMm, double yMm) {
        // Shifts by half a pixel so that whole fx values fall on pixel centres: with mm 2, xMm 3
        // gives fx 1.0, x0 1 and ax 0, exactly pixel 1.
        double fx = xMm / mm - 0.5, fy = yMm / mm - 0.5;
        int x0 = (int) Math.floor(fx), y0 = (int) Math.floor(fy);
        // The four-pixel stencil needs x0+1 and y0+1 inside the grid, so the last column and row,
        // and positions before the first centre, go to edgeSample.
        if (x0 < 0 || y0 < 0 || x0 + 1 >= width || y0 + 1 >= height) {
            return edgeSample(fx, fy);
        }
        double ax = fx - x0, ay = fy - y0;
        int i = y0 * width + x0;
        // A NaN in any of the four neighbours makes the result NaN, even at zero weight, since NaN
        // times zero is NaN.
        double top = data[i] * (1 - ax) + data[i + 1] * ax;
        double bottom = data[i + width] * (1 - ax) + data[i + width + 1] * ax;
        return (float) (top * (1 - ay) + bottom * ay);
    }

    /// Nearest pixel, clamped to the grid, within half a pixel of it; NaN
    /// further out.
    private float edgeSample(double fx, double fy) {
        // The accepted range ends at the grid's outer edge: for width 10, fx may reach 9.5, which
        // is xMm = 10*mm.
        if (fx < -0.5 || fy < -0.5 || fx > width - 0.5 || fy > height - 0.5) {
            return Float.NaN;
        }
        int x = (int) Math.min(width - 1, Math.max(0, Math.round(fx)));
        int y = (int) Math.min(height - 1, Math.max(0, Math.round(fy)));
        return data[y * width + x];
    }

    /// Area-weighted resampling to square pixels of the given size.
    static Gray resample(float[] src, int sw, int sh, double colMm, double rowMm, double mm) {
        // Keeps the physical extent: 1000 columns of 0.15 mm at mm 2 give 75 columns; never fewer
        // than one.
        int tw = Math.max(1, (int) Math.round(sw * colMm / mm));
        int th = Math.max(1, (int) Math.round(sh * rowMm / mm));
        Weights wx = Weights.of(sw, colMm, tw, mm);
        Weights wy = Weights.of(sh, rowMm, th, mm);
        // Holds the horizontal pass, sh rows of tw values; each of its columns is then resampled
        // with stride tw into out.
        float[] rows = new float[sh * tw];
        for (int r = 0; r < sh; r++) {
            wx.apply(src, r * sw, 1, rows, r * tw, 1);
        }
        float[] out = new float[th * tw];
        for (int c = 0; c < tw; c++) {
            wy.apply(rows, c, tw, out, c, tw);
        }
        return new Gray(tw, th, mm, out);
    }

    /// 1 % darkest / brightest clipping and rescaling to [0, 1].
    Gray normalized() {
        float[] finite = finiteValues();
        float[] out = data.clone();
        if (finite.length == 0) {
            return new Gray(width, height, mm, out);
        }
        Arrays.sort(finite);
        // With 1000 available values lo is finite[10] and hi finite[990]; the min keeps hi in
        // range for tiny arrays.
        float lo = finite[(int) (finite.length * 0.01)];
        float hi = finite[Math.min(finite.length - 1, (int) (finite.length * 0.99))];
        // The floor avoids division by zero on a constant image, whose values then all map to 0.
        float span = Math.max(hi - lo, 1e-6f);
        for (int i = 0; i < out.length; i++) {
            if (!Float.isNaN(out[i])) {
                out[i] = Math.min(1, Math.max(0, (out[i] - lo) / span));
            }
        }
        return new Gray(width, height, mm, out);
    }

    float[] finiteValues() {
        float[] v = new float[data.length];
        int n = 0;
        for (float f : data) {
            if (!Float.isNaN(f)) {
                v[n++] = f;
            }
        }
        return Arrays.copyOf(v, n);
    }

    /// Marks pixels whose 5x5 neighbourhood has a standard deviation below
    /// minStd as unavailable. Neighbourhoods with fewer than two available
    /// values count as constant.
    Gray maskFlat(double minStd) {
        float[] out = data.clone();
        // Radius 2 gives the 5x5 window; at the borders it is clipped, so fewer values enter.
        int r = 2;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                double s = 0, s2 = 0;
                int n = 0;
                for (int j = Math.max(0, y - r); j <= Math.min(height - 1, y + r); j++) {
                    for (int i = Math.max(0, x - r); i <= Math.min(width - 1, x + r); i++) {
                        float v = data[j * width + i];
                        if (!Float.isNaN(v)) {
                            s += v;
                            s2 += v * v;
                            n++;
                        }
                    }
                }
                // Variance is the mean of squares minus the squared mean; comparing it with minStd
                // squared avoids a square root.
                double var = n < 2 ? 0 : s2 / n - s / n * (s / n);
                if (var < minStd * minStd) {
                    out[y * width + x] = Float.NaN;
                }
            }
        }
        return new Gray(width, height, mm, out);
    }

    /// Sobel gradient-magnitude image.
    Gray gradientMagnitude() {
        Gray[] g = gradients();
        float[] out = new float[data.length];
        for (int i = 0; i < out.length; i++) {
            out[i] = (float) Math.hypot(g[0].data[i], g[1].data[i]);
        }
        return new Gray(width, height, mm, out);
    }

    /// Sobel x/y gradient components; the outermost rows and columns are NaN.
    Gray[] gradients() {
        float[] gx = new float[data.length];
        float[] gy = new float[data.length];
        Arrays.fill(gx, Float.NaN);
        Arrays.fill(gy, Float.NaN);
        // Skipping the outer ring keeps the 3x3 stencil inside the grid; any NaN inside it makes
        // that gradient NaN.
        for (int y = 1; y < height - 1; y++) {
            for (int x = 1; x < width - 1; x++) {
                int i = y * width + x;
                // 3x3 neighbourhood around i = y*width+x
                float a = data[i - width - 1], b = data[i - width], c = data[i - width + 1];
                float d = data[i - 1], f = data[i + 1];
                float g = data[i + width - 1], h = data[i + width], k = data[i + width + 1];
                // gx is positive where the right column is brighter, gy where the lower row is
                // brighter.
                gx[i] = (c + 2 * f + k) - (a + 2 * d + g);
                gy[i] = (g + 2 * h + k) - (a + 2 * b + c);
            }
        }
        return new Gray[] {new Gray(width, height, mm, gx), new Gray(width, height, mm, gy)};
    }

    /// Caps values above the given percentile of the available values.
    Gray clippedAbove(double percentile) {
        float[] finite = finiteValues();
        float[] out = data.clone();
        if (finite.length == 0) {
            return new Gray(width, height, mm, out);
        }
        Arrays.sort(finite);
        // With 200 available values and percentile 0.95 the cap is finite[190]; percentile 1.0 is
        // clamped to the largest value.
        float top = finite[Math.min(finite.length - 1, (int) (finite.length * percentile))];
        for (int i = 0; i < out.length; i++) {
            // NaN compares false, so unavailable pixels stay NaN.
            if (out[i] > top) {
                out[i] = top;
            }
        }
        return new Gray(width, height, mm, out);
    }

    /// Separable Gaussian blur, a renormalized one: unavailable pixels are
    /// excluded rather than read as zero, and a pixel without enough covered
    /// kernel mass stays unavailable.
    Gray blurred(double sigma) {
        // Kernel spans three sigma each side: sigma 1.5 gives r 5 and 11 taps.
        int r = (int) Math.ceil(3 * sigma);
        double[] k = new double[2 * r + 1];
        for (int i = -r; i <= r; i++) {
            k[i + r] = Math.exp(-i * i / (2 * sigma * sigma));
        }
        // v keeps the kernel-weighted sum of available values from the horizontal pass, w the
        // kernel mass those values carried.
        float[] v = new float[data.length];
        float[] w = new float[data.length];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                double sv = 0, sw = 0;
                for (int i = -r; i <= r; i++) {
                    int xx = x + i;
                    if (xx >= 0 && xx < width) {
                        float d = data[y * width + xx];
                        if (!Float.isNaN(d)) {
                            sv += k[i + r] * d;
                            sw += k[i + r];
                        }
                    }
                }
                v[y * width + x] = (float) sv;
                w[y * width + x] = (float) sw;
            }
        }
        // full is the 1D kernel mass, so full*full is the mass of the whole 2D kernel.
        double full = 0;
        for (double kk : k) {
            full += kk;
        }
        float[] out = new float[data.length];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                double sv = 0, sw = 0;
                for (int i = -r; i <= r; i++) {
                    int yy = y + i;
                    if (yy >= 0 && yy < height) {
                        sv += k[i + r] * v[yy * width + x];
                        sw += k[i + r] * w[yy * width + x];
                    }
                }
                // Dividing by the covered mass renormalizes over available pixels; below a fifth
                // of the 2D mass the pixel is NaN. A corner of a fully available image covers over
                // a quarter and keeps a value.
                out[y * width + x] = sw < 0.2 * full * full ? Float.NaN : (float) (sv / sw);
            }
        }
        return new Gray(width, height, mm, out);
    }

    /// Grows every unavailable region by the given number of pixels.
    Gray dilateNaN(int cells) {
        // Reads from data and writes to out, so each region grows by exactly cells in a square
        // neighbourhood and newly marked pixels do not spread further.
        float[] out = data.clone();
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                if (Float.isNaN(data[y * width + x])) {
                    for (int j = Math.max(0, y - cells); j <= Math.min(height - 1, y + cells); j++) {
                        for (int i = Math.max(0, x - cells); i <= Math.min(width - 1, x + cells); i++) {
                            out[j * width + i] = Float.NaN;
                        }
                    }
                }
            }
        }
        return new Gray(width, height, mm, out);
    }

    /// One-dimensional area-weighted resampling weights.
    private record Weights(int[] first, int[] last, float[][] w) {
        /**
         * Target t covers source [t*mm/srcMm, (t+1)*mm/srcMm), clipped to n: with srcMm 0.5 and mm
         * 2, target 1 spans [4, 8) and gets four weights of 0.25.
         */
        static Weights of(int n, double srcMm, int tn, double mm) {
            int[] first = new int[tn], last = new int[tn];
            float[][] w = new float[tn][];
            for (int t = 0; t < tn; t++) {
                double a = t * mm / srcMm, b = Math.min(n, (t + 1) * mm / srcMm);
                // A rounded-up tn can give a target starting at or past the source end; i0 is
                // clamped to the last pixel, its overlap is zero, and the fallback below copies
                // that pixel.
                int i0 = Math.min(n - 1, (int) Math.floor(a));
                int i1 = Math.max(i0, Math.min(n - 1, (int) Math.ceil(b) - 1));
                float[] ww = new float[i1 - i0 + 1];
                double sum = 0;
                for (int i = i0; i <= i1; i++) {
                    // Overlap of source pixel [i, i+1) with [a, b); pixels that only touch the
                    // interval get 0.
                    double ov = Math.min(i + 1, b) - Math.max(i, a);
                    ww[i - i0] = (float) Math.max(0, ov);
                    sum += ww[i - i0];
                }
                if (sum <= 0) { // degenerate scale: point sample instead of a NaN
                    ww[0] = 1;
                    sum = 1;
                }
                for (int i = 0; i < ww.length; i++) {
                    // Weights sum to 1, so each target is an area average and a constant input
                    // stays constant.
                    ww[i] /= (float) sum;
                }
                first[t] = i0;
                last[t] = i1;
                w[t] = ww;
            }
            return new Weights(first, last, w);
        }

        /**
         * The offset and step arguments let one set of weights serve rows (step 1) and columns
         * (step tw); any NaN in a target's span makes that target NaN.
         */
        void apply(float[] src, int srcOff, int srcStep, float[] dst, int dstOff, int dstStep) {
            for (int t = 0; t < w.length; t++) {
                double v = 0;
                float[] ww = w[t];
                for (int i = first[t]; i <= last[t]; i++) {
                    v += ww[i - first[t]] * src[srcOff + i * srcStep];
                }
                dst[dstOff + t * dstStep] = (float) v;
            }
        }
    }
}
