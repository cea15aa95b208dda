package com.telrovik.viewer.bones.grow;

/** Supplies the Hounsfield value at a voxel index. */
@FunctionalInterface
public interface HuSource {
    /** The Hounsfield value at the given index. */
    double huAt(int x, int y, int z);
}
