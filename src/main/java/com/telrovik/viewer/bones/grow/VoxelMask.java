package com.telrovik.viewer.bones.grow;

/**
 * A three-dimensional yes/no field over the CT volume: whether one voxel
 * belongs to the object.
 */
public interface VoxelMask {

  /** Whether voxel {@code (x, y, z)} is in the object. */
  boolean contains(int x, int y, int z);

  /** Whether slice {@code z} holds any of the object's voxels. */
  boolean hasVoxelsInSlice(int z);

  /**
   * Where the object can be. Loops over the object can stay within this
   * box rather than the whole volume.
   */
  VoxelBox bounds();
}
