package com.telrovik.viewer.bones.mesh;

import java.util.Arrays;

/**
 * Whether points lie inside a mesh, answered by counting crossings of a ray along +x. Triangles
 * are bucketed by the (y, z) grid cells their bounds touch so a query only tests its own cell.
 */
public final class MeshCoverage {

    private final TriangleMesh mesh;
    private final double y0;
    private final double z0;
    private final double cell;
    private final int ny;
    private final int nz;
    private final int[] start;
    private final int[] inCell;

    public MeshCoverage(TriangleMesh mesh) {
        this.mesh = mesh;
        int n = mesh.triangleCount();
        // An empty mesh gets a zero box. It has no triangles, so every point is outside.
        double[] b = n == 0 ? new double[6] : mesh.bounds();
        this.y0 = b[1];
        this.z0 = b[2];
        // Floor keeps a flat mesh from giving a zero span and a zero cell size.
        double spanY = Math.max(b[4] - b[1], 1.0e-6);
        double spanZ = Math.max(b[5] - b[2], 1.0e-6);

        // About two triangles per cell; the floor on the cell size caps the grid at about four
        // million cells.
        double wanted = Math.sqrt(spanY * spanZ / Math.max(1, n / 2));
        this.cell = Math.max(wanted, Math.sqrt(spanY * spanZ / 4_000_000.0));
        // Plus one so a point on the upper bound still falls in the last cell.
        this.ny = (int) Math.floor(spanY / cell) + 1;
        this.nz = (int) Math.floor(spanZ / cell) + 1;

        // Counting scatter so each cell's triangles form a contiguous span.
        this.start = new int[ny * nz + 1];
        int[] range = new int[4];
        for (int t = 0; t < n; t++) {
            cells(t, range);
            for (int k = range[2]; k <= range[3]; k++) {
                for (int j = range[0]; j <= range[1]; j++) {
                    start[k * ny + j + 1]++;
                }
            }
        }
        for (int i = 0; i < ny * nz; i++) {
            start[i + 1] += start[i];
        }
        this.inCell = new int[start[ny * nz]];
        // Per-cell write cursor, starting at each cell's span start.
        int[] next = Arrays.copyOf(start, ny * nz);
        for (int t = 0; t < n; t++) {
            cells(t, range);
            for (int k = range[2]; k <= range[3]; k++) {
                for (int j = range[0]; j <= range[1]; j++) {
                    inCell[next[k * ny + j]++] = t;
                }
            }
        }
    }

    /** The cells a triangle can touch, as [j0, j1, k0, k1]: its bounding box over (y, z). */
    private void cells(int t, int[] range) {
        double minY = Double.POSITIVE_INFINITY;
        double maxY = Double.NEGATIVE_INFINITY;
        double minZ = Double.POSITIVE_INFINITY;
        double maxZ = Double.NEGATIVE_INFINITY;
        for (int c = 0; c < 3; c++) {
            int v = mesh.corner(t, c);
            minY = Math.min(minY, mesh.coordinate(v, 1));
            maxY = Math.max(maxY, mesh.coordinate(v, 1));
            minZ = Math.min(minZ, mesh.coordinate(v, 2));
            maxZ = Math.max(maxZ, mesh.coordinate(v, 2));
        }
        // Clamped so rounding at the box edges cannot index outside the grid.
        range[0] = Math.clamp((int) Math.floor((minY - y0) / cell), 0, ny - 1);
        range[1] = Math.clamp((int) Math.floor((maxY - y0) / cell), 0, ny - 1);
        range[2] = Math.clamp((int) Math.floor((minZ - z0) / cell), 0, nz - 1);
        range[3] = Math.clamp((int) Math.floor((maxZ - z0) / cell), 0, nz - 1);
    }

    /** Whether (x, y, z) is inside the mesh. */
    public boolean inside(double x, double y, double z) {
        // Shift the ray slightly so it does not pass exactly through edges or vertices.
        double py = y + 1.3e-6 * cell;
        double pz = z + 0.7e-6 * cell;
        int j = (int) Math.floor((py - y0) / cell);
        int k = (int) Math.floor((pz - z0) / cell);
        // Outside the grid's (y, z) range no triangle can be hit.
        if (j < 0 || k < 0 || j >= ny || k >= nz) {
            return false;
        }
        int crossings = 0;
        // A triangle spanning several cells is listed in each, but a query reads only one cell, so
        // each triangle is counted at most once.
        for (int i = start[k * ny + j]; i < start[k * ny + j + 1]; i++) {
            int t = inCell[i];
            int a = mesh.corner(t, 0);
            int b = mesh.corner(t, 1);
            int c = mesh.corner(t, 2);
            // Barycentric coordinates of the ray's (y, z) in the triangle's projection; a hit
            // beyond x counts as a crossing.
            double ay = mesh.coordinate(a, 1);
            double az = mesh.coordinate(a, 2);
            double by = mesh.coordinate(b, 1);
            double bz = mesh.coordinate(b, 2);
            double cy = mesh.coordinate(c, 1);
            double cz = mesh.coordinate(c, 2);
            double d = (bz - cz) * (ay - cy) + (cy - by) * (az - cz);
            // Triangle is edge-on to the x ray; its projection has no area.
            if (d == 0.0) {
                continue;
            }
            double la = ((bz - cz) * (py - cy) + (cy - by) * (pz - cz)) / d;
            double lb = ((cz - az) * (py - cy) + (ay - cy) * (pz - cz)) / d;
            double lc = 1.0 - la - lb;
            // Any negative coordinate means the ray's (y, z) lies outside the triangle's
            // projection.
            if (la < 0 || lb < 0 || lc < 0) {
                continue;
            }
            double hit = la * mesh.coordinate(a, 0) + lb * mesh.coordinate(b, 0)
                    + lc * mesh.coordinate(c, 0);
            if (hit > x) {
                crossings++;
            }
        }
        // Odd parity means inside; this holds only for a closed surface.
        return (crossings & 1) == 1;
    }
}
