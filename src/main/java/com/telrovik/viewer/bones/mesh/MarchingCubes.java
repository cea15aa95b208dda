package com.telrovik.viewer.bones.mesh;

import java.util.Arrays;
import java.util.concurrent.CancellationException;

/**
 * Extracts the {@code iso} isosurface of a {@link ScalarGrid}. Each voxel cell is inspected with
 * {@link CubeTables}; crossed edges become vertices, linearly interpolated between the two samples
 * so the surface lands on the threshold rather than on a lattice point. Vertices are shared through
 * a per-slice cache so the result is a welded mesh.
 */
public final class MarchingCubes {

    /** A crossing is never placed closer than this fraction of the edge to either lattice sample. */
    private static final float EDGE_MARGIN = 0.001f;

    private MarchingCubes() {}

    public static TriangleMesh extract(ScalarGrid grid, double iso) {
        return new Extraction(grid, (float) iso).run();
    }

    /**
     * One extraction run. Cells start one step outside the grid, where samples read as background,
     * so the surface closes against the grid border.
     */
    private static final class Extraction {

        private final ScalarGrid grid;
        private final float iso;
        private final int nx;
        private final int ny;
        private final int nz;
        private final int rowLength;

        //   xLow/yLow   x- and y-edges in the bottom plane of the current slab of cells
        //   xHigh/yHigh x- and y-edges in the top plane of the current slab of cells
        //   zEdges      vertical edges of the current slab
        private int[] xLow;
        private int[] yLow;
        private int[] xHigh;
        private int[] yHigh;
        private final int[] zEdges;

        private final float[] cornerValues = new float[8];

        private double[] vertices = new double[3 * 1024];
        private int vertexCount;

        private int[] triangles = new int[3 * 2048];
        private int triangleCount;

        Extraction(ScalarGrid grid, float iso) {
            this.grid = grid;
            this.iso = iso;
            this.nx = grid.sizeX();
            this.ny = grid.sizeY();
            this.nz = grid.sizeZ();
            // Cell corners run from -1 to nx, so each row of edge slots needs nx + 2 entries.
            this.rowLength = nx + 2;

            int layer = rowLength * (ny + 2);
            xLow = newCache(layer);
            yLow = newCache(layer);
            xHigh = newCache(layer);
            yHigh = newCache(layer);
            zEdges = newCache(layer);
        }

        TriangleMesh run() {
            // Cells start at -1 so that the first and last sample planes lie inside a cell.
            for (int k = -1; k < nz; k++) {
                if (Thread.currentThread().isInterrupted()) {
                    throw new CancellationException();
                }
                for (int j = -1; j < ny; j++) {
                    for (int i = -1; i < nx; i++) {
                        march(i, j, k);
                    }
                }
                // The top plane of this slab is the bottom plane of the next one.
                int[] x = xLow;
                int[] y = yLow;
                xLow = xHigh;
                yLow = yHigh;
                xHigh = x;
                yHigh = y;
                // Only the new top plane and the vertical edges are reset. The bottom plane keeps
                // the ids it held as the previous top plane.
                Arrays.fill(xHigh, -1);
                Arrays.fill(yHigh, -1);
                Arrays.fill(zEdges, -1);
            }
            return new TriangleMesh(Arrays.copyOf(vertices, 3 * vertexCount), Arrays.copyOf(triangles, 3 * triangleCount));
        }

        private void march(int i, int j, int k) {
            int cubeCase = 0;
            for (int c = 0; c < 8; c++) {
                int[] o = CubeTables.CORNERS[c];
                float v = value(i + o[0], j + o[1], k + o[2]);
                cornerValues[c] = v;
                // Outside samples are negative infinity and always set their bit, so every cell
                // touching the border is treated as crossed there.
                if (v < iso) {
                    cubeCase |= 1 << c;
                }
            }
            // The table is a flat list of edge indices, three per triangle.
            int[] edges = CubeTables.TRIANGLES[cubeCase];
            for (int n = 0; n < edges.length; n += 3) {
                int a = vertex(i, j, k, edges[n]);
                int b = vertex(i, j, k, edges[n + 1]);
                int c = vertex(i, j, k, edges[n + 2]);
                addTriangle(a, b, c);
            }
        }

        /** Samples outside the grid read as background so the surface closes against the volume edge. */
        private float value(int i, int j, int k) {
            if (i < 0 || j < 0 || k < 0 || i >= nx || j >= ny || k >= nz) {
                // Negative infinity would make the interpolation inf/inf = NaN, so crossing()
                // treats it as a special case.
                return Float.NEGATIVE_INFINITY;
            }
            return grid.get(i, j, k);
        }

        /** The crossing vertex of {@code edge} of cell (i, j, k), created on first use and then shared. */
        private int vertex(int i, int j, int k, int edge) {
            int[] corners = CubeTables.EDGES[edge];
            int[] low = CubeTables.CORNERS[corners[0]];
            int[] high = CubeTables.CORNERS[corners[1]];

            // The slot is the edge's first corner shifted by one, so corner (-1, -1) maps to slot
            // 0. Neighbouring cells share a vertex only if they name the shared edge by the same
            // first corner.
            int slot = (j + low[1] + 1) * rowLength + (i + low[0] + 1);
            int[] cache;
            // Vertical edges belong to a single slab. Horizontal edges are split by plane so that
            // the top plane can become the next bottom plane.
            if (high[2] != low[2]) {
                cache = zEdges;
            } else if (high[0] != low[0]) {
                cache = low[2] == 0 ? xLow : xHigh;
            } else {
                cache = low[2] == 0 ? yLow : yHigh;
            }
            int id = cache[slot];
            if (id < 0) {
                // t runs from corners[0] towards corners[1], matching low + t * (high - low)
                // below.
                float t = crossing(cornerValues[corners[0]], cornerValues[corners[1]]);
                id = addVertex(
                        grid.x(i + low[0] + t * (high[0] - low[0])),
                        grid.y(j + low[1] + t * (high[1] - low[1])),
                        grid.z(k + low[2] + t * (high[2] - low[2])));
                cache[slot] = id;
            }
            return id;
        }

        /** Fraction along the edge where the iso value is crossed, clamped off the lattice samples. */
        private float crossing(float v0, float v1) {
            float t;
            // When one end lies outside the grid, the vertex goes to the in-grid end, and the
            // clamp then pulls it back to 0.999 or 0.001.
            if (v0 == Float.NEGATIVE_INFINITY) {
                t = 1f;
            } else if (v1 == Float.NEGATIVE_INFINITY) {
                t = 0f;
            } else {
                t = (iso - v0) / (v1 - v0);
            }
            // The margin stops two edges that meet at one sample from producing coincident
            // vertices.
            return Math.clamp(t, EDGE_MARGIN, 1f - EDGE_MARGIN);
        }

        private int addVertex(double x, double y, double z) {
            if (3 * vertexCount + 3 > vertices.length) {
                vertices = Arrays.copyOf(vertices, vertices.length * 2);
            }
            int v = 3 * vertexCount;
            vertices[v] = x;
            vertices[v + 1] = y;
            vertices[v + 2] = z;
            return vertexCount++;
        }

        private void addTriangle(int a, int b, int c) {
            if (3 * triangleCount + 3 > triangles.length) {
                triangles = Arrays.copyOf(triangles, triangles.length * 2);
            }
            int t = 3 * triangleCount++;
            triangles[t] = a;
            triangles[t + 1] = b;
            triangles[t + 2] = c;
        }

        private static int[] newCache(int size) {
            int[] cache = new int[size];
            Arrays.fill(cache, -1);
            return cache;
        }
    }
}
