package com.telrovik.viewer.bones.surface;

/**
 * Parameters for surface construction.
 *
 * @param thresholdHu        iso level for the CT-based surface
 * @param keepLargestPiece   keep only the main connected surface; smaller pieces
 *                           are dropped
 * @param maxTriangles       per-bone output budget, applied by vertex-clustering
 *                           decimation after smoothing
 * @param spacingMm          extraction voxel size; coarser = fewer triangles,
 *                           finer = more detail
 * @param growVoxels         field steer-back radius around the bone label, in voxels
 * @param sigmaMm            Gaussian blur applied to the field before extraction
 * @param smoothingIterations Taubin smoothing passes on the extracted surface
 * @param maxVoxels          cap on the extraction grid; the spacing coarsens instead
 *                           of exceeding it
 */
public record SurfaceOptions(
        double thresholdHu,
        boolean keepLargestPiece,
        int maxTriangles,
        double spacingMm,
        int growVoxels,
        double sigmaMm,
        int smoothingIterations,
        long maxVoxels) {

    public static final double DEFAULT_THRESHOLD_HU = 200.0;

    /**
     * At this cap the label array alone is 32 MB, one byte per voxel.
     */
    public static final long DEFAULT_MAX_VOXELS = 32_000_000L;

    /**
     * This also runs for every with* copy. The negated comparison also rejects a NaN spacing.
     * sigmaMm and maxTriangles are not checked; a negative sigma adds no margin in
     * BoneField.newGrid.
     */
    public SurfaceOptions {
        // 8 is a usable floor (a 2×2×2 field).
        if (!(spacingMm > 0) || growVoxels < 0 || smoothingIterations < 0
                || maxVoxels < 8) {
            throw new IllegalArgumentException("Invalid surface options");
        }
    }

    public static SurfaceOptions defaults() {
        // In field order: 200 HU threshold, keep largest, 0 triangle budget, 0.6 mm spacing, grow
        // 2 voxels, 0.6 mm sigma, 15 passes, 32M voxel cap.
        return new SurfaceOptions(DEFAULT_THRESHOLD_HU, true, 0, 0.6, 2, 0.6, 15,
                DEFAULT_MAX_VOXELS);
    }

    public SurfaceOptions withThreshold(double hu) {
        return new SurfaceOptions(hu, keepLargestPiece, maxTriangles, spacingMm,
                growVoxels, sigmaMm, smoothingIterations, maxVoxels);
    }

    public SurfaceOptions withKeepLargestPiece(boolean keep) {
        return new SurfaceOptions(thresholdHu, keep, maxTriangles, spacingMm,
                growVoxels, sigmaMm, smoothingIterations, maxVoxels);
    }

    public SurfaceOptions withMaxTriangles(int max) {
        return new SurfaceOptions(thresholdHu, keepLargestPiece, max, spacingMm,
                growVoxels, sigmaMm, smoothingIterations, maxVoxels);
    }

    public SurfaceOptions withMaxVoxels(long max) {
        return new SurfaceOptions(thresholdHu, keepLargestPiece, maxTriangles, spacingMm,
                growVoxels, sigmaMm, smoothingIterations, max);
    }
}
