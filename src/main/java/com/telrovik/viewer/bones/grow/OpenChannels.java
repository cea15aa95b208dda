package com.telrovik.viewer.bones.grow;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;
import java.util.stream.IntStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Clears open channels out of grown pieces.
 *
 * <p>A channel is a connected part of a piece that lies in open space: space a
 * probe of {@link #BALL_MM} reaches from the sides of the grid. It is cleared
 * when it spans at most {@link #MAX_SPAN_MM} across slices, when open space lies
 * beyond at least {@link #OPEN_SHARE} of its columns both above and below, when it
 * stays farther than {@link #METAL_MM} from metal, and when its median content is
 * at most {@link #MAX_CONTENT_HU}.
 */
public final class OpenChannels {

    private static final Logger LOGGER = LoggerFactory.getLogger(OpenChannels.class);

    /** Wall threshold, in Hounsfield units. */
    public static final double WALL_HU = 150;

    /** Radius of the probe ball, in mm. */
    public static final double BALL_MM = 3;

    /** Wall components smaller than this are dropped before probing. */
    public static final double SPECK_MM3 = 30;

    /** Share of a channel's columns that must be open at each of its ends. */
    static final double OPEN_SHARE = 1.0 / 3.0;

    /** Longest extent of a channel across slices, in mm. */
    public static final double MAX_SPAN_MM = 20;

    /** Highest median content of a channel, in Hounsfield units. */
    public static final double MAX_CONTENT_HU = 60;

    /** Distance from metal, in mm, within which no channel is cleared. */
    public static final double METAL_MM = 10;

    /** Bit masks of the working grid counted in the memory estimate. */
    static final int VOLUMES = 8;

    /** The largest memory for masks, in bytes. */
    static final long MAX_BYTES = 512 << 20;

    /**
     * The largest number of open runs to scan.
     * <p>Each run costs 12 bytes of tables: 480 MB at this bound.
     */
    static final int MAX_RUNS = 40_000_000;

    private static final int[][] STEPS = {
            {1, 0, 0}, {-1, 0, 0}, {0, 1, 0}, {0, -1, 0}, {0, 0, 1}, {0, 0, -1}};

    private OpenChannels() {
    }

    /** Why nothing was cleared. */
    public enum Skipped {
        NO, TOO_LARGE, OUT_OF_MEMORY, TOO_MANY_RUNS, UNKNOWN
    }

    /**
     * @param result the pieces with their channels emptied; identical when none
     * @param channels the channels carved
     * @param voxels their volume in grid voxels
     * @param skipped why nothing was cleared, or {@link Skipped#NO}
     */
    public record Cleared(AutoSplit.Result result, int channels, long voxels, Skipped skipped) {
        /**
         * A result built this way reports that nothing was skipped.
         */
        public Cleared(AutoSplit.Result result, int channels, long voxels) {
            this(result, channels, voxels, Skipped.NO);
        }
    }

    /**
     * Carves the open channels out of grown pieces.
     */
    public static Cleared clear(AutoSplit.Result grown, VoxelBox grid,
                                Supplier<HuSource> hu, AutoSplit.Options o) {
        return clear(grown, grid, hu, o, MAX_BYTES);
    }

    /** As {@link #clear}, with the memory bound set where a test can reach it. */
    static Cleared clear(AutoSplit.Result grown, VoxelBox grid,
                         Supplier<HuSource> hu, AutoSplit.Options o, long maxBytes) {
        return clear(grown, grid, hu, o, maxBytes, MAX_RUNS);
    }

    /** As {@link #clear}, with the bound on the scan's run table set where a test
        can reach it. */
    static Cleared clear(AutoSplit.Result grown, VoxelBox grid,
                         Supplier<HuSource> hu, AutoSplit.Options o,
                         long maxBytes, int maxRuns) {
        // Without pieces there is nothing to clear, so no memory is taken.
        if (grown.pieces().isEmpty()) {
            return new Cleared(grown, 0, 0);
        }
        // One bit per voxel per mask, so a 512 x 512 x 400 grid needs 13,107,200 bytes a mask and
        // 104,857,600 bytes (100 MB) for all eight. With the default bound this also keeps the
        // voxel count below 2^31, so the int voxel indices used below cannot overflow.
        long bytes = VOLUMES * (grid.voxels() / 8);
        if (bytes > maxBytes) {
            LOGGER.warn("Channels not opened: {} MB of masks needed for this grid", bytes >> 20);
            return new Cleared(grown, 0, 0, Skipped.TOO_LARGE);
        }
        try {
            return cleared(grown, grid, hu, o, maxRuns);
        } catch (OutOfMemoryError e) {
            LOGGER.warn("Channels not opened: out of memory");
            return new Cleared(grown, 0, 0, Skipped.OUT_OF_MEMORY);
        }
    }

    private static Cleared cleared(AutoSplit.Result grown, VoxelBox grid,
                                   Supplier<HuSource> hu, AutoSplit.Options o, int maxRuns) {
        long start = System.nanoTime();
        // Pool threads check the caller for cancellation.
        Thread caller = Thread.currentThread();
        int sx = grid.sizeX();
        int sy = grid.sizeY();
        int sz = grid.sizeZ();
        // The sign of the slice spacing is dropped; every distance uses its size.
        double mmZ = Math.abs(o.mmZ());

        // Wall and metal from one threshold read.
        BitVolume wall = new BitVolume(sx, sy, sz);
        BitVolume metal = new BitVolume(sx, sy, sz);
        boolean[] metalInSlice = new boolean[sz];
        // Slices run in parallel, each task reading through its own HuSource from the supplier and
        // writing only slice k.
        IntStream.range(0, sz).parallel().forEach(k -> {
            RegionGrow.checkCancelled(caller);
            HuSource ct = hu.get();
            int gz = grid.z0() + k;
            for (int y = 0; y < sy; y++) {
                for (int x = 0; x < sx; x++) {
                    double v = ct.huAt(grid.x0() + x, grid.y0() + y, gz);
                    if (v >= WALL_HU) {
                        wall.set(x, y, k);
                        // Metal voxels are always also wall, since this bound lies above WALL_HU.
                        if (v >= AutoSplit.METAL_HU) {
                            metal.set(x, y, k);
                            metalInSlice[k] = true;
                        }
                    }
                }
            }
        });
        // Small wall specks would stop the probe.
        dropSpecks(wall, (long) Math.ceil(SPECK_MM3 / (o.mmX() * o.mmY() * mmZ)), caller);
        BitVolume free = wall.inverted();
        // Probe radius in steps, in plane and across slices.
        int inPlane = steps(BALL_MM, (o.mmX() + o.mmY()) / 2);
        int across = steps(BALL_MM, mmZ);
        // Opening of the free space, keeping only what is reached from the sides.
        BitVolume reached = fromSides(ball(free, inPlane, across, false, caller), caller, maxRuns);
        if (reached == null) {
            LOGGER.warn("Channels not opened: the open space has more than {} runs", maxRuns);
            return new Cleared(grown, 0, 0, Skipped.TOO_MANY_RUNS);
        }
        BitVolume open = ball(reached, inPlane, across, true, caller);

        BitVolume labelled = new BitVolume(sx, sy, sz);
        for (AutoSplit.Piece p : grown.pieces()) {
            paint(p.mask(), grid, labelled);
        }
        BitVolume candidates = labelled.copy();
        candidates.and(open);
        // No piece voxel lies in open space.
        if (candidates.isEmpty()) {
            return new Cleared(grown, 0, 0);
        }

        // Stays null when no slice holds metal, and isChannel then skips the metal test.
        BitVolume nearMetal = null;
        for (boolean b : metalInSlice) {
            if (b) {
                int mxy = steps(METAL_MM, (o.mmX() + o.mmY()) / 2);
                nearMetal = ball(metal, mxy, steps(METAL_MM, mmZ), true, caller);
                break;
            }
        }
        // The caller's thread reads through a source of its own.
        Channels found = new Channels(candidates, open, nearMetal, grid, hu.get(), mmZ, caller);
        found.find();
        if (found.channels == 0) {
            return new Cleared(grown, 0, 0);
        }
        List<AutoSplit.Piece> pieces = new ArrayList<>(grown.pieces().size());
        for (AutoSplit.Piece p : grown.pieces()) {
            // The bounds are null when nothing was emptied, and without() then returns the mask
            // itself.
            BoxMask left = without(p.mask(), grid, found.emptied, found.bounds());
            // The same mask object means nothing of this piece was cleared, so the piece is
            // reused; null means all of it was cleared, so it is dropped.
            if (left != null) {
                pieces.add(left == p.mask()
                        ? p : new AutoSplit.Piece(left, p.anchor(), p.fragments()));
            }
        }
        // The time of this pass is added to the time of the growth.
        return new Cleared(new AutoSplit.Result(List.copyOf(pieces), grown.fragments(), grown.specks(),
                grown.factor(), grown.millis() + (System.nanoTime() - start) / 1_000_000,
                grown.jointsSkipped()), found.channels, found.voxels);
    }

    /** The radius in steps, never below one. */
    static int steps(double radius, double mm) {
        // With 1.25 mm slices a 3 mm radius rounds 2.4 to 2 steps; with 8 mm slices, 0.375 rounds
        // to 0 and is raised to 1.
        return Math.max(1, (int) Math.round(radius / mm));
    }

    /**
     * Dilates or erodes with a ball of {@code inPlane} by {@code across} steps: both
     * axes together up to the smaller radius, then step by step along the axes still
     * short of theirs.
     *
     * @param dilate false erodes
     */
    static BitVolume ball(BitVolume v, int inPlane, int across, boolean dilate, Thread caller) {
        // Both axes grow or shrink together up to the smaller radius. After that, each step moves
        // only the axes still short of theirs: with 4 in plane and 2 across, two joint steps are
        // followed by two in-plane steps.
        int both = Math.min(inPlane, across);
        BitVolume current = v.morph(both, dilate, !dilate, null, caller);
        // The two buffers are swapped each step; a second one is needed only when the radii
        // differ.
        BitVolume next = inPlane == across ? null : current.emptyCopy();
        for (int i = both; i < Math.max(inPlane, across); i++) {
            current.step(next, dilate, !dilate, i < inPlane, i < across, caller);
            BitVolume t = current;
            current = next;
            next = t;
        }
        return current;
    }

    /** Clears the 6-connected components smaller than {@code minVoxels}. */
    static void dropSpecks(BitVolume mask, long minVoxels, Thread caller) {
        // Every component has at least one voxel, so a bound of one or less drops nothing.
        if (minVoxels <= 1) {
            return;
        }
        int sx = mask.sizeX();
        int sy = mask.sizeY();
        BitVolume seen = mask.emptyCopy();
        IntQueue queue = new IntQueue(4096);
        // The first voxels of each component, remembered for clearing it.
        int[] first = new int[(int) Math.min(minVoxels, 1 << 20)];
        for (int z = 0; z < mask.sizeZ(); z++) {
            RegionGrow.checkCancelled(caller);
            for (int y = 0; y < sy; y++) {
                for (int x = mask.next(0, y, z, true); x < sx; x = mask.next(x + 1, y, z, true)) {
                    if (seen.get(x, y, z)) {
                        continue;
                    }
                    long n = 0;
                    // A voxel is marked when it is queued, so it enters the queue only once.
                    seen.set(x, y, z);
                    queue.add(x + sx * (y + sy * z));
                    while (!queue.isEmpty()) {
                        int i = queue.poll();
                        if (n < first.length) {
                            first[(int) n] = i;
                        }
                        n++;
                        int vx = i % sx;
                        int vy = i / sx % sy;
                        int vz = i / sx / sy;
                        for (int[] s : STEPS) {
                            int nx = vx + s[0];
                            int ny = vy + s[1];
                            int nz = vz + s[2];
                            if (RegionGrow.inside(mask, nx, ny, nz) && mask.get(nx, ny, nz)
                                    && seen.testAndSet(nx, ny, nz)) {
                                queue.add(nx + sx * (ny + sy * nz));
                            }
                        }
                    }
                    // A component is cleared only after it is fully walked; its voxels are already
                    // marked seen and are not visited again.
                    if (n < minVoxels) {
                        for (int k = 0; k < n; k++) {
                            int i = first[k];
                            mask.clear(i % sx, i / sx % sy, i / sx / sy);
                        }
                    }
                }
            }
        }
    }

    /**
     * The part of a mask's open cells joined to its four side walls, found by
     * union-find over the runs of open cells in each row.
     */
    static BitVolume fromSides(BitVolume space, Thread caller) {
        return fromSides(space, caller, MAX_RUNS);
    }

    /** @return null when the space has more than {@code maxRuns} runs */
    static BitVolume fromSides(BitVolume space, Thread caller, int maxRuns) {
        int sx = space.sizeX();
        int sy = space.sizeY();
        int sz = space.sizeZ();
        int[] rowStart = new int[sy * sz + 1];
        int[] x0 = new int[1 << 16];
        int[] x1 = new int[1 << 16];
        int runs = 0;
        for (int z = 0; z < sz; z++) {
            RegionGrow.checkCancelled(caller);
            for (int y = 0; y < sy; y++) {
                rowStart[z * sy + y] = runs;
                int x = space.next(0, y, z, true);
                while (x < sx) {
                    int end = space.next(x, y, z, false);
                    // The bound is checked before a run is stored, so at most maxRuns runs are
                    // ever kept.
                    if (runs >= maxRuns) {
                        return null;
                    }
                    if (runs == x0.length) {
                        x0 = Arrays.copyOf(x0, runs * 2);
                        x1 = Arrays.copyOf(x1, runs * 2);
                    }
                    x0[runs] = x;
                    x1[runs++] = end;
                    x = space.next(end, y, z, true);
                }
            }
        }
        rowStart[sy * sz] = runs;
        int outside = runs;
        // The extra last node stands for the outside. Since union keeps the larger root, it stays
        // its own root and find(outside) returns it.
        int[] parent = new int[runs + 1];
        for (int i = 0; i <= runs; i++) {
            parent[i] = i;
        }
        // Runs touching the x or y rim of the volume join the outside.
        for (int z = 0; z < sz; z++) {
            RegionGrow.checkCancelled(caller);
            for (int y = 0; y < sy; y++) {
                int row = z * sy + y;
                for (int i = rowStart[row]; i < rowStart[row + 1]; i++) {
                    // Only the x and y rims count as sides; runs in the first or last slice are
                    // not joined to the outside for that alone.
                    if (y == 0 || y == sy - 1 || x0[i] == 0 || x1[i] == sx) {
                        union(parent, i, outside);
                    }
                }
                // Overlapping runs of the previous row and slice are joined.
                if (y > 0) {
                    join(parent, x0, x1, rowStart, row, row - 1);
                }
                if (z > 0) {
                    join(parent, x0, x1, rowStart, row, row - sy);
                }
            }
        }
        BitVolume reached = space.emptyCopy();
        int root = find(parent, outside);
        for (int z = 0; z < sz; z++) {
            for (int y = 0; y < sy; y++) {
                int row = z * sy + y;
                for (int i = rowStart[row]; i < rowStart[row + 1]; i++) {
                    if (find(parent, i) == root) {
                        reached.setRun(x0[i], x1[i], y, z);
                    }
                }
            }
        }
        return reached;
    }

    private static void join(int[] parent, int[] x0, int[] x1, int[] rowStart, int rowA, int rowB) {
        int i = rowStart[rowA];
        int j = rowStart[rowB];
        int endA = rowStart[rowA + 1];
        int endB = rowStart[rowB + 1];
        while (i < endA && j < endB) {
            // Runs are half-open [x0, x1). The strict test joins only runs that share a column, so
            // runs meeting at a corner stay apart, as in 6-connectivity.
            if (x0[i] < x1[j] && x0[j] < x1[i]) {
                union(parent, i, j);
            }
            // Runs of a row are in x order, so advancing whichever run ends first visits every
            // overlapping pair once.
            if (x1[i] < x1[j]) {
                i++;
            } else {
                j++;
            }
        }
    }

    private static int find(int[] parent, int i) {
        // Path halving: each visited node is pointed at its grandparent.
        while (parent[i] != i) {
            parent[i] = parent[parent[i]];
            i = parent[i];
        }
        return i;
    }

    private static void union(int[] parent, int a, int b) {
        int ra = find(parent, a);
        int rb = find(parent, b);
        if (ra != rb) {
            // The larger index becomes the root, so the outside stays its own root.
            parent[Math.min(ra, rb)] = Math.max(ra, rb);
        }
    }

    private static void paint(BoxMask mask, VoxelBox grid, BitVolume target) {
        // The mask's box is clipped to the grid, and mask-local coordinates are turned into grid
        // coordinates. Box bounds are inclusive, so the exclusive end is x1 + 1.
        VoxelBox b = mask.box().intersect(grid);
        if (b == null) {
            return;
        }
        VoxelBox own = mask.box();
        BitVolume bits = mask.bits();
        for (int z = b.z0(); z <= b.z1(); z++) {
            for (int y = b.y0(); y <= b.y1(); y++) {
                int ly = y - own.y0();
                int lz = z - own.z0();
                int from = b.x0() - own.x0();
                int to = b.x1() - own.x0() + 1;
                int x = bits.next(from, ly, lz, true);
                while (x < to) {
                    // Runs are cut at the clipped box edge.
                    int end = Math.min(to, bits.next(x, ly, lz, false));
                    target.setRun(x + own.x0() - grid.x0(), end + own.x0() - grid.x0(),
                            y - grid.y0(), z - grid.z0());
                    x = bits.next(end, ly, lz, true);
                }
            }
        }
    }

    /**
     * {@code mask} with the cleared space inside {@code where} taken out of it.
     * The bits are copied only when something is cleared.
     *
     * @return the mask itself when nothing changed
     */
    private static BoxMask without(BoxMask mask, VoxelBox grid, BitVolume emptied, VoxelBox where) {
        // Only the box holding every emptied channel is walked.
        VoxelBox b = where == null ? null : mask.box().intersect(where);
        if (b == null) {
            return mask;
        }
        VoxelBox own = mask.box();
        BitVolume left = null;
        for (int z = b.z0(); z <= b.z1(); z++) {
            for (int y = b.y0(); y <= b.y1(); y++) {
                int gy = y - grid.y0();
                int gz = z - grid.z0();
                int to = b.x1() - grid.x0() + 1;
                int x = emptied.next(b.x0() - grid.x0(), gy, gz, true);
                while (x < to) {
                    int lx = x + grid.x0() - own.x0();
                    if (mask.bits().get(lx, y - own.y0(), z - own.z0())) {
                        // The bits are copied on the first voxel taken out, so an untouched mask
                        // is never copied.
                        if (left == null) {
                            left = mask.bits().copy();
                        }
                        left.clear(lx, y - own.y0(), z - own.z0());
                    }
                    x = emptied.next(x + 1, gy, gz, true);
                }
            }
        }
        return left == null ? mask : BoxMask.trimmed(own, left);
    }

    /**
     * Finds and empties the channels among the candidates, one component at a
     * time, on the caller's thread.
     */
    private static final class Channels {

        final BitVolume candidates;
        final BitVolume open;
        /** Cells within {@link #METAL_MM} of metal, or null when there is no metal. */
        final BitVolume nearMetal;
        final VoxelBox grid;
        final HuSource ct;
        final double mmZ;
        final Thread caller;
        final BitVolume emptied;
        final int sx;
        final int sy;
        final int sz;
        int channels;
        long voxels;
        /**
         * Linear indices of the current component. Reused for each component and doubled when
         * full.
         */
        int[] piece = new int[4096];
        int minX = Integer.MAX_VALUE;
        int maxX = -1;
        int minY = Integer.MAX_VALUE;
        int maxY = -1;
        int minZ = Integer.MAX_VALUE;
        int maxZ = -1;

        Channels(BitVolume candidates, BitVolume open, BitVolume nearMetal,
                 VoxelBox grid, HuSource ct, double mmZ, Thread caller) {
            this.candidates = candidates;
            this.open = open;
            this.nearMetal = nearMetal;
            this.grid = grid;
            this.ct = ct;
            this.mmZ = mmZ;
            this.caller = caller;
            emptied = candidates.emptyCopy();
            sx = candidates.sizeX();
            sy = candidates.sizeY();
            sz = candidates.sizeZ();
        }

        /**
         * Inclusive bounds of all emptied channels in volume coordinates; null before the first
         * one.
         */
        VoxelBox bounds() {
            return channels == 0 ? null : new VoxelBox(grid.x0() + minX, grid.x0() + maxX,
                    grid.y0() + minY, grid.y0() + maxY, grid.z0() + minZ, grid.z0() + maxZ);
        }

        void find() {
            BitVolume seen = candidates.emptyCopy();
            IntQueue queue = new IntQueue(4096);
            for (int z = 0; z < sz; z++) {
                RegionGrow.checkCancelled(caller);
                for (int y = 0; y < sy; y++) {
                    for (int x = candidates.next(0, y, z, true); x < sx;
                         x = candidates.next(x + 1, y, z, true)) {
                        if (seen.get(x, y, z)) {
                            continue;
                        }
                        int n = collect(x, y, z, seen, queue);
                        if (isChannel(n)) {
                            empty(n);
                        }
                    }
                }
            }
        }

        private int collect(int x, int y, int z, BitVolume seen, IntQueue queue) {
            int n = 0;
            seen.set(x, y, z);
            queue.add(x + sx * (y + sy * z));
            while (!queue.isEmpty()) {
                int i = queue.poll();
                if (n == piece.length) {
                    piece = Arrays.copyOf(piece, n * 2);
                }
                piece[n++] = i;
                int vx = i % sx;
                int vy = i / sx % sy;
                int vz = i / sx / sy;
                for (int[] s : STEPS) {
                    int nx = vx + s[0];
                    int ny = vy + s[1];
                    int nz = vz + s[2];
                    if (RegionGrow.inside(candidates, nx, ny, nz) && candidates.get(nx, ny, nz)
                            && seen.testAndSet(nx, ny, nz)) {
                        queue.add(nx + sx * (ny + sy * nz));
                    }
                }
            }
            return n;
        }

        private boolean isChannel(int n) {
            int x0 = sx, x1 = -1, y0 = sy, y1 = -1, z0 = sz, z1 = -1;
            for (int k = 0; k < n; k++) {
                int i = piece[k];
                int x = i % sx;
                int y = i / sx % sy;
                int z = i / sx / sy;
                x0 = Math.min(x0, x);
                x1 = Math.max(x1, x);
                y0 = Math.min(y0, y);
                y1 = Math.max(y1, y);
                z0 = Math.min(z0, z);
                z1 = Math.max(z1, z);
            }
            // The cheapest test comes first. At 1.25 mm slices, 16 slices (20 mm) pass and 17
            // (21.25 mm) fail.
            if ((z1 - z0 + 1) * mmZ > MAX_SPAN_MM) {
                return false;
            }
            int w = x1 - x0 + 1;
            int[] top = new int[w * (y1 - y0 + 1)];
            int[] bottom = new int[top.length];
            // -1 marks a column of the bounding rectangle that holds no voxel of the channel.
            Arrays.fill(top, -1);
            Arrays.fill(bottom, Integer.MAX_VALUE);
            for (int k = 0; k < n; k++) {
                int i = piece[k];
                int c = (i / sx % sy - y0) * w + (i % sx - x0);
                int z = i / sx / sy;
                top[c] = Math.max(top[c], z);
                bottom[c] = Math.min(bottom[c], z);
            }
            int columns = 0;
            int above = 0;
            int below = 0;
            for (int c = 0; c < top.length; c++) {
                if (top[c] < 0) {
                    continue;
                }
                columns++;
                int x = x0 + c % w;
                int y = y0 + c / w;
                // The cell just past each end of a column must be open space; a cell beyond the
                // first or last slice never counts. With 9 columns, at least 3 must be open above
                // and 3 below.
                if (isOpen(x, y, top[c] + 1)) {
                    above++;
                }
                if (isOpen(x, y, bottom[c] - 1)) {
                    below++;
                }
            }
            if (above < OPEN_SHARE * columns || below < OPEN_SHARE * columns) {
                return false;
            }
            if (nearMetal != null) {
                for (int k = 0; k < n; k++) {
                    int i = piece[k];
                    if (nearMetal.get(i % sx, i / sx % sy, i / sx / sy)) {
                        return false;
                    }
                }
            }
            return median(n) <= MAX_CONTENT_HU;
        }

        private boolean isOpen(int x, int y, int z) {
            return z >= 0 && z < sz && open.get(x, y, z);
        }

        private double median(int n) {
            // Samples every stride-th voxel, so fewer than 8192 values are read; for 10,000 voxels
            // the stride is 2 and up to 5,000 values are kept.
            int stride = Math.max(1, n / 4096);
            double[] values = new double[(n + stride - 1) / stride];
            int count = 0;
            for (int k = 0; k < n; k += stride) {
                int i = piece[k];
                double v = ct.huAt(grid.x0() + i % sx, grid.y0() + i / sx % sy, grid.z0() + i / sx / sy);
                if (!Double.isNaN(v)) {
                    values[count++] = v;
                }
            }
            if (count == 0) {
                // With no readable value the median is infinite, so the channel fails the content
                // test and is kept.
                return Double.POSITIVE_INFINITY;
            }
            Arrays.sort(values, 0, count);
            // For an even count this takes the upper of the two middle values.
            return values[count / 2];
        }

        private void empty(int n) {
            for (int k = 0; k < n; k++) {
                int i = piece[k];
                int x = i % sx;
                int y = i / sx % sy;
                int z = i / sx / sy;
                emptied.set(x, y, z);
                minX = Math.min(minX, x);
                maxX = Math.max(maxX, x);
                minY = Math.min(minY, y);
                maxY = Math.max(maxY, y);
                minZ = Math.min(minZ, z);
                maxZ = Math.max(maxZ, z);
            }
            channels++;
            voxels += n;
        }
    }
}
