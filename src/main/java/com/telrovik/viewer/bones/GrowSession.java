package com.telrovik.viewer.bones;

import com.telrovik.viewer.bones.grow.AttachedPieces;
import com.telrovik.viewer.bones.grow.AutoSplit;
import com.telrovik.viewer.bones.grow.BoxMask;
import com.telrovik.viewer.bones.grow.FindRecord;
import com.telrovik.viewer.bones.grow.OpenChannels;
import com.telrovik.viewer.bones.grow.VoxelBox;
import com.telrovik.viewer.bones.seg.CtContent;
import com.telrovik.viewer.bones.seg.CtGrid;
import com.telrovik.viewer.bones.seg.SegmentationBuilder;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;

import org.dcm4che3.util.UIDUtils;

/**
 * The state GROW keeps for one CT series: the bones, the selection, the review
 * records, the CT it is bound to and what was last written to the SEG series.
 */
final class GrowSession {

    /** The series UID of the CT this session belongs to. */
    private final String ctSeriesUID;

    /** The CT grid this session is bound to. Null until bound. */
    private CtGrid grid;
    /** The content kept for the bound CT. Null until kept. */
    private CtContent content;
    /** True once {@link #keepContent} has kept content for this binding. */
    private boolean contentKept;
    /** How many times this session has bound to a CT. */
    private int binding;
    /** Set by the caller when only the origin was compared. */
    private boolean originNotCompared;
    /** True once the grid warning has been given for this binding. */
    private boolean gridWarned;

    /** A bone, and the voxel on it that the click resolved to. */
    record Found(Bone bone, int[] voxel) {}

    /** The SEG series written into. Replaced by {@link #adoptWritten}. */
    private String segSeriesUID = UIDUtils.createUID();

    /** Every bone this session holds, in list order. */
    private List<Bone> bones = List.of();
    /** The ids of the selected bones. */
    private final Set<Integer> selected = new LinkedHashSet<>();
    /** Rises when {@link #set} presents different segments. */
    private int version;
    /** The next id {@link #newId} hands out. */
    private int nextId = 1;

    /** The bones last written. */
    private List<Bone> written = List.of();
    /** Segment numbers by bone id of an adopted write; null when numbers follow
     *  the order of {@link #written}. */
    private Map<Integer, Integer> writtenNumbers;
    /** The {@link #version} last written. {@link #isWritten} compares the two. */
    private int writtenVersion;
    /** The instance last written, and its instance number. */
    private String sopInstanceUID;
    private int instanceNumber;

    GrowSession(String ctSeriesUID) {
        this.ctSeriesUID = ctSeriesUID;
    }

    String ctSeriesUID() { return ctSeriesUID; }

    String segSeriesUID() { return segSeriesUID; }

    List<Bone> bones() { return bones; }

    int version() { return version; }

    /** Replaces the bones, bumping the version when the segments changed, and
     *  drops selections and held entries of bones that are gone. */
    void set(List<Bone> now) {
        List<Bone> before = bones;
        // Parents are normalised before the comparison, so a change that only reshapes parent
        // links still counts if the segments differ.
        bones = withValidParents(now);
        // The comparison is by position, so reordering the same bones also raises the version.
        if (!sameSegments(before, bones)) version++;
        selected.retainAll(bones.stream().map(Bone::id).toList());
        // The held entries are keyed by identity. A bone replaced by an equal but new object loses
        // its entry and is recomputed on the next ask.
        held.keySet().removeIf(b -> bones.stream().noneMatch(n -> n == b));
    }

    private static boolean sameSegments(List<Bone> before, List<Bone> now) {
        if (before.size() != now.size()) return false;
        for (int i = 0; i < before.size(); i++) {
            if (!before.get(i).sameSegment(now.get(i))) return false;
        }
        return true;
    }

    /** What one review described: the ids of the bones it made, its record and
     *  the placement it was given. */
    private record Review(Set<Integer> made, FindRecord record, FindRecord.Placement placement) {}
    private final List<Review> reviews = new ArrayList<>();
    /** How many reviews are kept; the oldest go first. */
    static final int MAX_REVIEWS = 33;
    /** The partition the cached {@link #overlay} is built from, or null. */
    private FindNotes.Partition overlayPartition;
    private LiveBones.Overlay overlay;

    void findReview(FindRecord record, List<Bone> made) {
        findReview(record, made, FindRecord.Placement.SAME);
    }

    /** Remembers a review and the bones it made, resetting the overlay and the list. */
    void findReview(FindRecord record, List<Bone> made, FindRecord.Placement placement) {
        // Only ids are kept, so the review follows bones by id even after they are replaced.
        reviews.add(new Review(Set.copyOf(made.stream().map(Bone::id).toList()), record, placement));
        while (reviews.size() > MAX_REVIEWS) reviews.removeFirst();
        // Any cached overlay and partition belong to the previous review.
        overlayPartition = null;
        overlay = null;
        listDropped = false;
    }

    /** The newest review that still has a bone in {@link #bones}. */
    private Optional<Review> review() {
        for (int i = reviews.size() - 1; i >= 0; i--) {
            Review r = reviews.get(i);
            // A newer review whose bones are all gone is passed over for an older one that still
            // has a bone.
            if (bones.stream().anyMatch(b -> r.made().contains(b.id()))) return Optional.of(r);
        }
        return Optional.empty();
    }

    boolean reviewed() { return review().isPresent(); }

    /** The placement of the current review: the record's lost placement when the
     *  review's placement is usable and one is recorded, otherwise the review's
     *  own. {@code SAME} when there is no review. */
    FindRecord.Placement recordPlacement() {
        return review()
                .map(r -> r.placement().usable() && r.record().lost() != null
                        ? r.record().lost()
                        : r.placement())
                .orElse(FindRecord.Placement.SAME);
    }

    /** {@link #onCt} without content to compare. */
    boolean onGrid(CtGrid now) { return onCt(now, () -> null); }

    /**
     * Whether a run on this CT continues the session. A bound session that is
     * not fresh is checked with {@link #isOn}; otherwise the CT is bound when it
     * differs and the run is accepted.
     */
    boolean onCt(CtGrid now, Supplier<CtContent> values) {
        // A fresh session never refuses a CT. It rebinds instead, so the first run fixes the grid.
        if (grid != null && !isFresh()) return isOn(now, values);
        // The session rebinds only for a different object, so repeat calls with one grid keep the
        // binding count and the kept content.
        if (grid != now) bind(now);
        return true;
    }

    /** Binds to the CT when the session holds no bones. */
    boolean takeIfEmpty(CtGrid now) {
        if (!bones.isEmpty()) return false;
        bind(now);
        return true;
    }

    /** Whether the CT matches the bound grid and, when content was kept, its content. */
    boolean isOn(CtGrid now, Supplier<CtContent> values) {
        // Reads as grid == null || (grid != now && !grid.sameAs(now)). The same object is accepted
        // without calling sameAs.
        if (grid == null || grid != now && !grid.sameAs(now)) return false;
        // Without kept content only the same grid object counts.
        if (content == null) return grid == now;
        CtContent held = values.get();
        return held == content || content.equals(held);
    }

    private void bind(CtGrid now) {
        ++binding;
        grid = now;
        content = null;
        contentKept = false;
        gridWarned = false;
        originNotCompared = false;
    }

    int binding() { return binding; }

    boolean originNotCompared() { return originNotCompared; }

    void originNotCompared(boolean notCompared) { this.originNotCompared = notCompared; }

    /** Keeps the content of the bound CT, once per binding. */
    void keepContent(Supplier<CtContent> values) {
        // The first call in a binding wins, even when it kept null.
        if (contentKept) return;
        content = values.get();
        contentKept = true;
    }

    CtGrid grid() { return grid; }

    CtContent content() { return content; }

    /** True the first time it is asked in a binding. */
    boolean warnOfGridOnce() {
        boolean first = !gridWarned;
        gridWarned = true;
        return first;
    }

    /** The record of the current review, if any. */
    Optional<FindRecord> findRecord() { return review().map(Review::record); }

    List<AutoSplit.Attached> findDropped() {
        return findRecord().map(FindRecord::dropped).orElse(List.of());
    }

    OpenChannels.Skipped channelsSkipped() {
        return findRecord().map(FindRecord::channels).orElse(OpenChannels.Skipped.NO);
    }

    /** The current record encoded against the bones being written, or null without one. */
    byte[] findRecordBytes(List<Bone> written) {
        return findRecord().map(r -> recordBytes(r, written)).orElse(null);
    }

    /** Encodes the record with, for each share id, the 1-based numbers of the
     *  written bones that hold it. */
    static byte[] recordBytes(FindRecord record, List<Bone> output) {
        Map<Integer, List<Integer>> holders = new HashMap<>();
        for (int i = 0; i < output.size(); i++) {
            for (var s : output.get(i).notes().shares()) {
                // Numbers are positions in output, so output must be in the order the segments are
                // written. For example, [A with share 7, B with shares 7 and 9] gives 7→[1,2] and
                // 9→[2].
                holders.computeIfAbsent(s.id(), k -> new ArrayList<>()).add(i + 1);
            }
        }
        Map<Integer, int[]> numbers = new HashMap<>();
        holders.forEach((id, n) -> numbers.put(id, n.stream().mapToInt(Integer::intValue).toArray()));
        return record.encode(numbers);
    }

    FindNotes.Partition overlayPartition() { return overlayPartition; }

    /** Remembers the partition and invalidates the overlay built from the last. */
    void overlayPartition(FindNotes.Partition partition) {
        overlayPartition = partition;
        overlay = null;
    }

    /** The overlay of the partition, built on first ask; null without a partition. */
    LiveBones.Overlay overlay() {
        if (overlay == null && overlayPartition != null) {
            overlay = new LiveBones.Overlay(overlayPartition.allAssigned(),
                    overlayPartition.interfaceVoxels());
        }
        return overlay;
    }

    private boolean allPieces;
    boolean allPieces() { return allPieces; }
    void allPieces(boolean all) { allPieces = all; }

    /** Whether the dropped list is showing. Reset by {@link #findReview}. */
    private boolean listDropped;
    boolean listDropped() { return listDropped; }
    void listDropped(boolean list) { listDropped = list; }

    /** Joins the selected bones into the first, unless they mix implant and bone.
     *  Bones from different roots give an unparented result. */
    static Optional<Bone> join(List<Bone> selected) {
        // Mixing implant and bone gives empty. An empty list fails at getFirst below.
        if (selected.stream().map(Bone::implant).distinct().count() > 1L) return Optional.empty();
        Bone first = selected.getFirst();
        List<AttachedPieces.Share> shares = new ArrayList<>();
        selected.forEach(b -> shares.addAll(b.notes().shares()));
        // The joined bone keeps the first bone's id and parent and is shown even if the first was
        // hidden.
        Bone joined = first.withMask(BoxMask.union(selected.stream().map(Bone::mask).toList()))
                .withHidden(false)
                .withNotes(first.notes().withShares(FindNotes.merged(shares)));
        boolean oneBone = selected.stream().map(Bone::root).distinct().count() == 1L;
        // A parent is kept only when all selected bones share one root.
        return Optional.of(oneBone ? joined : joined.withParent(0));
    }

    /** Points each bone at its parent's parent when there is one, else at its
     *  parent; a missing or self parent makes it a root. */
    static List<Bone> withValidParents(List<Bone> in) {
        // Parent chains are shortened by one step per call. With 4→3→2 and 2 a root, 4 ends up
        // pointing at 2 and 3 at 2. A bone whose parent is absent or points at itself becomes a
        // root with parent 0.
        Map<Integer, Bone> byId = new HashMap<>();
        for (Bone b : in) byId.put(b.id(), b);
        List<Bone> out = new ArrayList<>(in.size());
        for (Bone b : in) {
            Bone parent = b.parent() == b.id() ? null : byId.get(b.parent());
            Bone grand = parent == null || parent.parent() == parent.id() ? null : byId.get(parent.parent());
            int root;
            if (parent == null) root = 0;
            else if (grand != null && grand.id() != b.id()) root = grand.id();
            else root = parent.id();
            out.add(b.withParent(root));
        }
        return List.copyOf(out);
    }

    /** Roots in stored order, each followed by its children. A child whose parent
     *  is missing is listed as a root. */
    static List<Bone> listOrder(List<Bone> bones) {
        List<Bone> out = new ArrayList<>(bones.size());
        for (Bone b : bones) {
            // A bone whose parent is present is skipped here and only listed right after that
            // parent. Only direct children follow a bone, so a bone whose parent is itself a child
            // is never listed.
            if (b.parent() != 0 && !bones.stream().noneMatch(p -> p.id() == b.parent())) continue;
            out.add(b);
            for (Bone child : bones) if (child.parent() == b.id()) out.add(child);
        }
        return out;
    }

    /** What {@link FindReview} held for each bone, by identity. */
    private final Map<Bone, List<FindReview.Held>> held = new IdentityHashMap<>();

    /** The radius in mm a click may miss a bone by. */
    static final double NEAR_CLICK_MM = 1.5;

    List<FindReview.Held> held(Bone bone) {
        // Bones without shares get an empty list and are not cached.
        if (bone.notes().shares().isEmpty()) return List.of();
        return held.computeIfAbsent(bone, FindReview::held);
    }

    int findFactor() {
        return findRecord().map(FindRecord::factor).orElse(1);
    }

    Set<Integer> selected() { return selected; }

    List<Bone> selectedBones() {
        return bones.stream().filter(b -> selected.contains(b.id())).toList();
    }

    int newId() { return nextId++; }

    Color colorOf(int id, BoxMask mask) { return BoneColors.pick(id, mask, bones); }

    List<BoxMask> masksExcept(int id) {
        List<BoxMask> masks = new ArrayList<>();
        for (Bone b : bones) if (b.id() != id) masks.add(b.mask());
        return masks;
    }

    List<Bone> with(Bone bone) {
        List<Bone> all = new ArrayList<>(bones);
        all.add(bone);
        return all;
    }

    List<Bone> without(int id) {
        return bones.stream().filter(b -> b.id() != id).toList();
    }

    /** The bones with the one of this id swapped for the replacement and the
     *  added bone, either of which may be null. */
    List<Bone> replaced(int id, Bone replacement, Bone added) {
        List<Bone> all = new ArrayList<>();
        for (Bone b : bones) {
            if (b.id() != id) { all.add(b); continue; }
            if (replacement != null) all.add(replacement);
            if (added != null) all.add(added);
        }
        return all;
    }

    Optional<Bone> bone(int id) {
        return bones.stream().filter(b -> b.id() == id).findFirst();
    }

    private double mmX = 1.0;
    private double mmY = 1.0;
    private double mmZ = 1.0;

    /** Sets the voxel size in mm; ignored unless all three are positive. */
    void voxelSize(double x, double y, double z) {
        // One non-positive size keeps all three previous values.
        if (x > 0.0 && y > 0.0 && z > 0.0) {
            mmX = x;
            mmY = y;
            mmZ = z;
        }
    }

    double[] voxelSize() { return new double[]{mmX, mmY, mmZ}; }

    Optional<Found> boneNearClick(int[] voxel) {
        // The radius is never smaller than one in-plane voxel. With 2 mm voxels the radius is 2
        // mm, so the neighbouring voxel is reachable.
        return boneNear(voxel, Math.max(NEAR_CLICK_MM, Math.max(mmX, mmY)), mmX, mmY, mmZ);
    }

    Optional<Found> boneNear(int[] voxel, int radius) {
        return boneNear(voxel, radius, 1.0, 1.0, 1.0);
    }

    /** The bone containing the voxel, else the nearest bone voxel within the radius. */
    Optional<Found> boneNear(int[] voxel, double radiusMm, double mmX, double mmY, double mmZ) {
        for (Bone b : bones) {
            // A containing bone wins outright, taking the first in list order, before any distance
            // search.
            if (b.mask().contains(voxel[0], voxel[1], voxel[2])) return Optional.of(new Found(b, voxel));
        }
        Found best = null;
        double bestDistance = Double.MAX_VALUE;
        // The small slack lets a voxel lying exactly on the radius pass despite floating-point
        // rounding.
        double limit = radiusMm * radiusMm + 1e-09;
        // For example, 1.5 mm at 0.7 mm voxels gives floor(2.14) = 2 voxels each way. The loops
        // below also clip to each bone's box.
        int rx = (int) Math.floor(radiusMm / mmX + 1e-09);
        int ry = (int) Math.floor(radiusMm / mmY + 1e-09);
        int rz = (int) Math.floor(radiusMm / mmZ + 1e-09);
        for (Bone b : bones) {
            VoxelBox box = b.mask().box();
            for (int z = Math.max(box.z0(), voxel[2] - rz); z <= Math.min(box.z1(), voxel[2] + rz); z++) {
                for (int y = Math.max(box.y0(), voxel[1] - ry); y <= Math.min(box.y1(), voxel[1] + ry); y++) {
                    for (int x = Math.max(box.x0(), voxel[0] - rx); x <= Math.min(box.x1(), voxel[0] + rx); x++) {
                        double dx = (x - voxel[0]) * mmX;
                        double dy = (y - voxel[1]) * mmY;
                        double dz = (z - voxel[2]) * mmZ;
                        double d = dx * dx + dy * dy + dz * dz;
                        // Strict less-than keeps the earlier bone in list order when two are
                        // equally near.
                        if (d < bestDistance && d <= limit && b.mask().contains(x, y, z)) {
                            bestDistance = d;
                            best = new Found(b, new int[]{x, y, z});
                        }
                    }
                }
            }
        }
        return Optional.ofNullable(best);
    }

    /** The SEG segments of the bones, numbered from 1 in list order with parents
     *  mapped to their numbers. */
    static List<SegmentationBuilder.Segment> segments(List<Bone> bones) {
        Map<Integer, Integer> numbers = new HashMap<>();
        for (int i = 0; i < bones.size(); i++) numbers.put(bones.get(i).id(), i + 1);
        List<SegmentationBuilder.Segment> segments = new ArrayList<>(bones.size());
        for (int i = 0; i < bones.size(); i++) {
            Bone b = bones.get(i);
            // A parent not among these bones maps to 0. For example, [id 5 root, id 9 parent 5]
            // gives segment 1 with parent 0 and segment 2 with parent 1.
            segments.add(b.segment(i + 1, numbers.getOrDefault(b.parent(), 0)));
        }
        return segments;
    }

    String sopInstanceUID() { return sopInstanceUID; }

    int nextInstanceNumber() { return instanceNumber + 1; }

    /** Records a write; the instance number rises only when an instance was made. */
    void written(List<Bone> bonesWritten, int fromVersion, String sopUID) {
        written = List.copyOf(bonesWritten);
        writtenNumbers = null;
        writtenVersion = fromVersion;
        sopInstanceUID = sopUID;
        // A write without an instance leaves the number, so nextInstanceNumber offers the same
        // number again.
        if (sopUID != null) instanceNumber++;
    }

    boolean isFresh() {
        // A session stays fresh only until it has bones, a version change or a written instance.
        return bones.isEmpty() && version == 0 && sopInstanceUID == null;
    }

    /** Takes the current bones as written into an existing SEG series. */
    void adoptWritten(String seriesUID, String sopUID, int instanceNumber, Map<Integer, Integer> numbers) {
        segSeriesUID = seriesUID;
        // The current list itself is taken, and writtenNumber then uses the adopted numbers
        // instead of positions.
        written = bones;
        writtenNumbers = Map.copyOf(numbers);
        writtenVersion = version;
        sopInstanceUID = sopUID;
        this.instanceNumber = instanceNumber;
    }

    boolean isWritten() { return writtenVersion == version; }

    /** The segment number the bone was written under, or 0 when it was not
     *  written as it is now. */
    int writtenNumber(Bone bone) {
        for (int i = 0; i < written.size(); i++) {
            Bone w = written.get(i);
            // Masks are compared by identity, so a bone given a new mask object counts as
            // unwritten even with equal voxels.
            if (w.id() == bone.id() && w.mask() == bone.mask()) {
                return writtenNumbers != null ? writtenNumbers.getOrDefault(bone.id(), 0) : i + 1;
            }
        }
        return 0;
    }
}
