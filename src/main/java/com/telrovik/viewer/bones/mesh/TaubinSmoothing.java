/*
 * Smooths a triangle mesh's vertex positions with pairs of umbrella-operator passes and returns
 * the result through mesh.withVertices. neighbours builds every vertex's one-ring once, then
 * smooth alternates two coordinate buffers: step reads one and writes the other, so each pass sees
 * only the previous pass's positions. Vertices within a pass are processed in parallel, and the
 * calling thread's interrupt flag is checked once per iteration, raising CancellationException.
 */
package com.telrovik.viewer.bones.mesh;

import java.util.Arrays;
import java.util.concurrent.CancellationException;
import java.util.stream.IntStream;

/**
 * Taubin smoothing: each iteration alternates a positive Laplacian step with a slightly stronger
 * negative one, which counteracts the shrinkage of a plain Laplacian pass.
 */
public final class TaubinSmoothing {

    /** Default positive (shrinking) step factor. */
    public static final double LAMBDA = 0.5;

    /** Default negative (inflating) step factor. */
    public static final double MU = -0.53;

    private TaubinSmoothing() {}

    public static TriangleMesh smooth(TriangleMesh mesh, int iterations) {
        return smooth(mesh, iterations, LAMBDA, MU);
    }

    public static TriangleMesh smooth(TriangleMesh mesh, int iterations, double lambda, double mu) {
        // Zero or negative iterations, or an empty mesh, return the same instance.
        if (iterations <= 0 || mesh.isEmpty()) {
            return mesh;
        }
        int[][] adjacency = neighbours(mesh);
        // Cloned so no pass writes into the input mesh's vertex array.
        double[] current = mesh.vertices.clone();
        double[] next = new double[current.length];
        Thread caller = Thread.currentThread();

        for (int n = 0; n < iterations; n++) {
            if (caller.isInterrupted()) {
                throw new CancellationException();
            }
            step(adjacency, current, next, lambda);
            // The mu pass writes back into current, so current holds the latest positions after
            // every iteration and is what gets returned.
            step(adjacency, next, current, mu);
        }
        return mesh.withVertices(current);
    }

    /** One umbrella-operator pass, reading {@code src} and writing {@code dst}; never in place. */
    private static void step(int[][] adjacency, double[] src, double[] dst, double factor) {
        IntStream.range(0, adjacency.length).parallel().forEach(v -> {
            int[] around = adjacency[v];
            int p = 3 * v;
            // An isolated vertex is copied as is; otherwise inv would be infinite and 0 × infinity
            // would give NaN.
            if (around.length == 0) {
                System.arraycopy(src, p, dst, p, 3);
                return;
            }
            double x = 0;
            double y = 0;
            double z = 0;
            for (int u : around) {
                x += src[3 * u];
                y += src[3 * u + 1];
                z += src[3 * u + 2];
            }
            double inv = 1.0 / around.length;
            // E.g. with factor -0.53, position 1 and neighbour mean 0, the result is 1.53, pushed
            // away from the mean.
            dst[p] = src[p] + factor * (x * inv - src[p]);
            dst[p + 1] = src[p + 1] + factor * (y * inv - src[p + 1]);
            dst[p + 2] = src[p + 2] + factor * (z * inv - src[p + 2]);
        });
    }

    /** Sorted, duplicate-free one-ring of every vertex, built once and reused by both passes. */
    static int[][] neighbours(TriangleMesh mesh) {
        int vertexCount = mesh.vertexCount();
        int[] t = mesh.triangles;
        int[] degree = new int[vertexCount];
        for (int v : t) {
            // Each triangle adds its two other corners per vertex, so this counts duplicates along
            // shared edges.
            degree[v] += 2;
        }
        int[][] raw = new int[vertexCount][];
        for (int v = 0; v < vertexCount; v++) {
            raw[v] = new int[degree[v]];
        }
        int[] filled = new int[vertexCount];
        for (int n = 0; n < t.length; n += 3) {
            for (int c = 0; c < 3; c++) {
                int v = t[n + c];
                raw[v][filled[v]++] = t[n + (c + 1) % 3];
                raw[v][filled[v]++] = t[n + (c + 2) % 3];
            }
        }
        for (int v = 0; v < vertexCount; v++) {
            raw[v] = distinct(raw[v]);
        }
        return raw;
    }

    private static int[] distinct(int[] values) {
        if (values.length == 0) {
            return values;
        }
        Arrays.sort(values);
        int kept = 1;
        for (int n = 1; n < values.length; n++) {
            // Compacts the sorted array in place, e.g. [3,1,3] sorts to [1,3,3] and keeps [1,3].
            if (values[n] != values[kept - 1]) {
                values[kept++] = values[n];
            }
        }
        return Arrays.copyOf(values, kept);
    }
}
