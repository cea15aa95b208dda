/*
 * Holds the numbered pieces of a Find together with the frame they were cut in, writes them as
 * bytes, reads them back, and puts a read record onto the frame in use now. of numbers the pieces,
 * and encode and decode carry them with a list of holder numbers for each piece number. place
 * matches the old slices to the current ones by image and frame, then moves each piece's voxels
 * onto the new slice indices, or sets the whole record aside with a Placement that says why. Every
 * count and block size read back is bounded before it sizes an allocation, and any malformed input
 * ends in IllegalArgumentException.
 */
package com.telrovik.viewer.bones.grow;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

/**
 * The pieces a Find split off, numbered and kept with their kinds, together
 * with the frame they were cut in, to be written out and read back.
 */
public record FindRecord(int factor, OpenChannels.Skipped channels, List<FindRecord.Entry> pieces,
        FindRecord.Grid grid, FindRecord.Placement lost) {

    /**
     * The frame the pieces were cut in, checked before they are read: the
     * image size, orientation and spacing, and each slice with its image and
     * its place.
     */
    public record Grid(int columns, int rows,
            double[] orientation, double rowSpacing, double columnSpacing, List<Slice> slices) {
        /**
         * Copies the array and the list, so later changes by the caller do not alter a grid
         * already kept.
         */
        public Grid {
            orientation = orientation.clone();
            slices = List.copyOf(slices);
        }
    }

    /** One slice: the image it holds and where it was. */
    public record Slice(String image, int frame, double[] position) {
        /**
         * Clones the position for the same reason the grid copies its array.
         */
        public Slice {
            position = position.clone();
        }
    }

    /** How the pieces came out on this frame. */
    public enum Placement {
        /** The same frame, in the same place. */
        SAME,
        /** The same frame, with the pieces on other slices. */
        MOVED,
        /** Written without a frame - nothing to answer to. */
        NO_GRID,
        /**
         * Another frame: other image geometry, other size, other voxel, or the
         * slices do not add up to the same run.
         */
        OTHER_GRID,
        /** The CT was not checked. */
        CT_NOT_CHECKED,
        /** The record could not be read. */
        UNREADABLE;

        /** Whether the record is to be continued on the frame it is read on. */
        public boolean usable() {
            // Only these two mean the pieces were carried across; place and unused give every
            // other value with an empty piece list.
            return this == SAME || this == MOVED;
        }
    }

    /** A piece with its number; dropped pieces carry 0. */
    public record Entry(int id,
            AutoSplit.Attached piece) { }

    /**
     * What decode returns: the record and, for each non-zero piece number, the holder numbers
     * stored with it.
     */
    public record Decoded(FindRecord record,
            Map<Integer, int[]> holders) { }

    /**
     * Keeps its own unmodifiable copy of the entries.
     */
    public FindRecord {
        pieces = List.copyOf(pieces);
    }

    public FindRecord(int factor, OpenChannels.Skipped channels, List<Entry> pieces, Grid grid) {
        this(factor, channels, pieces, grid, null);
    }

    /**
     * Without a frame, a record can only ever place as NO_GRID.
     */
    public FindRecord(int factor, OpenChannels.Skipped channels, List<Entry> pieces) {
        this(factor, channels, pieces, null, null);
    }

    /** Number in the order of the pieces; dropped ones keep no number. */
    public static FindRecord of(List<AutoSplit.Attached> pieces, int factor, OpenChannels.Skipped channels,
            Grid grid) {
        var entries = new ArrayList<Entry>(pieces.size());
        // Numbers count only the kept pieces, so a kept, a dropped and a kept piece get 1, 0 and
        // 2, and the numbers stay contiguous from 1.
        int id = 0;
        for (var p : pieces) {
            entries.add(new Entry(
                    p.kind() == AutoSplit.Kind.DROPPED ? 0 : ++id, p));
        }
        return new FindRecord(factor, channels, entries, grid);
    }

    public static FindRecord of(List<AutoSplit.Attached> pieces, int factor, OpenChannels.Skipped channels) {
        return of(pieces, factor, channels, null);
    }

    /** A record put on a frame, with its holders and how it came out there. */
    public record Placed(FindRecord record,
            Map<Integer, int[]> holders,
            Placement placement) { }

    /** The record set aside on {@code now}, for the reason given. */
    public static Placed unused(Decoded read, Grid now, Placement why) {
        // Whatever the reason, the pieces and holders are thrown away, and the record keeps only
        // factor, channels, the current grid and the reason as lost.
        return unplaced(read.record(), now, why);
    }

    /**
     * The record's pieces put on the slices of {@code now}, matched by image
     * and frame. {@code nearMm} is how far a slice with the same image may lie
     * from where it was.
     */
    public static Placed place(Decoded read, Grid now, double nearMm) {
        var was = read.record();
        var old = was.grid();
        // A record written without a frame cannot be checked and is not placed; every version 1
        // record reads this way.
        if (old == null) {
            return unplaced(was, now, Placement.NO_GRID);
        }
        if (!sameFrame(old, now)) {
            return unplaced(was, now, Placement.OTHER_GRID);
        }
        // Maps the key of each current slice to its index. A key seen twice makes the match
        // ambiguous, so the whole record is set aside.
        var byImage = new HashMap<String, Integer>();
        for (int z = 0; z < now.slices().size(); z++) {
            if (byImage.put(key(now.slices().get(z)), z) != null) {
                return unplaced(was, now, Placement.OTHER_GRID);
            }
        }
        // to[z] is the current index of old slice z, or -1 when its image is gone or lies more
        // than nearMm away. For example, old slices matching current 1, 2 and 3 give to = {1, 2,
        // 3}, which turns same false and gives MOVED; to = {0, 1, 2} with equal slice counts stays
        // SAME.
        var to = new int[old.slices().size()];
        boolean same = old.slices().size() == now.slices().size();
        Set<String> named = new HashSet<>();
        for (int z = 0; z < to.length; z++) {
            var s = old.slices().get(z);
            // A key repeated among the old slices is rejected the same way as one repeated among
            // the current slices.
            if (!named.add(key(s))) {
                return unplaced(was, now, Placement.OTHER_GRID);
            }
            var at = byImage.get(key(s));
            to[z] = at != null
                    && near(s.position(), now.slices().get(at).position(), nearMm)
                    ? at : -1;
            same &= to[z] == z;
        }
        var placed = new ArrayList<Entry>(was.pieces().size());
        for (var e : was.pieces()) {
            var mask = moved(e.piece().mask(), old, to);
            // A single piece that cannot be moved sets the whole record aside, so a placed record
            // never lacks some of its pieces.
            if (mask.isEmpty()) {
                return unplaced(was, now, Placement.OTHER_GRID);
            }
            placed.add(new Entry(e.id(), new AutoSplit.Attached(
                    mask.get(), e.piece().kind(), e.piece().gapMm())));
        }
        // The holders travel unchanged because the numbers are kept, and lost is carried over from
        // the record as read.
        return new Placed(new FindRecord(was.factor(), was.channels(),
                placed, now, was.lost()), read.holders(),
                same ? Placement.SAME : Placement.MOVED);
    }

    /**
     * The frame and the reason stay while the pieces and holders go; the reason is also stored as
     * lost, so it is written out with the record.
     */
    private static Placed unplaced(FindRecord was, Grid now, Placement why) {
        return new Placed(new FindRecord(
                was.factor(), was.channels(), List.of(), now, why),
                Map.of(), why);
    }

    private static String key(Slice s) {
        // Joins image and frame, so image a with frame 3 gives a#3.
        return s.image() + "#" + s.frame();
    }

    private static boolean near(double[] a, double[] b, double mm) {
        double dx = a[0] - b[0];
        double dy = a[1] - b[1];
        double dz = a[2] - b[2];
        // Plain Euclidean distance with an inclusive limit: (0, 0, 0) and (0.3, 0.4, 0) are 0.5
        // apart and count as near for mm = 0.5.
        return Math.sqrt(dx * dx + dy * dy + dz * dz) <= mm;
    }

    private static boolean sameFrame(Grid a, Grid b) {
        // The sizes must match exactly, and the spacings and each of the six orientation
        // components must lie within GEOMETRY_TOLERANCE. An orientation whose length is not 6 is
        // never the same frame.
        if (a.columns() != b.columns() || a.rows() != b.rows()
                || a.orientation().length != 6 || b.orientation().length != 6
                || Math.abs(a.rowSpacing() - b.rowSpacing()) > GEOMETRY_TOLERANCE
                || Math.abs(a.columnSpacing() - b.columnSpacing()) > GEOMETRY_TOLERANCE) {
            return false;
        }
        for (int i = 0; i < 6; i++) {
            if (Math.abs(a.orientation()[i] - b.orientation()[i]) > GEOMETRY_TOLERANCE) {
                return false;
            }
        }
        return true;
    }

    /** A mask with its voxels on other slices, or empty when there is no place for one. */
    private static Optional<BoxMask> moved(BoxMask mask, Grid old, int[] to) {
        var b = mask.bounds();
        // Bounds outside the old frame cannot be matched to any slice, so such a piece has no
        // place.
        if (b.x0() < 0 || b.y0() < 0 || b.z0() < 0 || b.x1() >= old.columns()
                || b.y1() >= old.rows() || b.z1() >= to.length) {
            return Optional.empty();
        }
        int first = Integer.MAX_VALUE;
        int last = Integer.MIN_VALUE;
        boolean inPlace = true;
        // Only slices that hold a voxel need a place, so an empty slice inside the bounds may have
        // been lost without effect. A mask with no voxel at all leaves inPlace true and comes back
        // unchanged.
        for (int z = b.z0(); z <= b.z1(); z++) {
            if (!holdsVoxel(mask, z)) {
                continue;
            }
            if (to[z] < 0) {
                return Optional.empty();
            }
            first = Math.min(first, to[z]);
            last = Math.max(last, to[z]);
            inPlace &= to[z] == z;
        }
        if (inPlace) {
            return Optional.of(mask); // the same slices: nothing to build
        }
        // The new block spans from the lowest to the highest target slice. Voxels on old slices 2
        // and 4 with to[2] = 5 and to[4] = 7 give a depth of 3, bits at block z 0 and 2, and
        // bounds z 5 to 7; the x and y bounds are kept.
        var bits = new BitVolume(b.sizeX(), b.sizeY(), last - first + 1);
        for (int z = b.z0(); z <= b.z1(); z++) {
            for (int y = b.y0(); y <= b.y1(); y++) {
                for (int x = b.x0(); x <= b.x1(); x++) {
                    if (mask.contains(x, y, z)) {
                        // to[z] is read only where a voxel is set, so a -1 on an empty slice is
                        // never used here.
                        bits.set(x - b.x0(), y - b.y0(), to[z] - first);
                    }
                }
            }
        }
        return Optional.of(new BoxMask(new VoxelBox(
                b.x0(), b.x1(), b.y0(), b.y1(), first, last), bits));
    }

    /**
     * Stops at the first voxel found in the rectangle of slice z.
     */
    private static boolean holdsVoxel(BoxMask mask, int z) {
        var b = mask.bounds();
        for (int y = b.y0(); y <= b.y1(); y++) {
            for (int x = b.x0(); x <= b.x1(); x++) {
                if (mask.contains(x, y, z)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The piece with this number, if there is one. */
    public Optional<AutoSplit.Attached> piece(int id) {
        // Numbers below 1 never match, so dropped pieces, all numbered 0, cannot be fetched by
        // number. Otherwise a linear scan returns the first entry with that number.
        return id <= 0 ? Optional.empty()
                : pieces.stream().filter(e -> e.id() == id)
                        .map(Entry::piece).findFirst();
    }

    /** The pieces put aside. */
    public List<AutoSplit.Attached> dropped() {
        // Keeps the order of the entries, which is the order in which the pieces were numbered.
        return pieces.stream()
                .map(Entry::piece)
                .filter(p -> p.kind() == AutoSplit.Kind.DROPPED)
                .toList();
    }

    /** The record in the file: a magic word a reader checks before it believes any of it. */
    private static final int MAGIC = 1095714386;
    /**
     * decode still reads version 1 as well, which has no frame and no lost placement.
     */
    private static final int VERSION = 2;

    /** How far the frame geometry may differ and still be the same. */
    private static final double GEOMETRY_TOLERANCE = 0.001; // mm

    /** The largest frame, block and piece count a record read back may describe. */
    private static final int MAX_SLICES = 1 << 16;
    /**
     * Bounds each grid axis and each block axis read back.
     */
    private static final int MAX_AXIS = 1 << 14;
    /**
     * Caps the total voxels of a block at 2^24, even when each axis is within MAX_AXIS.
     */
    private static final long MAX_BLOCK_VOXELS = 1L << 24;
    private static final int MAX_PIECES = 1 << 20;

    /** The record as bytes. */
    public byte[] encode(Map<Integer, int[]> holders) {
        // The magic word and the version are written uncompressed and everything after them
        // compressed, so decode can check both before inflating.
        var bytes = new ByteArrayOutputStream();
        try (var head = new DataOutputStream(bytes)) {
            head.writeInt(MAGIC);
            head.writeInt(VERSION);
            // Both streams write into the same byte buffer. Closing out finishes the compressed
            // data before toByteArray reads the buffer, which would otherwise lack the compressed
            // tail.
            try (var out = new DataOutputStream(
                    new DeflaterOutputStream(bytes))) {
                out.writeInt(factor);
                out.writeUTF(channels.name());
                writeGrid(out, grid);
                // An absent lost is written as an empty name, which decode reads back as null.
                out.writeUTF(lost == null ? "" : lost.name());
                out.writeInt(pieces.size());
                for (var e : pieces) {
                    out.writeInt(e.id());
                    out.writeUTF(e.piece().kind().name());
                    out.writeDouble(e.piece().gapMm());
                    writeMask(out, e.piece().mask());
                    // A number with no entry in the map is written with no holders. Dropped pieces
                    // always get a count of 0 and no numbers, whatever the map holds.
                    var held = holders.getOrDefault(e.id(), new int[0]);
                    out.writeInt(e.id() == 0 ? 0 : held.length);
                    if (e.id() != 0) {
                        for (int number : held) {
                            out.writeInt(number);
                        }
                    }
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException(e); // memory streams do not break
        }
        return bytes.toByteArray();
    }

    /** Back from the bytes. */
    public static Decoded decode(byte[] bytes) {
        try (var head = new DataInputStream(
                new ByteArrayInputStream(bytes))) {
            // The uncompressed header is checked before any inflating, so bytes of another kind
            // fail at once.
            if (head.readInt() != MAGIC) {
                throw new IllegalArgumentException("not a Find record");
            }
            int version = head.readInt();
            if (version != 1 && version != VERSION) {
                throw new IllegalArgumentException(
                        "Find record of version " + version);
            }
            try (var in = new DataInputStream(
                    new InflaterInputStream(head))) {
                int factor = in.readInt();
                var channels = OpenChannels.Skipped.valueOf(in.readUTF());
                // Version 1 records stop after channels and read as having no frame and no lost
                // placement, so they place as NO_GRID.
                var grid = version == 1 ? null : readGrid(in);
                String lostName = version == 1 ? "" : in.readUTF();
                var lost = lostName.isEmpty() ? null
                        : Placement.valueOf(lostName);
                int count = in.readInt();
                // The factor must be at least 1, and the piece count is bounded before it sizes
                // the entry list.
                if (factor < 1 || count < 0 || count > MAX_PIECES) {
                    throw new IllegalArgumentException("Find record out of range");
                }
                var entries = new ArrayList<Entry>(count);
                var holders = new LinkedHashMap<Integer, int[]>();
                for (int i = 0; i < count; i++) {
                    int id = in.readInt();
                    // An unknown kind or placement name makes valueOf throw
                    // IllegalArgumentException, just as the range checks do.
                    var kind = AutoSplit.Kind.valueOf(in.readUTF());
                    double gap = in.readDouble();
                    var mask = readMask(in);
                    int held = in.readInt();
                    // dropped pieces carry number 0, every other piece a positive one
                    if (id < 0 || held < 0 || held > MAX_PIECES
                            || (id == 0) != (kind == AutoSplit.Kind.DROPPED)) {
                        throw new IllegalArgumentException("Find record out of range");
                    }
                    // held is bounded above before it sizes this array, and the rule linking
                    // number and kind is checked before any holder number is read.
                    var numbers = new int[held];
                    for (int k = 0; k < held; k++) {
                        numbers[k] = in.readInt();
                    }
                    entries.add(new Entry(id, new AutoSplit.Attached(mask, kind, gap)));
                    // Dropped pieces get no holder entry. A positive number seen twice would make
                    // lookups by number ambiguous, so it is rejected. The LinkedHashMap keeps the
                    // holders in piece order.
                    if (id != 0 && holders.put(id, numbers) != null) {
                        throw new IllegalArgumentException("Find record: a number twice");
                    }
                }
                return new Decoded(new FindRecord(
                        factor, channels, entries, grid, lost), holders);
            }
        } catch (IOException e) {
            // A truncated stream or broken compressed data shows up here as IOException. It is
            // turned into the same IllegalArgumentException as the range checks, so callers catch
            // one type for any bad record.
            throw new IllegalArgumentException("Find record cut short", e);
        }
    }

    private static void writeGrid(DataOutputStream out, Grid grid) throws IOException {
        // A presence flag comes first, so a record without a frame writes a single boolean. The
        // orientation always takes six doubles and each slice position three.
        out.writeBoolean(grid != null);
        if (grid == null) {
            return;
        }
        out.writeInt(grid.columns());
        out.writeInt(grid.rows());
        for (int i = 0; i < 6; i++) {
            out.writeDouble(grid.orientation()[i]);
        }
        out.writeDouble(grid.rowSpacing());
        out.writeDouble(grid.columnSpacing());
        out.writeInt(grid.slices().size());
        for (var s : grid.slices()) {
            out.writeUTF(s.image());
            out.writeInt(s.frame());
            for (int i = 0; i < 3; i++) {
                out.writeDouble(s.position()[i]);
            }
        }
    }

    private static Grid readGrid(DataInputStream in) throws IOException {
        if (!in.readBoolean()) {
            return null;
        }
        // The fields are read in the order writeGrid writes them.
        int columns = in.readInt();
        int rows = in.readInt();
        var orientation = new double[6];
        for (int i = 0; i < 6; i++) {
            orientation[i] = in.readDouble();
        }
        double rowSpacing = in.readDouble();
        double columnSpacing = in.readDouble();
        int count = in.readInt();
        // bounded before it sizes anything: a damaged count must not allocate
        if (columns <= 0 || rows <= 0 || columns > MAX_AXIS || rows > MAX_AXIS
                || count <= 0 || count > MAX_SLICES) {
            throw new IllegalArgumentException("Find record: a grid out of range");
        }
        var slices = new ArrayList<Slice>(count);
        for (int z = 0; z < count; z++) {
            var image = in.readUTF();
            int frame = in.readInt();
            slices.add(new Slice(image, frame, new double[]{
                    in.readDouble(), in.readDouble(), in.readDouble() }));
        }
        return new Grid(columns, rows, orientation, rowSpacing,
                columnSpacing, slices);
    }

    private static void writeMask(DataOutputStream out, BoxMask mask)
            throws IOException {
        // The bounds go first as six ints in x, y, z pairs, the order in which readMask reads them
        // back.
        var b = mask.bounds();
        out.writeInt(b.x0());
        out.writeInt(b.x1());
        out.writeInt(b.y0());
        out.writeInt(b.y1());
        out.writeInt(b.z0());
        out.writeInt(b.z1());
        for (int z = b.z0(); z <= b.z1(); z++) {
            for (int y = b.y0(); y <= b.y1(); y++) {
                // alternate run lengths from the left edge, clipped with the row
                int x = b.x0();
                while (x <= b.x1()) {
                    int start = x;
                    while (x <= b.x1() && !mask.contains(x, y, z)) {
                        x++;
                    }
                    // Each row is written as a series of gap, run pairs covering its full width.
                    // For x0 = 0 and x1 = 5 with voxels at x 2 and 3, the pairs are (2, 2) then
                    // (2, 0); a row with no voxel is the single pair (6, 0).
                    out.writeShort(x - start);
                    start = x;
                    while (x <= b.x1() && mask.contains(x, y, z)) {
                        x++;
                    }
                    out.writeShort(x - start);
                }
            }
        }
    }

    private static BoxMask readMask(DataInputStream in) throws IOException {
        int x0 = in.readInt();
        int x1 = in.readInt();
        int y0 = in.readInt();
        int y1 = in.readInt();
        int z0 = in.readInt();
        int z1 = in.readInt();
        // bounded before it sizes anything: a damaged block size
        // must not allocate before a single run is read
        if (x0 < 0 || y0 < 0 || z0 < 0
                || x1 < x0 || y1 < y0 || z1 < z0) {
            throw new IllegalArgumentException("Find record: a block out of range");
        }
        // The sizes are computed only after x1 ≥ x0 and the like are checked, so each is at least
        // 1.
        int sx = x1 - x0 + 1;
        int sy = y1 - y0 + 1;
        int sz = z1 - z0 + 1;
        // The product is taken in long because three axes of up to 2^14 each would overflow an
        // int.
        if (sx > MAX_AXIS || sy > MAX_AXIS || sz > MAX_AXIS
                || (long) sx * sy * sz > MAX_BLOCK_VOXELS) {
            throw new IllegalArgumentException("Find record: a block out of range");
        }
        var bits = new BitVolume(sx, sy, sz);
        for (int z = 0; z < sz; z++) {
            for (int y = 0; y < sy; y++) {
                int x = 0;
                while (x < sx) {
                    // Reads pairs until they fill the row. A pair reaching past the row's end is
                    // refused, so every row ends exactly at sx.
                    int gap = in.readUnsignedShort();
                    int run = in.readUnsignedShort();
                    if (x + gap > sx || x + gap + run > sx) {
                        throw new IllegalArgumentException("Find record: a run out of range");
                    }
                    for (int k = 0; k < run; k++) {
                        bits.set(x + gap + k, y, z);
                    }
                    x += gap + run;
                }
            }
        }
        // Every stored piece must hold a voxel, so decode never yields a piece without voxels.
        if (bits.isEmpty()) {
            throw new IllegalArgumentException("Find record: an empty piece");
        }
        // The block is rebuilt with the bounds as written, not shrunk to the voxels it holds.
        return new BoxMask(new VoxelBox(x0, x1, y0, y1, z0, z1), bits);
    }
}
