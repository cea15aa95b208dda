package com.telrovik.viewer.bones.design;

import java.util.Arrays;
import java.util.BitSet;

/**
 * A triangle mesh rasterised onto a grid of cubic cells: a closed mesh is
 * filled by parity along x, and every mesh gets its surface shell set.
 */
public final class MeshVoxels {

    /** Sampling step over each triangle when setting the shell, in voxels. */
    private static final double SHELL_STEP = 0.5;
    /** Corners closer than this, in mesh units, are welded when checking closedness. */
    private static final double WELD_MM = 1.0e-3;

    /** Longest triangle edge, in voxels, that the shell will sample. */
    static final double MAX_EDGE_VOXELS = 2048.0;
    /** Largest number of cells a mask may cover. */
    static final long MAX_BOX_VOXELS = 1024L << 20;

    /**
     * A rasterised mesh: the inside and shell of a closed mesh, or just the
     * shell of an open one, within the box at (x0, y0, z0) of size nx, ny, nz.
     */
    public record Result(
            int x0, int y0, int z0,
            int nx, int ny, int nz,
            BitSet bits,
            boolean closed
    ) {
        /**
         * The product is taken in long so it cannot overflow int. The cap of 1024 << 20 =
         * 1,073,741,824 cells keeps every index() result within int.
         */
        public Result {
            if ((long) nx * ny * nz > MAX_BOX_VOXELS) {
                throw new IllegalArgumentException("Block too large for a voxel mask");
            }
        }

        public int count() {
            return bits.cardinality();
        }

        public boolean isEmpty() {
            return bits.isEmpty();
        }

        public boolean contains(int x, int y, int z) {
            // Takes grid coordinates. Any point outside the box is simply not contained.
            int i = x - x0, j = y - y0, k = z - z0;
            return i >= 0 && j >= 0 && k >= 0 && i < nx && j < ny && k < nz
                    && bits.get(index(i, j, k));
        }

        int index(int i, int j, int k) {
            // x varies fastest, then y, then z. With nx = 4 and ny = 3, cell (1, 2, 1) is (1 * 3 +
            // 2) * 4 + 1 = 21.
            return (k * ny + j) * nx + i;
        }

        /** Feed every set voxel to the caller, in grid coordinates, without building a list. */
        public void forEach(VoxelAction action) {
            for (int i = bits.nextSetBit(0); i >= 0; i = bits.nextSetBit(i + 1)) {
                // Inverts index(). With nx = 4 and ny = 3, bit 21 gives x = 1, r = 5, y = 2 and z
                // = 1.
                int x = i % nx;
                int r = i / nx;
                action.at(x0 + x, y0 + r % ny, z0 + r / ny);
            }
        }
    }

    /** Receives set voxels one by one, in ascending index order. */
    @FunctionalInterface
    public interface VoxelAction {
        void at(int x, int y, int z);
    }

    private MeshVoxels() {
    }

    /**
     * Rasterise a mesh. {@code toVoxel} carries each vertex into voxel
     * coordinates; {@code size} is the grid size per axis. The result covers
     * the mesh's bounding box clipped to the grid.
     */
    public static Result of(StlMesh mesh, ToVoxel toVoxel, int[] size) {
        float[] xyz = mesh.xyz();
        double[] v = new double[xyz.length];
        double[] p = new double[3];
        // Start at the extremes so the first vertex sets both bounds. A mesh with no vertices
        // leaves lo above hi and gets the empty result below.
        double[] lo = { Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE };
        double[] hi = { -Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE };
        for (int i = 0; i < xyz.length; i += 3) {
            toVoxel.apply(xyz[i], xyz[i + 1], xyz[i + 2], p);
            for (int a = 0; a < 3; a++) {
                v[i + a] = p[a];
                lo[a] = Math.min(lo[a], p[a]);
                hi[a] = Math.max(hi[a], p[a]);
            }
        }
        int[] b0 = new int[3];
        int[] n = new int[3];
        for (int a = 0; a < 3; a++) {
            // Round outward, then clip to 0..size-1. With lo 2.3, hi 5.6 and size 10, the box runs
            // from 2 to 6, so n is 5.
            double first = Math.max(0.0, Math.floor(lo[a]));
            double last  = Math.min(size[a] - 1.0, Math.ceil(hi[a]));
            // The mesh lies wholly outside the grid on this axis.
            if (last < first) {
                return new Result(0, 0, 0, 0, 0, 0, new BitSet(), false);
            }
            b0[a] = (int) first;
            n[a]  = (int) (last - first) + 1;
        }
        // Same limit as Result's constructor, tested first so this message is the one thrown.
        if ((long) n[0] * n[1] * n[2] > MAX_BOX_VOXELS) {
            throw new IllegalArgumentException("Mesh covers too much of the grid");
        }
        // Works on the raw mesh coordinates, so the weld distance is in mesh units, not voxels.
        boolean closed = isClosed(xyz);
        Result r = new Result(b0[0], b0[1], b0[2], n[0], n[1], n[2], new BitSet(), closed);
        if (closed) {
            fill(v, r);
        }
        // Open meshes get only this shell.
        shell(v, r);
        return r;
    }

    /**
     * Whether the mesh is closed: with corners welded to {@link #WELD_MM},
     * every edge of a non-degenerate triangle is shared by exactly two
     * triangles. Gives up early once corners or edges are too many.
     */
    static boolean isClosed(float[] xyz) {
        int triangles = xyz.length / 9;
        // A closed triangle surface has F/2 + 2 - 2g corners, and each extra component adds 2. The
        // slack covers that: 1000 triangles allow 500 + 4096 = 4596 corners.
        int maxCorners = triangles / 2 + Math.max(4096, triangles / 20);
        // In a closed surface every edge is used twice, so there are at most 3F/2 edges. With F =
        // 10 the limit is 16, and passing it means some edge is seen only once.
        long maxEdges = (long) triangles * 3 / 2 + 1;
        CornerIds ids = new CornerIds();
        EdgeCounts edges = new EdgeCounts();
        int[] t = new int[3];
        for (int i = 0; i < xyz.length; i += 9) {
            for (int c = 0; c < 3; c++) {
                int o = i + 3 * c;
                // Corners that round to the same multiple of WELD_MM share an id. For example,
                // 10.0004 and 9.9996 both become 10000.
                t[c] = ids.idOf(Math.round(xyz[o] / WELD_MM),
                        Math.round(xyz[o + 1] / WELD_MM), Math.round(xyz[o + 2] / WELD_MM));
            }
            if (ids.size() > maxCorners) {
                return false; // far too many corners to be a closed surface anyway
            }
            // Checked after welding: distinct corners can merge into one.
            if (t[0] == t[1] || t[1] == t[2] || t[0] == t[2]) {
                continue; // slivers span no volume and own no edge
            }
            for (int c = 0; c < 3; c++) {
                int a = t[c];
                int b = t[(c + 1) % 3];
                // Smaller id high, larger id low, so a-b and b-a give one key. Ids are never
                // negative, so the low half is not sign-extended. A count above 2 means three
                // triangles share one edge.
                if (edges.increment(((long) Math.min(a, b) << 32) | Math.max(a, b)) > 2
                        || edges.size() > maxEdges) {
                    return false;
                }
            }
        }
        // Fails if every triangle was degenerate, or if any edge was seen only once.
        return edges.size() > 0 && edges.allTwice();
    }

    /** The welded corners of a mesh, numbered by their rounded coordinates. */
    private static final class CornerIds {
        /**
         * Three longs per slot, so keys.length is always 3 * values.length. A value of -1 marks a
         * free slot, and both lengths stay powers of two for the mask.
         */
        private long[] keys = new long[16 * 256 * 3];
        private int[] values = filled(4096);
        private int size;

        int size() {
            return size;
        }

        int idOf(long x, long y, long z) {
            int mask = values.length - 1;
            // The mix shifts spread high bits into the low bits that the mask keeps.
            int slot = (int) mix(x * 0x9E3779B97F4A7C15L ^ y * 0xC2B2AE3D27D4EB4FL ^ z) & mask;
            // Linear probing. The table is never more than half full, so a free slot always ends
            // the loop.
            while (values[slot] >= 0) {
                if (keys[3 * slot] == x && keys[3 * slot + 1] == y && keys[3 * slot + 2] == z) {
                    return values[slot];
                }
                slot = (slot + 1) & mask;
            }
            keys[3 * slot] = x;
            keys[3 * slot + 1] = y;
            keys[3 * slot + 2] = z;
            values[slot] = size++;
            // At 4096 slots, the 2049th corner triggers a doubling.
            if (size * 2 > values.length) {
                grow();
            }
            // Ids are dense, 0 to size-1, in first-seen order.
            return size - 1;
        }

        private void grow() {
            long[] oldKeys = keys;
            int[] oldValues = values;
            keys = new long[oldKeys.length * 2];
            values = filled(oldValues.length * 2);
            int mask = values.length - 1;
            for (int s = 0; s < oldValues.length; s++) {
                if (oldValues[s] < 0) {
                    continue;
                }
                long x = oldKeys[3 * s];
                long y = oldKeys[3 * s + 1];
                long z = oldKeys[3 * s + 2];
                // Only slots move. Ids keep their values, and keys are already unique, so no
                // equality test is needed.
                int slot = (int) mix(x * 0x9E3779B97F4A7C15L ^ y * 0xC2B2AE3D27D4EB4FL ^ z) & mask;
                while (values[slot] >= 0) {
                    slot = (slot + 1) & mask;
                }
                keys[3 * slot] = x;
                keys[3 * slot + 1] = y;
                keys[3 * slot + 2] = z;
                values[slot] = oldValues[s];
            }
        }
    }

    /** Edge counts keyed by packed, ordered corner ids. */
    private static final class EdgeCounts {
        private long[] keys = new long[4096];
        private int[] counts = new int[4096];
        private int size;

        int size() {
            return size;
        }

        int increment(long key) {
            int mask = counts.length - 1;
            int slot = (int) mix(key) & mask;
            while (true) {
                // A zero count, not the key, marks a free slot.
                if (counts[slot] == 0) {
                    keys[slot] = key;
                    counts[slot] = 1;
                    // Same half-full rule as CornerIds.
                    if (++size * 2 > counts.length) {
                        grow();
                    }
                    return 1;
                }
                if (keys[slot] == key) {
                    return ++counts[slot];
                }
                slot = (slot + 1) & mask;
            }
        }

        boolean allTwice() {
            for (int c : counts) {
                if (c != 0 && c != 2) {
                    return false;
                }
            }
            return true;
        }

        private void grow() {
            long[] oldKeys = keys;
            int[] oldCounts = counts;
            keys = new long[oldKeys.length * 2];
            counts = new int[oldCounts.length * 2];
            int mask = counts.length - 1;
            for (int s = 0; s < oldCounts.length; s++) {
                if (oldCounts[s] == 0) {
                    continue;
                }
                int slot = (int) mix(oldKeys[s]) & mask;
                while (counts[slot] != 0) {
                    slot = (slot + 1) & mask;
                }
                keys[slot] = oldKeys[s];
                counts[slot] = oldCounts[s];
            }
        }
    }

    private static int[] filled(int length) {
        int[] a = new int[length];
        Arrays.fill(a, -1);
        return a;
    }

    private static long mix(long h) {
        h ^= h >>> 33;
        h *= 0xFF51AFD7ED558CCDL;
        h ^= h >>> 33;
        return h;
    }

    /** Parity fill along x: voxels between each pair of sorted crossings of a ray are set. */
    private static void fill(double[] v, Result r) {
        int ny = r.ny();
        int nz = r.nz();
        // Crossing x coordinates, one list per (y, z) line of the box.
        double[][] hits = new double[ny * nz][];
        int[] counts = new int[ny * nz];
        // Corner order of the current triangle, corrected for its winding.
        int[] o = new int[3];
        for (int i = 0; i < v.length; i += 9) {
            // Twice the signed area of the triangle projected onto y-z;
            // a triangle seen edge-on from x is crossed by no ray.
            double d = (v[i + 4] - v[i + 1]) * (v[i + 8] - v[i + 2])
                    - (v[i + 5] - v[i + 2]) * (v[i + 7] - v[i + 1]);
            if (d == 0) {
                continue;
            }
            o[0] = i;
            // Swapping the last two corners when d < 0 gives every triangle positive winding. Then
            // all three edge values are positive strictly inside it.
            o[1] = d > 0 ? i + 3 : i + 6;
            o[2] = d > 0 ? i + 6 : i + 3;
            // Rays run through integer y and z, the voxel centres, within both the triangle's
            // projection and the box.
            int j0 = Math.max(r.y0(), (int) Math.ceil(min3(v[i + 1], v[i + 4], v[i + 7])));
            int j1 = Math.min(r.y0() + ny - 1, (int) Math.floor(max3(v[i + 1], v[i + 4], v[i + 7])));
            int k0 = Math.max(r.z0(), (int) Math.ceil(min3(v[i + 2], v[i + 5], v[i + 8])));
            int k1 = Math.min(r.z0() + nz - 1, (int) Math.floor(max3(v[i + 2], v[i + 5], v[i + 8])));
            for (int k = k0; k <= k1; k++) {
                for (int j = j0; j <= j1; j++) {
                    double w0 = edge(v, o[1], o[2], j, k);
                    double w1 = edge(v, o[2], o[0], j, k);
                    double w2 = edge(v, o[0], o[1], j, k);
                    // A ray through a shared edge or corner is counted by
                    // exactly one of the triangles that meet there.
                    if (!owns(v, w0, o[1], o[2]) || !owns(v, w1, o[2], o[0])
                            || !owns(v, w2, o[0], o[1])) {
                        continue;
                    }
                    // Barycentric blend of the corner x values. The weights sum to the projected
                    // area d, which is not zero here.
                    double x = (w0 * v[o[0]] + w1 * v[o[1]] + w2 * v[o[2]]) / (w0 + w1 + w2);
                    int line = (k - r.z0()) * ny + (j - r.y0());
                    double[] h = hits[line];
                    if (h == null) {
                        // Per-line lists start at four and double.
                        h = hits[line] = new double[4];
                    } else if (counts[line] == h.length) {
                        h = hits[line] = Arrays.copyOf(h, h.length * 2);
                    }
                    h[counts[line]++] = x;
                }
            }
        }
        // A closed mesh gives an even number of crossings per ray. An unpaired last crossing is
        // ignored.
        for (int line = 0; line < hits.length; line++) {
            double[] h = hits[line];
            if (h == null) {
                continue;
            }
            Arrays.sort(h, 0, counts[line]);
            // These j and k are relative to the box, unlike the absolute ones used above.
            int j = line % ny;
            int k = line / ny;
            for (int c = 0; c + 1 < counts[line]; c += 2) {
                // Sets voxel centres inside [enter, exit], clipped to the box. Crossings at 2.3
                // and 5.0 set x = 3 to 5.
                int from = (int) Math.max(r.x0(), Math.ceil(h[c]));
                int to = (int) Math.min(r.x0() + r.nx() - 1.0, Math.floor(h[c + 1]));
                if (from <= to) {
                    // Adding an absolute x to base gives that voxel's index. BitSet's end bound is
                    // exclusive, hence + 1.
                    int base = r.index(0, j, k) - r.x0();
                    r.bits().set(base + from, base + to + 1);
                }
            }
        }
    }

    /**
     * The edge function of a-b at (y, z) on the y-z plane, with the endpoints
     * taken in a fixed order so a shared edge gives the same value, negated,
     * to both of its triangles.
     */
    private static double edge(double[] v, int a, int b, double y, double z) {
        double ay = v[a + 1];
        double az = v[a + 2];
        double by = v[b + 1];
        double bz = v[b + 2];
        // Sorting by (y, z) makes both triangles compute the same products. Without it, rounding
        // could let a point on a shared edge count for both triangles or for neither.
        boolean swap = ay > by || (ay == by && az > bz);
        if (swap) {
            double ty = ay; ay = by; by = ty;
            double tz = az; az = bz; bz = tz;
        }
        double e = (by - ay) * (z - az) - (bz - az) * (y - ay);
        return swap ? -e : e;
    }

    /**
     * Whether a point with edge value {@code w} counts as inside edge a-b.
     * A point exactly on the edge is decided by the edge's direction, so
     * only one of the two triangles sharing it claims the point.
     */
    private static boolean owns(double[] v, double w, int a, int b) {
        if (w != 0) {
            return w > 0;
        }
        // Two positively wound neighbours run a shared edge in opposite directions, so exactly one
        // sees dz < 0, or dz == 0 with dy > 0. An edge from (y, z) = (0, 1) to (0, 0) claims the
        // point; its reverse does not.
        double dy = v[b + 1] - v[a + 1];
        double dz = v[b + 2] - v[a + 2];
        return dz < 0 || (dz == 0 && dy > 0);
    }

    /** Set the voxel nearest to each of a grid of samples over every triangle. */
    private static void shell(double[] v, Result r) {
        for (int i = 0; i < v.length; i += 9) {
            if (misses(v, i, r)) {
                continue;
            }
            // The longest edge sets how finely the triangle is sampled.
            double e = Math.max(dist(v, i, i + 3),
                            Math.max(dist(v, i + 3, i + 6), dist(v, i, i + 6)));
            // Tested after misses(), so an oversized triangle outside the box is skipped without
            // error. At the cap, steps is 4096, which is about 8.4 million samples.
            if (e > MAX_EDGE_VOXELS) {
                throw new IllegalArgumentException("Triangle too large");
            }
            // Keeps samples along the longest edge at most half a voxel apart. An edge of 3.2
            // gives 7 steps, about 0.46 apart.
            int steps = Math.max(1, (int) Math.ceil(e / SHELL_STEP));
            for (int a = 0; a <= steps; a++) {
                for (int b = 0; a + b <= steps; b++) {
                    double u = (double) a / steps;
                    double w = (double) b / steps;
                    double s = 1.0 - u - w;
                    // Rounds to the nearest voxel centre, and each sample is clipped to the box on
                    // its own.
                    int x = (int) Math.round(s * v[i] + u * v[i + 3] + w * v[i + 6]) - r.x0();
                    int y = (int) Math.round(s * v[i + 1] + u * v[i + 4] + w * v[i + 7]) - r.y0();
                    int z = (int) Math.round(s * v[i + 2] + u * v[i + 5] + w * v[i + 8]) - r.z0();
                    if (x >= 0 && y >= 0 && z >= 0 && x < r.nx() && y < r.ny() && z < r.nz()) {
                        r.bits().set(r.index(x, y, z));
                    }
                }
            }
        }
    }

    /** Whether the triangle's box is clear of the grid box, so shell() can pass it by. */
    private static boolean misses(double[] v, int i, Result r) {
        int[] origin = { r.x0(), r.y0(), r.z0() };
        int[] count  = { r.nx(), r.ny(), r.nz() };
        for (int a = 0; a < 3; a++) {
            double lo = min3(v[i + a], v[i + 3 + a], v[i + 6 + a]);
            double hi = max3(v[i + a], v[i + 3 + a], v[i + 6 + a]);
            // Voxels centre on integers, so the box spans centre +/- half.
            if (hi < origin[a] - 0.5 || lo > origin[a] + count[a] - 0.5) {
                return true;
            }
        }
        return false;
    }

    private static double dist(double[] v, int a, int b) {
        double dx = v[a] - v[b];
        double dy = v[a + 1] - v[b + 1];
        double dz = v[a + 2] - v[b + 2];
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    private static double min3(double a, double b, double c) {
        return Math.min(a, Math.min(b, c));
    }

    private static double max3(double a, double b, double c) {
        return Math.max(a, Math.max(b, c));
    }

    /** Carry a mesh point into voxel coordinates, written to {@code out}. */
    @FunctionalInterface
    public interface ToVoxel {
        void apply(double x, double y, double z, double[] out);
    }
}
