package com.telrovik.viewer.bones.mesh;

/**
 * A single-volume scalar field, {@code float} samples stored x-fastest in grid coordinates (the
 * integer lattice {@code [0..sizeX-1] × [0..sizeY-1] × [0..sizeZ-1]}). The origin and per-axis
 * spacing map that lattice onto patient millimetres, so contouring runs entirely in grid space and
 * only the emitted vertices are transformed.
 */
public final class ScalarGrid {

    private final int sizeX;
    private final int sizeY;
    private final int sizeZ;
    private final double[] origin;
    private final double[] spacing;
    private final float[] values;

    public ScalarGrid(int sizeX, int sizeY, int sizeZ, double[] origin, double[] spacing) {
        if (sizeX < 1 || sizeY < 1 || sizeZ < 1) {
            throw new IllegalArgumentException("Empty grid");
        }
        // The product is computed in long because 2048³ already overflows int.
        long count = (long) sizeX * sizeY * sizeZ;
        // Leaves headroom below Integer.MAX_VALUE, the usual ceiling for array length on JVMs.
        if (count > Integer.MAX_VALUE - 8L) {
            throw new IllegalArgumentException("Grid too large: " + count + " samples");
        }
        for (double s : spacing) {
            // The negated comparison rejects zero, negative and NaN spacings. GaussianFilter
            // divides sigma by these values.
            if (!(s > 0)) {
                throw new IllegalArgumentException("Spacing must be positive");
            }
        }
        this.sizeX = sizeX;
        this.sizeY = sizeY;
        this.sizeZ = sizeZ;
        // The arrays are cloned so later changes to the caller's arrays do not move the grid.
        this.origin = origin.clone();
        this.spacing = spacing.clone();
        this.values = new float[(int) count];
    }

    public int sizeX() {
        return sizeX;
    }

    public int sizeY() {
        return sizeY;
    }

    public int sizeZ() {
        return sizeZ;
    }

    public double originX() {
        return origin[0];
    }

    public double originY() {
        return origin[1];
    }

    public double originZ() {
        return origin[2];
    }

    public double spacingX() {
        return spacing[0];
    }

    public double spacingY() {
        return spacing[1];
    }

    public double spacingZ() {
        return spacing[2];
    }

    public int index(int i, int j, int k) {
        // x is fastest. With sizeX=4 and sizeY=3, (1, 2, 1) maps to (1*3 + 2)*4 + 1 = 21. Indices
        // are not checked per axis.
        return (k * sizeY + j) * sizeX + i;
    }

    public float get(int i, int j, int k) {
        return values[index(i, j, k)];
    }

    public void set(int i, int j, int k, float value) {
        values[index(i, j, k)] = value;
    }

    /** Grid → patient coordinate along X. */
    public double x(double i) {
        // With origin 10, spacing 0.5 and i = 3.25, the result is 11.625 mm.
        return origin[0] + i * spacing[0];
    }

    /** Grid → patient coordinate along Y. */
    public double y(double j) {
        return origin[1] + j * spacing[1];
    }

    /** Grid → patient coordinate along Z. */
    public double z(double k) {
        return origin[2] + k * spacing[2];
    }

    /** Package access for {@link GaussianFilter}, which filters the buffer in place. */
    float[] values() {
        // This returns the live buffer, so writes to it change the grid.
        return values;
    }
}
