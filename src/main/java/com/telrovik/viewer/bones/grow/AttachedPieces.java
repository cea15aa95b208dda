package com.telrovik.viewer.bones.grow;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * Which attached pieces belong to which bone. Every piece that is not
 * dropped gets an id, and every bone holding part of it gets a share.
 */
public final class AttachedPieces {

    private AttachedPieces() {
    }

    /**
     * One attached piece, as one bone shares it.
     *
     * @param id        unique across the operation
     * @param whole     the piece and its voxels
     * @param here      the part sitting inside this bone
     * @param elsewhere voxels of the piece inside other bones
     * @param inNoBone  voxels of the piece inside no bone at all
     */
    public record Share(int id, AutoSplit.Attached whole, BoxMask here,
                        long elsewhere, long inNoBone) {
    }

    /**
     * Each piece mapped to the bones it touches, one list per bone.
     */
    public static List<List<Share>> resolve(List<AutoSplit.Attached> pieces,
            List<BoxMask> bones) {
        // The cancellation check is always made against the thread that called resolve.
        Thread caller = Thread.currentThread();
        List<List<Share>> out = new ArrayList<>();
        for (int i = 0; i < bones.size(); i++) out.add(new ArrayList<>());
        int id = 0;
        for (AutoSplit.Attached a : pieces) {
            // Dropped pieces are skipped before the counter moves, so kept pieces are numbered 1,
            // 2, 3 and so on without gaps.
            if (a.kind() == AutoSplit.Kind.DROPPED) continue;
            id++;
            RegionGrow.checkCancelled(caller);
            long[] held = new long[bones.size()];
            long inBones = 0;
            for (int i = 0; i < bones.size(); i++) {
                held[i] = JoinProposals.overlap(bones.get(i), a.mask());
                inBones += held[i];
            }
            // Example: a 100-voxel piece with 30 voxels in bone 0 and 50 in bone 1 gives none =
            // 20. Bone 0's share then has elsewhere = 50, and bone 1's share has 30.
            long none = a.mask().count() - inBones;
            for (int i = 0; i < bones.size(); i++) {
                // A bone that holds none of the piece gets no share, so a piece can appear in
                // several lists or in none.
                if (held[i] <= 0) continue;
                // A positive overlap means at least one voxel of the piece lies inside this bone,
                // so held is expected to find it.
                BoxMask here = held(bones.get(i), a.mask()).orElseThrow();
                out.get(i).add(new Share(id, a, here,
                        inBones - held[i], none));
            }
        }
        // There is exactly one unmodifiable list per bone, in bone order. A bone that touches no
        // piece gets an empty list.
        return out.stream().map(List::copyOf).toList();
    }

    /**
     * The part of an attached piece that lies inside one bone: the piece
     * itself when all of it does, otherwise the covered part, or empty
     * when the bone holds none of it.
     */
    public static Optional<BoxMask> held(BoxMask bone, BoxMask piece) {
        // Only the piece's box is scanned, so the cost follows the piece's size rather than the
        // bone's.
        VoxelBox b = piece.box();
        BitVolume bits = new BitVolume(b.sizeX(), b.sizeY(), b.sizeZ());
        boolean all = true;
        for (int z = b.z0(); z <= b.z1(); z++)
            for (int y = b.y0(); y <= b.y1(); y++)
                for (int x = b.x0(); x <= b.x1(); x++) {
                    if (!piece.contains(x, y, z)) continue;
                    if (bone.contains(x, y, z))
                        bits.set(x - b.x0(), y - b.y0(), z - b.z0());
                    else all = false;
                }
        // The piece object itself comes back when every voxel lies in the bone, including a piece
        // with no set voxels. A null from trimmed gives empty.
        return all ? Optional.of(piece) : Optional.ofNullable(BoxMask.trimmed(b, bits));
    }

    /**
     * A bone parted from an attached piece.
     *
     * @param rest    the bone without the piece; null when nothing of the
     *                bone is left
     * @param piece   the attached piece after the part
     * @param loose   bone voxels that came away with the piece because
     *                they were cut off from the main part of the bone
     */
    public record Separated(BoxMask rest, BoxMask piece, long loose) {
    }

    /**
     * Split a bone from the attached piece it holds. The piece's voxels
     * are removed from the bone; bone parts cut off from the part at the
     * anchor (or from the largest part) that touch the piece go with the
     * piece. Empty when the piece shares nothing with this bone.
     */
    public static Optional<Separated> separate(BoxMask bone, int[] anchor, BoxMask piece) {
        // This check comes first so a bone that misses the piece costs no copy.
        Optional<BoxMask> in = held(bone, piece);
        if (in.isEmpty()) return Optional.empty();

        VoxelBox b = bone.box();
        int sx = b.sizeX(), sy = b.sizeY(), sz = b.sizeZ();
        // The work is done on a copy, so the bone passed in is left as it was.
        BitVolume left = bone.bits().copy();
        BitVolume off = new BitVolume(sx, sy, sz);
        // p holds only voxels inside the bone, so its coordinates, shifted by the bone's origin,
        // stay within the bone's volume.
        BoxMask p = in.get();
        VoxelBox pb = p.box();
        // move the piece's voxels from the bone into the taken set
        for (int z = pb.z0(); z <= pb.z1(); z++)
            for (int y = pb.y0(); y <= pb.y1(); y++)
                for (int x = pb.x0(); x <= pb.x1(); x++) {
                    if (!p.contains(x, y, z)) continue;
                    left.clear(x - b.x0(), y - b.y0(), z - b.z0());
                    off.set(x - b.x0(), y - b.y0(), z - b.z0());
                }
        // The piece covered the whole bone, so nothing remains and no bone voxel came loose.
        if (left.isEmpty()) return Optional.of(new Separated(null, p, 0));

        // the part at the anchor stays; cut-off parts touching the piece
        // go with it
        BitVolume main = reach(left, start(left, b, anchor));
        // loose is every remaining bone voxel not connected to the kept part.
        BitVolume loose = left.copy();
        loose.andNot(main);
        if (!loose.isEmpty()) {
            // Only loose voxels connected to the piece, directly or through other loose voxels,
            // move over. Loose parts that do not touch the piece stay in the rest.
            BitVolume beside = reachFrom(off, loose);
            off.or(beside);
            left.andNot(beside);
        }

        // Example: a 40-voxel piece that picks up 6 loose bone voxels gives taken 46 and loose 6.
        BoxMask taken = BoxMask.trimmed(b, off);
        return Optional.of(new Separated(BoxMask.trimmed(b, left), taken,
                taken.count() - p.count()));
    }

    /** The anchor picks the part; failing that, the bone's largest part. */
    private static int[] start(BitVolume left, VoxelBox b, int[] anchor) {
        // The anchor is in world coordinates, so it is range-checked against the bone's box before
        // being made local.
        if (anchor != null && b.contains(anchor[0], anchor[1], anchor[2])) {
            int a[] = {anchor[0] - b.x0(), anchor[1] - b.y0(), anchor[2] - b.z0()};
            // An anchor that falls on a removed piece voxel or on empty space falls back to the
            // largest part.
            if (left.get(a[0], a[1], a[2])) return a;
        }
        return largestStart(left);
    }

    private static int[] largestStart(BitVolume left) {
        // seen marks parts already flooded, so each part is measured once.
        BitVolume seen = left.emptyCopy();
        int[] best = null;
        long most = -1;
        for (int z = 0; z < left.sizeZ(); z++)
            for (int y = 0; y < left.sizeY(); y++)
                for (int x = 0; x < left.sizeX(); x++) {
                    if (!left.get(x, y, z) || seen.get(x, y, z)) continue;
                    BitVolume part = reach(left, new int[]{x, y, z});
                    long n = part.count();
                    seen.or(part);
                    // The test is strictly greater, so among equal-sized parts the first one in z,
                    // y, x scan order wins.
                    if (n > most) {
                        most = n;
                        best = new int[]{x, y, z};
                    }
                }
        // This is null only when left has no set voxel, and separate returns before reaching that
        // case.
        return best;
    }

    /** Every voxel of {@code within} 26-connected to {@code from}. */
    private static BitVolume reach(BitVolume within, int[] from) {
        BitVolume seeds = within.emptyCopy();
        seeds.set(from[0], from[1], from[2]);
        BitVolume out = within.emptyCopy();
        // The start voxel is marked as reached up front. The caller picks it from the set voxels
        // of within.
        out.set(from[0], from[1], from[2]);
        return flood(within, seeds, out);
    }

    /** Every voxel of {@code within} 26-connected to {@code seeds}. */
    private static BitVolume reachFrom(BitVolume seeds, BitVolume within) {
        // out starts empty, so a seed is returned only if it also lies in within and is reached.
        return flood(within, seeds, within.emptyCopy());
    }

    /**
     * The 26-connected flood that {@link #reach} and {@link #reachFrom}
     * share: spreads from the seeds through {@code within}, marking
     * reached voxels in {@code out}.
     */
    private static BitVolume flood(BitVolume within, BitVolume seeds, BitVolume out) {
        int sx = within.sizeX(), sy = within.sizeY(), sz = within.sizeZ();
        Thread caller = Thread.currentThread();
        IntQueue queue = new IntQueue(1024);
        for (int z = 0; z < sz; z++) {
            // Cancellation is checked once per slice while the seeds are queued.
            RegionGrow.checkCancelled(caller);
            for (int y = 0; y < sy; y++)
                for (int x = 0; x < sx; x++)
                    if (seeds.get(x, y, z)) queue.add((z * sy + y) * sx + x);
        }
        long steps = 0;
        while (!queue.isEmpty()) {
            // check for cancellation once per 65536 voxels
            if ((++steps & 0xFFFF) == 0) RegionGrow.checkCancelled(caller);
            int i = queue.poll();
            // This reverses the index formula. Example: with sx 10 and sy 20, index 2345 gives x
            // 5, y 14, z 11.
            int x = i % sx, y = (i / sx) % sy, z = i / (sx * sy);
            // All 26 neighbours plus the voxel itself are visited. A voxel is queued only when it
            // is first marked in out, so it is never queued twice.
            for (int dz = -1; dz <= 1; dz++)
                for (int dy = -1; dy <= 1; dy++)
                    for (int dx = -1; dx <= 1; dx++) {
                        int nx = x + dx, ny = y + dy, nz = z + dz;
                        if (nx < 0 || ny < 0 || nz < 0 || nx >= sx || ny >= sy || nz >= sz) continue;
                        if (within.get(nx, ny, nz) && !out.get(nx, ny, nz)) {
                            out.set(nx, ny, nz);
                            queue.add((nz * sy + ny) * sx + nx);
                        }
                    }
        }
        return out;
    }
}
