package com.telrovik.viewer.bones.surface;

import com.telrovik.viewer.bones.mesh.MeshCoverage;
import com.telrovik.viewer.bones.mesh.TriangleMesh;

/**
 * Measures how much of one segment's voxels falls inside a surface mesh.
 *
 * <p>Membership is tested against the surface mesh, and the same voxels are
 * checked against an HU threshold to split out the <em>bone</em>-labelled part
 * of the segment.
 *
 * @param voxels            voxels labelled by the segment being measured
 * @param inside            of those, how many lie inside the surface
 * @param atThreshold       of those, how many have HU ≥ the threshold (-1 without a sampler)
 * @param atThresholdInside of <em>those</em>, how many lie inside the surface (-1 without a sampler)
 */
public record SurfaceCoverage(long voxels, long inside, long atThreshold, long atThresholdInside) {

    /**
     * Count inside/outside membership of {@code segment} (a voxel-enumerating
     * callback) against {@code surface}, plus the HU split against
     * {@code thresholdHu} using the given sampler (pass a {@code null}
     * {@code ct} and it's skipped). */
    public static SurfaceCoverage of(Voxels segment, TriangleMesh surface,
                                     HuSampler ct, double thresholdHu) {
        MeshCoverage mesh = new MeshCoverage(surface);
        // The lambda cannot assign captured locals, so the four running counts live in an array:
        // voxels, inside, at threshold, at threshold and inside.
        long[] totals = new long[4];
        segment.forEach((x, y, z) -> {
            boolean in = mesh.inside(x, y, z);
            totals[0]++;
            if (in) totals[1]++;
            if (ct != null && ct.huAt(x, y, z) >= thresholdHu) {
                totals[2]++;
                // Counted only when both tests pass, so this never exceeds inside or atThreshold.
                if (in) totals[3]++;
            }
        });
        // -1 marks that no sampler was given, so callers can tell that apart from a real count of
        // zero.
        return new SurfaceCoverage(totals[0], totals[1],
                ct == null ? -1 : totals[2], ct == null ? -1 : totals[3]);
    }

    /** Fraction of the measured voxels that lie inside the surface (0–1). */
    public double share() {
        // An empty segment gives 0 instead of NaN.
        return voxels == 0 ? 0 : inside / (double) voxels;
    }

    /** Fraction of the voxels at or above the threshold that lie inside the surface (0–1). */
    public double shareAtThreshold() {
        // Both -1 (no sampler) and 0 (no voxel reached the threshold) land here and report 1
        // rather than dividing.
        return atThreshold <= 0 ? 1 : atThresholdInside / (double) atThreshold;
    }

    /** Receives each voxel centre in turn during enumeration. */
    @FunctionalInterface
    public interface Centre {
        /**
         * @param cx voxel centre, x
         * @param cy voxel centre, y
         * @param cz voxel centre, z
         */
        void at(double cx, double cy, double cz);
    }

    /** A source of voxels: {@code v.forEach((x, y, z) -> ...)} visits every
     *  included voxel's centre. */
    @FunctionalInterface
    public interface Voxels {
        /** Call {@code consumer.at(cx, cy, cz)} once for every voxel in the source. */
        void forEach(Centre consumer);
    }
}
