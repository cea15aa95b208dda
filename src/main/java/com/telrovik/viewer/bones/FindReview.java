package com.telrovik.viewer.bones;

import com.telrovik.viewer.bones.grow.AttachedPieces;
import com.telrovik.viewer.bones.grow.AutoSplit;
import com.telrovik.viewer.bones.grow.BoxMask;
import com.telrovik.viewer.bones.grow.FindRecord;
import com.telrovik.viewer.bones.grow.OpenChannels;
import com.telrovik.viewer.bones.grow.VoxelBox;
import com.telrovik.viewer.bones.seg.CtContent;
import com.telrovik.viewer.bones.seg.CtGrid;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

/**
 * What the Find leaves the user to decide, and what each decision makes of the bones: accepting
 * or keeping apart a calculated partition, joining by hand, taking off or recovering the small
 * pieces the Find attached, and keeping pieces it dropped. Off entirely by
 * {@code -Dtelrovik.bones.findReview=false}.
 */
final class FindReview {

    static final String PROPERTY = "telrovik.bones.findReview";

    private FindReview() {}

    /** Whether the review is on; on unless the property says {@code false}. */
    static boolean enabled() {
        return enabled(System.getProperty(PROPERTY));
    }

    static boolean enabled(String setting) {
        // Blank or unset counts as on, and only the word false, in any case and with spaces around
        // it, turns the review off; a value such as "no" leaves it on.
        return setting == null || !"false".equalsIgnoreCase(setting.trim());
    }

    /** Whether a bone's description says it is, or came from, a calculated partition. */
    static boolean calculated(Bone bone) {
        // Every description a partition gives its parts, and FROM_CALCULATED, contain
        // CALCULATED_PHRASE, but the description an accepted join gets does not, so an accepted
        // bone no longer counts as calculated. Rewording any of these changes the answer.
        return bone.description() != null && bone.description().contains(CALCULATED_PHRASE);
    }

    /** An undecided partition with its parts in the partition's own order. */
    record Open(FindNotes.Partition partition, List<Bone> parts, FindNotes.Decision decision) {}

    /** The partitions not yet joined whose parts are all still in the field: PROPOSED when every
     *  part is still proposed, otherwise KEPT_APART. */
    static List<Open> open(List<Bone> bones) {
        // Partitions are grouped by reference, not by equals, so two partitions with equal
        // contents stay apart. The order list keeps them in the order their first bone appears in
        // the field, which the identity map cannot give.
        Map<FindNotes.Partition, List<Bone>> byPartition = new IdentityHashMap<>();
        List<FindNotes.Partition> order = new ArrayList<>();
        for (Bone b : bones) {
            FindNotes.Partition p = b.notes().partition();
            // Once a partition is joined, its joined bone never makes it open again.
            if (p == null || b.notes().decision() == FindNotes.Decision.JOINED) {
                continue;
            }
            if (!byPartition.containsKey(p)) {
                order.add(p);
            }
            byPartition.computeIfAbsent(p, k -> new ArrayList<>()).add(b);
        }
        List<Open> out = new ArrayList<>();
        for (FindNotes.Partition p : order) {
            List<Bone> parts = partsOf(p, byPartition.get(p));
            if (parts == null) {
                // Not all of the parts survive unchanged; the partition is not offered.
                continue;
            }
            // One part already kept apart makes the whole partition KEPT_APART.
            boolean pending = parts.stream().allMatch(b -> b.notes().decision() == FindNotes.Decision.PROPOSED);
            out.add(new Open(p, parts, pending ? FindNotes.Decision.PROPOSED : FindNotes.Decision.KEPT_APART));
        }
        return out;
    }

    /** The bones holding each of the partition's part masks, in the partition's order - or null
     *  when the holding bones are not exactly those parts. */
    private static List<Bone> partsOf(FindNotes.Partition p, List<Bone> holding) {
        // Masks are compared by reference below, so a part whose bone was given a new mask, even
        // one with the same voxels, no longer counts and the partition drops out.
        if (holding.size() != p.parts().size()) {
            return null;
        }
        List<Bone> parts = new ArrayList<>();
        for (BoxMask mask : p.parts()) {
            var part = holding.stream().filter(b -> b.mask() == mask).findFirst();
            if (part.isEmpty()) {
                return null;
            }
            parts.add(part.get());
        }
        return parts;
    }

    /** Whether the bone is a part of a partition still awaiting the user's decision. */
    static boolean proposed(Bone bone, List<Bone> bones) {
        var p = bone.notes().partition();
        // This rebuilds the whole open list on every call.
        return p != null
                && open(bones).stream().anyMatch(o -> o.partition() == p && o.decision() == FindNotes.Decision.PROPOSED);
    }

    /**
     * part is the index into the partition's parts, or -1 for the joined bone.
     */
    record Provenance(FindNotes.Partition partition, int part) {
        /** The part's assigned mask, or with -1 what was assigned to all parts. */
        BoxMask assigned() {
            return part < 0 ? partition.allAssigned() : partition.assigned().get(part);
        }
    }

    /** A bone's place in a calculated partition, while its mask is still the one the partition made. */
    static java.util.Optional<Provenance> provenance(Bone bone) {
        var p = bone.notes().partition();
        if (p == null) {
            return java.util.Optional.empty();
        }
        // A joined bone keeps its provenance only while its mask is the very object
        // partition.joined() returned.
        if (bone.notes().decision() == FindNotes.Decision.JOINED) {
            return bone.mask() == p.joined()
                    ? java.util.Optional.of(new Provenance(p, -1))
                    : java.util.Optional.empty();
        }
        // partOf is negative when the bone's mask is not one of the part masks.
        int part = p.partOf(bone.mask());
        return part < 0 ? java.util.Optional.empty() : java.util.Optional.of(new Provenance(p, part));
    }

    /** Whether a bone has a partition but its mask is no longer one the partition made. */
    static boolean provenanceLost(Bone bone) {
        return bone.notes().partition() != null && provenance(bone).isEmpty();
    }

    /** Accepts the proposed join: the parts become one bone with the partition's joined mask. */
    static java.util.Optional<List<Bone>> accept(List<Bone> bones, FindNotes.Partition partition) {
        var open = open(bones).stream().filter(o -> o.partition() == partition).findFirst();
        if (open.isEmpty()) {
            return java.util.Optional.empty();
        }
        List<Bone> parts = open.get().parts();
        // The joined bone is made from the first part in partition order. It takes that part's
        // place in the field, is shown, and loses its parent. All other parts are dropped.
        Bone first = parts.getFirst();
        // What the parts held of the attached pieces, the joined bone holds.
        List<AttachedPieces.Share> shares = new ArrayList<>();
        parts.forEach(b -> shares.addAll(b.notes().shares()));
        List<AttachedPieces.Share> merged = FindNotes.merged(shares);
        Bone joined = first.withMask(partition.joined())
                .withHidden(false)
                .withParent(0)
                .withDescription("Found automatically; joined across a border through solid bone"
                        + " on the user's acceptance of the proposed join; not otherwise reviewed"
                        + (merged.isEmpty() ? "" : HOLDS_PIECES))
                .withNotes(new FindNotes(partition, FindNotes.Decision.JOINED, merged));
        List<Bone> after = new ArrayList<>();
        for (Bone b : bones) {
            if (b == first) {
                after.add(joined);
            } else if (parts.stream().noneMatch(p -> p == b)) {
                after.add(b);
            }
        }
        return java.util.Optional.of(List.copyOf(after));
    }

    /** Keeps a proposed partition's parts apart, each part saying which one of how many it is. */
    static java.util.Optional<List<Bone>> keepApart(List<Bone> bones, FindNotes.Partition partition) {
        // Only a partition still PROPOSED can be kept apart; one already kept apart gives empty.
        var open = open(bones).stream()
                .filter(o -> o.partition() == partition && o.decision() == FindNotes.Decision.PROPOSED)
                .findFirst();
        if (open.isEmpty()) {
            return java.util.Optional.empty();
        }
        List<Bone> parts = open.get().parts();
        List<Bone> after = new ArrayList<>();
        for (Bone b : bones) {
            int i = indexOf(parts, b);
            if (i >= 0) {
                // The numbering starts at one: the second of three parts reads "part 2 of 3".
                String text = KEPT_APART_DESCRIPTION.formatted(i + 1, parts.size());
                boolean holds = !b.notes().shares().isEmpty();
                after.add(b.withDescription(text + (holds ? HOLDS_PIECES : ""))
                        .withNotes(b.notes().withDecision(FindNotes.Decision.KEPT_APART)));
            } else {
                after.add(b);
            }
        }
        return java.util.Optional.of(List.copyOf(after));
    }

    /** The open partition whose parts are exactly the selected bones, if there is one. */
    static java.util.Optional<FindNotes.Partition> wholePartition(List<Bone> bones, List<Bone> selected) {
        // Either decision counts here. Membership is by reference, so copies of the part bones do
        // not match.
        return open(bones).stream()
                .filter(o -> o.parts().size() == selected.size())
                .filter(o -> o.parts().stream().allMatch(p -> indexOf(selected, p) >= 0))
                .map(Open::partition)
                .findFirst();
    }

    /** The description a hand join leaves its joined bone when any of the selected bones was
     *  calculated; otherwise the joined bone as it is. */
    static Bone handJoined(Bone joined, List<Bone> selected) {
        if (selected.stream().noneMatch(FindReview::calculated)) {
            return joined;
        }
        // Two or more parts of one partition joined together make it a join across the Find's border.
        Map<FindNotes.Partition, Integer> parts = new IdentityHashMap<>();
        for (Bone b : selected) {
            if (b.notes().partition() != null) {
                parts.merge(b.notes().partition(), 1, Integer::sum);
            }
        }
        // Two parts of one partition give HAND_JOINED_DESCRIPTION. A single part joined with other
        // bones gives JOINED_WITH_PART_DESCRIPTION.
        boolean acrossFindsJoin = parts.values().stream().anyMatch(n -> n > 1);
        String text = acrossFindsJoin ? HAND_JOINED_DESCRIPTION : JOINED_WITH_PART_DESCRIPTION;
        boolean holds = !joined.notes().shares().isEmpty();
        return joined.withDescription(text + (holds ? HOLDS_PIECES : ""));
    }

    /** A piece's description, with the calculated-boundary caveat when its source was calculated. */
    static String pieceDescription(Bone source, String text) {
        return calculated(source)
                ? text + FROM_CALCULATED
                : text;
    }

    /** Whether a separation would take off more loose bone than piece, and more than a tenth of
     *  what stays - a split of the bone rather than the taking off of a piece. */
    static boolean splitsBone(AttachedPieces.Separated s) {
        // Suppose the piece has 300 voxels, 200 of them loose, so own is 100. With a rest of 1500,
        // 2000 > 1500 and it counts as a split. With a rest of 2500 it does not. A null rest is
        // never a split.
        long own = s.piece().count() - s.loose();
        return s.loose() > own && s.rest() != null && 10 * s.loose() > s.rest().count();
    }

    private static int indexOf(List<Bone> list, Bone b) {
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i) == b) {
                return i;
            }
        }
        return -1;
    }

    /** What a bone holds of one recorded piece: the share, and the piece as the bone holds it now. */
    record Held(AttachedPieces.Share share, BoxMask now) {
        double mm3(double voxelMm3) {
            return now.count() * voxelMm3;
        }

        AutoSplit.Attached piece() {
            return share.whole();
        }
    }

    /** The pieces a bone holds right now, the detached first, most voxels first. */
    static List<Held> held(Bone bone) {
        List<Held> out = new ArrayList<>();
        for (AttachedPieces.Share s : bone.notes().shares()) {
            AttachedPieces.held(bone.mask(), s.here()).ifPresent(m -> out.add(new Held(s, m)));
        }
        // Ordering by the negated flag puts detached pieces first, because false sorts before
        // true. The negated count puts larger pieces first.
        out.sort(Comparator.comparing((Held h) -> !h.piece().detached()) // detached first, then by size
                .thenComparing(h -> -h.now().count()));
        return out;
    }

    /** The {@link #held} pieces large enough to be listed. */
    static List<Held> listed(Bone bone, double voxelMm3) {
        return held(bone).stream().filter(h -> listed(h, voxelMm3)).toList();
    }

    /** Whether a piece is large enough to list: 20 mm³ when detached, 100 mm³ when touching. */
    static boolean listed(Held h, double voxelMm3) {
        // At 0.5 mm³ a voxel, a detached piece needs 40 voxels and a touching one 200.
        return h.mm3(voxelMm3) >= (h.piece().detached() ? LIST_DETACHED_MM3 : LIST_TOUCHING_MM3);
    }

    /** Takes a piece off a bone: the rest stays as the bone, the piece becomes a fragment row
     *  after it, and the other shares go with whichever side holds them. */
    static java.util.Optional<List<Bone>> takeOff(
            List<Bone> bones, Bone bone, AttachedPieces.Share share,
            AttachedPieces.Separated separated, int id, String label, java.awt.Color colour) {
        // Refused when the bone is not in the field by reference, when nothing would remain of it,
        // or when the cut would split the bone.
        if (indexOf(bones, bone) < 0 || separated.rest() == null || splitsBone(separated)) {
            return java.util.Optional.empty();
        }
        BoxMask rest = separated.rest();
        int[] old = bone.anchor();
        // The old anchor is kept while it still lies in what remains; otherwise the first voxel in
        // z, y, x order is used.
        int[] anchor = rest.contains(old[0], old[1], old[2]) ? old : firstVoxel(rest);
        List<AttachedPieces.Share> stay = new ArrayList<>();
        List<AttachedPieces.Share> go = new ArrayList<>();
        // Each other share is cut between the two sides, and each side counts what the other now
        // holds as elsewhere. A share of 50 voxels with 10 elsewhere, split 30 to the rest and 20
        // to the piece, gives 10 + 20 = 30 elsewhere on the rest and 10 + 30 = 40 elsewhere on the
        // piece.
        for (AttachedPieces.Share x : bone.notes().shares()) {
            if (x == share) {
                continue; // the piece taken off
            }
            java.util.Optional<BoxMask> here = AttachedPieces.held(rest, x.here());
            java.util.Optional<BoxMask> there = AttachedPieces.held(separated.piece(), x.here());
            long hereN = here.map(BoxMask::count).orElse(0L);
            long thereN = there.map(BoxMask::count).orElse(0L);
            here.ifPresent(m -> stay.add(new AttachedPieces.Share(
                    x.id(), x.whole(), m, x.elsewhere() + thereN, x.inNoBone())));
            there.ifPresent(m -> go.add(new AttachedPieces.Share(
                    x.id(), x.whole(), m, x.elsewhere() + hereN, x.inNoBone())));
        }
        Bone kept = bone.withMask(rest, anchor).withNotes(bone.notes().withShares(stay));
        String text = TAKEN_OFF_DESCRIPTION.formatted(share.id(), bone.label());
        // firstVoxel throws on an empty piece mask. FROM_CALCULATED is appended when the source
        // bone is calculated.
        Bone off = Bone.fragment(id, label, colour, separated.piece(), firstVoxel(separated.piece()),
                pieceDescription(bone, FindWorker.pieceDescription(bone, text))
                        + (go.isEmpty() ? "" : HOLDS_PIECES), bone).withNotes(FindNotes.NONE.withShares(go));
        List<Bone> after = new ArrayList<>();
        for (Bone b : bones) {
            after.add(b == bone ? kept : b);
            // The fragment row goes straight after the bone it came from.
            if (b == bone) {
                after.add(off);
            }
        }
        return java.util.Optional.of(List.copyOf(after));
    }

    /** Puts a recorded piece together again as one row, taking it back from every bone but the
     *  implants. The new row follows the remaining bone that gave the most of it, or, when no
     *  giver remains, takes the place of the first bone it used up. */
    static java.util.Optional<List<Bone>> recover(List<Bone> bones, AutoSplit.Attached piece, int pieceId, int id,
            java.util.function.Function<Recovery, String> name, java.awt.Color colour) {
        BoxMask whole = piece.mask();
        List<BoxMask> part = new ArrayList<>();
        List<BoxMask> rest = new ArrayList<>();
        int from = -1;
        int sources = 0;
        boolean calculated = false;
        boolean fromFindsJoin = false;
        for (Bone b : bones) {
            // Implants keep what they hold of the piece.
            var held = b.implant() ? java.util.Optional.<BoxMask>empty() : AttachedPieces.held(b.mask(), whole);
            part.add(held.orElse(null));
            // A null rest is taken to mean the bone is used up entirely by the piece.
            rest.add(held.isEmpty() ? b.mask() : b.mask().minus(List.of(held.get())));
            if (held.isPresent()) {
                sources++;
                calculated |= calculated(b);
                fromFindsJoin |= FindWorker.joined(b);
                int i = part.size() - 1;
                // The giver must keep some bone. The largest contribution wins, and on a tie the
                // earlier bone wins.
                if (rest.get(i) != null && (from < 0 || held.get().count() > part.get(from).count())) {
                    from = i;
                }
            }
        }
        if (sources == 0) {
            return java.util.Optional.empty();
        }
        BoxMask mask = BoxMask.union(part.stream().filter(Objects::nonNull).toList());
        Recovery r = recovery(bones, piece);
        String label = name.apply(r);
        // The recovery is computed from the field before anything is taken back. It is whole only
        // when no voxel of the piece is in an implant or in no row.
        String text = (r.whole()
                ? RECOVERED_DESCRIPTION.formatted(pieceId, r.recorded(), sources)
                : RECOVERED_PART_DESCRIPTION.formatted(pieceId, r.inBones(), r.recorded(),
                        sources, String.join(", ", r.rows()), r.inImplants(), r.inNoRow()))
                + (calculated ? FROM_CALCULATED : "")
                + (fromFindsJoin ? "; taken from a bone Find joined across a border through solid bone" : "");
        // With no remaining giver, the row has no parent.
        Bone fragment = from < 0
                ? new Bone(id, label, colour, mask, firstVoxel(mask), text)
                : Bone.fragment(id, label, colour, mask, firstVoxel(mask), text, bones.get(from));
        Set<Integer> gone = new HashSet<>();
        for (int i = 0; i < bones.size(); i++) {
            if (rest.get(i) == null) {
                gone.add(bones.get(i).id());
            }
        }
        List<Bone> after = new ArrayList<>();
        boolean placed = false;
        for (int i = 0; i < bones.size(); i++) {
            Bone b = bones.get(i);
            // Only bones that gave nothing are checked for a used-up parent here.
            if (part.get(i) == null) {
                // A bone whose parent was used up loses its parent.
                after.add(gone.contains(b.parent()) ? b.withParent(0) : b);
                continue;
            }
            if (rest.get(i) == null) {
                // Used up entirely: the new row takes the first such place when no giver remains.
                if (from >= 0 || placed) {
                    continue;
                }
                after.add(fragment);
                placed = true;
                continue;
            }
            BoxMask left = rest.get(i);
            int[] old = b.anchor();
            List<AttachedPieces.Share> stay = new ArrayList<>();
            for (AttachedPieces.Share x : b.notes().shares()) {
                AttachedPieces.held(left, x.here()).ifPresent(m -> stay.add(
                        new AttachedPieces.Share(x.id(), x.whole(), m, x.elsewhere(), x.inNoBone())));
            }
            Bone less = b.withMask(left, left.contains(old[0], old[1], old[2]) ? old : firstVoxel(left))
                    .withNotes(b.notes().withShares(stay));
            // A row made by taking this piece off now holds only the loose bone round it.
            boolean leftOver = b.description() != null
                    && b.description().startsWith(TAKEN_OFF_START.formatted(pieceId));
            after.add(!leftOver ? less : less.withDescription(pieceDescription(b,
                    FindWorker.pieceDescription(b, LEFT_OVER_DESCRIPTION.formatted(pieceId)))));
            if (i == from) {
                after.add(fragment);
                placed = true;
            }
        }
        return java.util.Optional.of(List.copyOf(after));
    }

    /** Where a recorded piece is now: voxels recorded, in bones, in implants and in no row, and
     *  the labels of the bones holding it. */
    record Recovery(long recorded, long inBones, long inImplants, long inNoRow, List<String> rows) {
        boolean whole() { return inBones == recorded; }
    }

    static Recovery recovery(List<Bone> bones, AutoSplit.Attached piece) {
        long inBones = 0;
        long inImplants = 0;
        List<String> rows = new ArrayList<>();
        for (Bone b : bones) {
            long n = AttachedPieces.held(b.mask(), piece.mask()).map(BoxMask::count).orElse(0L);
            if (n == 0) {
                continue;
            }
            if (b.implant()) {
                inImplants += n;
            } else {
                inBones += n;
                rows.add(b.label());
            }
        }
        long recorded = piece.mask().count();
        // For 500 recorded voxels, 420 in bones and 30 in implants, 50 are in no row.
        return new Recovery(recorded, inBones, inImplants, recorded - inBones - inImplants, List.copyOf(rows));
    }

    /** A recorded piece a bone holds part of without a share for it. */
    record Unshared(int id, AutoSplit.Attached piece, BoxMask now) {}

    /** The recorded pieces a bone holds without a share, where other bones hold more of the piece;
     *  largest first. None for an implant. */
    static List<Unshared> unshared(Bone bone, FindRecord record, List<Bone> bones) {
        if (bone.implant()) {
            return List.of();
        }
        Set<Integer> shared = new HashSet<>();
        for (AttachedPieces.Share s : bone.notes().shares()) {
            shared.add(s.id());
        }
        List<Unshared> out = new ArrayList<>();
        for (FindRecord.Entry e : record.pieces()) {
            // Entries with id 0 are never offered.
            if (e.id() != 0 && !shared.contains(e.id())) {
                var now = AttachedPieces.held(bone.mask(), e.piece().mask());
                // This bone's own voxels are part of inBones, so the test passes as soon as any
                // other non-implant bone holds even one voxel: 40 here and 1 elsewhere gives 41 >
                // 40.
                if (now.isPresent() && recovery(bones, e.piece()).inBones() > now.get().count()) {
                    out.add(new Unshared(e.id(), e.piece(), now.get()));
                }
            }
        }
        out.sort(Comparator.comparingLong(u -> -u.now().count()));
        return out;
    }

    /** The live grid as the record describes grids. */
    static FindRecord.Grid gridOf(CtGrid grid) {
        List<FindRecord.Slice> slices = new ArrayList<>(grid.sliceCount());
        for (CtGrid.Slice s : grid.slices()) {
            slices.add(new FindRecord.Slice(s.sopInstanceUid(), s.frameNumber(), s.position()));
        }
        double[] r = grid.rowDirection();
        double[] c = grid.columnDirection();
        // The orientation is packed as the row direction followed by the column direction.
        return new FindRecord.Grid(grid.columns(), grid.rows(), new double[]{r[0], r[1], r[2], c[0], c[1], c[2]},
                grid.rowSpacing(), grid.columnSpacing(), slices);
    }

    /** The tolerance within which a recorded grid matches the live one. */
    static double near(CtGrid grid) {
        // The same tolerance is used for every grid.
        return 0.001;
    }

    static FindRecord.Placed placed(byte[] written, CtGrid grid) {
        return placed(written, grid, CtContent.Check.SAME);
    }

    /** Reads a written record and places it on the live grid; an unreadable record places as
     *  UNREADABLE, and one whose CT content was not shown is not checked. */
    static FindRecord.Placed placed(byte[] written, CtGrid grid, CtContent.Check content) {
        FindRecord.Grid now = gridOf(grid);
        try {
            FindRecord.Decoded read = FindRecord.decode(written);
            // When the CT content was not shown, the record is never placed, whatever its grid.
            if (!content.shown()) {
                return FindRecord.unused(read, now, FindRecord.Placement.CT_NOT_CHECKED);
            }
            return FindRecord.place(read, now, near(grid));
        } catch (IllegalArgumentException e) {
            // An unreadable record places as an empty record on the live grid with no holders.
            return new FindRecord.Placed(new FindRecord(1, OpenChannels.Skipped.UNKNOWN, List.of(), now,
                    FindRecord.Placement.UNREADABLE), Map.of(), FindRecord.Placement.UNREADABLE);
        }
    }

    /** The bones with the shares the read record gives them; {@code numbers} are the bones'
     *  numbers in the record, in the order of {@code bones}. */
    static List<Bone> withShares(List<Bone> bones, List<Integer> numbers, FindRecord.Decoded read) {
        List<List<AttachedPieces.Share>> shares = new ArrayList<>();
        for (int i = 0; i < bones.size(); i++) {
            shares.add(new ArrayList<>());
        }
        for (FindRecord.Entry e : read.record().pieces()) {
            int[] holders = read.holders().getOrDefault(e.id(), new int[0]);
            if (holders.length == 0) {
                continue;
            }
            List<Integer> at = new ArrayList<>();
            List<BoxMask> here = new ArrayList<>();
            for (int number : holders) {
                // A holder number not among numbers, or a holder that no longer overlaps the
                // piece, gets no share.
                int i = numbers.indexOf(number);
                Optional<BoxMask> held = i < 0 ? Optional.empty()
                        : AttachedPieces.held(bones.get(i).mask(), e.piece().mask());
                if (held.isPresent()) {
                    at.add(i);
                    here.add(held.get());
                }
            }
            // Every bone counts here, implants included. With 500 recorded voxels held 300 and 100
            // by two bones, the first bone's share has 100 elsewhere and 100 in no bone.
            long inBones = 0;
            for (Bone b : bones) {
                inBones += AttachedPieces.held(b.mask(), e.piece().mask()).map(BoxMask::count).orElse(0L);
            }
            for (int k = 0; k < at.size(); k++) {
                shares.get(at.get(k))
                        .add(new AttachedPieces.Share(e.id(), e.piece(), here.get(k), inBones - here.get(k).count(),
                                e.piece().mask().count() - inBones));
            }
        }
        List<Bone> out = new ArrayList<>();
        for (int i = 0; i < bones.size(); i++) {
            Bone b = bones.get(i);
            // Bones the record gives nothing keep their notes unchanged; the others have their
            // shares replaced.
            out.add(shares.get(i).isEmpty() ? b : b.withNotes(b.notes().withShares(shares.get(i))));
        }
        return out;
    }

    /** Takes a piece off a bone, separating it from the bone first. */
    static Optional<List<Bone>> takeOff(List<Bone> bones, Bone bone, AttachedPieces.Share share, int id, String label,
            Color colour) {
        // When the piece cannot be separated from the bone, the result is empty.
        Optional<AttachedPieces.Separated> s = AttachedPieces.separate(bone.mask(), bone.anchor(), share.here());
        return s.flatMap(separated -> takeOff(bones, bone, share, separated, id, label, colour));
    }

    /** The dropped pieces no bone holds any of, largest first. */
    static List<AutoSplit.Attached> dropped(List<AutoSplit.Attached> dropped, List<Bone> bones) {
        return dropped.stream()
                .filter(d -> bones.stream().noneMatch(b -> AttachedPieces.held(b.mask(), d.mask()).isPresent()))
                .sorted(Comparator.comparingLong(d -> -d.mask().count())).toList();
    }

    /** Keeps a dropped piece as a new bone at the end. */
    static List<Bone> keepDropped(List<Bone> bones, AutoSplit.Attached piece, int id, String label, Color colour,
            double mm3) {
        List<Bone> after = new ArrayList<>(bones);
        // The new bone goes last. mm3 only feeds the description, and %.0f rounds it, so 12.6
        // reads as 13.
        after.add(new Bone(id, label, colour, piece.mask(), firstVoxel(piece.mask()),
                KEPT_DROPPED_DESCRIPTION.formatted(mm3)));
        return List.copyOf(after);
    }

    /** The mask's voxel nearest its centroid, or null for an empty mask. */
    static int[] centre(BoxMask m) {
        // The first pass sums the voxel coordinates and the second picks the voxel nearest their
        // mean. The result is always a voxel of the mask, even for a hollow or curved shape. On a
        // tie the first voxel in z, y, x order wins. An empty mask never enters the second pass,
        // so n is never zero there.
        VoxelBox b = m.box();
        double cx = 0.0;
        double cy = 0.0;
        double cz = 0.0;
        long n = 0;
        for (int z = b.z0(); z <= b.z1(); z++) {
            for (int y = b.y0(); y <= b.y1(); y++) {
                for (int x = b.x0(); x <= b.x1(); x++) {
                    if (m.contains(x, y, z)) {
                        cx += x;
                        cy += y;
                        cz += z;
                        n++;
                    }
                }
            }
        }
        int[] best = null;
        double bestD = Double.POSITIVE_INFINITY;
        for (int z = b.z0(); z <= b.z1(); z++) {
            for (int y = b.y0(); y <= b.y1(); y++) {
                for (int x = b.x0(); x <= b.x1(); x++) {
                    if (m.contains(x, y, z)) {
                        double d = sq(x - cx / n) + sq(y - cy / n) + sq(z - cz / n);
                        if (d < bestD) {
                            bestD = d;
                            best = new int[]{x, y, z};
                        }
                    }
                }
            }
        }
        return best;
    }

    private static double sq(double v) {
        return v * v;
    }

    /** The first voxel of the mask in z, y, x order. */
    private static int[] firstVoxel(BoxMask m) {
        VoxelBox b = m.box();
        for (int z = b.z0(); z <= b.z1(); z++) {
            for (int y = b.y0(); y <= b.y1(); y++) {
                for (int x = b.x0(); x <= b.x1(); x++) {
                    if (m.contains(x, y, z)) {
                        return new int[]{x, y, z};
                    }
                }
            }
        }
        // Callers that pass a mask with no voxels get this exception.
        throw new IllegalArgumentException("empty mask");
    }

    /** Smallest touching piece, in mm³, listed as a row of its own. */
    static final double LIST_TOUCHING_MM3 = 100.0;

    /** Smallest detached piece, in mm³, listed as a row of its own. */
    static final double LIST_DETACHED_MM3 = 20.0;

    static final int PAGE = 10;

    static final String ESTIMATED_PHRASE = "the boundary is algorithm-estimated, not a confirmed anatomical fracture line";

    static final String PART_DESCRIPTION = "Found automatically; part %d of %d of a calculated partition of"
            + " a bone Find joined across a border with no dark line: the boundary is algorithm-estimated,"
            + " not a confirmed anatomical fracture line, and the parts are segmentation results, not"
            + " verified fragments; join proposed, not reviewed";

    /** The part holding the joined bone's voxels that no piece reached. */
    static final String UNASSIGNED_DESCRIPTION = "Found automatically; part %d of %d of a calculated"
            + " partition of a bone Find joined across a border with no dark line: voxels of the joined"
            + " bone that no piece reached, assigned to none; the boundary is algorithm-estimated, not"
            + " a confirmed anatomical fracture line; join proposed, not reviewed";

    /** A part of a partition the user kept apart. */
    static final String KEPT_APART_DESCRIPTION = "Found automatically; part %d of %d of a calculated"
            + " partition of a bone Find joined across a border with no dark line, kept apart by"
            + " the user: the boundary is algorithm-estimated, not a confirmed anatomical fracture"
            + " line, and the parts are segmentation results, not verified fragments";

    static final String ACCEPTED_DESCRIPTION = "Found automatically; joined across a border through solid"
            + " bone on the user's acceptance of the proposed join; not otherwise reviewed";

    static final String TAKEN_OFF_DESCRIPTION = "Piece %d of the small pieces Find the bones attached,"
            + " taken off %s by the user; not reviewed";

    static final String RECOVERED_DESCRIPTION = "Piece %d of the small pieces Find the bones attached,"
            + " recovered whole by the user: the %d voxels the split found as one piece and no others,"
            + " taken back from %d bones; not reviewed";

    /** A piece recovered while some of it lies in implants or in no bone. */
    static final String RECOVERED_PART_DESCRIPTION = "Piece %d of the small pieces Find the bones attached,"
            + " recovered in part by the user: %d of the %d voxels the split found as one piece,"
            + " taken back from %d bones (%s); %d are in an implant and %d in no bone, and were"
            + " left there; not reviewed";

    /** A taken-off row whose piece was recovered as another row. */
    static final String LEFT_OVER_DESCRIPTION = "Loose bone that lay round piece %d of the small pieces"
            + " Find the bones attached, taken off with it by the user; the piece itself was then"
            + " put together again as another row, so this row holds none of it; not reviewed";

    /** The opening of {@link #TAKEN_OFF_DESCRIPTION} up to the bone's label. */
    private static final String TAKEN_OFF_START = "Piece %d of the small pieces Find the bones attached, taken off ";

    static final String KEPT_DROPPED_DESCRIPTION = "Piece Find the bones dropped (%.0f mm³, near no bone),"
            + " kept as a bone by the user; not reviewed";

    /** A hand join of two or more parts of one partition. */
    static final String HAND_JOINED_DESCRIPTION = "Found automatically; joined across a border through solid"
            + " bone by the user, from parts of a calculated partition: where a border between its parts"
            + " remains, the boundary is algorithm-estimated, not a confirmed anatomical fracture line;"
            + " not otherwise reviewed";

    /** A hand join in which a calculated part was joined with other bones. */
    static final String JOINED_WITH_PART_DESCRIPTION = "Joined by the user from bones of which one was a part of"
            + " a calculated partition: where that part's boundary remains, the boundary is algorithm-estimated,"
            + " not a confirmed anatomical fracture line; not otherwise reviewed";

    /** Added to a piece taken from a calculated part. */
    static final String FROM_CALCULATED = "; taken from a part of a calculated partition, so one of"
            + " its faces may be the calculated boundary: the boundary is algorithm-estimated, not a"
            + " confirmed anatomical fracture line";

    /** Added to a bone that holds attached pieces. */
    static final String HOLDS_PIECES = "; holds small pieces attached automatically, not confirmed"
            + " as part of this bone";

    /** The phrase that marks a description as calculated. */
    static final String CALCULATED_PHRASE = "calculated partition";

}
