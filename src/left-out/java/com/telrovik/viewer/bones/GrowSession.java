package com.telrovik.viewer.bones;

import com.telrovik.viewer.bones.grow.BoxMask;
import com.telrovik.viewer.bones.grow.VoxelBox;
import com.telrovik.viewer.bones.seg.SegmentationBuilder;

import java.awt.Color;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.dcm4che3.util.UIDUtils;

/**
 * The state of a bone-grow session: segment UIDs, the bone set, the editing selection,
 * the voxel size picking works in, and what was last written.
 */
final class GrowSession {
    /** A bone near a clicked voxel, and the bone voxel found. */
    record Found(Bone bone, int[] voxel) { }

    private final String ctSeriesUID;
    /**
     * Each session gets a new segmentation series UID.
     */
    private final String segSeriesUID = UIDUtils.createUID();
    private List<Bone> bones = List.of();
    private final Set<Integer> selected = new LinkedHashSet<>();
    /** Bumps on any change that alters a segment. */
    private int version;
    /** Never reused, so a deleted id is not handed out again. */
    private int nextId = 1;
    /** The bone set as last written, and which state that was. */
    private List<Bone> written = List.of();
    private int writtenVersion;
    /** The SOP Instance UID of the last write. */
    private String sopInstanceUID;
    private int instanceNumber;

    GrowSession(String ctSeriesUid) {
        this.ctSeriesUID = ctSeriesUid;
    }

    String ctSeriesUID() { return ctSeriesUID; }
    String segSeriesUID() { return segSeriesUID; }

    List<Bone> bones() { return bones; }

    /** Current segmentation state - bumps only when a bone's segment changes. */
    int version() { return version; }

    /** Replaces the bone set; version bumps only when a segment changed. */
    void set(List<Bone> now) {
        List<Bone> before = bones;
        // The copy keeps later changes to the caller's list out of the session.
        bones = List.copyOf(now);
        if (!sameSegments(before, bones)) {
            version++;
        }
        // Selection entries for ids no longer present are dropped.
        selected.retainAll(bones.stream().map(Bone::id).toList());
    }

    private static boolean sameSegments(List<Bone> a, List<Bone> b) {
        // The comparison is positional, so a reorder counts as a segment change, since segment
        // numbers follow list order.
        if (a.size() != b.size()) {
            return false;
        }
        for (int i = 0; i < a.size(); i++) {
            if (!a.get(i).sameSegment(b.get(i))) {
                return false;
            }
        }
        return true;
    }

    Set<Integer> selected() { return selected; }

    /** The selected bones, in list order. */
    List<Bone> selectedBones() {
        return bones.stream().filter(b -> selected.contains(b.id())).toList();
    }

    /**
     * Ids only increase within a session.
     */
    int newId() { return nextId++; }

    /** The colour for bone {@code id} with the given mask. */
    Color colorOf(int id, BoxMask mask) {
        return BoneColors.pick(id, mask, bones);
    }

    /** Every other bone's mask. */
    List<BoxMask> masksExcept(int id) {
        List<BoxMask> masks = new ArrayList<>();
        for (Bone b : bones) {
            if (b.id() != id) {
                masks.add(b.mask());
            }
        }
        return masks;
    }

    /** The bone set with {@code bone} added. */
    List<Bone> with(Bone bone) {
        List<Bone> all = new ArrayList<>(bones);
        all.add(bone);
        return all;
    }

    /** The bone set without bone {@code id}. */
    List<Bone> without(int id) {
        return bones.stream().filter(b -> b.id() != id).toList();
    }

    /** The bone set with bone {@code id} replaced by {@code replacement} and/or {@code added}, in list order. */
    List<Bone> replaced(int id, Bone replacement, Bone added) {
        List<Bone> all = new ArrayList<>();
        for (Bone b : bones) {
            if (b.id() != id) {
                all.add(b);
                continue;
            }
            if (replacement != null) {
                all.add(replacement);
            }
            if (added != null) {
                all.add(added);
            }
        }
        return all;
    }

    Optional<Bone> bone(int id) {
        return bones.stream().filter(b -> b.id() == id).findFirst();
    }

    /** The volume's voxel size in mm, for resolution-aware picking. */
    private double mmX = 1, mmY = 1, mmZ = 1;

    void voxelSize(double x, double y, double z) {
        // A non-positive size is ignored and the previous one is kept, which starts at 1 mm.
        if (x > 0 && y > 0 && z > 0) {
            mmX = x;
            mmY = y;
            mmZ = z;
        }
    }

    double[] voxelSize() { return new double[] { mmX, mmY, mmZ }; }

    /**
     * A bone at or near a clicked voxel, resolution-aware. Containment wins; otherwise the
     * nearest bone voxel within the larger of {@link #NEAR_CLICK_MM} and the in-plane voxel
     * size.
     */
    Optional<Found> boneNearClick(int[] voxel) {
        // Only the in-plane sizes enter the radius. For example, 0.4 mm voxels give 1.5 mm, and 2
        // mm voxels give 2 mm.
        double lateral = Math.max(NEAR_CLICK_MM, Math.max(mmX, mmY));
        return boneNear(voxel, lateral, mmX, mmY, mmZ);
    }

    /** Minimum pick radius in mm for a click. */
    static final double NEAR_CLICK_MM = 1.5;

    /** Exact voxel, else the nearest bone voxel within {@code radius} voxels. */
    Optional<Found> boneNear(int[] voxel, int radius) { return boneNear(voxel, radius, 1, 1, 1); }

    /**
     * Exact voxel wins; else the nearest bone voxel within {@code radiusMm}, measured with
     * the given voxel size in mm.
     */
    Optional<Found> boneNear(int[] voxel, double radiusMm, double mmX, double mmY, double mmZ) {
        for (Bone b : bones) {
            // When bones overlap, the first one in list order wins.
            if (b.mask().contains(voxel[0], voxel[1], voxel[2])) {
                return Optional.of(new Found(b, voxel));
            }
        }
        Found best = null;
        double bestDistance = Double.MAX_VALUE;
        // The epsilon keeps a voxel lying exactly on the radius. For example, a radius of 1.5 mm
        // over 0.5 mm voxels gives rx = 3.
        double limit = radiusMm * radiusMm + 1e-9;
        int rx = (int) Math.floor(radiusMm / mmX + 1e-9);
        int ry = (int) Math.floor(radiusMm / mmY + 1e-9);
        int rz = (int) Math.floor(radiusMm / mmZ + 1e-9);
        for (Bone b : bones) {
            VoxelBox box = b.mask().box();
            // The search window is clipped to the bone's own box, so bones far from the click cost
            // nothing.
            for (int z = Math.max(box.z0(), voxel[2] - rz);
                    z <= Math.min(box.z1(), voxel[2] + rz); z++) {
                for (int y = Math.max(box.y0(), voxel[1] - ry);
                        y <= Math.min(box.y1(), voxel[1] + ry); y++) {
                    for (int x = Math.max(box.x0(), voxel[0] - rx);
                            x <= Math.min(box.x1(), voxel[0] + rx); x++) {
                        double dx = (x - voxel[0]) * mmX;
                        double dy = (y - voxel[1]) * mmY;
                        double dz = (z - voxel[2]) * mmZ;
                        double d = dx * dx + dy * dy + dz * dz;
                        // The strict < means ties keep the earlier bone, and within a bone the
                        // earlier voxel in z, y, x order.
                        if (d < bestDistance && d <= limit && b.mask().contains(x, y, z)) {
                            bestDistance = d;
                            best = new Found(b, new int[] { x, y, z });
                        }
                    }
                }
            }
        }
        return Optional.ofNullable(best);
    }

    /** The bone set as segmentation segments, numbered from 1 in list order. */
    static List<SegmentationBuilder.Segment> segments(List<Bone> bones) {
        List<SegmentationBuilder.Segment> segments = new ArrayList<>(bones.size());
        for (int i = 0; i < bones.size(); i++) {
            // Segment numbers are 1-based positions in the list.
            segments.add(bones.get(i).segment(i + 1));
        }
        return segments;
    }

    String sopInstanceUID() { return sopInstanceUID; }

    /** The instance number the next write would use. */
    int nextInstanceNumber() { return instanceNumber + 1; }

    void written(List<Bone> bonesWritten, int segmentationVersion, String sopInstanceUid) {
        written = List.copyOf(bonesWritten);
        writtenVersion = segmentationVersion;
        sopInstanceUID = sopInstanceUid;
        // A null UID records the state without advancing the instance number.
        if (sopInstanceUid != null) {
            instanceNumber++;
        }
    }

    /**
     * Only versions are compared. A change that leaves every segment the same still counts as
     * written.
     */
    boolean isWritten() { return writtenVersion == version; }

    /** The 1-based Segment Number a bone carries in the written file - 0 when unwritten or absent. */
    int writtenNumber(Bone bone) {
        for (int i = 0; i < written.size(); i++) {
            Bone w = written.get(i);
            // Masks are compared by identity, so a bone whose mask object was replaced reads as
            // unwritten even if the voxels are equal.
            if (w.id() == bone.id() && w.mask() == bone.mask()) {
                return i + 1;
            }
        }
        return 0;
    }
}
