package com.telrovik.viewer.bones.grow;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Sculpting a bone mask by hand: brushes and strokes, a cut along a drawn line, a density filter and a
 * smooth operation. All of them work on a small grid around the edit, not on the whole volume.
 */
public final class MaskEdit {

    private MaskEdit() {}

    /**
     * A spherical brush: an ellipsoid with the given semi-axes (voxels) centred on {@code centre}, clipped
     * to the volume. Returns {@code null} when the brush does not reach any real voxel.
     */
    public static BoxMask brush(int[] centre, double[] radius, VoxelBox grid) {
        // Each half-width is rounded up, so a radius of 2.5 gives a box 7 voxels wide around the
        // centre.
        int reachX = (int) Math.ceil(radius[0]);
        int reachY = (int) Math.ceil(radius[1]);
        int reachZ = (int) Math.ceil(radius[2]);
        VoxelBox around = new VoxelBox(
                centre[0] - reachX, centre[0] + reachX,
                centre[1] - reachY, centre[1] + reachY,
                centre[2] - reachZ, centre[2] + reachZ
        ).intersect(grid);
        if (around == null) {
            return null;
        }
        BitVolume reach = new BitVolume(around.sizeX(), around.sizeY(), around.sizeZ());
        for (int z = around.z0(); z <= around.z1(); z++) {
            // Dividing by the semi-axes turns the ellipsoid into the unit sphere tested below.
            double dz = (z - centre[2]) / radius[2];
            for (int y = around.y0(); y <= around.y1(); y++) {
                double dy = (y - centre[1]) / radius[1];
                for (int x = around.x0(); x <= around.x1(); x++) {
                    double dx = (x - centre[0]) / radius[0];
                    if (dx * dx + dy * dy + dz * dz <= 1.0) {
                        reach.set(x - around.x0(), y - around.y0(), z - around.z0());
                    }
                }
            }
        }
        return BoxMask.trimmed(around, reach);
    }

    /**
     * A brush stroke: a capsule laid along each step of {@code points}, so dragging the pointer fills the
     * band swept between them instead of leaving gaps. With a single point this is just {@link #brush}.
     */
    public static BoxMask stroke(List<int[]> points, double[] radius, VoxelBox grid) {
        return stroke(points, radius, grid, null, 0.0);
    }

    /**
     * As {@link #stroke(List, double[], VoxelBox)}, but when {@code normal} is not null only voxels within
     * {@code depth} of the stroke along {@code normal} are set, and the brush reach is measured across it.
     */
    public static BoxMask stroke(List<int[]> points, double[] radius, VoxelBox grid, double[] normal, double depth) {
        if (points.isEmpty()) {
            return null;
        }
        // The work box is the bounding box of all points, padded by the rounded-up radius on each
        // side.
        int[] from = points.getFirst().clone();
        int[] to = points.getFirst().clone();
        for (int[] p : points) {
            for (int a = 0; a < 3; a++) {
                from[a] = Math.min(from[a], p[a]);
                to[a] = Math.max(to[a], p[a]);
            }
        }
        VoxelBox around = around(from, to, radius).intersect(grid);
        if (around == null) {
            return null;
        }
        BitVolume reach = new BitVolume(around.sizeX(), around.sizeY(), around.sizeZ());
        int[] a = points.getFirst();
        for (int[] b : points) {
            capsule(reach, around, a, b, radius, normal, depth);
            a = b;
        }
        return BoxMask.trimmed(around, reach);
    }

    /** A box big enough to contain an ellipsoid of the given semi-axes around both ends. */
    private static VoxelBox around(int[] from, int[] to, double[] radius) {
        int x = (int) Math.ceil(radius[0]);
        int y = (int) Math.ceil(radius[1]);
        int z = (int) Math.ceil(radius[2]);
        return new VoxelBox(from[0] - x, to[0] + x, from[1] - y, to[1] + y, from[2] - z, to[2] + z);
    }

    /** The ellipsoid of {@link #brush} swept from one end to the other, filled into {@code reach}. */
    private static void capsule(
            BitVolume reach, VoxelBox around, int[] a, int[] b, double[] radius, double[] plane, double halfSlab
    ) {
        int[] from = {Math.min(a[0], b[0]), Math.min(a[1], b[1]), Math.min(a[2], b[2])};
        int[] to = {Math.max(a[0], b[0]), Math.max(a[1], b[1]), Math.max(a[2], b[2])};
        VoxelBox box = around(from, to, radius).intersect(around);
        if (box == null) {
            return;
        }
        // Offsets are divided by the semi-axes, so the ellipsoid becomes a unit sphere and the
        // capsule test is a plain distance to the segment. The first call from stroke has a equal
        // to b, which gives exactly the brush ellipsoid.
        double ax = (b[0] - a[0]) / radius[0];
        double ay = (b[1] - a[1]) / radius[1];
        double az = (b[2] - a[2]) / radius[2];
        double lengthSq = ax * ax + ay * ay + az * az;
        for (int z = box.z0(); z <= box.z1(); z++) {
            double pz = (z - a[2]) / radius[2];
            for (int y = box.y0(); y <= box.y1(); y++) {
                double py = (y - a[1]) / radius[1];
                for (int x = box.x0(); x <= box.x1(); x++) {
                    double px = (x - a[0]) / radius[0];
                    // A zero-length step would divide by zero, so the nearest point is then the
                    // end itself. Clamping to [0, 1] rounds off both ends of the capsule.
                    double along = lengthSq == 0.0
                            ? 0.0
                            : Math.clamp((px * ax + py * ay + pz * az) / lengthSq, 0.0, 1.0);
                    double ex = px - along * ax;
                    double ey = py - along * ay;
                    double ez = pz - along * az;
                    // The depth is in the same radius-scaled units as the reach, not in voxels.
                    // Subtracting its square keeps only the part of the offset that lies across
                    // the normal, which assumes the normal has unit length.
                    double depth = plane == null ? 0.0 : ex * plane[0] + ey * plane[1] + ez * plane[2];
                    if (ex * ex + ey * ey + ez * ez - depth * depth <= 1.0
                            && (plane == null || Math.abs(depth) <= halfSlab)) {
                        reach.set(x - around.x0(), y - around.y0(), z - around.z0());
                    }
                }
            }
        }
    }

    /** The result of a cut: what stays of the bone, and the piece split off. */
    public record Cut(BoxMask kept, BoxMask piece) {}

    /**
     * Cuts {@code bone} along a line drawn in the plane through {@code points[0]} with the given normal.
     * The largest piece stays; other pieces of at least {@code minPieceVoxels} voxels split off. Returns
     * {@code null} when nothing would break off.
     */
    public static Cut cut(BoxMask bone, List<int[]> points, double[] mm, double[] normal, long minPieceVoxels) {
        VoxelBox box = bone.box();
        // The limit keeps the int label grid at no more than 128 MB.
        if (points.size() < 2 || box.voxels() > CUT_MAX_VOXELS) {
            return null;
        }
        // Two unit axes spanning the plane, and the drawn points in millimetres along them, with repeats
        // dropped.
        double[] e1 = new double[3];
        // The axis where the normal is smallest is never parallel to it, so the seed for e1 cannot
        // vanish. For a normal of (0, 0, 1) this gives e1 = (1, 0, 0) and e2 = (0, 1, 0).
        int axis = Math.abs(normal[0]) <= Math.abs(normal[1]) ? 0 : 1;
        axis = Math.abs(normal[axis]) <= Math.abs(normal[2]) ? axis : 2;
        e1[axis] = 1.0;
        // This removal leaves e1 perpendicular to the normal only if the normal has unit length.
        // e2 is the cross product of the normal and e1, so it is a unit vector too.
        double along = normal[axis];
        for (int a = 0; a < 3; a++) {
            e1[a] -= along * normal[a];
        }
        double len = Math.sqrt(e1[0] * e1[0] + e1[1] * e1[1] + e1[2] * e1[2]);
        for (int a = 0; a < 3; a++) {
            e1[a] /= len;
        }
        double[] e2 = {
                normal[1] * e1[2] - normal[2] * e1[1],
                normal[2] * e1[0] - normal[0] * e1[2],
                normal[0] * e1[1] - normal[1] * e1[0]
        };
        int[] anchor = points.getFirst();
        double[] lineW = new double[points.size()];
        double[] lineH = new double[points.size()];
        int drawn = 0;
        for (int[] p : points) {
            double w = 0;
            double h = 0;
            for (int a = 0; a < 3; a++) {
                double d = (p[a] - anchor[a]) * mm[a];
                w += d * e1[a];
                h += d * e2[a];
            }
            // Only repeats of the previous point are dropped. That is enough to keep every segment
            // in nearLine longer than zero.
            if (drawn == 0 || w != lineW[drawn - 1] || h != lineH[drawn - 1]) {
                lineW[drawn] = w;
                lineH[drawn] = h;
                drawn++;
            }
        }
        if (drawn < 2) {
            return null;
        }
        // The wall reaches about half a voxel's pitch either side of the line.
        double halfPitch = 0.5 * Math.hypot(
                Math.abs(e1[0]) * mm[0] + Math.abs(e1[1]) * mm[1] + Math.abs(e1[2]) * mm[2],
                Math.abs(e2[0]) * mm[0] + Math.abs(e2[1]) * mm[1] + Math.abs(e2[2]) * mm[2]
        );
        // With 0.5 × 0.5 × 1 mm voxels and the normal along z, halfPitch is 0.5 · hypot(0.5, 0.5),
        // about 0.35 mm.
        int nx = box.sizeX();
        int ny = box.sizeY();
        int nz = box.sizeZ();
        BitVolume wall = new BitVolume(nx, ny, nz);
        BitVolume open = bone.bits().copy();
        // Bone voxels near the line, in the plane's coordinates, become wall and leave the open mask.
        double[] uw = {e1[0] * mm[0], e1[1] * mm[1], e1[2] * mm[2]};
        double[] uh = {e2[0] * mm[0], e2[1] * mm[1], e2[2] * mm[2]};
        for (int z = 0; z < nz; z++) {
            for (int y = 0; y < ny; y++) {
                for (int x = 0; x < nx; x++) {
                    if (!open.get(x, y, z)) {
                        continue;
                    }
                    // Only the in-plane coordinates are tested, so the wall runs straight through
                    // the whole box along the normal.
                    double cw = (box.x0() + x - anchor[0]) * uw[0] + (box.y0() + y - anchor[1]) * uw[1]
                            + (box.z0() + z - anchor[2]) * uw[2];
                    double ch = (box.x0() + x - anchor[0]) * uh[0] + (box.y0() + y - anchor[1]) * uh[1]
                            + (box.z0() + z - anchor[2]) * uh[2];
                    if (nearLine(cw, ch, lineW, lineH, drawn, halfPitch)) {
                        wall.set(x, y, z);
                        open.clear(x, y, z);
                    }
                }
            }
        }
        if (wall.isEmpty()) {
            return null;
        }
        // The pieces: 6-connected components of the open mask that touch the wall.
        int[] comp = new int[nx * ny * nz];
        // Label 0 means unlabelled. The placeholder at index 0 lets a component id index its own
        // size.
        ArrayList<Long> sizes = new ArrayList<>();
        sizes.add(0L);
        int[] queue = new int[1024];
        for (int z = 0; z < nz; z++) {
            for (int y = 0; y < ny; y++) {
                for (int x = 0; x < nx; x++) {
                    if (!wall.get(x, y, z)) {
                        continue;
                    }
                    for (int[] step : STEPS) {
                        int nxk = x + step[0];
                        int nyk = y + step[1];
                        int nzk = z + step[2];
                        if (nxk < 0 || nyk < 0 || nzk < 0 || nxk >= nx || nyk >= ny || nzk >= nz) {
                            continue;
                        }
                        // Flood fills start only from open voxels beside the wall. Open parts that
                        // never touch the wall stay unlabelled and remain with the kept bone.
                        int seed = (nzk * ny + nyk) * nx + nxk;
                        if (comp[seed] != 0 || !open.get(nxk, nyk, nzk)) {
                            continue;
                        }
                        int id = sizes.size();
                        // The queue is reused for each component. Every voxel is queued once, so
                        // tail ends as the component's size.
                        int head = 0;
                        int tail = 0;
                        comp[seed] = id;
                        queue[tail++] = seed;
                        while (head < tail) {
                            int cell = queue[head++];
                            int cx = cell % nx;
                            int cy = cell / nx % ny;
                            int cz = cell / (nx * ny);
                            for (int[] s : STEPS) {
                                int qx = cx + s[0];
                                int qy = cy + s[1];
                                int qz = cz + s[2];
                                if (qx < 0 || qy < 0 || qz < 0 || qx >= nx || qy >= ny || qz >= nz) {
                                    continue;
                                }
                                int q = (qz * ny + qy) * nx + qx;
                                if (comp[q] == 0 && open.get(qx, qy, qz)) {
                                    comp[q] = id;
                                    if (tail == queue.length) {
                                        queue = Arrays.copyOf(queue, tail * 2);
                                    }
                                    queue[tail++] = q;
                                }
                            }
                        }
                        sizes.add((long) tail);
                    }
                }
            }
        }
        // The largest piece stays put; every other piece at least minPieceVoxels large is split off.
        int keep = 0;
        // Ties go to the component found first. If no component was found, keep stays 0, nothing
        // qualifies and the method returns null.
        for (int c = 1; c < sizes.size(); c++) {
            if (keep == 0 || sizes.get(c) > sizes.get(keep)) {
                keep = c;
            }
        }
        BitVolume piece = new BitVolume(nx, ny, nz);
        boolean any = false;
        // Values below 1 act as 1.
        long smallest = Math.max(1, minPieceVoxels);
        for (int cell = 0; cell < comp.length; cell++) {
            int c = comp[cell];
            if (c != 0 && c != keep && sizes.get(c) >= smallest) {
                piece.set(cell % nx, cell / nx % ny, cell / (nx * ny));
                any = true;
            }
        }
        if (!any) {
            return null;
        }
        // Two rounds in which wall voxels join the piece where it outnumbers the rest of the mask around them.
        for (int round = 0; round < 2; round++) {
            // Growth goes into a separate grid, so each round depends only on the piece as it
            // stood at the start and not on scan order.
            BitVolume grow = piece.emptyCopy();
            for (int z = 0; z < nz; z++) {
                for (int y = 0; y < ny; y++) {
                    for (int x = 0; x < nx; x++) {
                        // Wall voxels are in neither piece nor open, so they count on neither
                        // side. Any wall voxel that is not won here stays with the kept bone.
                        if (wall.get(x, y, z) && !piece.get(x, y, z) && besideMore(piece, open, x, y, z)) {
                            grow.set(x, y, z);
                        }
                    }
                }
            }
            piece.or(grow);
        }
        BoxMask pieceMask = BoxMask.trimmed(box, piece);
        BoxMask kept = bone.minusLocal(piece);
        // A null kept mask means the piece took the whole bone, and that counts as no cut.
        return kept == null ? null : new Cut(kept, pieceMask);
    }

    /** Largest box, in voxels, that {@link #cut} handles; its label grid takes 4 bytes per voxel. */
    static final long CUT_MAX_VOXELS = 32_000_000L;

    private static final int[][] STEPS = {{1, 0, 0}, {-1, 0, 0}, {0, 1, 0}, {0, -1, 0}, {0, 0, 1}, {0, 0, -1}};

    /**
     * Of 27 neighbours, 14 is a strict majority. The centre voxel counts, and voxels past the edge
     * count as off.
     */
    private static final int MAJORITY = 14;

    /** True when the point ({@code cellW}, {@code cellH}) lies within {@code half} of the drawn polyline. */
    private static boolean nearLine(
            double cellW, double cellH, double[] lineW, double[] lineH, int drawn, double half
    ) {
        double halfSq = half * half;
        for (int i = 1; i < drawn; i++) {
            double w0 = lineW[i - 1];
            double h0 = lineH[i - 1];
            double w1 = lineW[i];
            double h1 = lineH[i];
            // Segments whose box, widened by the half width, misses the point are skipped before
            // the exact test.
            if (cellW < Math.min(w0, w1) - half || cellW > Math.max(w0, w1) + half
                    || cellH < Math.min(h0, h1) - half || cellH > Math.max(h0, h1) + half) {
                continue;
            }
            double dw = w1 - w0;
            double dh = h1 - h0;
            // The divisor is never zero, because cut drops repeated points.
            double along = Math.clamp(
                    ((cellW - w0) * dw + (cellH - h0) * dh) / (dw * dw + dh * dh), 0.0, 1.0
            );
            double rw = cellW - w0 - along * dw;
            double rh = cellH - h0 - along * dh;
            if (rw * rw + rh * rh <= halfSq) {
                return true;
            }
        }
        return false;
    }

    /** True when more of the 3×3×3 neighbourhood lies in the piece than in the rest of the open mask. */
    private static boolean besideMore(BitVolume piece, BitVolume open, int x, int y, int z) {
        int in = 0;
        int out = 0;
        for (int dz = -1; dz <= 1; dz++) {
            for (int dy = -1; dy <= 1; dy++) {
                for (int dx = -1; dx <= 1; dx++) {
                    int qx = x + dx;
                    int qy = y + dy;
                    int qz = z + dz;
                    if (qx < 0 || qy < 0 || qz < 0
                            || qx >= piece.sizeX() || qy >= piece.sizeY() || qz >= piece.sizeZ()) {
                        continue;
                    }
                    if (piece.get(qx, qy, qz)) {
                        in++;
                    } else if (open.get(qx, qy, qz)) {
                        out++;
                    }
                }
            }
        }
        // A tie keeps the wall voxel out of the piece.
        return in > out;
    }

    /**
     * The voxels inside {@code brush} whose Hounsfield value lies between the two bounds. Only the brush
     * region is read.
     */
    public static BoxMask dense(BoxMask brush, HuSource hu, double lowerHu, double upperHu) {
        VoxelBox b = brush.box();
        BitVolume out = new BitVolume(b.sizeX(), b.sizeY(), b.sizeZ());
        for (int z = b.z0(); z <= b.z1(); z++) {
            for (int y = b.y0(); y <= b.y1(); y++) {
                for (int x = b.x0(); x <= b.x1(); x++) {
                    // Box bounds and contains both use volume coordinates. Only the output grid is
                    // local.
                    if (!brush.contains(x, y, z)) {
                        continue;
                    }
                    double h = hu.huAt(x, y, z);
                    // Both bounds are inclusive. A NaN value fails both tests and is left out.
                    if (h >= lowerHu && h <= upperHu) {
                        out.set(x - b.x0(), y - b.y0(), z - b.z0());
                    }
                }
            }
        }
        return BoxMask.trimmed(b, out);
    }

    /** The anchor placed in {@code mask}, as {@link AutoSplit#anchorIn} finds it. */
    public static int[] anchorIn(BoxMask mask, int[] anchor) {
        return AutoSplit.anchorIn(mask, anchor);
    }

    /** Adds {@code added} to the mask, unless it adds nothing new. */
    public static BoxMask plus(BoxMask mask, BoxMask added) {
        // The same instance comes back when nothing is added.
        if (added == null || added.minus(List.of(mask)) == null) {
            return mask;
        }
        return BoxMask.union(List.of(mask, added));
    }

    /**
     * Smooth the mask by a local majority vote, {@code rounds} times. A voxel ends up on when more than
     * half the voxels around it are on, which rounds off notches and trims frayed edges.
     */
    public static BoxMask smooth(BoxMask mask, int rounds, Thread caller) {
        if (rounds <= 0) {
            return mask;
        }
        // Vote over a box wide enough to hold {@code rounds} of growth, so nothing is clipped at the seam.
        BitVolume grown = mask.bits().padded(rounds);
        // Each round can move the surface out by at most one voxel, so the padding of rounds
        // voxels holds all the growth.
        for (int i = 0; i < rounds; i++) {
            grown = majority(grown, caller);
        }
        VoxelBox b = mask.box();
        // This box matches the padded grid voxel for voxel.
        VoxelBox wide = new VoxelBox(
                b.x0() - rounds, b.x1() + rounds,
                b.y0() - rounds, b.y1() + rounds,
                b.z0() - rounds, b.z1() + rounds
        );
        return BoxMask.trimmed(wide, grown);
    }

    /**
     * One pass of a 27-voxel (3×3×3) majority vote. The neighbourhood sum is taken one axis at a time, so
     * a pass reads every voxel a constant number of times instead of 27.
     */
    static BitVolume majority(BitVolume v, Thread caller) {
        int nx = v.sizeX();
        int ny = v.sizeY();
        int nz = v.sizeZ();
        BitVolume out = v.emptyCopy();
        // Both buffers cover a single slice and are refilled for each z.
        int[] alongZ = new int[nx * ny];
        int[] alongYz = new int[nx * ny];
        for (int z = 0; z < nz; z++) {
            // Cancellation is checked once per slice.
            RegionGrow.checkCancelled(caller);
            // Sum over z for every (x, y).
            for (int y = 0; y < ny; y++) {
                for (int x = 0; x < nx; x++) {
                    int s = v.get(x, y, z) ? 1 : 0;
                    // Neighbours past the edge simply add nothing.
                    if (z > 0 && v.get(x, y, z - 1)) {
                        s++;
                    }
                    if (z < nz - 1 && v.get(x, y, z + 1)) {
                        s++;
                    }
                    alongZ[y * nx + x] = s;
                }
            }
            // Then over y, giving a 3×3 column sum around each voxel of this slice.
            for (int y = 0; y < ny; y++) {
                for (int x = 0; x < nx; x++) {
                    int s = alongZ[y * nx + x];
                    if (y > 0) {
                        s += alongZ[(y - 1) * nx + x];
                    }
                    if (y < ny - 1) {
                        s += alongZ[(y + 1) * nx + x];
                    }
                    alongYz[y * nx + x] = s;
                }
            }
            // Then over x: the 3×3×3 sum. A voxel is set when at least MAJORITY of the 27 are set.
            for (int y = 0; y < ny; y++) {
                int rowAt = y * nx;
                for (int x = 0; x < nx; x++) {
                    int s = alongYz[rowAt + x];
                    if (x > 0) {
                        s += alongYz[rowAt + x - 1];
                    }
                    if (x < nx - 1) {
                        s += alongYz[rowAt + x + 1];
                    }
                    if (s >= MAJORITY) {
                        out.set(x, y, z);
                    }
                }
            }
        }
        return out;
    }
}
