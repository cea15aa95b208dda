package com.telrovik.viewer.bones.surface;

/**
 * Space → label. Voxels of another bone count as {@link #OTHER} instead of unknown,
 * which lets the field layer steer the CT-threshold surface <i>around</i> them
 * rather than fill across and merge the two bones.
 */
@FunctionalInterface
public interface LabelSampler {

    /** Unknown — leave the field untouched near the bone. */
    int NONE = 0;

    /** This bone (the one being built). */
    int BONE = 1;

    /** The other bone: a barrier, to be carved out of the field. */
    int OTHER = 2;

    /**
     * The field layer treats any value other than BONE or OTHER as NONE.
     */
    int labelAt(double x, double y, double z);
}
