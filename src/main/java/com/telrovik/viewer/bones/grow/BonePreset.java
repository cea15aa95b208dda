package com.telrovik.viewer.bones.grow;

/**
 * Starting values for the bone grow, one per body part. {@code minPieceMm3} is converted to a
 * voxel count for the volume's voxel size.
 */
public record BonePreset(
        String key,
        double lowerHu,
        int closingRadius,
        int separationVoxels,
        double minPieceMm3) {

    public static final BonePreset PELVIS = new BonePreset("preset.pelvis", 180, 2, 2, 500);

    public static final BonePreset FEMUR = new BonePreset("preset.femur", 200, 1, 2, 200);

    public static final BonePreset KNEE = new BonePreset("preset.knee", 200, 1, 2, 100);

    public static final BonePreset LEG = new BonePreset("preset.leg", 200, 1, 1, 50);

    public static final BonePreset SHOULDER = new BonePreset("preset.shoulder", 180, 1, 2, 100);

    public static final BonePreset SPINE = new BonePreset("preset.spine", 180, 1, 2, 100);

    public static final BonePreset ARM = new BonePreset("preset.arm", 200, 1, 2, 50);

    public static final BonePreset HAND = new BonePreset("preset.hand", 200, 1, 1, 10);

    public static final BonePreset CHEST = new BonePreset("preset.chest", 150, 1, 1, 50);

    public static final BonePreset OTHER = new BonePreset("preset.other", 200, 1, 0, 100);

    /**
     * SPINE is listed after HAND here, so this order differs from the declaration order.
     */
    public static final BonePreset[] ALL = {PELVIS, FEMUR, KNEE, LEG, SHOULDER, ARM, HAND, SPINE, CHEST, OTHER};

    /** The options this preset asks for on a volume of the given voxel size. */
    public GrowOptions options(double voxelMm3) {
        // E.g. 500 mm³ at 0.5 mm voxels (0.125 mm³) gives 4000 voxels. A non-positive voxel size
        // gives 0.
        long minVoxels = voxelMm3 > 0 ? Math.round(minPieceMm3 / voxelMm3) : 0;
        // The upper limit is fixed at 3000 HU for every preset.
        return GrowOptions.defaults()
                .withRange(lowerHu, GrowOptions.DEFAULT_UPPER_HU)
                .withClosingRadius(closingRadius)
                .withSeparation(separationVoxels)
                .withFillHoles(true)
                .withMinPieceVoxels(minVoxels);
    }
}
