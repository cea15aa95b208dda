package com.telrovik.viewer.bones.grow;

/**
 * Splits a bone mask into the part on the kept side of a cut and the part on the cut side.
 *
 * <p>The bone is eroded one step at a time until the kept point and the cut point fall into
 * separate cores. The cut core is then grown back out within the bone, and everything else is
 * kept.
 */
public final class BoneSplit {
    /** An erosion depth limit in steps. */
    public static final int MAX_DEPTH = 12;

    /** Whether erosion step {@code depth}, at {@code pace} mm per step, reaches a new slice of {@code mmZ}. */
    static boolean acrossSlices(int depth, double pace, double mmZ) {
        // True when depth * pace passes a multiple of mmZ, e.g. pace 0.5 and mmZ 1.5 give true
        // only at depths 3, 6, .... The 1e-9 keeps 3 * 0.5 / 1.5 from landing just under 1.
        return (int) Math.floor(depth * pace / mmZ + 1e-9) > (int) Math.floor((depth - 1) * pace / mmZ + 1e-9);
    }

    /** Erosion depth that reaches about {@link #MAX_DEPTH_MM} at the finer in-plane spacing, clamped to [4, 24]. */
    public static int depthFor(double mmX, double mmY) {
        // E.g. a finest spacing of 0.4 mm gives 15 steps, and 0.2 mm gives 30, clamped to 24.
        return Math.clamp(Math.round(MAX_DEPTH_MM / Math.min(mmX, mmY)), 4, 24);
    }

    /** Millimetres of erosion {@link #depthFor} aims at. */
    public static final double MAX_DEPTH_MM = 6.0;

    public record Split(BoxMask kept, BoxMask cut, int depth) {
    }

    public static final class SplitException extends Exception {
        public enum Reason {
            /** The cut point is not on the bone. */
            NOT_IN_BONE,
            /** No erosion depth separates the two points. */
            NOT_SEPARABLE,
            IMPLAUSIBLE,
        }

        private final Reason reason;

        SplitException(Reason reason) {
            super(reason.name());
            this.reason = reason;
        }

        public Reason reason() {
            return reason;
        }
    }

    private BoneSplit() {
    }

    /** With unit voxels. */
    public static Split split(BoxMask bone, int[] keep, int[] cut, int maxDepth) throws SplitException {
        // With equal pace and mmZ, every depth reaches a new slice, so each step also erodes along
        // z.
        return split(bone, keep, cut, maxDepth, 1, 1, 1);
    }

    /**
     * Erodes the bone up to {@code maxDepth} steps until the kept and cut points are no longer
     * joined. Steps along z are only taken when the in-plane depth reaches a new slice.
     */
    public static Split split(BoxMask bone, int[] keep, int[] cut, int maxDepth,
            double mmX, double mmY, double mmZ) throws SplitException {
        double pace = Math.min(mmX, mmY);
        Thread caller = Thread.currentThread();
        VoxelBox box = bone.box();
        // Works in a grid padded by one empty voxel. ox/oy/oz map world coordinates into it, e.g.
        // box x0 20 gives ox 19, so cut x 20 becomes local 1.
        BitVolume solid = bone.bits().padded(1);
        int ox = box.x0() - 1;
        int oy = box.y0() - 1;
        int oz = box.z0() - 1;
        int[] c = {cut[0] - ox, cut[1] - oy, cut[2] - oz};
        // The cut point must be a bone voxel before any erosion.
        if (!RegionGrow.inside(solid, c[0], c[1], c[2]) || !solid.get(c[0], c[1], c[2])) {
            throw new SplitException(SplitException.Reason.NOT_IN_BONE);
        }

        int[] k = {keep[0] - ox, keep[1] - oy, keep[2] - oz};
        if (!RegionGrow.inside(solid, k[0], k[1], k[2]) || !solid.get(k[0], k[1], k[2])) {
            // The keep point is not on the bone: use the bone voxel farthest from the cut.
            k = farthest(solid, c);
        }
        VoxelBox exterior = new VoxelBox(ox, box.x1() + 1, oy, box.y1() + 1, oz, box.z1() + 1);
        BitVolume core = solid;
        int depth = 0;
        // Depth 0 tests the bone as given. There are at most maxDepth + 1 rounds.
        while (depth <= maxDepth) {
            RegionGrow.checkCancelled(caller);
            if (depth > 0) {
                BitVolume next = core.emptyCopy();
                core.step(next, false, false, acrossSlices(depth, pace, mmZ), caller);
                core = next;
            }
            // When erosion has removed a point, the nearest surviving core voxel stands in for it.
            // Null means the core is gone.
            int[] ks = core.get(k[0], k[1], k[2])
                    ? k
                    : RegionGrow.nearestInside(solid, core, k, caller);
            int[] cs = core.get(c[0], c[1], c[2])
                    ? c
                    : RegionGrow.nearestInside(solid, core, c, caller);
            if (ks == null || cs == null) {
                // No core left to separate, so the split fails.
                break;
            }
            BitVolume reached = solid.emptyCopy();
            RegionGrow.flood(core, ks, reached, false, caller);
            // Still joined: erode one step deeper.
            if (reached.get(cs[0], cs[1], cs[2])) {
                depth++;
                continue;
            }
            BitVolume part = solid.emptyCopy();
            RegionGrow.flood(core, cs, part, false, caller);
            BitVolume cutPart = part;
            if (depth > 0) {
                // Only the eroded core was flooded: grow it back out within the bone.
                cutPart = RegionGrow.regrow(solid, core, part, caller);
            }
            // Kept is every bone voxel not in the cut part, including voxels that neither flood
            // reached.
            BitVolume keptBits = solid.copy();
            keptBits.andNot(cutPart);
            BoxMask kept = BoxMask.trimmed(exterior, keptBits);
            BoxMask gone = BoxMask.trimmed(exterior, cutPart);
            // One side is empty, so there is no real split.
            if (kept == null || gone == null) {
                break;
            }
            return new Split(kept, gone, depth);
        }
        throw new SplitException(SplitException.Reason.NOT_SEPARABLE);
    }

    private static int[] farthest(BitVolume bits, int[] from) {
        int[] best = from;
        long bestD = -1;
        for (int z = 0; z < bits.sizeZ(); z++) {
            if (bits.countSlice(z) == 0) {
                continue;
            }
            for (int y = 0; y < bits.sizeY(); y++) {
                for (int x = 0; x < bits.sizeX(); x++) {
                    if (!bits.get(x, y, z)) {
                        continue;
                    }
                    long dx = x - from[0];
                    long dy = y - from[1];
                    long dz = z - from[2];
                    // Squared distance in long. The strict > keeps the first voxel found among
                    // equals.
                    long d = dx * dx + dy * dy + dz * dz;
                    if (d > bestD) {
                        bestD = d;
                        best = new int[] {x, y, z};
                    }
                }
            }
        }
        return best;
    }
}
