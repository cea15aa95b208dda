package com.telrovik.viewer.bones;

import com.telrovik.viewer.bones.grow.AttachedPieces;
import com.telrovik.viewer.bones.grow.BitVolume;
import com.telrovik.viewer.bones.grow.BoxMask;
import com.telrovik.viewer.bones.grow.VoxelBox;
import com.telrovik.viewer.bones.seg.CtGrid;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.joml.Vector3d;
import org.joml.Vector3i;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.weasis.dicom.codec.seg.LiveSegmentation;
import org.weasis.dicom.codec.seg.SegmentationVolume;
import org.weasis.dicom.viewer2d.mpr.Volume;
import org.weasis.opencv.seg.RegionAttributes;

/**
 * Keeps the bone-growing tool's bones visible while the tool is running, by
 * writing them into a label volume over the open CT and registering it as
 * live in {@link LiveSegmentation}.
 *
 * <p>Voxels of the CT grid are mapped onto the volume's voxels; if the two do
 * not line up as one consistent lattice nothing is shown.
 *
 * <p>Only bones whose masks changed since the last call are written, and the
 * range of changed slices is reported.
 */
final class LiveBones {

    private static final Logger LOGGER = LoggerFactory.getLogger(LiveBones.class);

    /**
     * Room for bones beyond those already shown, so adding a bone rarely rebuilds
     * the label volume.
     */
    private static final int SPARE = 32;

    /** See-through bones. */
    private static final float OPACITY = 0.2F;

    /** The live overlay for each open session. */
    private static final Map<GrowSession, LiveBones> BY_SESSION = new HashMap<>();

    /** The slices whose labels changed since the last {@link #sync} call. */
    record Change(int z0, int z1) {

        /** Whether any slice changed. */
        boolean labels() {
            // Empty exactly when no voxel was written, because the range starts inverted.
            return z0 <= z1;
        }
    }

    /** The series the bones are drawn on. */
    private final String seriesUID;

    /** The segmentation series the live labels belong to. */
    private final String segSeriesUID;

    /** The volume the bones were mapped onto, to detect a CT change. */
    private final Volume<?, ?> volume;

    /** Maps a bone's voxels into the volume. */
    private final GridMap map;

    /** The label volume shown over the CT. */
    private SegmentationVolume labels;

    /** The region attributes for each label id. */
    private Map<Integer, RegionAttributes> regions;

    /** The voxels each bone currently has in the overlay, so a bone can be cleared. */
    private final Map<Integer, BoxMask> shown = new HashMap<>();

    /** The overlay currently drawn, or {@code null}. */
    private Overlay shownOverlay;

    /**
     * Extra masks drawn over the bones: the assigned voxels and the interface
     * voxels.
     */
    record Overlay(BoxMask assigned, BoxMask interfaceVoxels) {}

    private LiveBones(String seriesUID, String segSeriesUID, Volume<?, ?> volume, GridMap map) {
        this.seriesUID = seriesUID;
        this.segSeriesUID = segSeriesUID;
        this.volume = volume;
        this.map = map;
    }

    /**
     * Shows the session's bones over its open CT, updating the overlay from the
     * bones that changed since the last call.
     *
     * @param selectedColor
     *            the colour for selected bones
     * @return what changed, or empty when the bones cannot be shown over this CT
     */
    static Optional<Change> sync(CtSource ct, GrowSession session, Color selectedColor) {
        return sync(ct, session, selectedColor, null);
    }

    /**
     * As {@link #sync(CtSource, GrowSession, Color)}, also drawing the given
     * overlay, or removing the shown one when it is {@code null}.
     */
    static Optional<Change> sync(CtSource ct, GrowSession session, Color selectedColor,
        Overlay overlay) {
        LiveBones live = BY_SESSION.get(session);
        // Volumes are compared by identity, so the same series reopened as a new Volume object
        // also rebuilds.
        if (live != null && live.volume != ct.volume()) {
            // The open CT has changed: drop the old overlay and build a new one.
            live.dispose();
            BY_SESSION.remove(session);
            live = null;
        }
        if (session.bones().isEmpty()) {
            if (live != null) {
                live.dispose();
                BY_SESSION.remove(session);
                // The whole volume is reported, sized from the CT now open.
                return Optional.of(new Change(0, ct.volume().getSizeZ() - 1));
            }
            // Callers cannot tell this case from a CT that cannot be mapped; both give empty.
            return Optional.empty();
        }
        if (live == null) {
            GridMap map = GridMap.of(ct.grid(), ct.volume());
            if (map == null) {
                // The CT grid does not map cleanly onto the volume; this is expected
                // for some series, so it is not a warning.
                LOGGER.info("Bones are shown from the SEG file: the CT grid is not the 3D volume grid ({})",
                    GridMap.describe(ct.grid(), ct.volume()));
                // Nothing is stored for the session, so every later sync tries to build the map
                // again.
                return Optional.empty();
            }
            live = new LiveBones(ct.seriesUID(), session.segSeriesUID(), ct.volume(), map);
            BY_SESSION.put(session, live);
        }
        return Optional.of(live.update(session.bones(), session.selected(), selectedColor,
            overlay));
    }

    /** Removes the bones for a closing session. */
    static void release(GrowSession session) {
        LiveBones live = BY_SESSION.remove(session);
        if (live != null) {
            live.dispose();
        }
    }

    /** How many sessions have a live overlay. */
    static int liveCount() {
        return BY_SESSION.size();
    }

    /** Whether the session's bones are currently shown over its CT. */
    static boolean isLive(GrowSession session) {
        return BY_SESSION.containsKey(session);
    }

    private Change update(List<Bone> bones, Set<Integer> selected, Color selectedColor,
        Overlay overlay) {
        int maxId = bones.stream().mapToInt(Bone::id).max().orElse(0);
        // The lowest and highest volume slice written in this pass. It starts inverted, so a pass
        // that writes nothing gives z0 > z1. It is an array so the voxel lambdas can update it.
        int[] dirty = { Integer.MAX_VALUE, Integer.MIN_VALUE };

        // The two highest label ids are reserved for the overlay, so bone ids must stay below
        // them. With a maximum of 42, a bone id of 41 forces a rebuild, since 41 + 2 > 42.
        if (labels == null || maxId + 2 > labels.maxSegmentNumber()) {
            create(maxId + SPARE);
            // A new label volume is empty and `shown` was cleared, so every bone is stamped again
            // and every slice is reported.
            dirty[0] = 0;
            dirty[1] = volume.getSizeZ() - 1;
        }

        // If two bones share an id, the later one wins here, but both are still stamped below.
        Map<Integer, Bone> byId = new LinkedHashMap<>();
        for (Bone b : bones) {
            byId.put(b.id(), b);
        }

        // Boxes of the bones changed in this pass.
        List<VoxelBox> touched = new ArrayList<>();

        // Clear, then stamp, so adjacent bones swap places without overwriting.
        for (var e : List.copyOf(shown.entrySet())) {
            Bone now = byId.get(e.getKey());
            if (now == null) {
                clear(e.getValue(), null, e.getKey(), dirty);
                // Iterating over a copy allows removal during the loop.
                shown.remove(e.getKey());
                touched.add(e.getValue().box());
            } else if (now.mask() != e.getValue()) {
                // The new mask is passed as the exception, so voxels the bone keeps are not erased
                // and rewritten. Only a different mask object triggers this.
                clear(e.getValue(), now.mask(), e.getKey(), dirty);
                touched.add(e.getValue().box());
            }
        }
        for (Bone b : bones) {
            BoxMask was = shown.get(b.id());
            // Masks are compared by identity, so a bone counts as changed only when it holds a
            // different BoxMask object. Voxels of the previously shown mask are skipped, since
            // they are taken to still carry this id.
            if (was != b.mask()) {
                stamp(b.mask(), was, b.id(), dirty);
                shown.put(b.id(), b.mask());
                touched.add(b.mask().box());
            }
        }

        // The last two label ids are reserved for the overlay: the assigned voxels
        // and the interface voxels. The shown overlay is removed when it is replaced
        // or when a changed bone overlaps it.
        int assignedId = labels.maxSegmentNumber() - 1;
        int interfaceId = labels.maxSegmentNumber();
        // Overlays are compared by reference, not record equality, so a new Overlay with the same
        // masks is still erased and redrawn.
        if (shownOverlay != null && (overlay != shownOverlay || overlaps(shownOverlay, touched))) {
            for (BoxMask m : masksOf(shownOverlay)) {
                // Overlay voxels are zeroed whatever they held, which is why the bone parts
                // beneath are stamped back below.
                forEachVoxel(m, null, dirty, (x, y, z) -> labels.setLabel(x, y, z, 0));
                // Restore the parts of bones that were under the removed overlay.
                for (Bone b : bones) {
                    if (b.mask().box().intersect(m.box()) != null) {
                        AttachedPieces.held(b.mask(), m).ifPresent(
                            h -> stamp(h, null, b.id(), dirty));
                    }
                }
            }
            shownOverlay = null;
        }
        // An overlay that was kept (same object, not overlapped) is not stamped again.
        if (overlay != null && shownOverlay == null) {
            // The interface voxels are stamped last, so they show over the assigned ones.
            if (overlay.assigned() != null) {
                stamp(overlay.assigned(), null, assignedId, dirty);
            }
            if (overlay.interfaceVoxels() != null) {
                stamp(overlay.interfaceVoxels(), null, interfaceId, dirty);
            }
            shownOverlay = overlay;
        }

        // Overlay regions are rewritten on every call and shown only while an overlay is drawn.
        regions.get(assignedId).setLabel(Messages.getString("BoneGrowTool.overlayAssignedName"));
        regions.get(interfaceId).setLabel(Messages.getString("BoneGrowTool.overlayInterfaceName"));
        regions.get(assignedId).setColor(BoneColors.ASSIGNED_OVERLAY);
        regions.get(assignedId).setVisible(shownOverlay != null);
        regions.get(interfaceId).setColor(BoneColors.INTERFACE_OVERLAY);
        regions.get(interfaceId).setVisible(shownOverlay != null);

        for (var e : regions.entrySet()) {
            if (e.getKey() >= assignedId) {
                // The overlay's regions were set just above.
                continue;
            }
            RegionAttributes region = e.getValue();
            Bone b = byId.get(e.getKey());
            // Spare ids and removed bones stay hidden.
            if (b == null) {
                region.setVisible(false);
                continue;
            }
            region.setLabel(b.label());
            region.setVisible(!b.hidden());
            region.setColor(selected.contains(b.id()) ? selectedColor : b.color());
        }
        return new Change(dirty[0], dirty[1]);
    }

    private void create(int capacity) {
        // A new label volume with room for the given number of bones; every bone is
        // drawn into it afresh.
        SegmentationVolume old = labels;
        regions = new LinkedHashMap<>();
        for (int id = 1; id <= capacity; id++) {
            // Regions start hidden and white; update sets each bone's name, colour and visibility.
            RegionAttributes region = new RegionAttributes(id, "Bone " + id, Color.WHITE); //$NON-NLS-1$
            region.setInteriorOpacity(OPACITY);
            region.setVisible(false);
            regions.put(id, region);
        }
        Vector3i size = volume.getSize();
        labels = new SegmentationVolume(size.x, size.y, size.z, new Vector3d(volume.getPixelRatio()),
            volume.getVolumeOrigin(), volume.getVolumeAxisX(), volume.getVolumeAxisY(),
            volume.getVolumeAxisZ(), regions, true);
        // The old volume is released only after the new one is retained and registered.
        labels.retain();
        shown.clear();
        // The new volume has no overlay voxels, so the next overlay is stamped afresh.
        shownOverlay = null;
        LiveSegmentation.register(new LiveSegmentation(seriesUID, segSeriesUID, labels,
            (x, y, z) -> volume.voxelToLps(x, y, z, new Vector3d())));
        if (old != null) {
            old.release();
        }
    }

    /** Whether any of the overlay's masks intersects one of the boxes. */
    private static boolean overlaps(Overlay o, List<VoxelBox> boxes) {
        return masksOf(o).stream().anyMatch(
            m -> boxes.stream().anyMatch(b -> b.intersect(m.box()) != null));
    }

    private static List<BoxMask> masksOf(Overlay o) {
        List<BoxMask> out = new ArrayList<>();
        if (o.assigned() != null) {
            out.add(o.assigned());
        }
        if (o.interfaceVoxels() != null) {
            out.add(o.interfaceVoxels());
        }
        return out;
    }

    private void dispose() {
        LiveSegmentation.unregister(seriesUID);
        if (labels != null) {
            labels.release();
            // A later update on this instance would then rebuild the volume.
            labels = null;
        }
        shown.clear();
    }

    private void stamp(BoxMask mask, BoxMask except, int id, int[] dirty) {
        forEachVoxel(mask, except, dirty, (x, y, z) -> labels.setLabel(x, y, z, id));
    }

    private void clear(BoxMask mask, BoxMask except, int id, int[] dirty) {
        forEachVoxel(mask, except, dirty, (x, y, z) -> {
            // Only erase voxels that still carry this bone's label.
            if (labels.hasLabel(x, y, z, id)) {
                labels.setLabel(x, y, z, 0);
            }
        });
    }

    private void forEachVoxel(BoxMask mask, BoxMask except, int[] dirty, VoxelAction action) {
        VoxelBox box = mask.box();
        BitVolume bits = mask.bits();
        int[] src = new int[3];
        int[] dst = new int[3];
        for (int z = 0; z < box.sizeZ(); z++) {
            // Skip slices with no set voxels.
            if (bits.countSlice(z) == 0) {
                continue;
            }
            for (int y = 0; y < box.sizeY(); y++) {
                for (int x = 0; x < box.sizeX(); x++) {
                    if (!bits.get(x, y, z)) {
                        continue;
                    }
                    src[0] = box.x0() + x;
                    src[1] = box.y0() + y;
                    src[2] = box.z0() + z;
                    // The exception mask is tested in CT grid coordinates, before mapping.
                    if (except != null && except.contains(src[0], src[1], src[2])) {
                        continue;
                    }
                    map.apply(src, dst);
                    action.at(dst[0], dst[1], dst[2]);
                    // The dirty range is in volume slices, not CT slices.
                    if (dst[2] < dirty[0]) {
                        dirty[0] = dst[2];
                    }
                    if (dst[2] > dirty[1]) {
                        dirty[1] = dst[2];
                    }
                }
            }
        }
    }

    @FunctionalInterface
    private interface VoxelAction {

        void at(int x, int y, int z);
    }

    /**
     * Maps a voxel of the CT grid to the nearest voxel of the volume, by an
     * affine map measured from the grid. {@link #of} refuses to build one unless
     * the grid's axes are one voxel long in the volume and its corners land in
     * and on the volume's lattice.
     */
    record GridMap(double[][] m, double[] origin) {

        /** @param dst receives the volume voxel */
        void apply(int[] src, int[] dst) {
            // For example, origin (2, 3, -0.4) with an identity matrix maps src (10, 5, 7) to (12,
            // 8, 7).
            for (int t = 0; t < 3; t++) {
                dst[t] = (int) Math.round(origin[t]
                    + m[t][0] * src[0] + m[t][1] * src[1] + m[t][2] * src[2]);
            }
        }

        /** @return the map, or {@code null} when there is no clean one */
        static GridMap of(CtGrid grid, Volume<?, ?> volume) {
            int[] n = { grid.columns(), grid.rows(), grid.sliceCount() };
            double[] o = toVoxel(grid, volume, 0, 0, 0);
            double[][] m = new double[3][3];
            for (int i = 0; i < 3; i++) {
                int[] e = new int[3];
                e[i] = 1;
                double[] p = toVoxel(grid, volume, e[0], e[1], e[2]);
                double length = 0;
                for (int t = 0; t < 3; t++) {
                    // Column i of the matrix is the volume displacement of one CT step along axis
                    // i.
                    m[t][i] = p[t] - o[t];
                    length += m[t][i] * m[t][i];
                }
                // One voxel along a CT axis must be about one volume voxel.
                if (Math.abs(Math.sqrt(length) - 1) > 0.05) {
                    return null;
                }
            }
            GridMap map = new GridMap(m, o);
            // Both corners must land in or just beside the volume.
            int[] far = { n[0] - 1, n[1] - 1, n[2] - 1 };
            double[] p = toVoxel(grid, volume, far[0], far[1], far[2]);
            int[] size = { volume.getSizeX(), volume.getSizeY(), volume.getSizeZ() };
            int[] mapped = new int[3];
            for (int[] c : new int[][] { { 0, 0, 0 }, far }) {
                map.apply(c, mapped);
                for (int t = 0; t < 3; t++) {
                    // One voxel of slack on each side: a coordinate from -1 to size is accepted.
                    if (mapped[t] < -1 || mapped[t] > size[t]) {
                        return null;
                    }
                }
            }
            // The far corner must also land within its nearest voxel.
            map.apply(far, mapped);
            for (int t = 0; t < 3; t++) {
                // p is the far corner mapped exactly, and mapped is the affine extrapolation from
                // the first steps. A gap over 0.6 voxel means the lattice drifts across the grid.
                if (Math.abs(p[t] - mapped[t]) > 0.6) {
                    return null;
                }
            }
            return map;
        }

        /** The numbers behind a refusal, for the log. */
        static String describe(CtGrid grid, Volume<?, ?> volume) {
            int[] n = { grid.columns(), grid.rows(), grid.sliceCount() };
            return String.format(
                "CT %dx%dx%d, volume %dx%dx%d, (0,0,0)->%s (1,0,0)->%s (0,1,0)->%s (0,0,1)->%s far->%s", //$NON-NLS-1$
                n[0], n[1], n[2], volume.getSizeX(), volume.getSizeY(), volume.getSizeZ(),
                Arrays.toString(toVoxel(grid, volume, 0, 0, 0)),
                Arrays.toString(toVoxel(grid, volume, 1, 0, 0)),
                Arrays.toString(toVoxel(grid, volume, 0, 1, 0)),
                Arrays.toString(toVoxel(grid, volume, 0, 0, 1)),
                Arrays.toString(
                    toVoxel(grid, volume, n[0] - 1, n[1] - 1, n[2] - 1)));
        }

        private static double[] toVoxel(CtGrid grid, Volume<?, ?> volume, int x, int y, int z) {
            double[] lps = grid.voxelToLps(x, y, z);
            Vector3d v = volume.lpsToVoxel(new Vector3d(lps[0], lps[1], lps[2]), new Vector3d());
            return new double[] { v.x, v.y, v.z };
        }
    }
}
