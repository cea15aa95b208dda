package com.telrovik.viewer.bones.grow;

import java.util.List;

/**
 * A {@link VoxelMask} stored as a {@link BitVolume} over the box it occupies, with the box in the
 * mask's own coordinate system.
 */
public record BoxMask(VoxelBox box, BitVolume bits) implements VoxelMask {

    @Override
    public boolean contains(int x, int y, int z) {
        // The box test comes first so bits.get only sees in-range local coordinates.
        return box.contains(x, y, z) && bits.get(x - box.x0(), y - box.y0(), z - box.z0());
    }

    @Override
    public boolean hasVoxelsInSlice(int z) {
        // z is shifted into the local slice index.
        return z >= box.z0() && z <= box.z1() && bits.countSlice(z - box.z0()) > 0;
    }

    @Override
    public VoxelBox bounds() {
        return box;
    }

    public long count() {
        return bits.count();
    }

    /** The result the grower produced, which is already a box and a volume over it. */
    public static BoxMask of(RegionGrow.Result result) {
        return new BoxMask(result.box(), result.mask());
    }

    /**
     * Wraps bits that are local to {@code block}, cropped to their own tight box first. Null when
     * empty.
     */
    public static BoxMask trimmed(VoxelBox block, BitVolume local) {
        VoxelBox tight = local.bounds();
        if (tight == null) {
            return null;
        }
        // An already tight volume is used as is, so the mask then shares that BitVolume with the
        // caller.
        BitVolume bits = (tight.sizeX() == local.sizeX() && tight.sizeY() == local.sizeY()
                && tight.sizeZ() == local.sizeZ())
                ? local : local.crop(tight);
        // tight is local to block, e.g. block x0 19 with tight x0 3 gives x0 22.
        return new BoxMask(new VoxelBox(block.x0() + tight.x0(), block.x0() + tight.x1(),
                block.y0() + tight.y0(), block.y0() + tight.y1(),
                block.z0() + tight.z0(), block.z0() + tight.z1()), bits);
    }

    /**
     * This mask with the voxels of the given masks removed. Each of them is only looked at inside
     * this box. Returns this mask itself when nothing overlaps.
     */
    public BoxMask minus(List<? extends VoxelMask> others) {
        BitVolume left = null;
        for (VoxelMask other : others) {
            VoxelBox common = box.intersect(other.bounds());
            if (common == null) {
                continue;
            }
            for (int z = common.z0(); z <= common.z1(); z++) {
                // Cheap skip of slices where the other mask has nothing.
                if (!other.hasVoxelsInSlice(z)) {
                    continue;
                }
                for (int y = common.y0(); y <= common.y1(); y++) {
                    for (int x = common.x0(); x <= common.x1(); x++) {
                        if (other.contains(x, y, z) && contains(x, y, z)) {
                            // The copy is made only on the first removed voxel, so this mask's
                            // bits are never modified.
                            if (left == null) {
                                left = bits.copy();
                            }
                            left.clear(x - box.x0(), y - box.y0(), z - box.z0());
                        }
                    }
                }
            }
        }
        // trimmed gives null when every voxel was removed.
        return left == null ? this : trimmed(box, left);
    }

    /** This mask with the given local bits removed, where both are already in this box. */
    public BoxMask minusLocal(BitVolume removed) {
        BitVolume left = bits.copy();
        left.andNot(removed);
        // Null when nothing is left.
        return trimmed(box, left);
    }

    /** The union of the masks, as one mask over the box that holds them all. */
    public static BoxMask union(List<BoxMask> masks) {
        // An empty list throws here.
        VoxelBox all = masks.getFirst().box();
        for (BoxMask m : masks) {
            VoxelBox b = m.box();
            all = new VoxelBox(Math.min(all.x0(), b.x0()), Math.max(all.x1(), b.x1()),
                    Math.min(all.y0(), b.y0()), Math.max(all.y1(), b.y1()),
                    Math.min(all.z0(), b.z0()), Math.max(all.z1(), b.z1()));
        }
        BitVolume bits = new BitVolume(all.sizeX(), all.sizeY(), all.sizeZ());
        for (BoxMask m : masks) {
            VoxelBox b = m.box();
            for (int z = 0; z < b.sizeZ(); z++) {
                for (int y = 0; y < b.sizeY(); y++) {
                    for (int x = 0; x < b.sizeX(); x++) {
                        if (m.bits.get(x, y, z)) {
                            // Shifts each mask's local voxel into the union box, e.g. b.x0 12 in
                            // all.x0 10 adds 2 to x.
                            bits.set(b.x0() - all.x0() + x, b.y0() - all.y0() + y, b.z0() - all.z0() + z);
                        }
                    }
                }
            }
        }
        return new BoxMask(all, bits);
    }
}
