package com.telrovik.viewer.bones.mesh;

import java.util.concurrent.CancellationException;
import java.util.stream.IntStream;

/**
 * Separable Gaussian smoothing of a {@link ScalarGrid}, used to low-pass the scalar field before
 * contouring. The three 1-D passes run along x, y and z in turn; each line gathers into a private
 * buffer and writes back, so a pass is safe to run in parallel across lines. Borders are clamped
 * rather than zero-padded.
 */
public final class GaussianFilter {

    private GaussianFilter() {}

    /** Smooths the grid in place; a non-positive {@code sigmaMm} leaves it untouched. */
    public static void smooth(ScalarGrid grid, double sigmaMm) {
        // Written as a negated comparison so that NaN also returns without filtering.
        if (!(sigmaMm > 0)) {
            return;
        }
        int nx = grid.sizeX();
        int ny = grid.sizeY();
        int nz = grid.sizeZ();
        float[] v = grid.values();

        pass(v, kernel(sigmaMm / grid.spacingX()), nx, 1, ny * nz, line -> line * nx);
        pass(v, kernel(sigmaMm / grid.spacingY()), ny, nx, nx * nz, line -> {
            int k = line / nx;
            return k * nx * ny + line % nx;
        });
        // Z pass: each of the nx*ny columns starts at its own index in the first slice.
        pass(v, kernel(sigmaMm / grid.spacingZ()), nz, nx * ny, nx * ny, line -> line);
    }

    /** A normalised 1-D kernel spanning ±3σ samples, with a radius of at least one sample. */
    static float[] kernel(double sigma) {
        // For sigma 0.8 the radius is ceil(2.4) = 3, which gives 7 taps.
        int radius = Math.max(1, (int) Math.ceil(3.0 * sigma));
        float[] k = new float[2 * radius + 1];
        double sum = 0;
        for (int n = -radius; n <= radius; n++) {
            double w = Math.exp(-(n * n) / (2.0 * sigma * sigma));
            k[n + radius] = (float) w;
            sum += w;
        }
        // Normalising keeps a constant field constant.
        for (int n = 0; n < k.length; n++) {
            k[n] /= (float) sum;
        }
        return k;
    }

    /** Convolves every line of {@code length} samples, stepping {@code stride} through the buffer. */
    private static void pass(float[] v, float[] kernel, int length, int stride, int lines, LineStart start) {
        if (length < 2) {
            return;
        }
        int radius = kernel.length / 2;
        // The caller thread is captured because the lambdas also run on pool threads, whose own
        // interrupt flag the caller never sets.
        Thread caller = Thread.currentThread();
        IntStream.range(0, lines).parallel().forEach(line -> {
            if (caller.isInterrupted()) {
                throw new CancellationException();
            }
            int offset = start.offset(line);
            // The line is copied first because writing results in place would feed
            // already-smoothed samples into their neighbours.
            float[] src = new float[length];
            for (int n = 0; n < length; n++) {
                src[n] = v[offset + n * stride];
            }
            for (int n = 0; n < length; n++) {
                float sum = 0;
                for (int m = -radius; m <= radius; m++) {
                    sum += kernel[m + radius] * src[Math.clamp(n + m, 0, length - 1)];
                }
                v[offset + n * stride] = sum;
            }
        });
    }

    /** Maps a line index to the offset of its first sample. */
    private interface LineStart {
        int offset(int line);
    }
}
