package com.telrovik.viewer.bones.grow;

/**
 * Coarse phase progress for region growing (see {@link Stage}).
 */
@FunctionalInterface
public interface GrowProgress {
    /**
     * No-op progress reporter for callers that do not publish progress.
     */
    GrowProgress NONE = (stage, done) -> {};

    /** Report how far the given stage has got. */
    void update(Stage stage, double done);

    /** The region-grow stages in order. */
    enum Stage {
        /** flood-filling the connected in-range voxels */
        GROWING,
        /** opening the mask so thinly joined bones divide */
        SEPARATING,
        /** sealing thin cracks in the bone */
        CLOSING,
        /** filling cavities (medullary canals) */
        FILLING,
        /** labelling the disconnected pieces */
        PIECES
    }
}
