package com.telrovik.viewer.bones.seg;

import com.telrovik.viewer.bones.grow.BitVolume;
import com.telrovik.viewer.bones.grow.BoxMask;
import com.telrovik.viewer.bones.grow.VoxelBox;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Sequence;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.UID;
import org.dcm4che3.data.VR;
import org.dcm4che3.img.data.CIELab;

/**
 * Reads a saved bone segmentation back to per-segment voxel selections.
 *
 * <p>Every own private attribute is optional: a missing one falls back to a default.
 * What is never tolerated is reading it on a series, frame of reference or
 * reconstruction it was not made on.</p>
 */
public final class SegmentationReader {

    private static final String IMPLANT_CODE = "40388003";
    private static final double GEOMETRY_TOLERANCE = 0.001;

    /**
     * One saved segmentation.
     *
     * @param seriesUID        the series of the segmentation object
     * @param sopInstanceUID   the object
     * @param instanceNumber   its instance number, or 0
     * @param created          when it was written, or null
     * @param segments         the segments, in the order they are listed
     * @param framesSkipped    frames that lie on no slice of the grid or belong to no
     *                         listed segment
     * @param findRecord       the stored find record, or null
     * @param content          the check of the stored CT content against the current one
     * @param originNotCompared whether the segmentation carries the private marker that
     *                          its origin was not compared
     */
    public record Saved(String seriesUID, String sopInstanceUID, int instanceNumber,
                        Date created, List<SavedSegment> segments, int framesSkipped,
                        byte[] findRecord, CtContent.Check content,
                        boolean originNotCompared) {

        /** Whether every frame was placed and every segment carries voxels. */
        public boolean complete() {
            // A segment with no mask counts as incomplete, just as a skipped frame does.
            return framesSkipped == 0 && segments.stream()
                    .allMatch(s -> s.mask() != null);
        }
    }

    /**
     * One segment, its voxel selection already on the grid.
     *
     * @param mask the selection in grid coordinates, or null when none of its frames
     *             were placed or all of them are empty
     */
    public record SavedSegment(int number, String label, Color color, BoxMask mask,
                               String description, boolean implant, boolean hidden,
                               int parent) {
    }

    private SegmentationReader() {
    }

    /** Whether an instance is one of this viewer's bone segmentations at all. */
    public static boolean isBones(Attributes attrs) {
        // All three values must match exactly. A missing one means the instance is not this
        // viewer's.
        return UID.SegmentationStorage.equals(attrs.getString(Tag.SOPClassUID))
                && SegmentationBuilder.MANUFACTURER.equals(attrs.getString(Tag.Manufacturer))
                && "BONES".equals(attrs.getString(Tag.ContentLabel));
    }

    /**
     * Reconstructs a segmentation on a grid, checking that it is of one.
     *
     * @param seg              the saved object
     * @param grid             the current CT's
     * @param frameOfReference the current CT's, or null if it has none
     * @param seriesUID        the current CT's — a segmentation names the series it was
     *                         made on, and it is not read on another
     */
    public static Saved read(Attributes seg, CtGrid grid, String frameOfReference,
                             String seriesUID) {
        return read(seg, grid, frameOfReference, seriesUID, null);
    }

    /**
     * Reconstructs a segmentation on a grid, checking that it is of one.
     *
     * @param seg              the saved object
     * @param grid             the current CT's
     * @param frameOfReference the current CT's, or null if it has none
     * @param seriesUID        the current CT's — the segmentation names the series it
     *                         was made on, and it is not read on another
     * @param content          the current CT content, or null
     */
    public static Saved read(Attributes seg, CtGrid grid, String frameOfReference,
                             String seriesUID, CtContent content) {
        // Fractional segmentations and multi-bit pixels are both refused.
        if (!"BINARY".equals(seg.getString(Tag.SegmentationType))
                || seg.getInt(Tag.BitsAllocated, 0) != 1) {
            throw new IllegalArgumentException("Not a binary segmentation");
        }
        // Rows and columns must match exactly. No tolerance applies.
        if (seg.getInt(Tag.Rows, 0) != grid.rows()
                || seg.getInt(Tag.Columns, 0) != grid.columns()) {
            throw new IllegalArgumentException(
                    "The segmentation is not on the grid of this CT");
        }
        // Geometry is checked before the series, so a geometry mismatch is reported first. A
        // missing value here skips its check rather than failing.
        boolean byPosition = sameGeometry(seg, grid, frameOfReference);
        if (!madeOn(seg, seriesUID)) {
            throw new IllegalArgumentException(
                    "The segmentation was made on another series");
        }
        Map<Integer, Attributes> items = new LinkedHashMap<>();
        Sequence segments = seg.getSequence(Tag.SegmentSequence);
        if (segments != null) {
            for (Attributes item : segments) {
                // A later item with the same segment number replaces the earlier one but keeps its
                // place in the order. Items and frames without a number both map to 0, so they
                // match each other.
                items.put(item.getInt(Tag.SegmentNumber, 0), item);
            }
        }
        Sequence frames = seg.getSequence(Tag.PerFrameFunctionalGroupsSequence);
        byte[] data = seg.getSafeBytes(Tag.PixelData);
        int frameCount = frames == null ? 0 : frames.size();
        long pixels = (long) grid.rows() * grid.columns();
        // Every frame needs rows*columns bits, worked out in long to avoid int overflow. For
        // example, 10 frames of 512 by 512 need 2,621,440 bits, or 327,680 bytes. Any trailing
        // bytes are ignored.
        if (data == null || (long) data.length * 8 < (long) frameCount * pixels) {
            throw new IllegalArgumentException(
                    "The segmentation holds fewer pixels than frames");
        }
        Placer placer = new Placer(grid, byPosition);
        Map<Integer, List<int[]>> framesOf = new HashMap<>(); // segment -> [frame, slice]
        boolean[] used = new boolean[grid.sliceCount()];
        int skipped = 0;
        for (int f = 0; f < frameCount; f++) {
            Attributes frame = frames.get(f);
            Attributes id = frame.getNestedDataset(Tag.SegmentIdentificationSequence);
            int number = id == null ? 0 : id.getInt(Tag.ReferencedSegmentNumber, 0);
            int z = placer.sliceOf(frame);
            // A frame that contradicts the grid aborts the whole read. A frame that merely lies
            // off the grid is only counted as skipped.
            if (z == Placer.MISPLACED) {
                throw new IllegalArgumentException(
                        "The segmentation was made on another reconstruction");
            }
            if (z < 0 || !items.containsKey(number)) {
                skipped++;
                continue;
            }
            List<int[]> placed = framesOf.computeIfAbsent(number, n -> new ArrayList<>());
            // Different segments may share a slice, but one segment may not have two frames on the
            // same slice.
            if (placed.stream().anyMatch(fz -> fz[1] == z)) {
                throw new IllegalArgumentException(
                        "Two frames of one segment lie on the same image");
            }
            placed.add(new int[] {f, z});
            used[z] = true;
        }
        // Only slices that received a placed frame are marked, and these marks go to the content
        // check.
        var contentCheck = CtContent.check(ctContent(seg), grid, content, used);
        List<SavedSegment> out = new ArrayList<>();
        for (var e : items.entrySet()) {
            Attributes item = e.getValue();
            out.add(new SavedSegment(e.getKey(),
                    item.getString(Tag.SegmentLabel, "Bone " + e.getKey()),
                    color(item),
                    mask(data, grid, framesOf.getOrDefault(e.getKey(), List.of())),
                    item.getString(Tag.SegmentDescription),
                    isImplant(item),
                    "HIDDEN".equals(item.getString(
                            SegmentationBuilder.PRIVATE_CREATOR, SegmentationBuilder.PRIVATE_VISIBILITY,
                            VR.CS, null)),
                    parent(item, e.getKey(), items)));
        }
        return new Saved(seg.getString(Tag.SeriesInstanceUID),
                seg.getString(Tag.SOPInstanceUID),
                seg.getInt(Tag.InstanceNumber, 0),
                seg.getDate(Tag.ContentDateAndTime),
                List.copyOf(out), skipped, findRecord(seg), contentCheck,
                seg.getString(SegmentationBuilder.PRIVATE_CREATOR,
                        SegmentationBuilder.PRIVATE_CT_ORIGIN, VR.CS, null) != null);
    }

    private static byte[] ctContent(Attributes seg) {
        try {
            return seg.getBytes(SegmentationBuilder.PRIVATE_CREATOR,
                    SegmentationBuilder.PRIVATE_CT_CONTENT);
        } catch (java.io.IOException e) {
            // A stored content attribute that cannot be read is passed on as an empty array, not
            // as null.
            return new byte[0];
        }
    }

    private static byte[] findRecord(Attributes seg) {
        try {
            return seg.getBytes(SegmentationBuilder.PRIVATE_CREATOR,
                    SegmentationBuilder.PRIVATE_FIND_RECORD);
        } catch (java.io.IOException e) {
            // Unlike the content attribute, an unreadable find record becomes null.
            return null;
        }
    }

    /**
     * Whether the referenced series include {@code seriesUID} — or there is nothing to
     * hold it against.
     */
    static boolean madeOn(Attributes seg, String seriesUID) {
        Sequence referenced = seg.getSequence(Tag.ReferencedSeriesSequence);
        // If there is no reference list, or no current series to compare, the check passes.
        if (referenced == null || referenced.isEmpty() || seriesUID == null) return true;
        for (Attributes item : referenced) {
            if (seriesUID.equals(item.getString(Tag.SeriesInstanceUID))) return true;
        }
        return false;
    }

    /**
     * Checks that the segmentation is on the current CT's frame of reference, pixel
     * spacing, slice spacing and orientation, returning whether the saved per-slice
     * positions can be used to place frames.
     */
    static boolean sameGeometry(Attributes seg, CtGrid grid, String frameOfReference) {
        String segFrame = seg.getString(Tag.FrameOfReferenceUID);
        if (segFrame != null && frameOfReference != null
                && !segFrame.equals(frameOfReference)) {
            throw new IllegalArgumentException(
                    "The segmentation is of another frame of reference");
        }
        Attributes shared = seg.getNestedDataset(Tag.SharedFunctionalGroupsSequence);
        Attributes measures = shared == null ? null
                : shared.getNestedDataset(Tag.PixelMeasuresSequence);
        double[] spacing = measures == null ? null : measures.getDoubles(Tag.PixelSpacing);
        if (spacing != null && (spacing.length != 2
                || Math.abs(spacing[0] - grid.rowSpacing()) > GEOMETRY_TOLERANCE
                || Math.abs(spacing[1] - grid.columnSpacing()) > GEOMETRY_TOLERANCE)) {
            throw new IllegalArgumentException(
                    "The segmentation has another pixel spacing");
        }
        double between = measures == null ? Double.NaN
                : measures.getDouble(Tag.SpacingBetweenSlices, Double.NaN);
        // The tolerance is 1% of the grid's slice spacing, but never less than 0.001 mm. For 2.5
        // mm slices that allows 0.025 mm.
        if (!Double.isNaN(between)
                && Math.abs(between - grid.sliceSpacing())
                > Math.max(GEOMETRY_TOLERANCE, 0.01 * grid.sliceSpacing())) {
            throw new IllegalArgumentException(
                    "The segmentation has another slice spacing");
        }
        Attributes plane = shared == null ? null
                : shared.getNestedDataset(Tag.PlaneOrientationSequence);
        double[] iop = plane == null ? null : plane.getDoubles(Tag.ImageOrientationPatient);
        if (iop != null && (iop.length != 6 || !sameDirections(iop, grid))) {
            throw new IllegalArgumentException(
                    "The segmentation has another orientation");
        }
        // Positions can place frames only when both frames of reference, the pixel spacing and the
        // orientation are all stored. If any one is missing, only source-image placement remains.
        return segFrame != null && frameOfReference != null
                && spacing != null && iop != null;
    }

    private static boolean sameDirections(double[] iop, CtGrid grid) {
        double[] r = grid.rowDirection();
        double[] c = grid.columnDirection();
        for (int i = 0; i < 3; i++) {
            if (Math.abs(iop[i] - r[i]) > GEOMETRY_TOLERANCE
                    || Math.abs(iop[i + 3] - c[i]) > GEOMETRY_TOLERANCE) {
                return false;
            }
        }
        return true;
    }

    /**
     * The parent segment's number, or 0 when it names itself or no listed segment.
     */
    private static int parent(Attributes item, int number,
                              Map<Integer, Attributes> items) {
        int parent = item.getInt(SegmentationBuilder.PRIVATE_CREATOR,
                SegmentationBuilder.PRIVATE_PARENT, VR.US, 0);
        // Self-parenting and a parent outside the listed segments both fall back to 0.
        return parent != number && items.containsKey(parent) ? parent : 0;
    }

    /** The recommended display colour, or light gray when none is stored. */
    private static Color color(Attributes item) {
        int[] lab = item.getInts(Tag.RecommendedDisplayCIELabValue);
        // A malformed value with a count other than three also falls back to gray.
        if (lab == null || lab.length != 3) return Color.LIGHT_GRAY;
        int[] rgb = CIELab.dicomLab2rgb(lab);
        return new Color(rgb[0], rgb[1], rgb[2]);
    }

    private static boolean isImplant(Attributes item) {
        Attributes type = item.getNestedDataset(Tag.SegmentedPropertyTypeCodeSequence);
        return type != null
                && IMPLANT_CODE.equals(type.getString(Tag.CodeValue));
    }

    /**
     * The selection in grid coordinates. A frame is a plane of the whole grid: its bit
     * plane is copied across at its slice, and the result is clipped to where the bone
     * actually is — an empty mask is no mask.
     */
    private static BoxMask mask(byte[] data, CtGrid grid, List<int[]> frames) {
        if (frames.isEmpty()) return null;
        int z0 = Integer.MAX_VALUE;
        int z1 = Integer.MIN_VALUE;
        for (int[] fz : frames) {
            z0 = Math.min(z0, fz[1]);
            z1 = Math.max(z1, fz[1]);
        }
        int columns = grid.columns();
        int rows = grid.rows();
        long framePixels = (long) columns * rows;
        // The local volume covers full planes only for slices z0 to z1. Coordinates inside it are
        // offset by z0.
        BitVolume local = new BitVolume(columns, rows, z1 - z0 + 1);
        boolean any = false;
        for (int[] fz : frames) {
            long base = framePixels * fz[0];
            for (int y = 0; y < rows; y++) {
                for (int x = 0; x < columns; x++) {
                    long bit = base + (long) y * columns + x;
                    // Frames are packed back to back with no padding between them, and bits within
                    // a byte run least significant first. Pixel (x, y) of frame f is bit
                    // f*rows*columns + y*columns + x. For example, bit 13 is bit 5 of byte 1.
                    if (((data[(int) (bit >>> 3)] >> (int) (bit & 7)) & 1) != 0) {
                        local.set(x, y, fz[1] - z0);
                        any = true;
                    }
                }
            }
        }
        // The box is in grid coordinates and is trimmed to the set bits. A segment whose frames
        // are all empty yields null, just as one with no placed frames does.
        return any ? BoxMask.trimmed(
                new VoxelBox(0, columns - 1, 0, rows - 1, z0, z1), local) : null;
    }

    /**
     * Finds the grid slice a stored frame lies on: by its source image when the frame
     * names one on the grid, checked against the position the grid holds it at; by its
     * position otherwise, when positions can be used.
     */
    private static final class Placer {

        /**
         * This is distinct from -1, which means off the grid and is tolerated.
         */
        static final int MISPLACED = -2;

        private final Map<String, Integer> byImage = new HashMap<>();
        private final List<CtGrid.Slice> slices;
        private final double[] normal;
        private final double[] along;
        private final double halfSpacing;
        private final double halfPixel;
        private final boolean byPosition;

        Placer(CtGrid grid, boolean byPosition) {
            this.byPosition = byPosition;
            this.slices = grid.slices();
            // Half the finer of the two pixel spacings is the in-plane allowance for placing by
            // position.
            this.halfPixel = Math.min(grid.rowSpacing(), grid.columnSpacing()) / 2;
            List<CtGrid.Slice> slices = grid.slices();
            this.along = new double[slices.size()];
            double[] r = grid.rowDirection();
            double[] c = grid.columnDirection();
            // The slice normal is row direction × column direction. Each slice's position
            // projected on it gives its distance along the stack in along[z].
            this.normal = new double[] {
                    r[1] * c[2] - r[2] * c[1],
                    r[2] * c[0] - r[0] * c[2],
                    r[0] * c[1] - r[1] * c[0]};
            for (int z = 0; z < slices.size(); z++) {
                CtGrid.Slice s = slices.get(z);
                // Keys combine instance and frame number. A CT that repeats one fails the whole
                // read here, even before any frame is looked at.
                if (byImage.put(key(s.sopInstanceUid(), s.frameNumber()),
                        z) != null) {
                    throw new IllegalArgumentException(
                            "The CT lists an image twice");
                }
                along[z] = dot(s.position(), normal);
            }
            this.halfSpacing = grid.sliceSpacing() / 2;
        }

        /** The grid slice, -1 if the frame lies off the grid, MISPLACED if on it wrongly. */
        int sliceOf(Attributes frame) {
            Attributes derivation = only(frame.getSequence(Tag.DerivationImageSequence));
            Attributes source = derivation == null ? null
                    : only(derivation.getSequence(Tag.SourceImageSequence));
            if (source != null) {
                // A missing referenced frame number becomes 0, which matches only slices whose
                // frame number is 0.
                Integer z = byImage.get(key(source.getString(Tag.ReferencedSOPInstanceUID),
                        source.getInt(Tag.ReferencedFrameNumber, 0)));
                if (z != null) {
                    // a promise of the segmentation: it was made on this slice
                    double[] at = position(frame);
                    // A frame with no usable position is placed on its source image alone. One
                    // that has a position must be within 0.001 mm of that slice.
                    return at == null || within(at, slices.get(z).position(),
                            GEOMETRY_TOLERANCE) ? z : MISPLACED;
                }
            }
            // Without usable positions, a frame not found by its source image counts as off the
            // grid.
            if (!byPosition) return -1;
            Attributes plane = frame.getNestedDataset(
                    Tag.PlanePositionSequence);
            double[] position = plane == null ? null
                    : plane.getDoubles(Tag.ImagePositionPatient);
            if (position == null || position.length != 3) return -1;
            double d = dot(position, normal);
            int best = -1;
            // Only slices within half the slice spacing along the normal qualify. Because of <=, a
            // tie goes to the later slice. With 2 mm spacing the window is 1 mm either way.
            double bestGap = halfSpacing;
            for (int z = 0; z < along.length; z++) {
                double gap = Math.abs(along[z] - d);
                if (gap <= bestGap) {
                    bestGap = gap;
                    best = z;
                }
            }
            if (best < 0) return -1;
            double[] p = slices.get(best).position();
            double dx = position[0] - p[0];
            double dy = position[1] - p[1];
            double dz = position[2] - p[2];
            // The check uses the full 3D distance, so the frame must match both along the normal
            // and in plane. For example, with 0.7 by 0.7 mm pixels the limit is 0.351 mm.
            return Math.sqrt(dx * dx + dy * dy + dz * dz)
                    <= halfPixel + GEOMETRY_TOLERANCE ? best : MISPLACED;
        }

        private static Attributes only(Sequence items) {
            if (items == null || items.isEmpty()) return null;
            // A frame naming several images is rejected rather than placed by one of them.
            if (items.size() > 1) {
                throw new IllegalArgumentException(
                        "A frame names more than one image");
            }
            return items.getFirst();
        }

        private static double[] position(Attributes frame) {
            Attributes plane = frame.getNestedDataset(Tag.PlanePositionSequence);
            double[] p = plane == null ? null
                    : plane.getDoubles(Tag.ImagePositionPatient);
            return p == null || p.length != 3 ? null : p;
        }

        private static boolean within(double[] a, double[] b, double mm) {
            double dx = a[0] - b[0];
            double dy = a[1] - b[1];
            double dz = a[2] - b[2];
            return Math.sqrt(dx * dx + dy * dy + dz * dz) <= mm;
        }

        private static String key(String sopInstanceUid, int frameNumber) {
            return sopInstanceUid + '#' + frameNumber;
        }

        private static double dot(double[] a, double[] b) {
            return a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
        }
    }
}
