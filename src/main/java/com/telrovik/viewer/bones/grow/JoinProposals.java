package com.telrovik.viewer.bones.grow;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Divides bones that the {@link FalseSplits} pass joined back into the pieces they were
 * joined from.
 *
 *   - Each joined piece with at least two sources is matched to the grown bone that holds
 *     most of its voxels.
 *   - Each source first reclaims the voxels of the bone it overlaps; when the memory budget
 *     allows, the voxels left over are then shared out to the nearest source.
 *   - Voxels still unclaimed form one extra piece, and the voxels where two parts touch are
 *     marked as the interface between them.
 */
public final class JoinProposals {

    private static final Logger LOGGER = LoggerFactory.getLogger(JoinProposals.class);

    /** Memory budget for dividing one joined bone by nearness. */
    static final long MAX_DIVIDE_BYTES = 805306368L;

    /**
     * One joined bone divided into the pieces that form it.
     *
     * @param parts   the divided pieces' indexes into {@link Apart#result} pieces.
     * @param joined  the joined whole.
     * @param found   each part's own region from the overlap, or null for the leftover part.
     * @param assigned each part's share of the voxels given out by nearness, or null when
     *                nothing was shared out.
     * @param interfaceVoxels the voxels of any part that touch another part.
     */
    public record Group(int[] parts, BoxMask joined, List<BoxMask> found,
                        List<BoxMask> assigned, BoxMask interfaceVoxels) {

        /** Whether a part has no region of its own, i.e. is the leftover part. */
        public boolean unassigned(int part) {
            return found.get(part) == null;
        }
    }

    /**
     * The divided plan. The result keeps the grow order, with each divided bone's pieces
     * in its place.
     *
     * @param onePiece how many joined bones could not be divided into at least two parts.
     */
    public record Apart(AutoSplit.Result result, List<Group> groups, int onePiece) {}

    private JoinProposals() {}

    /**
     * Divides every grown bone that holds a joined piece with at least two sources. When
     * nothing could be divided, the grown result is returned unchanged.
     */
    public static Apart apart(AutoSplit.Result grown, FalseSplits.Joined joined, AutoSplit.Options o) {
        return apart(grown, joined, o, MAX_DIVIDE_BYTES);
    }

    /** The same division with a given memory budget. */
    static Apart apart(AutoSplit.Result grown, FalseSplits.Joined joined, AutoSplit.Options o,
                       long budget) {
        Thread caller = Thread.currentThread();
        List<AutoSplit.Piece> bones = grown.pieces();
        // the sources of the joined pieces held by each bone; fed[k] null means bone k
        // holds no joined piece.
        List<List<AutoSplit.Piece>> fed = new ArrayList<>(
                Collections.nCopies(bones.size(), (List<AutoSplit.Piece>) null));
        for (int j = 0; j < joined.result().pieces().size(); j++) {
            List<AutoSplit.Piece> ins = joined.sources().get(j);
            // Joined pieces with fewer than two sources, or that overlap no grown bone, are left
            // alone.
            int k = ins.size() < 2 ? -1 : holder(bones, joined.result().pieces().get(j).mask());
            if (k >= 0) {
                if (fed.get(k) == null) fed.set(k, new ArrayList<>());
                // Several joined pieces held by the same bone pool their sources into one division
                // of that bone.
                fed.get(k).addAll(ins);
            }
        }

        List<Division> dividedAt = new ArrayList<>(Collections.nCopies(bones.size(), (Division) null));
        int onePiece = 0;
        for (int k = 0; k < bones.size(); k++) {
            List<AutoSplit.Piece> drawn = fed.get(k);
            if (drawn == null) continue;
            // Largest sources go first, because divide lets earlier sources claim contested voxels
            // first and, within each growth round, grow first. Equal counts keep their order from
            // the joined result.
            drawn.sort((p, q) -> Long.compare(q.mask().count(), p.mask().count()));
            Division d = divide(bones.get(k), drawn, o, caller, budget);
            if (d == null) onePiece++;
            else dividedAt.set(k, d);
        }
        // The grown result itself is returned here, with no groups, but onePiece still counts the
        // failed divisions.
        if (dividedAt.stream().allMatch(Objects::isNull)) {
            return new Apart(grown, List.of(), onePiece);
        }
        List<AutoSplit.Piece> out = new ArrayList<>();
        List<Group> groups = new ArrayList<>();
        for (int k = 0; k < bones.size(); k++) {
            Division d = dividedAt.get(k);
            if (d == null) {
                out.add(bones.get(k));
                continue;
            }
            int[] parts = new int[d.parts().size()];
            for (int p = 0; p < parts.length; p++) {
                // Group indexes are positions in the new piece list. Each bone's parts sit next to
                // each other where the bone stood.
                parts[p] = out.size();
                out.add(d.parts().get(p));
            }
            groups.add(new Group(parts, bones.get(k).mask(),
                    Collections.unmodifiableList(d.found()),
                    Collections.unmodifiableList(d.assigned()),
                    d.interfaceVoxels()));
        }
        AutoSplit.Result r = new AutoSplit.Result(List.copyOf(out), grown.fragments(),
                grown.specks(), grown.factor(), grown.millis(), grown.jointsSkipped());
        return new Apart(r, List.copyOf(groups), onePiece);
    }

    /** The index of the bone sharing the most voxels with the mask, or -1 when none shares any. */
    static int holder(List<AutoSplit.Piece> bones, BoxMask joined) {
        int best = -1;
        long most = 0;
        for (int i = 0; i < bones.size(); i++) {
            long n = overlap(bones.get(i).mask(), joined);
            // Strictly greater, so ties keep the lower index and a bone with no shared voxels is
            // never chosen.
            if (n > most) {
                most = n;
                best = i;
            }
        }
        return best;
    }

    /** The voxels two masks share, counted where their boxes meet. */
    public static long overlap(BoxMask a, BoxMask b) {
        int x0 = Math.max(a.box().x0(), b.box().x0()), x1 = Math.min(a.box().x1(), b.box().x1());
        int y0 = Math.max(a.box().y0(), b.box().y0()), y1 = Math.min(a.box().y1(), b.box().y1());
        int z0 = Math.max(a.box().z0(), b.box().z0()), z1 = Math.min(a.box().z1(), b.box().z1());
        // Box bounds are inclusive, so boxes that meet in a single plane still share voxels.
        if (x0 > x1 || y0 > y1 || z0 > z1) return 0;
        long n = 0;
        for (int z = z0; z <= z1; z++)
            for (int y = y0; y <= y1; y++)
                for (int x = x0; x <= x1; x++)
                    if (a.contains(x, y, z) && b.contains(x, y, z)) n++;
        return n;
    }

    record Division(List<AutoSplit.Piece> parts, List<BoxMask> found, List<BoxMask> assigned,
                    BoxMask interfaceVoxels) {}

    /**
     * Divides a bone back into the pieces it was joined from: each piece in turn claims the
     * bone's voxels it overlaps that no earlier piece claimed; when the budget allows, the
     * rest is then shared out by nearness, and what still remains becomes one more part.
     *
     * @return the division, or null when fewer than two parts could be made.
     */
    static Division divide(AutoSplit.Piece bone, List<AutoSplit.Piece> drawn,
                           AutoSplit.Options o, Thread caller) {
        return divide(bone, drawn, o, caller, MAX_DIVIDE_BYTES);
    }

    static Division divide(AutoSplit.Piece bone, List<AutoSplit.Piece> drawn,
                           AutoSplit.Options o, Thread caller, long budget) {
        BoxMask whole = bone.mask();
        VoxelBox b = whole.box();

        // Dividing by nearness needs about 2 volumes of the bone's box per piece plus 4 more;
        // past the budget, only the overlap divides the bone.
        long boxBytes = BitVolume.bytesFor(b.sizeX(), b.sizeY(), b.sizeZ());
        // Nearness needs about two box volumes per source plus four more. With three sources and a
        // 1 MB box that is (2·3 + 4) · 1 MB = 10 MB, well under the 768 MB default. Past the
        // budget, the bone is divided by overlap alone.
        boolean byNearness = (2L * drawn.size() + 4) * boxBytes <= budget;
        if (!byNearness) {
            LOGGER.info("A join of {} pieces is divided without nearness: by nearness it would need {} MB",
                    drawn.size(), ((2L * drawn.size() + 4) * boxBytes) >> 20);
        }

        int sx = b.sizeX(), sy = b.sizeY(), sz = b.sizeZ();
        BitVolume taken = new BitVolume(sx, sy, sz);
        List<BitVolume> own = new ArrayList<>();
        for (AutoSplit.Piece source : drawn) {
            BitVolume part = new BitVolume(sx, sy, sz);
            BoxMask m = source.mask();
            int x0 = Math.max(b.x0(), m.box().x0()), x1 = Math.min(b.x1(), m.box().x1());
            int y0 = Math.max(b.y0(), m.box().y0()), y1 = Math.min(b.y1(), m.box().y1());
            int z0 = Math.max(b.z0(), m.box().z0()), z1 = Math.min(b.z1(), m.box().z1());
            if (x0 <= x1 && y0 <= y1 && z0 <= z1)
                for (int z = z0; z <= z1; z++) {
                    RegionGrow.checkCancelled(caller);
                    for (int y = y0; y <= y1; y++)
                        for (int x = x0; x <= x1; x++) {
                            int lx = x - b.x0(), ly = y - b.y0(), lz = z - b.z0();
                            // The claim is limited to the bone's own voxels. The taken check keeps
                            // parts disjoint: a voxel goes to the first source that overlaps it.
                            if (m.contains(x, y, z) && whole.contains(x, y, z) && !taken.get(lx, ly, lz)) {
                                taken.set(lx, ly, lz);
                                part.set(lx, ly, lz);
                            }
                        }
                }
            own.add(part);
        }
        List<BitVolume> parts = new ArrayList<>();
        // Under nearness the parts grow, so they start as copies and own keeps the overlap region
        // needed for found and assigned. Overlap-only parts never change and can share the volume.
        for (BitVolume p : own) parts.add(byNearness ? p.copy() : p); // overlap-only: owned is final
        if (byNearness) grow(whole.bits(), taken, parts, own, o, caller);

        // pieces with an own region, largest first; for each, its whole part, its own
        // region and, when shared out by nearness, the voxels it gained.
        List<BoxMask> foundMasks = new ArrayList<>();
        List<BoxMask> assignedMasks = new ArrayList<>();
        List<AutoSplit.Piece> out = new ArrayList<>();
        List<Integer> order = new ArrayList<>();
        for (int s = 0; s < parts.size(); s++) {
            // A source with no own region has no frontier to grow from, so its part stays empty
            // and it is dropped.
            if (!own.get(s).isEmpty()) order.add(s);
        }
        // Parts are output largest first by final size, which may differ from the source order.
        order.sort((p, q) -> Long.compare(parts.get(q).count(), parts.get(p).count()));
        List<BitVolume> kept = new ArrayList<>();
        for (int s : order) {
            BoxMask m = BoxMask.trimmed(b, parts.get(s));
            AutoSplit.Piece source = drawn.get(s);
            int[] a = source.anchor();
            out.add(new AutoSplit.Piece(m,
                    m.contains(a[0], a[1], a[2]) ? a : firstVoxel(m), source.fragments()));
            foundMasks.add(BoxMask.trimmed(b, own.get(s)));
            if (byNearness) {
                BitVolume added = parts.get(s).copy();
                added.andNot(own.get(s));
                assignedMasks.add(BoxMask.trimmed(b, added));
            } else {
                assignedMasks.add(null); // nothing was shared out
            }
            kept.add(parts.get(s));
        }
        BitVolume rest = whole.bits().copy();
        // What no part claimed: under nearness, only voxels no own region can reach through the
        // bone.
        rest.andNot(taken);
        if (!rest.isEmpty()) {
            BoxMask m = BoxMask.trimmed(b, rest);
            // The leftover part has no source, so it carries zero fragments.
            out.add(new AutoSplit.Piece(m, firstVoxel(m), 0));
            foundMasks.add(null); // the leftover voxels have no source
            assignedMasks.add(null);
            kept.add(rest);
        }
        // A null division is counted in onePiece by the caller.
        if (out.size() < 2) return null;
        BoxMask border = BoxMask.trimmed(b, interfaceOf(kept, caller));
        return new Division(List.copyOf(out), foundMasks, assignedMasks, border);
    }

    /**
     * Grows the parts into the untaken voxels of the whole, all parts one round at a time.
     * Each axis advances only when the distance covered reaches its voxel spacing, so the
     * growth follows physical distance rather than voxel steps.
     */
    private static void grow(BitVolume whole, BitVolume taken, List<BitVolume> parts,
                             List<BitVolume> ownParts, AutoSplit.Options o, Thread caller) {
        int sx = whole.sizeX(), sy = whole.sizeY(), sz = whole.sizeZ();
        // Only the spacing's size matters for distance, so a negative z spacing is taken by
        // magnitude.
        double[] mm = {o.mmX(), o.mmY(), Math.abs(o.mmZ())};
        // Each round adds the smallest spacing to every axis's distance, and an axis advances once
        // its distance reaches its own spacing. For spacings 0.5, 0.5 and 2.0 mm, x and y advance
        // every round and z every fourth round. The 1e-9 absorbs floating-point rounding.
        double step = Math.min(mm[0], Math.min(mm[1], mm[2]));

        // one frontier per axis and part; newly claimed voxels join all three frontiers.
        List<IntQueue[]> fronts = new ArrayList<>();
        for (BitVolume p : ownParts) {
            // Each part starts its frontier from its own voxels that touch an unclaimed voxel of
            // the bone.
            IntQueue[] f = {new IntQueue(1 << 10), new IntQueue(1 << 10), new IntQueue(1 << 10)};
            for (int z = 0; z < sz; z++) {
                RegionGrow.checkCancelled(caller);
                for (int y = 0; y < sy; y++)
                    for (int x = 0; x < sx; x++)
                        if (p.get(x, y, z) && opensOnto(whole, taken, x, y, z)) {
                            int i = (z * sy + y) * sx + x;
                            for (IntQueue q : f) q.add(i);
                        }
            }
            fronts.add(f);
        }
        double[] done = new double[3];
        boolean moving = true;
        while (moving) {
            RegionGrow.checkCancelled(caller);
            moving = false;
            boolean[] advance = new boolean[3];
            for (int a = 0; a < 3; a++) {
                done[a] += step;
                if (done[a] >= mm[a] - 1e-9) {
                    done[a] -= mm[a];
                    advance[a] = true;
                }
            }
            // Parts take turns in source order within a round, so an earlier part wins a voxel
            // both could reach.
            for (int s = 0; s < parts.size(); s++) {
                IntQueue[] f = fronts.get(s);
                BitVolume part = parts.get(s);
                IntQueue[] next = {new IntQueue(64), new IntQueue(64), new IntQueue(64)};
                for (int a = 0; a < 3; a++) {
                    if (!advance[a]) {
                        while (!f[a].isEmpty()) next[a].add(f[a].poll());
                        continue;
                    }
                    while (!f[a].isEmpty()) {
                        int i = f[a].poll();
                        int x = i % sx, y = (i / sx) % sy, z = i / (sx * sy);
                        for (int d = -1; d <= 1; d += 2) {
                            int nx = x + (a == 0 ? d : 0), ny = y + (a == 1 ? d : 0), nz = z + (a == 2 ? d : 0);
                            if (nx < 0 || ny < 0 || nz < 0 || nx >= sx || ny >= sy || nz >= sz) continue;
                            if (taken.get(nx, ny, nz) || !whole.get(nx, ny, nz)) continue;
                            taken.set(nx, ny, nz);
                            part.set(nx, ny, nz);
                            int n = (nz * sy + ny) * sx + nx;
                            // A newly claimed voxel may grow along every axis, so it joins all
                            // three frontiers.
                            for (IntQueue q : next) q.add(n);
                        }
                    }
                }
                fronts.set(s, next);
                // Pending frontiers on waiting axes keep the loop going. It ends once every
                // frontier is spent, and each voxel is claimed at most once.
                for (IntQueue q : next) moving |= !q.isEmpty();
            }
        }
    }

    private static boolean opensOnto(BitVolume whole, BitVolume taken, int x, int y, int z) {
        for (int[] d : STEPS) {
            int nx = x + d[0], ny = y + d[1], nz = z + d[2];
            if (nx < 0 || ny < 0 || nz < 0 || nx >= whole.sizeX() || ny >= whole.sizeY() || nz >= whole.sizeZ()) continue;
            // Neighbours are the six face neighbours.
            if (whole.get(nx, ny, nz) && !taken.get(nx, ny, nz)) return true;
        }
        return false;
    }

    /** The voxels of any part that touch a voxel of another part. */
    private static BitVolume interfaceOf(List<BitVolume> parts, Thread caller) {
        // divide only calls this with at least two parts.
        int sx = parts.getFirst().sizeX(), sy = parts.getFirst().sizeY(), sz = parts.getFirst().sizeZ();
        BitVolume out = parts.getFirst().emptyCopy();
        for (int z = 0; z < sz; z++) {
            RegionGrow.checkCancelled(caller);
            for (int y = 0; y < sy; y++)
                for (int x = 0; x < sx; x++) {
                    // The parts are disjoint, so the first match is the only one. Both touching
                    // voxels get marked, one on each side.
                    int p = partAt(parts, x, y, z);
                    if (p < 0) continue;
                    for (int[] d : STEPS) {
                        int nx = x + d[0], ny = y + d[1], nz = z + d[2];
                        if (nx < 0 || ny < 0 || nz < 0 || nx >= sx || ny >= sy || nz >= sz) continue;
                        int q = partAt(parts, nx, ny, nz);
                        if (q >= 0 && q != p) {
                            out.set(x, y, z);
                            break;
                        }
                    }
                }
        }
        return out;
    }

    private static int partAt(List<BitVolume> parts, int x, int y, int z) {
        for (int p = 0; p < parts.size(); p++)
            if (parts.get(p).get(x, y, z)) return p;
        return -1;
    }

    private static final int[][] STEPS = {
            {1, 0, 0}, {-1, 0, 0}, {0, 1, 0}, {0, -1, 0}, {0, 0, 1}, {0, 0, -1}};

    static int[] firstVoxel(BoxMask m) {
        VoxelBox b = m.box();
        for (int z = b.z0(); z <= b.z1(); z++)
            for (int y = b.y0(); y <= b.y1(); y++)
                for (int x = b.x0(); x <= b.x1(); x++)
                    if (m.contains(x, y, z)) return new int[]{x, y, z};
        // Callers pass only masks trimmed from non-empty volumes.
        throw new IllegalArgumentException("empty mask");
    }
}
