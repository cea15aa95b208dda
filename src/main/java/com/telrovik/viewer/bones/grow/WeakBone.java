package com.telrovik.viewer.bones.grow;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

/**
 * Grows detected bone pieces into neighbouring voxels that are shown and at least {@link #WEAK_HU}
 * dense, up to {@link #REACH_MM} past each piece's box, without entering voxels another piece
 * already owns. Each grown piece then has its holes filled, keeping only the filled voxels that are
 * shown and not enclosed by another piece.
 */
public final class WeakBone {

    /** Minimum density a voxel needs for a piece to grow into it. */
    public static final double WEAK_HU = 150;

    /** How far, in millimetres, a piece may grow past its own bounding box. */
    public static final double REACH_MM = 20;

    /**
     * Only static methods; not meant to be instantiated.
     */
    private WeakBone() {
    }

    /** Growth state of one piece inside its bounding box padded by the reach. */
    private static final class Growing {
        /**
         * Piece's box padded by the reach and clipped to the growth box; own, tested and the front
         * all use local coordinates inside it.
         */
        final VoxelBox block;
        final BitVolume own;
        /**
         * Marks neighbours already examined, so each voxel's density is read at most once per
         * piece. A voxel rejected once (hidden, too faint or taken) is never retried.
         */
        final BitVolume tested;
        /**
         * Local linear indices from index(); x varies fastest, then y, then z.
         */
        IntList front = new IntList();

        /** Seeds ownership and the front from the piece's own voxels that lie inside the padded box. */
        Growing(BoxMask mask, VoxelBox within, int px, int py, int pz) {
            VoxelBox b = mask.box();
            // Padding is per axis, so a fine in-plane spacing gives a wide box. At 0.5 mm, px is
            // ceil(20 / 0.5) = 40 voxels.
            block = new VoxelBox(b.x0() - px, b.x1() + px, b.y0() - py, b.y1() + py,
                    b.z0() - pz, b.z1() + pz).intersect(within);
            own = new BitVolume(block.sizeX(), block.sizeY(), block.sizeZ());
            tested = own.emptyCopy();
            for (int z = b.z0(); z <= b.z1(); z++) {
                for (int y = b.y0(); y <= b.y1(); y++) {
                    for (int x = b.x0(); x <= b.x1(); x++) {
                        if (mask.contains(x, y, z) && block.contains(x, y, z)) {
                            own.set(x - block.x0(), y - block.y0(), z - block.z0());
                            front.add(index(x, y, z));
                        }
                    }
                }
            }
        }

        /**
         * Inverted in grow(List, ...): x = at % sx, y = (at / sx) % sy, z = at / (sx * sy).
         */
        int index(int x, int y, int z) {
            return ((z - block.z0()) * block.sizeY() + (y - block.y0())) * block.sizeX()
                    + (x - block.x0());
        }

        boolean has(int x, int y, int z) {
            return block.contains(x, y, z) && own.get(x - block.x0(), y - block.y0(), z - block.z0());
        }
    }

    /** A little dynamic array of encoded voxels. */
    private static final class IntList {
        int[] values = new int[256];
        int size;

        void add(int v) {
            if (size == values.length) {
                values = Arrays.copyOf(values, size * 2);
            }
            values[size++] = v;
        }
    }

    /**
     * @param found  the detected pieces
     * @param within the box growth must stay inside
     * @return the pieces grown and hole-filled, or {@code found} unchanged when it has no pieces
     */
    public static AutoSplit.Result grow(AutoSplit.Result found, VoxelBox within,
            Supplier<HuSource> hu, AutoSplit.Shown shown, AutoSplit.Options o) {
        long start = System.nanoTime();
        Thread caller = Thread.currentThread();
        List<AutoSplit.Piece> pieces = found.pieces();
        if (pieces.isEmpty()) {
            return found;
        }

        // One round per in-plane step at the finer spacing; the boxes are padded per axis to cover
        // the reach.
        double step = Math.min(o.mmX(), o.mmY());
        // At 0.7 mm this gives ceil(20 / 0.7) = 29 rounds.
        int rounds = (int) Math.ceil(REACH_MM / step);
        int px = (int) Math.ceil(REACH_MM / o.mmX());
        int py = (int) Math.ceil(REACH_MM / o.mmY());
        // Slice spacing may be negative, so only its magnitude is used, here and in the slice
        // accumulator.
        int pz = (int) Math.ceil(REACH_MM / Math.abs(o.mmZ()));

        List<Growing> bones = new ArrayList<>();
        for (AutoSplit.Piece p : pieces) {
            bones.add(new Growing(p.mask(), within, px, py, pz));
        }

        HuSource ct = hu.get();
        // With step 0.5 and slices 2.0 mm apart, every fourth round also steps across slices. Over
        // 40 rounds that is 10 slice steps, matching the 20 mm reach.
        double acrossSlices = 0;
        for (int round = 1; round <= rounds; round++) {
            RegionGrow.checkCancelled(caller);
            // Step across slices only once the in-plane distance covered adds up to a slice.
            acrossSlices += step;
            boolean slices = acrossSlices >= Math.abs(o.mmZ());
            if (slices) {
                acrossSlices -= Math.abs(o.mmZ());
            }
            boolean any = false;
            for (int i = 0; i < bones.size(); i++) {
                // Pieces grow in list order within a round, so an earlier piece claims a contested
                // voxel first.
                any |= grow(bones, i, slices, ct, shown);
            }
            // Stop when nothing grew and no later round will step across slices.
            if (!any && !slicesPending(acrossSlices, step, o, rounds - round)) {
                break;
            }
        }

        // Same order as pieces; exclusiveFill and the loop below match them by index.
        List<BoxMask> seeds = bones.stream()
                .map(g -> new BoxMask(g.block, g.own))
                .toList();
        bones.clear();
        List<BoxMask> enclosures = new ArrayList<>();
        for (BoxMask seed : seeds) {
            RegionGrow.checkCancelled(caller);
            // Each grown piece with its enclosed holes filled.
            enclosures.add(new BoxMask(seed.box(), RegionGrow.fillHoles(seed.bits(), caller)));
        }

        List<AutoSplit.Piece> grown = new ArrayList<>();
        for (int i = 0; i < pieces.size(); i++) {
            AutoSplit.Piece p = pieces.get(i);
            // Reads every enclosure, so no enclosure may be changed in place before all pieces are
            // done.
            BoxMask mask = exclusiveFill(seeds.get(i), enclosures, i, shown, caller);
            // Without a mask the piece is kept as found.
            grown.add(mask == null ? p : new AutoSplit.Piece(mask, p.anchor(), p.fragments()));
        }
        return new AutoSplit.Result(List.copyOf(grown), found.fragments(), found.specks(),
                found.factor(), found.millis() + (System.nanoTime() - start) / 1_000_000,
                found.jointsSkipped());
    }

    /** Whether the remaining rounds can still add up to a step across slices. */
    private static boolean slicesPending(double across, double step, AutoSplit.Options o, int roundsLeft) {
        // Example: across 0.5, step 0.5, slices 2.0, 2 rounds left gives 1.5 < 2.0, so no slice
        // step is pending.
        return across + roundsLeft * step >= Math.abs(o.mmZ());
    }

    /**
     * The first four are in-plane and the last two cross slices; the 4 and 6 direction counts rely
     * on this order.
     */
    private static final int[][] STEPS = {
            {1, 0, 0}, {-1, 0, 0}, {0, 1, 0}, {0, -1, 0}, {0, 0, 1}, {0, 0, -1}
    };

    /**
     * One growth step for piece {@code i}: claims untested neighbours of its front that are shown,
     * at least {@link #WEAK_HU} dense and not owned by another piece. Neighbours across slices are
     * only tried when {@code slices} is set.
     *
     * @return whether anything was claimed
     */
    private static boolean grow(List<Growing> bones, int i, boolean slices,
            HuSource ct, AutoSplit.Shown shown) {
        Growing g = bones.get(i);
        VoxelBox b = g.block;
        int sx = b.sizeX();
        int sy = b.sizeY();
        IntList next = new IntList();
        IntList stay = new IntList();
        int directions = slices ? 6 : 4;
        for (int f = 0; f < g.front.size; f++) {
            int at = g.front.values[f];
            int x = b.x0() + at % sx;
            int y = b.y0() + (at / sx) % sy;
            int z = b.z0() + at / (sx * sy);
            for (int d = 0; d < directions; d++) {
                int nx = x + STEPS[d][0];
                int ny = y + STEPS[d][1];
                int nz = z + STEPS[d][2];
                if (!b.contains(nx, ny, nz)) {
                    continue;
                }
                int lx = nx - b.x0();
                int ly = ny - b.y0();
                int lz = nz - b.z0();
                // Tested is set before the shown, density and ownership checks, so failing any of
                // them also blocks a retry.
                if (g.own.get(lx, ly, lz) || g.tested.get(lx, ly, lz)) {
                    continue;
                }
                g.tested.set(lx, ly, lz);
                if (!shown.at(nx, ny, nz)) {
                    continue;
                }
                double v = ct.huAt(nx, ny, nz);
                // Ownership is checked against the other pieces' current state, which already
                // includes their growth from this round.
                if (v >= WEAK_HU && !taken(bones, i, nx, ny, nz)) {
                    g.own.set(lx, ly, lz);
                    next.add(g.index(nx, ny, nz));
                }
            }
            // Neighbours across slices were not tried yet, so the voxel stays on the front.
            if (!slices) {
                // Kept voxels go after the new ones, so the front only ever widens on in-plane
                // rounds.
                stay.add(at);
            }
        }

        // Taken before the retained voxels are appended, so keeping them does not count as growth.
        boolean grew = next.size > 0;
        for (int k = 0; k < stay.size; k++) {
            next.add(stay.values[k]);
        }
        g.front = next;
        return grew;
    }

    /** Whether a piece other than {@code except} already owns the voxel. */
    private static boolean taken(List<Growing> bones, int except, int x, int y, int z) {
        for (int j = 0; j < bones.size(); j++) {
            // has() checks the other piece's own box first, since boxes differ per piece.
            if (j != except && bones.get(j).has(x, y, z)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The seed's filled enclosure without the filled voxels that are not shown or that lie inside
     * another piece's enclosure.
     */
    private static BoxMask exclusiveFill(BoxMask seed, List<BoxMask> enclosures, int index,
            AutoSplit.Shown shown, Thread caller) {
        VoxelBox b = seed.box();
        BitVolume enclosure = enclosures.get(index).bits();
        // Aliases the shared enclosure until the first drop. Later calls still read this
        // enclosure, so it is copied rather than cleared in place.
        BitVolume kept = enclosure;
        List<BoxMask> neighbours = new ArrayList<>();
        for (int j = 0; j < enclosures.size(); j++) {
            // Only enclosures whose box overlaps this one can hold any of its voxels.
            if (j != index && b.intersect(enclosures.get(j).box()) != null) {
                neighbours.add(enclosures.get(j));
            }
        }
        for (int z = 0; z < b.sizeZ(); z++) {
            RegionGrow.checkCancelled(caller);
            for (int y = 0; y < b.sizeY(); y++) {
                for (int x = 0; x < b.sizeX(); x++) {
                    // Voxels the seed itself owns are always kept; only voxels added by hole
                    // filling are tested.
                    if (!enclosure.get(x, y, z) || seed.bits().get(x, y, z)) {
                        continue;
                    }
                    int gx = b.x0() + x;
                    int gy = b.y0() + y;
                    int gz = b.z0() + z;
                    // A filled voxel that is hidden or enclosed by another piece is dropped; the
                    // enclosure is copied on the first change.
                    if (!shown.at(gx, gy, gz) || enclosedElsewhere(neighbours, gx, gy, gz)) {
                        if (kept == enclosure) {
                            kept = enclosure.copy();
                        }
                        kept.clear(x, y, z);
                    }
                }
            }
        }
        return BoxMask.trimmed(b, kept);
    }

    private static boolean enclosedElsewhere(List<BoxMask> neighbours, int x, int y, int z) {
        for (BoxMask other : neighbours) {
            if (other.contains(x, y, z)) {
                return true;
            }
        }
        return false;
    }
}
