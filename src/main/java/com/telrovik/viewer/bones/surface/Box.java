/*
 * Holds millimetre bounds and either builds them from a flat coordinate array, taking each
 * coordinate's axis as its index modulo 3, or grows them evenly by a margin; a negative margin
 * shrinks them.
 */
package com.telrovik.viewer.bones.surface;

/** Axis-aligned bounds in patient (LPS) millimetres. */
public record Box(double minX, double minY, double minZ,
                  double maxX, double maxY, double maxZ) {

    /**
     * The bounds of the points given as {@code [x0, y0, z0, x1, …]}. Every point is looked at:
     * the voxel-to-patient map may flip axes, so no corner is taken as the smallest.
     */
    public static Box around(double[] xyz) {
        // An empty array leaves min at +infinity and max at -infinity, which is an inverted box. A
        // length that is not a multiple of three folds the leftover coordinates into x, or into x
        // and y.
        double inf = Double.POSITIVE_INFINITY;
        double[] min = {inf, inf, inf};
        double[] max = {-inf, -inf, -inf};
        for (int i = 0; i < xyz.length; i++) {
            min[i % 3] = Math.min(min[i % 3], xyz[i]);
            max[i % 3] = Math.max(max[i % 3], xyz[i]);
        }
        return new Box(min[0], min[1], min[2], max[0], max[1], max[2]);
    }

    /** The box grown by {@code mm} on every side. */
    public Box expand(double mm) {
        return new Box(minX - mm, minY - mm, minZ - mm, maxX + mm, maxY + mm, maxZ + mm);
    }
}
