/*
 * Describes an inclusive box of voxels and gives its sizes, voxel count, a membership test and its
 * intersection with another box. Each size is the upper bound minus the lower plus one, so a box
 * with x0 equal to x1 is one voxel wide.
 */
package com.telrovik.viewer.bones.grow;

/**
 * A box of voxels with inclusive bounds on each axis. Bounds may lie outside any grid, negative
 * included; nothing here checks them against one.
 */
public record VoxelBox(int x0, int x1, int y0, int y1, int z0, int z1) {

    /** The whole of a grid of {@code sx × sy × sz} voxels. */
    public static VoxelBox of(int sx, int sy, int sz) {
        // A grid of 4 × 3 × 2 gives x 0..3, y 0..2 and z 0..1; a size of zero gives an upper bound
        // of -1 and a size of 0.
        return new VoxelBox(0, sx - 1, 0, sy - 1, 0, sz - 1);
    }

    public int sizeX() {
        return x1 - x0 + 1;
    }

    public int sizeY() {
        return y1 - y0 + 1;
    }

    public int sizeZ() {
        return z1 - z0 + 1;
    }

    /** Taken in long: a 512 × 512 × 2000 box already overflows int. */
    public long voxels() {
        return (long) sizeX() * sizeY() * sizeZ();
    }

    public boolean contains(int x, int y, int z) {
        return x >= x0 && x <= x1 && y >= y0 && y <= y1 && z >= z0 && z <= z1;
    }

    /** The voxels in both boxes, or null when they share none. */
    public VoxelBox intersect(VoxelBox other) {
        int ax = Math.max(x0, other.x0);
        int bx = Math.min(x1, other.x1);
        int ay = Math.max(y0, other.y0);
        int by = Math.min(y1, other.y1);
        int az = Math.max(z0, other.z0);
        int bz = Math.min(z1, other.z1);
        // An axis where the larger lower bound passes the smaller upper bound leaves no shared
        // voxel. Boxes that touch in one layer still meet: x 0..5 and 5..9 give x 5..5.
        if (ax > bx || ay > by || az > bz) {
            return null;
        }
        return new VoxelBox(ax, bx, ay, by, az, bz);
    }
}
