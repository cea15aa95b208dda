package com.telrovik.viewer.bones.surface;

/**
 * Coarse, per-stage progress callback. Called from worker threads.
 */
@FunctionalInterface
public interface Progress {

    /**
     * Declared in pipeline order. Updates may arrive concurrently and slightly out of order within
     * FIELD, so sinks must tolerate both.
     */
    enum Stage {
        /** Sampling the field (CT or occupancy). */
        FIELD,
        /** Blurring the field. */
        SMOOTHING_FIELD,
        /** Marching cubes. */
        SURFACE,
        /** Keeping the largest connected piece. */
        PIECES,
        /** Taubin smoothing of the extracted surface. */
        SMOOTHING_SURFACE,
        /** Vertex-clustering decimation. */
        REDUCING,
    }

    /** @param fraction progress within the stage, in [0,1] */
    void update(Stage stage, double fraction);

    /** A sink that ignores all updates. */
    Progress NONE = (stage, fraction) -> {
    };
}
