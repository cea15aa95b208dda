package com.telrovik.viewer.bones.surface;

/**
 * Space → Hounsfield units, backed by the loaded CT.
 */
@FunctionalInterface
public interface HuSampler {

    /**
     * Hounsfield value at a space point, or {@link Double#NaN} where the backing
     * volume carries no information. The field layers must not invent bone out of
     * such samples.
     */
    double huAt(double x, double y, double z);
}
