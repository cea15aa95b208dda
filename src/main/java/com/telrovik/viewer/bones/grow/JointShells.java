package com.telrovik.viewer.bones.grow;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.function.Supplier;

/** Splits auto-split pieces further where dense shells inside a piece face each other across a joint. */
public final class JointShells {
    /** HU thresholds tried in turn, lowest first. */
    static final int[] LEVELS_HU = {400, 500, 600, 700, 800, 900, 1000};
    static final double MIN_SHELL_MM3 = 40, MIN_PART_MM3 = 150, GAP_MM = 3.0;
    static final double FACING_MM2 = 12;      // least facing area for a shell pair to count
    static final double MAX_FACE = 2.0;       // shared face mm² over (smaller part mm³)^(2/3)
    static final double MAX_WIDE_FACE = 3.0;  // upper face limit when the joint line share decides
    static final double WIDE_FACE_LINE_SHARE = 0.7; // joint line share needed for a wide face
    static final long MAX_BOX_VOXELS = 32_000_000L; // larger boxes are left whole

    private static final int MAX_SHELLS = 6;
    private static final short NO_VALUE = -32768;

    private JointShells() {
    }

    public static AutoSplit.Result split(
            AutoSplit.Result found, Supplier<HuSource> hu, AutoSplit.Options o) {
        long start = System.nanoTime();
        // Captured once so that nested calls can check for cancellation against the caller.
        Thread caller = Thread.currentThread();
        HuSource ct = hu.get();
        List<AutoSplit.Piece> pieces = new ArrayList<>();
        boolean any = false;
        for (AutoSplit.Piece p : found.pieces()) {
            List<BoxMask> parts = new ArrayList<>();
            cut(p.mask(), 0, ct, o, caller, parts);
            // An undivided piece is kept as the same object, with its anchor and fragment count.
            if (parts.size() == 1) {
                pieces.add(p);
                continue;
            }
            any = true;
            // The part holding the anchor keeps it; the others are anchored at their deepest voxel.
            BoxMask home = home(parts, p.anchor());
            for (BoxMask part : parts) {
                if (part == home) {
                    pieces.add(new AutoSplit.Piece(part, p.anchor(), p.fragments()));
                } else {
                    pieces.add(new AutoSplit.Piece(part, deepest(part, o, caller), 0));
                }
            }
        }
        if (!any) {
            // The original order and timing are kept when nothing was divided.
            return found; // nothing divided
        }
        // The list is re-sorted largest first only after a division.
        pieces.sort(Comparator.comparingLong((AutoSplit.Piece p) -> p.mask().count()).reversed());
        return new AutoSplit.Result(List.copyOf(pieces), found.fragments(), found.specks(),
                found.factor(), found.millis() + (System.nanoTime() - start) / 1_000_000, found.jointsSkipped());
    }

    private static BoxMask home(List<BoxMask> parts, int[] anchor) {
        BoxMask largest = parts.getFirst();
        for (BoxMask part : parts) {
            // The first part holding the anchor wins. With no anchor, or an anchor in no part, the
            // largest part is chosen, and the earlier part wins a tie.
            if (anchor != null && part.contains(anchor[0], anchor[1], anchor[2])) return part;
            if (part.count() > largest.count()) largest = part;
        }
        return largest;
    }

    private record Shell(int id, int voxels, int[] bounds) {}

    /** Splits {@code bone} at the first level from {@code fromLevel} where two facing shells
     *  make a joint, recursing into both halves; whatever stays whole is added to {@code out}. */
    private static void cut(
            BoxMask bone,
            int fromLevel,
            HuSource ct,
            AutoSplit.Options o,
            Thread caller,
            List<BoxMask> out) {
        double voxelMm3 = o.mmX() * o.mmY() * o.mmZ();
        VoxelBox box = bone.box();
        // A bone under twice the part minimum cannot yield two parts that both pass isJoint. At 6
        // bytes per voxel for values and labels, the box cap bounds memory near 192 MB.
        if (bone.count() * voxelMm3 < 2 * MIN_PART_MM3 || box.voxels() > MAX_BOX_VOXELS) {
            out.add(bone);
            return;
        }
        int nx = box.sizeX(), ny = box.sizeY(), nz = box.sizeZ();
        short[] value = values(bone, ct);
        int[] label = new int[value.length];
        for (int level = fromLevel; level < LEVELS_HU.length; level++) {
            RegionGrow.checkCancelled(caller);
            List<Shell> shells = shells(value, label, LEVELS_HU[level], nx, ny, nz);
            long shellVoxels = 0;
            for (Shell s : shells) shellVoxels += s.voxels();
            // A higher level only keeps a subset of these voxels, so once the dense total is too
            // small, later levels cannot pass either. This check counts small shells before they
            // are dropped.
            if (shellVoxels * voxelMm3 < 2 * MIN_SHELL_MM3) break; // nothing dense left to cut on
            shells.removeIf(s -> s.voxels() * voxelMm3 < MIN_SHELL_MM3);
            shells.sort(Comparator.comparingInt(Shell::voxels).reversed());

            Shell[] pair = facingPair(shells, label, nx, ny, nz, o, caller);
            if (pair == null) continue; // no two shells face each other; try the next level
            BoneSplit.Split split;
            try {
                split = AutoSplit.splitFrom(bone,
                        mask(pair[0], label, box, nx, ny), mask(pair[1], label, box, nx, ny),
                        o.mmX(), o.mmY(), o.mmZ(), ct);
            } catch (BoneSplit.SplitException e) {
                // A failed split is not final; the next level may still divide the bone.
                continue;
            }
            if (isJoint(split.kept(), split.cut(), o, ct)) {
                // Both halves resume at this level rather than at the lowest one.
                cut(split.kept(), level, ct, o, caller, out); // another join may be hidden inside
                cut(split.cut(), level, ct, o, caller, out);
                return;
            }
        }
        out.add(bone); // tested at every level and still whole
    }

    /** HU for the box, {@link #NO_VALUE} outside the bone. */
    private static short[] values(BoxMask bone, HuSource ct) {
        VoxelBox box = bone.box();
        int nx = box.sizeX(), ny = box.sizeY(), nz = box.sizeZ();
        short[] value = new short[nx * ny * nz];
        int i = 0;
        for (int z = 0; z < nz; z++) {
            for (int y = 0; y < ny; y++) {
                for (int x = 0; x < nx; x++, i++) {
                    double v = bone.bits().get(x, y, z)
                            ? ct.huAt(box.x0() + x, box.y0() + y, box.z0() + z) : Double.NaN;
                    // Real HU is clamped to -32767, so it never equals NO_VALUE. NO_VALUE sits
                    // below every level, so voxels outside the bone never join a shell.
                    value[i] = Double.isNaN(v)
                            ? NO_VALUE : (short) Math.clamp(Math.round(v), -32767, 32767);
                }
            }
        }
        return value;
    }

    private static List<Shell> shells(short[] value, int[] label, int level, int nx, int ny, int nz) {
        // Labels are reset for each level. Ids start at 1, so 0 marks an unlabelled voxel.
        java.util.Arrays.fill(label, 0);
        List<Shell> shells = new ArrayList<>();
        int[] stack = new int[4096];
        for (int start = 0; start < value.length; start++) {
            if (value[start] < level || label[start] != 0) continue;
            int id = shells.size() + 1, voxels = 0, top = 0;
            // The bounds start inverted. The seed voxel always sets them.
            int[] b = {nx, -1, ny, -1, nz, -1}; // minX maxX minY maxY minZ maxZ
            stack[top++] = start;
            label[start] = id;
            while (top > 0) {
                int i = stack[--top];
                int x = i % nx, y = i / nx % ny, z = i / (nx * ny);
                voxels++;
                b[0] = Math.min(b[0], x); b[1] = Math.max(b[1], x);
                b[2] = Math.min(b[2], y); b[3] = Math.max(b[3], y);
                b[4] = Math.min(b[4], z); b[5] = Math.max(b[5], z);
                // Shells use 26-connectivity, so voxels touching at an edge or a corner join.
                for (int pz = Math.max(0, z - 1); pz <= Math.min(nz - 1, z + 1); pz++)
                for (int py = Math.max(0, y - 1); py <= Math.min(ny - 1, y + 1); py++)
                for (int px = Math.max(0, x - 1); px <= Math.min(nx - 1, x + 1); px++) {
                    int j = (pz * ny + py) * nx + px;
                    if (value[j] >= level && label[j] == 0) {
                        label[j] = id;
                        // The stack doubles when full, so large shells never overflow it.
                        if (top == stack.length) stack = Arrays.copyOf(stack, top * 2);
                        stack[top++] = j;
                    }
                }
            }
            shells.add(new Shell(id, voxels, b));
        }
        return shells;
    }

    /** Among the largest shells, the pair with the most area lying within {@link #GAP_MM}
     *  of each other, provided it reaches {@link #FACING_MM2}; null if none does. */
    private static Shell[] facingPair(
            List<Shell> shells, int[] label, int nx, int ny, int nz, AutoSplit.Options o, Thread caller) {
        // Face area of one voxel, taken from its volume. Example: 0.5 mm voxels give 0.125 mm³ and
        // 0.25 mm².
        double voxelMm2 = Math.pow(o.mmX() * o.mmY() * o.mmZ(), 2.0 / 3);
        // Only the six largest shells are paired, which relies on the descending sort before the
        // call.
        int n = Math.min(shells.size(), MAX_SHELLS);
        Shell[] best = null;
        double bestMm2 = FACING_MM2;
        for (int a = 0; a < n - 1; a++) {
            Shell from = shells.get(a);
            int[] reach = reach(from.bounds(), nx, ny, nz, o);
            float[] distance = null; // only a shell with a neighbour needs the transform
            for (int b = a + 1; b < n; b++) {
                Shell to = shells.get(b);
                if (!meet(reach, to.bounds())) continue;
                // The transform is built at most once per shell, and only when some other shell is
                // close.
                if (distance == null) distance = distanceTo(from, label, reach, nx, ny, o, caller);
                double mm2 = near(to, label, distance, reach, nx, ny) * voxelMm2;
                // The first pair must reach FACING_MM2. With ">=", a later pair with equal area
                // replaces the earlier one.
                if (mm2 >= bestMm2) {
                    bestMm2 = mm2;
                    best = new Shell[] {from, to};
                }
            }
        }
        return best;
    }

    /** Bounds grown by {@link #GAP_MM} plus one voxel on each side, clipped to the grid. */
    private static int[] reach(int[] b, int nx, int ny, int nz, AutoSplit.Options o) {
        // Example: at 0.8 mm pitch, ceil(3.75) + 1 gives 5 voxels. The extra voxel keeps boundary
        // voxels of the other shell inside the grid.
        int rx = (int) Math.ceil(GAP_MM / o.mmX()) + 1;
        int ry = (int) Math.ceil(GAP_MM / o.mmY()) + 1;
        int rz = (int) Math.ceil(GAP_MM / o.mmZ()) + 1;
        return new int[] {
            Math.max(0, b[0] - rx), Math.min(nx - 1, b[1] + rx),
            Math.max(0, b[2] - ry), Math.min(ny - 1, b[3] + ry),
            Math.max(0, b[4] - rz), Math.min(nz - 1, b[5] + rz)
        };
    }

    private static boolean meet(int[] a, int[] b) {
        return a[0] <= b[1] && b[0] <= a[1] && a[2] <= b[3] && b[2] <= a[3]
                && a[4] <= b[5] && b[4] <= a[5];
    }

    /** Squared mm to the nearest voxel of {@code shell}, within {@code reach}. */
    private static float[] distanceTo(
            Shell shell, int[] label, int[] reach, int nx, int ny, AutoSplit.Options o, Thread caller) {
        int sx = reach[1] - reach[0] + 1, sy = reach[3] - reach[2] + 1, sz = reach[5] - reach[4] + 1;
        float[] g = new float[sx * sy * sz];
        int i = 0;
        for (int z = 0; z < sz; z++)
        for (int y = 0; y < sy; y++) {
            int row = ((reach[4] + z) * ny + reach[2] + y) * nx + reach[0];
            // Shell voxels are the zero seeds and the rest start effectively infinite, so each
            // cell ends as the squared mm to the nearest voxel of this shell. The reach holds the
            // whole shell, so every nearest voxel is inside the grid.
            for (int x = 0; x < sx; x++, i++) g[i] = label[row + x] == shell.id() ? 0 : AutoSplit.INF;
        }
        AutoSplit.squaredDistance(g, sx, sy, sz, o.mmX(), o.mmY(), o.mmZ(), caller);
        return g;
    }

    /** Voxels of {@code shell} inside {@code reach} that lie within {@link #GAP_MM} of the other shell. */
    private static int near(Shell shell, int[] label, float[] distance, int[] reach, int nx, int ny) {
        int sx = reach[1] - reach[0] + 1, sy = reach[3] - reach[2] + 1;
        int[] b = shell.bounds();
        // Squared gap, with a little slack for rounding.
        double limit = GAP_MM * GAP_MM + 1e-6;
        int count = 0;
        // Only voxels of the other shell inside the reach are tested. Voxels outside it lie
        // farther than GAP_MM from this shell.
        for (int z = Math.max(reach[4], b[4]); z <= Math.min(reach[5], b[5]); z++)
        for (int y = Math.max(reach[2], b[2]); y <= Math.min(reach[3], b[3]); y++)
        for (int x = Math.max(reach[0], b[0]); x <= Math.min(reach[1], b[1]); x++) {
            if (label[(z * ny + y) * nx + x] != shell.id()) continue;
            int i = ((z - reach[4]) * sy + y - reach[2]) * sx + x - reach[0];
            if (distance[i] <= limit) count++;
        }
        return count;
    }

    private static BoxMask mask(Shell shell, int[] label, VoxelBox box, int nx, int ny) {
        int[] b = shell.bounds();
        BitVolume bits = new BitVolume(b[1] - b[0] + 1, b[3] - b[2] + 1, b[5] - b[4] + 1);
        for (int z = b[4]; z <= b[5]; z++)
        for (int y = b[2]; y <= b[3]; y++)
        for (int x = b[0]; x <= b[1]; x++) {
            if (label[(z * ny + y) * nx + x] == shell.id()) {
                bits.set(x - b[0], y - b[2], z - b[4]);
            }
        }
        return new BoxMask(new VoxelBox(
                box.x0() + b[0], box.x0() + b[1], box.y0() + b[2],
                box.y0() + b[3], box.z0() + b[4], box.z0() + b[5]), bits);
    }

    /** Whether a split is a joint: both parts at least {@link #MIN_PART_MM3}, and the shared face
     *  small against the smaller part, or somewhat larger with a strong joint line share. */
    static boolean isJoint(BoxMask kept, BoxMask cut, AutoSplit.Options o, HuSource ct) {
        double voxelMm3 = o.mmX() * o.mmY() * o.mmZ();
        double smallerMm3 = Math.min(kept.count(), cut.count()) * voxelMm3;
        if (smallerMm3 < MIN_PART_MM3) return false;
        // Dividing by volume^(2/3) makes the ratio unitless. Example: a smaller part of 1000 mm³
        // gives 100 mm², so a face up to 200 mm² passes directly, and up to 300 mm² with a strong
        // joint line share.
        double face = sharedFaceMm2(kept, cut, o) / Math.pow(smallerMm3, 2.0 / 3);
        if (face <= MAX_FACE) return true; // small enough to be a joint
        // Wider faces count only at a voxel pitch of 2 mm or finer.
        double coarsest = Math.max(o.mmX(), Math.max(o.mmY(), o.mmZ()));
        return face <= MAX_WIDE_FACE && coarsest <= 2.0
                && AutoSplit.jointShare(kept, cut, o, ct)[0] >= WIDE_FACE_LINE_SHARE;
    }

    /** Mm² where the two masks touch, measured across {@code b}'s surface. */
    static double sharedFaceMm2(BoxMask a, BoxMask b, AutoSplit.Options o) {
        VoxelBox box = b.box();
        long acrossX = 0, acrossY = 0, acrossZ = 0;
        for (int z = box.z0(); z <= box.z1(); z++)
        for (int y = box.y0(); y <= box.y1(); y++)
        for (int x = box.x0(); x <= box.x1(); x++) {
            if (!b.contains(x, y, z)) continue;
            acrossX += (a.contains(x - 1, y, z) ? 1 : 0) + (a.contains(x + 1, y, z) ? 1 : 0);
            acrossY += (a.contains(x, y - 1, z) ? 1 : 0) + (a.contains(x, y + 1, z) ? 1 : 0);
            acrossZ += (a.contains(x, y, z - 1) ? 1 : 0) + (a.contains(x, y, z + 1) ? 1 : 0);
        }
        // Each touching face is weighted by the area of the voxel side it crosses.
        return acrossX * o.mmY() * o.mmZ() + acrossY * o.mmX() * o.mmZ() + acrossZ * o.mmX() * o.mmY();
    }

    /** Coordinates (x, y, z) of the voxel farthest inside the mask. */
    static int[] deepest(BoxMask mask, AutoSplit.Options o, Thread caller) {
        VoxelBox box = mask.box();
        // The grid is padded by one empty voxel on every side, so every mask voxel has a zero
        // somewhere around it. After the transform, each mask cell holds the squared mm to the
        // nearest voxel outside the mask.
        int nx = box.sizeX() + 2, ny = box.sizeY() + 2, nz = box.sizeZ() + 2;
        float[] g = new float[nx * ny * nz];
        for (int z = 0; z < box.sizeZ(); z++)
        for (int y = 0; y < box.sizeY(); y++)
        for (int x = 0; x < box.sizeX(); x++) {
            if (mask.bits().get(x, y, z)) g[((z + 1) * ny + y + 1) * nx + x + 1] = AutoSplit.INF;
        }
        AutoSplit.squaredDistance(g, nx, ny, nz, o.mmX(), o.mmY(), o.mmZ(), caller);
        int best = -1;
        for (int i = 0; i < g.length; i++) if (g[i] > 0 && (best < 0 || g[i] > g[best])) best = i;
        // Undo the one-voxel padding and move back to volume coordinates.
        return new int[] {box.x0() + best % nx - 1, box.y0() + best / nx % ny - 1, box.z0() + best / (nx * ny) - 1};
    }
}
