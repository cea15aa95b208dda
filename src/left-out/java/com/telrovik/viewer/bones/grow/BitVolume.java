package com.telrovik.viewer.bones.grow;

import java.util.Arrays;
import java.util.stream.IntStream;

/**
 * A dense 3D bit grid. Bits are packed 64 along x, and the x axis is padded up to whole words so
 * that word addresses are linear: {@code word = (z * sizeY + y) * wordsPerRow + (x >>> 6)}.
 * Padding bits are always zero, so a whole-word count is the true voxel count.
 *
 * <p>The morphology step is parallelised over z slices. Every slice writes only its own words of
 * the target and reads only from the source, so the result does not depend on the order tasks
 * complete in.
 */
public final class BitVolume {
    private final int sizeX;
    private final int sizeY;
    private final int sizeZ;
    private final int wordsPerRow;
    private final long lastWordMask;
    private final long[] words;

    public BitVolume(int sizeX, int sizeY, int sizeZ) {
        if (sizeX <= 0 || sizeY <= 0 || sizeZ <= 0) {
            throw new IllegalArgumentException("Empty volume " + sizeX + "x" + sizeY + "x" + sizeZ);
        }
        this.sizeX = sizeX;
        this.sizeY = sizeY;
        this.sizeZ = sizeZ;
        // Rounds up to whole words, e.g. sizeX 100 gives 2 words per row with 28 padding bits in
        // the second.
        this.wordsPerRow = (sizeX + 63) >>> 6;
        int tail = sizeX & 63;
        // Keeps only the real voxels of a row's last word, e.g. sizeX 100 leaves tail 36 and keeps
        // bits 0..35. A multiple of 64 keeps the whole word.
        this.lastWordMask = tail == 0 ? -1L : (1L << tail) - 1L;
        // Computed in long so the product of three ints cannot wrap before the size check.
        long count = (long) wordsPerRow * sizeY * sizeZ;
        if (count > Integer.MAX_VALUE - 8) {
            throw new IllegalArgumentException("Volume too large: " + count + " words");
        }
        this.words = new long[(int) count];
    }

    /** A clear volume of the same size. */
    public BitVolume emptyCopy() {
        return new BitVolume(sizeX, sizeY, sizeZ);
    }

    /** A volume of the same size with the same bits set. */
    public BitVolume copy() {
        BitVolume c = emptyCopy();
        System.arraycopy(words, 0, c.words, 0, words.length);
        return c;
    }

    /** Bytes a volume of this size costs. */
    public static long bytesFor(int sizeX, int sizeY, int sizeZ) {
        return 8L * ((sizeX + 63) >>> 6) * sizeY * sizeZ;
    }

    public boolean get(int x, int y, int z) {
        // Java uses only the low 6 bits of a long shift count, so {@code 1L << x} already selects
        // bit {@code x & 63} within the word.
        return (words[word(x, y, z)] & (1L << x)) != 0;
    }

    public void set(int x, int y, int z) {
        words[word(x, y, z)] |= 1L << x;
    }

    public void clear(int x, int y, int z) {
        words[word(x, y, z)] &= ~(1L << x);
    }

    /** Sets the bit, and says whether it was clear before. Lets a caller do work exactly once per voxel. */
    boolean testAndSet(int x, int y, int z) {
        int w = word(x, y, z);
        long bit = 1L << x;
        long word = words[w];
        words[w] = word | bit;
        return (word & bit) == 0;
    }

    private int word(int x, int y, int z) {
        // Stays in int range because the constructor caps the word count.
        return (z * sizeY + y) * wordsPerRow + (x >>> 6);
    }

    /** Number of set voxels. */
    public long count() {
        long n = 0;
        // Summing whole words is exact only because padding bits are kept zero.
        for (long word : words) {
            n += Long.bitCount(word);
        }
        return n;
    }

    /** Number of set voxels in one z slice. */
    public long countSlice(int z) {
        long n = 0;
        // Slice z occupies the contiguous words from z * sizeY * wordsPerRow.
        int from = z * sizeY * wordsPerRow;
        for (int i = from; i < from + sizeY * wordsPerRow; i++) {
            n += Long.bitCount(words[i]);
        }
        return n;
    }

    /** True when no voxel is set. */
    public boolean isEmpty() {
        for (long word : words) {
            if (word != 0L) {
                return false;
            }
        }
        return true;
    }

    /** Tight bounding box of the set voxels, in this volume's own coordinates; null if empty. */
    public VoxelBox bounds() {
        int x0 = Integer.MAX_VALUE;
        int x1 = -1;
        int y0 = Integer.MAX_VALUE;
        int y1 = -1;
        int z0 = Integer.MAX_VALUE;
        int z1 = -1;
        for (int z = 0; z < sizeZ; z++) {
            for (int y = 0; y < sizeY; y++) {
                int row = (z * sizeY + y) * wordsPerRow;
                for (int w = 0; w < wordsPerRow; w++) {
                    long word = words[row + w];
                    if (word == 0) continue;
                    // Lowest set bit gives the smallest x, e.g. word 1 with bit 5 set gives x 69.
                    x0 = Math.min(x0, (w << 6) + Long.numberOfTrailingZeros(word));
                    // 63 minus the leading zeros is the highest set bit, which is the largest x in
                    // this word.
                    x1 = Math.max(x1, (w << 6) + 63 - Long.numberOfLeadingZeros(word));
                    y0 = Math.min(y0, y);
                    y1 = Math.max(y1, y);
                    z0 = Math.min(z0, z);
                    z1 = Math.max(z1, z);
                }
            }
        }
        // x1 stays -1 only when every word was zero.
        return x1 < 0 ? null : new VoxelBox(x0, x1, y0, y1, z0, z1);
    }

    /** A copy trimmed to the given box, which must lie inside this volume. */
    public BitVolume crop(VoxelBox box) {
        BitVolume c = new BitVolume(box.sizeX(), box.sizeY(), box.sizeZ());
        for (int z = 0; z < c.sizeZ; z++) {
            for (int y = 0; y < c.sizeY; y++) {
                // Copied bit by bit because the box offset need not fall on a word boundary.
                for (int x = 0; x < c.sizeX; x++) {
                    if (get(box.x0() + x, box.y0() + y, box.z0() + z)) {
                        c.set(x, y, z);
                    }
                }
            }
        }
        return c;
    }

    /** this &= other */
    public void and(BitVolume other) {
        checkSameSize(other);
        // Same size means the same layout, so words can be combined index by index.
        for (int i = 0; i < words.length; i++) {
            words[i] &= other.words[i];
        }
    }

    /** this |= other */
    public void or(BitVolume other) {
        checkSameSize(other);
        for (int i = 0; i < words.length; i++) {
            words[i] |= other.words[i];
        }
    }

    /** this &= ~other */
    public void andNot(BitVolume other) {
        checkSameSize(other);
        for (int i = 0; i < words.length; i++) {
            words[i] &= ~other.words[i];
        }
    }

    /** A copy with {@code margin} empty voxels added on every side. */
    public BitVolume padded(int margin) {
        // E.g. margin 1 on 10x10x10 gives 12x12x12. Bits are moved one by one because shifting by
        // the margin breaks word alignment.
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

    public boolean sameContent(BitVolume other) {
        checkSameSize(other);
        // Padding bits are zero in both, so equal arrays mean equal voxels.
        return Arrays.equals(words, other.words);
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

    public long bytes() {
        return 8L * words.length;
    }

    private void checkSameSize(BitVolume other) {
        if (other.sizeX != sizeX || other.sizeY != sizeY || other.sizeZ != sizeZ) {
            throw new IllegalArgumentException("Volumes of different sizes");
        }
    }

    /**
     * One 6-neighbour morphology step into {@code target}: dilation ORs each voxel with its
     * neighbours, erosion ANDs them. {@code outside} decides what lies beyond the volume's edge:
     * {@code false} treats it as empty, {@code true} as full. With {@code acrossSlices} false the
     * z neighbours are left out and only the in-plane step is taken.
     *
     * <p>{@code target} must be another volume of the same size; every word of it is overwritten.
     */
    void step(BitVolume target, boolean dilate, boolean outside, Thread caller) {
        step(target, dilate, outside, true, caller);
    }

    void step(BitVolume target, boolean dilate, boolean outside, boolean acrossSlices, Thread caller) {
        checkSameSize(target);
        // Value for skipped z neighbours that leaves the result unchanged: 0 for OR, all ones for
        // AND.
        long neutral = dilate ? 0L : -1L;
        long border = outside ? -1L : 0L;
        int sliceWords = sizeY * wordsPerRow;
        // Each slice task writes only its own target words but reads neighbouring slices of this
        // volume. target must therefore not be this volume.
        IntStream.range(0, sizeZ).parallel().forEach(z -> {
            // Cancellation is checked once per slice.
            RegionGrow.checkCancelled(caller);
            for (int y = 0; y < sizeY; y++) {
                int row = (z * sizeY + y) * wordsPerRow;
                for (int w = 0; w < wordsPerRow; w++) {
                    int i = row + w;
                    long self = words[i];
                    // Neighbours along x take their outer bit from the previous/next word.
                    long fromLeft = (self << 1) | (w > 0 ? words[i - 1] >>> 63 : border & 1L);
                    // Shifting right moves voxel x+1 into bit x. Bit 63 takes bit 0 of the next
                    // word. In the last word the voxel past sizeX reads a zero padding bit.
                    long fromRight = (self >>> 1) | (w < wordsPerRow - 1 ? words[i + 1] << 63 : 0L);
                    if (w == wordsPerRow - 1 && outside) {
                        // The neighbour beyond the last voxel along x counts as full.
                        fromRight |= 1L << (sizeX - 1 & 63);
                    }
                    // Rows y-1 and y+1 hold the same x range one row stride away.
                    long up = y > 0 ? words[i - wordsPerRow] : border;
                    long down = y < sizeY - 1 ? words[i + wordsPerRow] : border;
                    long front = !acrossSlices ? neutral : z > 0 ? words[i - sliceWords] : border;
                    long back = !acrossSlices ? neutral : z < sizeZ - 1 ? words[i + sliceWords] : border;
                    long v = dilate
                            ? (self | fromLeft | fromRight | up | down | front | back)
                            : (self & fromLeft & fromRight & up & down & front & back);
                    // Masking stops a dilation or a full border from setting padding bits, which
                    // count() and sameContent() rely on being zero.
                    target.words[i] = w == wordsPerRow - 1 ? v & lastWordMask : v;
                }
            }
        });
    }

    /**
     * {@code steps} repeated morphology steps, each one limited to {@code constraint} when it is
     * given. Zero or fewer steps return a plain copy.
     */
    BitVolume morph(int steps, boolean dilate, boolean outside, BitVolume constraint, Thread caller) {
        if (steps <= 0) {
            return copy();
        }
        // Two buffers are swapped so that no step writes into its own source. This volume is only
        // read.
        BitVolume current = emptyCopy();
        stepInto(this, current, dilate, outside, constraint, caller);
        // A single step needs no second buffer.
        BitVolume next = steps > 1 ? emptyCopy() : null;
        for (int s = 1; s < steps; s++) {
            stepInto(current, next, dilate, outside, constraint, caller);
            BitVolume t = current;
            current = next;
            next = t;
        }
        return current;
    }

    /** One step from {@code from} into {@code to}, then limited to {@code constraint} when given. */
    private static void stepInto(BitVolume from, BitVolume to, boolean dilate, boolean outside, BitVolume constraint,
            Thread caller) {
        from.step(to, dilate, outside, caller);
        // The constraint is applied after every step, not once at the end, so growth cannot pass
        // through voxels outside it.
        if (constraint != null) {
            to.and(constraint);
        }
    }
}
