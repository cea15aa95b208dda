package com.telrovik.viewer.bones.grow;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

/**
 * Metal-implant separation: implants (voxels >= {@link #METAL_HU} whose component peaks at >= {@link #PEAK_HU})
 * are identified and peeled out of the split pieces, so a screw can neither ride inside a piece nor raise a bone
 * piece's max HU.
 *
 * <p>Detection thresholds every voxel of the box at {@link #METAL_HU} that is either shown or inside a bone piece,
 * collects 26-connected components, rejects those below {@link #MIN_MM3} or whose peak HU stays below
 * {@link #PEAK_HU}, and removes the survivors from the bone masks ({@link BoxMask#minus}).
 */
public final class Implants {

    /** A voxel at/above this is "metal". */
    static final double METAL_HU = 2500;
    /** An implant component's peak HU must reach this to count as a screw/plate. */
    static final double PEAK_HU = 3000;
    /** Below this many mm³ a metal component is a noise speck, not an implant. */
    static final double MIN_MM3 = 20;

    private Implants() {}

    /** @param bones    the (possibly shrunk) result to proceed with.
     *  @param implants the metal components that were removed, largest first (else empty).
     */
    public record Found(AutoSplit.Result bones, List<BoxMask> implants) {}

    /**
     * Find the implants and remove them from {@code found}. When no implant is found, {@code found} comes back as-is.
     */
    public static Found separate(AutoSplit.Result found, VoxelBox box, Supplier<HuSource> hu,
                                 AutoSplit.Shown shown, AutoSplit.Options o) {
        HuSource ct = hu.get();
        BitVolume metal = metalIn(box, ct, shown, found.pieces());
        // Without any metal voxel, the input result is returned untouched.
        if (metal.isEmpty()) return new Found(found, List.of());
        // Converts the mm³ floor to a voxel count; e.g. 0.5 × 0.5 × 1 mm voxels are 0.25 mm³ each,
        // so 20 / 0.25 = 80 voxels. Rounding up means a component needs at least the full volume.
        long minVoxels = (long) Math.ceil(MIN_MM3 / (o.mmX() * o.mmY() * o.mmZ()));
        List<BoxMask> implants = new ArrayList<>();
        for (BoxMask component : pieces(metal, box)) {
            if (component.count() >= minVoxels && peak(component, ct) >= PEAK_HU) {
                implants.add(component);    // large enough and bright enough: a real metal component
            }
        }
        if (implants.isEmpty()) return new Found(found, List.of());
        implants.sort((a, b) -> Long.compare(b.count(), a.count()));   // largest implant first
        return new Found(withoutImplants(found, implants, o), List.copyOf(implants));
    }

    /** Bit volume over the box: set where the HU is at least {@link #METAL_HU} and the voxel is shown or inside a
     *  bone piece. */
    private static BitVolume metalIn(VoxelBox box, HuSource ct, AutoSplit.Shown shown, List<AutoSplit.Piece> bones) {
        BitVolume metal = new BitVolume(box.sizeX(), box.sizeY(), box.sizeZ());
        for (int z = box.z0(); z <= box.z1(); z++)
            for (int y = box.y0(); y <= box.y1(); y++)
                for (int x = box.x0(); x <= box.x1(); x++) {
                    // Metal counts only where it is shown or inside a bone piece, so bright voxels
                    // elsewhere in the box are ignored.
                    if (ct.huAt(x, y, z) >= METAL_HU && (shown.at(x, y, z) || inAny(bones, x, y, z))) {
                        metal.set(x - box.x0(), y - box.y0(), z - box.z0());
                    }
                }
        return metal;
    }

    /** Whether {@code (x,y,z)} is inside ANY piece — each mask has its own box, so this avoids a separate union mask. */
    private static boolean inAny(List<AutoSplit.Piece> bones, int x, int y, int z) {
        for (AutoSplit.Piece p : bones) if (p.mask().contains(x, y, z)) return true;
        return false;
    }

    /** 26-connected components of {@code metal} (BFS), each returned as a tight mask in volume coordinates. */
    static List<BoxMask> pieces(BitVolume metal, VoxelBox box) {
        int sx = metal.sizeX();
        int sy = metal.sizeY();
        int sz = metal.sizeZ();
        // A separate visited volume leaves the metal mask unmodified for the caller.
        BitVolume seen = metal.emptyCopy();
        List<BoxMask> pieces = new ArrayList<>();
        long[] queue = new long[1024];
        for (int z = 0; z < sz; z++) {
            // Slices with no metal are skipped without a per-voxel scan.
            if (metal.countSlice(z) == 0) continue;
            for (int y = 0; y < sy; y++)
                for (int x = 0; x < sx; x++) {
                    if (!metal.get(x, y, z) || seen.get(x, y, z)) continue;
                    // Voxels are marked when queued, not when dequeued, so each enters the queue
                    // once and the queue holds exactly the component.
                    seen.set(x, y, z);
                    // Linear index in box-local coordinates, ((z·sy + y)·sx + x) as a long to
                    // avoid int overflow; e.g. sx=10, sy=20, (3,4,5) gives (5·20+4)·10+3 = 1043.
                    // Decoded at the next lines.
                    queue[0] = index(x, y, z, sx, sy);
                    int size = 1;
                    for (int head = 0; head < size; head++) {
                        long i = queue[head];
                        int cx = (int) (i % sx);
                        int cy = (int) ((i / sx) % sy);
                        int cz = (int) (i / ((long) sx * sy));
                        for (int dz = -1; dz <= 1; dz++) for (int dy = -1; dy <= 1; dy++)
                            for (int dx = -1; dx <= 1; dx++) {
                                int nx = cx + dx;
                                int ny = cy + dy;
                                int nz = cz + dz;
                                if (nx < 0 || ny < 0 || nz < 0 || nx >= sx || ny >= sy || nz >= sz
                                        || !metal.get(nx, ny, nz) || seen.get(nx, ny, nz)) continue;
                                seen.set(nx, ny, nz);
                                // The queue doubles when full and is reused for every component,
                                // each one writing from index 0.
                                if (size == queue.length) queue = Arrays.copyOf(queue, size * 2);
                                queue[size++] = index(nx, ny, nz, sx, sy);
                            }
                    }
                    // queue[0..size) now lists every voxel of this component and nothing else.
                    pieces.add(mask(queue, size, sx, sy, box));
                }
        }
        return pieces;
    }

    private static long index(int x, int y, int z, int sx, int sy) {
        return ((long) z * sy + y) * sx + x;
    }

    /** Locally tight mask plus its full-volume box, built from one queued linear index per voxel. */
    private static BoxMask mask(long[] voxels, int size, int sx, int sy, VoxelBox box) {
        // The seed is always in the list, so these sentinels are always replaced by real bounds.
        int[] lo = { Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE };
        int[] hi = { Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE };
        for (int k = 0; k < size; k++) {
            int[] p = local(voxels[k], sx, sy);
            for (int a = 0; a < 3; a++) {
                lo[a] = Math.min(lo[a], p[a]);
                hi[a] = Math.max(hi[a], p[a]);
            }
        }
        BitVolume bits = new BitVolume(hi[0] - lo[0] + 1, hi[1] - lo[1] + 1, hi[2] - lo[2] + 1);
        for (int k = 0; k < size; k++) {
            int[] p = local(voxels[k], sx, sy);
            bits.set(p[0] - lo[0], p[1] - lo[1], p[2] - lo[2]);
        }
        // Adding the box origin turns the local bounds back into volume coordinates.
        return new BoxMask(new VoxelBox(
                box.x0() + lo[0], box.x0() + hi[0],
                box.y0() + lo[1], box.y0() + hi[1],
                box.z0() + lo[2], box.z0() + hi[2]), bits);
    }

    private static int[] local(long i, int sx, int sy) {
        return new int[] { (int) (i % sx), (int) ((i / sx) % sy), (int) (i / ((long) sx * sy)) };
    }

    /** Peak HU over the component's voxels (a per-voxel walk of the component box). */
    private static double peak(BoxMask component, HuSource ct) {
        VoxelBox b = component.box();
        // Components are never empty, so the result is always a real HU value.
        double peak = Double.NEGATIVE_INFINITY;
        for (int z = b.z0(); z <= b.z1(); z++)
            for (int y = b.y0(); y <= b.y1(); y++)
                for (int x = b.x0(); x <= b.x1(); x++)
                    if (component.contains(x, y, z)) peak = Math.max(peak, ct.huAt(x, y, z));
        return peak;
    }

    /** Peel the implants out of every piece's mask, moving {@code anchor} when the implant held it. Pieces the
     *  peel erased entirely, or left smaller than the speck size, are dropped. */
    private static AutoSplit.Result withoutImplants(AutoSplit.Result found, List<BoxMask> implants, AutoSplit.Options o) {
        // Leftover pieces use the speck size from the split options, not MIN_MM3.
        long minVoxels = (long) Math.ceil(o.speckMm3() / (o.mmX() * o.mmY() * o.mmZ()));
        List<AutoSplit.Piece> bones = new ArrayList<>();
        for (AutoSplit.Piece p : found.pieces()) {
            BoxMask left = p.mask().minus(implants);
            if (left == null || left.count() < minVoxels) continue;   // gone entirely, or only a speck left
            // The old anchor is kept if still inside; otherwise the first voxel in z, y, x scan
            // order takes its place.
            int[] anchor = left.contains(p.anchor()[0], p.anchor()[1], p.anchor()[2]) ? p.anchor() : any(left);
            bones.add(new AutoSplit.Piece(left, anchor, p.fragments()));
        }
        // Fragments, specks and timings carry over unchanged; only the piece list changes.
        return new AutoSplit.Result(List.copyOf(bones), found.fragments(), found.specks(),
                found.factor(), found.millis(), found.jointsSkipped());
    }

    /** Any voxel ({@code x,y,z}) of {@code m}; throws when the mask is empty. */
    public static int[] any(BoxMask m) {
        VoxelBox b = m.box();
        for (int z = b.z0(); z <= b.z1(); z++)
            for (int y = b.y0(); y <= b.y1(); y++)
                for (int x = b.x0(); x <= b.x1(); x++)
                    if (m.contains(x, y, z)) return new int[]{x, y, z};
        throw new IllegalArgumentException("empty mask");
    }

}
