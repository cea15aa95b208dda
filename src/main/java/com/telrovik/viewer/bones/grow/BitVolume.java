package com.telrovik.viewer.bones.grow;

import java.util.Arrays;
import java.util.stream.IntStream;

/**
 * A packed volume of binary voxels. A 64-voxel row of bits costs one long.
 *
 * <p>Coordinates are local: each volume covers a bounding box and
 * callers translate.
 */
public final class BitVolume {

    private final int sizeX, sizeY, sizeZ;
    private final int wordsPerRow;

    /** Bits not covered by the volume do not exist; inverting or stepping
     *  would set them and bleed past the border on the next step. */
    private final long lastWordMask;
    private final long[] words;

    public BitVolume(int sizeX, int sizeY, int sizeZ) {
        if (sizeX <= 0 || sizeY <= 0 || sizeZ <= 0) {
            throw new IllegalArgumentException(
                    "Empty volume " + sizeX + "x" + sizeY + "x" + sizeZ);
        }
        this.sizeX = sizeX;
        this.sizeY = sizeY;
        this.sizeZ = sizeZ;
        // Example: sizeX 100 takes 2 words per row, and lastWordMask keeps the low 36 bits. sizeX
        // 64 takes 1 word, with every bit kept.
        this.wordsPerRow = (sizeX + 63) >>> 6;
        this.lastWordMask = (sizeX & 63) == 0 ? -1L : (1L << (sizeX & 63)) - 1;
        long count = (long) wordsPerRow * sizeY * sizeZ;
        // The word count must fit an int array length, with a small margin below
        // Integer.MAX_VALUE.
        if (count > Integer.MAX_VALUE - 8) {
            throw new IllegalArgumentException("Volume too large: " + count + " words");
        }
        this.words = new long[(int) count];
    }

    /** Same size, all voxels clear -- no copy. */
    public BitVolume emptyCopy() {
        return new BitVolume(sizeX, sizeY, sizeZ);
    }

    public BitVolume copy() {
        BitVolume c = emptyCopy();
        System.arraycopy(words, 0, c.words, 0, words.length);
        return c;
    }

    public int sizeX() {
        return sizeX;
    }

    public int sizeY() {
        return sizeY;
    }

    public int sizeZ() {
        return sizeZ;
    }

    /** Bytes held by the word array. */
    public long bytes() {
        return 8L * words.length;
    }

    /** Bytes a volume of this size would occupy, without allocating it. */
    public static long bytesFor(int sizeX, int sizeY, int sizeZ) {
        // This uses the same word count as the constructor. Example: 100x10x10 is 2 words per row
        // over 100 rows, so 200 words or 1600 bytes.
        return 8L * ((sizeX + 63) >>> 6) * sizeY * sizeZ;
    }

    public boolean get(int x, int y, int z) {
        // Java uses only the low six bits of a long shift count, so 1L << x selects bit x mod 64
        // of the word that word() picked.
        return (words[word(x, y, z)] & (1L << x)) != 0;
    }

    public void set(int x, int y, int z) {
        words[word(x, y, z)] |= (1L << x);
    }

    public void clear(int x, int y, int z) {
        words[word(x, y, z)] &= ~(1L << x);
    }

    /** Set a voxel; true when it was clear before. */
    boolean testAndSet(int x, int y, int z) {
        int w = word(x, y, z);
        long bit = 1L << x;
        long old = words[w];
        words[w] = old | bit;
        return (old & bit) == 0;
    }

    private int word(int x, int y, int z) {
        // Each row is wordsPerRow words, with sizeY rows per slice. Example: with sizeY 20 and
        // wordsPerRow 2, voxel (70, 3, 1) is word (1*20+3)*2+1 = 47.
        return (z * sizeY + y) * wordsPerRow + (x >>> 6);
    }

    /** Number of set voxels. */
    public long count() {
        long n = 0;
        for (long w : words) {
            n += Long.bitCount(w);
        }
        return n;
    }

    /** Number of set voxels in one z slice. */
    public long countSlice(int z) {
        long n = 0;
        // A slice is sizeY * wordsPerRow consecutive words.
        int from = z * sizeY * wordsPerRow;
        for (int i = from; i < from + sizeY * wordsPerRow; i++) {
            n += Long.bitCount(words[i]);
        }
        return n;
    }

    public boolean isEmpty() {
        for (long w : words) {
            if (w != 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Tight box around the set voxels, in this volume's own coordinates,
     * or null when empty.
     */
    public VoxelBox bounds() {
        int x0 = Integer.MAX_VALUE, x1 = -1, y0 = Integer.MAX_VALUE, y1 = -1,
                z0 = Integer.MAX_VALUE, z1 = -1;
        for (int z = 0; z < sizeZ; z++) {
            for (int y = 0; y < sizeY; y++) {
                int row = (z * sizeY + y) * wordsPerRow;
                for (int w = 0; w < wordsPerRow; w++) {
                    long bits = words[row + w];
                    if (bits == 0) {
                        continue;
                    }
                    // Bits past sizeX in a row's last word are kept clear, so x1 stays within the
                    // volume. Example: bits 2 and 3 set in word 1 give x from 66 to 67.
                    x0 = Math.min(x0, (w << 6) + Long.numberOfTrailingZeros(bits));
                    x1 = Math.max(x1, (w << 6) + 63 - Long.numberOfLeadingZeros(bits));
                    y0 = Math.min(y0, y);
                    y1 = Math.max(y1, y);
                    z0 = Math.min(z0, z);
                    z1 = Math.max(z1, z);
                }
            }
        }
        // x1 stays -1 only when no word was non-zero.
        return x1 < 0 ? null : new VoxelBox(x0, x1, y0, y1, z0, z1);
    }

    /** Copy of this volume cut down to {@code box} in the same coordinates. */
    public BitVolume crop(VoxelBox box) {
        // box is given in this volume's coordinates, and its low corner becomes the copy's origin.
        BitVolume c = new BitVolume(box.sizeX(), box.sizeY(), box.sizeZ());
        for (int z = 0; z < c.sizeZ; z++) {
            for (int y = 0; y < c.sizeY; y++) {
                for (int x = 0; x < c.sizeX; x++) {
                    if (get(box.x0() + x, box.y0() + y, box.z0() + z)) {
                        c.set(x, y, z);
                    }
                }
            }
        }
        return c;
    }

    /** this &= other. Volumes must be the same size. */
    public void and(BitVolume other) {
        checkSameSize(other);
        for (int i = 0; i < words.length; i++) {
            words[i] &= other.words[i];
        }
    }

    /** this |= other. */
    public void or(BitVolume other) {
        checkSameSize(other);
        for (int i = 0; i < words.length; i++) {
            words[i] |= other.words[i];
        }
    }

    /** this &= ~other. */
    public void andNot(BitVolume other) {
        checkSameSize(other);
        for (int i = 0; i < words.length; i++) {
            words[i] &= ~other.words[i];
        }
    }

    /**
     * A copy grown by {@code margin} empty voxels on every side.
     */
    public BitVolume padded(int margin) {
        // Example: a 10x10x10 volume with margin 2 becomes 14x14x14, and voxel (0, 0, 0) moves to
        // (2, 2, 2).
        BitVolume p = new BitVolume(sizeX + 2 * margin, sizeY + 2 * margin, sizeZ + 2 * margin);
        for (int z = 0; z < sizeZ; z++) {
            for (int y = 0; y < sizeY; y++) {
                for (int x = 0; x < sizeX; x++) {
                    if (get(x, y, z)) {
                        p.set(x + margin, y + margin, z + margin);
                    }
                }
            }
        }
        return p;
    }

    /** Whether every voxel matches {@code other}'s. */
    public boolean sameContent(BitVolume other) {
        checkSameSize(other);
        // This compares whole words, so it depends on the bits past sizeX being clear in both
        // volumes.
        return Arrays.equals(words, other.words);
    }

    private void checkSameSize(BitVolume other) {
        if (other.sizeX != sizeX || other.sizeY != sizeY || other.sizeZ != sizeZ) {
            throw new IllegalArgumentException("Volumes of different sizes");
        }
    }

    // --- row-level access for the morphology steps -------------------------

    /** Complement, respecting the volume. */
    BitVolume inverted() {
        BitVolume c = emptyCopy();
        for (int i = 0; i < words.length; i++) {
            // Every wordsPerRow-th word ends a row. Only those words have the bits past sizeX
            // masked off after inverting.
            c.words[i] = (i + 1) % wordsPerRow == 0
                    ? ~words[i] & lastWordMask : ~words[i];
        }
        return c;
    }

    int next(int from, int y, int z, boolean set) {
        if (from >= sizeX) return sizeX;
        int row = (z * sizeY + y) * wordsPerRow;
        int w = from >>> 6;
        // The mask drops bits below from. When looking for clear voxels the word is inverted
        // first, which also turns on the bits past sizeX.
        long word = (set ? words[row + w] : ~words[row + w]) & (-1L << (from & 63));
        while (word == 0) {
            if (++w >= wordsPerRow) return sizeX;
            word = set ? words[row + w] : ~words[row + w];
        }
        // bits past sizeX in the last, partial word are clamped to sizeX
        return Math.min(sizeX, (w << 6) + Long.numberOfTrailingZeros(word));
    }

    /** Set the voxels [x0, x1) of one row, a word at a time. */
    void setRun(int x0, int x1, int y, int z) {
        // This needs x0 < x1 <= sizeX. Example: x0 60 and x1 70 set bits 60 to 63 of word 0 and
        // bits 0 to 5 of word 1.
        int row = (z * sizeY + y) * wordsPerRow;
        int first = x0 >>> 6, last = (x1 - 1) >>> 6;
        for (int w = first; w <= last; w++) {
            long bits = -1L;
            if (w == first) bits &= -1L << (x0 & 63);
            if (w == last) bits &= -1L >>> (63 - ((x1 - 1) & 63));
            words[row + w] |= bits;
        }
    }

    // --- morphology, word-parallel ------------------------------------------
    //
    // Each step reads whole 64-voxel words. Shifting a word by one supplies
    // the x neighbours, with the edge bits taken from the adjacent words;
    // the rows above and below and the neighbouring slices supply the y and
    // z neighbours, so a six-connected step is a handful of shifts and
    // ORs (dilation) or ANDs (erosion).

    /**
     * One step of a six-connected dilation (or erosion) into {@code target}.
     * Off-volume counts as set when {@code outside} is true, otherwise as
     * unset.
     */
    void step(BitVolume target, boolean dilate, boolean outside, Thread caller) {
        step(target, dilate, outside, true, caller);
    }

    /**
     * One step, optionally across z slices.
     */
    void step(BitVolume target, boolean dilate, boolean outside, boolean acrossSlices, Thread caller) {
        step(target, dilate, outside, true, acrossSlices, caller);
    }

    /**
     * One step, optionally within the plane of the slices and optionally
     * across them; a direction left out does not affect the result.
     */
    void step(BitVolume target, boolean dilate, boolean outside, boolean inPlane,
              boolean acrossSlices, Thread caller) {
        checkSameSize(target);
        long neutral = dilate ? 0L : -1L; // values that leave the result unchanged
        long border = outside ? -1L : 0L;
        int sliceWords = sizeY * wordsPerRow;
        // Slices run in parallel. Each one writes only its own words of target and reads only
        // this, which is why target must not be this. The cancellation check runs on pool threads
        // against the captured caller.
        IntStream.range(0, sizeZ).parallel().forEach(z -> {
            RegionGrow.checkCancelled(caller);
            for (int y = 0; y < sizeY; y++) {
                int row = (z * sizeY + y) * wordsPerRow;
                for (int w = 0; w < wordsPerRow; w++) {
                    int i = row + w;
                    long self = words[i];
                    // x neighbours; a word's edge bit gets its missing
                    // neighbour from the adjacent word, or from border
                    long fromLeft = self << 1 | (w > 0 ? words[i - 1] >>> 63 : border & 1L);
                    long fromRight = self >>> 1 | (w < wordsPerRow - 1 ? words[i + 1] << 63 : 0L);
                    // with outside set, the voxel past the last column
                    // counts as set
                    if (w == wordsPerRow - 1 && outside) {
                        // Example: with sizeX 100 this sets bit 35, the bit for the last voxel (x
                        // 99) in its word. When sizeX is a multiple of 64 it sets bit 63.
                        fromRight |= 1L << ((sizeX - 1) & 63);
                    }
                    // y and z neighbours are whole words already
                    long up = y > 0 ? words[i - wordsPerRow] : border;
                    long down = y < sizeY - 1 ? words[i + wordsPerRow] : border;
                    // leave the in-plane neighbours out of the step
                    if (!inPlane) {
                        fromLeft = neutral;
                        fromRight = neutral;
                        up = neutral;
                        down = neutral;
                    }
                    // Slices are sliceWords apart. With acrossSlices off, the neutral value keeps
                    // z out of the result.
                    long front = !acrossSlices ? neutral : z > 0 ? words[i - sliceWords] : border;
                    long back = !acrossSlices ? neutral : z < sizeZ - 1 ? words[i + sliceWords] : border;
                    // Example: in an erosion with outside false, a voxel in row 0 is ANDed with a
                    // border of 0 and is cleared.
                    long v = dilate
                            ? self | fromLeft | fromRight | up | down | front | back
                            : self & fromLeft & fromRight & up & down & front & back;
                    // clear the bits past sizeX in the last word of a row
                    target.words[i] = w == wordsPerRow - 1 ? v & lastWordMask : v;
                }
            }
        });
    }

    /**
     * {@code steps} dilations (or erosions) of this volume, each bounded by
     * {@code constraint} -- or null for none.
     */
    BitVolume morph(int steps, boolean dilate, boolean outside, BitVolume constraint, Thread caller) {
        // Zero or negative steps return an unchanged copy, never this.
        if (steps <= 0) {
            return copy();
        }
        BitVolume current = emptyCopy();
        // The first step reads this and writes a fresh volume, so this is never modified.
        stepInto(this, current, dilate, outside, constraint, caller);
        // a step's output cannot be its input: the neighbours must be read
        // whole while the result is written
        BitVolume next = steps > 1 ? emptyCopy() : null;
        // Two buffers alternate. Example: 3 steps go this to A, A to B, then B to A, and A is
        // returned.
        for (int s = 1; s < steps; s++) {
            stepInto(current, next, dilate, outside, constraint, caller);
            BitVolume t = current;
            current = next;
            next = t;
        }
        return current;
    }

    private static void stepInto(BitVolume from, BitVolume to, boolean dilate,
            boolean outside, BitVolume constraint, Thread caller) {
        from.step(to, dilate, outside, caller);
        // The constraint is applied after every step, so growth cannot pass through voxels outside
        // it to reach voxels inside.
        if (constraint != null) to.and(constraint);
    }
}
