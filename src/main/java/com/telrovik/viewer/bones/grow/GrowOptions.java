package com.telrovik.viewer.bones.grow;

/**
 * The knobs for region growing.
 *
 * @param lowerHu lowest in-range HU — bone floor by default
 * @param upperHu highest in-range HU — bone ceiling by default
 * @param closingRadius radius (voxels, at most {@value #MAX_RADIUS}) of the closing pass that seals thin cracks in the bone
 * in-range test ({@code 0} = off)
 * @param separationVoxels radius (voxels, at most {@value #MAX_RADIUS}) of the morphological opening that splits bones joined
 * only by thin structures before pieces form — {@code 0} keeps one piece per touching cloud, so a joined
 * pair can only ever come out as one piece
 * @param fillHoles also drop emptied cavities (medullary canals) into the piece
 * @param minPieceVoxels pieces smaller than this are dropped (the noise-blob guard)
 * @param seedSearchVoxels how far (voxels, at most {@value #MAX_RADIUS}) to look for an in-range voxel when a seed lands
 *            outside the range; {@code 0} demands a direct hit
 */
public record GrowOptions(double lowerHu, double upperHu,
                          int closingRadius, int separationVoxels, boolean fillHoles,
                          long minPieceVoxels, int seedSearchVoxels) {

    public static final double DEFAULT_LOWER_HU = 200;
    public static final double DEFAULT_UPPER_HU = 3000;

    /** Hard ceiling on the closing radius, the separation radius and the seed search distance. */
    public static final int MAX_RADIUS = 10;

    public GrowOptions {
        // The negated test also rejects NaN bounds, which fail every comparison; equal bounds are
        // allowed and give a single-value range.
        if (!(lowerHu <= upperHu) || closingRadius < 0 || closingRadius > MAX_RADIUS || separationVoxels < 0
                || separationVoxels > MAX_RADIUS || minPieceVoxels < 0 || seedSearchVoxels < 0
                || seedSearchVoxels > MAX_RADIUS) {
            throw new IllegalArgumentException("Invalid region grow options");
        }
    }

    /** The shipped defaults — bone thresholds, radius 1 closing, no opening, holes filled, seed search 3. */
    public static GrowOptions defaults() {
        // A minimum piece size of 0 drops no piece by size.
        return new GrowOptions(DEFAULT_LOWER_HU, DEFAULT_UPPER_HU, 1, 0, true, 0, 3);
    }

    /**
     * Each wither goes through the compact constructor, so an out-of-range value throws
     * IllegalArgumentException instead of yielding an invalid copy.
     */
    public GrowOptions withRange(double lower, double upper) {
        return new GrowOptions(lower, upper, closingRadius, separationVoxels, fillHoles, minPieceVoxels, seedSearchVoxels);
    }

    public GrowOptions withClosingRadius(int radius) {
        return new GrowOptions(lowerHu, upperHu, radius, separationVoxels, fillHoles, minPieceVoxels, seedSearchVoxels);
    }

    public GrowOptions withSeparation(int voxels) {
        return new GrowOptions(lowerHu, upperHu, closingRadius, voxels, fillHoles, minPieceVoxels, seedSearchVoxels);
    }

    public GrowOptions withFillHoles(boolean fill) {
        return new GrowOptions(lowerHu, upperHu, closingRadius, separationVoxels, fill, minPieceVoxels, seedSearchVoxels);
    }

    public GrowOptions withMinPieceVoxels(long voxels) {
        return new GrowOptions(lowerHu, upperHu, closingRadius, separationVoxels, fillHoles, voxels, seedSearchVoxels);
    }

    public GrowOptions withSeedSearch(int voxels) {
        return new GrowOptions(lowerHu, upperHu, closingRadius, separationVoxels, fillHoles, minPieceVoxels, voxels);
    }

    /** In-range test, inclusive at both ends. */
    boolean inRange(double hu) {
        // A NaN value is never in range, since both comparisons are false.
        return hu >= lowerHu && hu <= upperHu;
    }
}
