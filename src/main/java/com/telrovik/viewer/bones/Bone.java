package com.telrovik.viewer.bones;

import com.telrovik.viewer.bones.grow.BoxMask;
import com.telrovik.viewer.bones.seg.SegmentationBuilder;

import java.awt.Color;
import java.util.Objects;

/** One loaded bone: its id, label, colour, mask and anchor, plus a free-text
 * description, a hidden flag, an implant flag, a split-origin parent id
 * (0 when unsplit) and its find notes. */
record Bone(int id, String label, Color color, BoxMask mask, int[] anchor,
                   String description, boolean hidden, boolean implant, int parent,
                   /** The per-bone {@linkplain FindNotes find notes}. */
                   FindNotes notes) {

    /**
     * Defaults for a freshly loaded bone: visible, not an implant, unsplit (parent 0) and no find
     * notes.
     */
    Bone(int id, String label, Color color, BoxMask mask, int[] anchor, String description) {
        this(id, label, color, mask, anchor, description, false, false, 0);
    }

    Bone(int id, String label, Color color, BoxMask mask, int[] anchor,
                String description, boolean hidden, boolean implant, int parent) {
        this(id, label, color, mask, anchor, description, hidden, implant, parent,
                FindNotes.NONE);
    }

    /** A piece split off {@code from}: visible, with {@code from}'s
     * {@linkplain #implant() implant} flag and its {@linkplain #root() root}
     * as parent. */
    static Bone fragment(int id, String label, Color color, BoxMask mask,
                                int[] anchor, String description, Bone from) {
        // The parent is from's root, not from's id, so a split of a fragment points at the topmost
        // bone and parent chains stay one level deep. A piece of bone 4 gets parent 4, and a piece
        // of that piece also gets parent 4.
        return new Bone(id, label, color, mask, anchor, description, false,
                from.implant(), from.root());
    }

    /** A visible, unsplit prosthetic segment; the free-text note becomes its
     * {@link #description()}. */
    static Bone implant(int id, String label, Color color, BoxMask mask,
                               int[] anchor, String note) {
        return new Bone(id, label, color, mask, anchor, note, false, true, 0);
    }

    /** This bone on new voxels, other fields unchanged. */
    Bone withMask(BoxMask m) {
        return new Bone(id, label, color, m, anchor, description, hidden, implant, parent, notes);
    }

    /** As {@link #withMask(BoxMask)}, with a fresh {@linkplain #anchor() anchor}. */
    Bone withMask(BoxMask m, int[] a) {
        return new Bone(id, label, color, m, a, description, hidden, implant, parent, notes);
    }

    /** This bone renamed, other fields unchanged. */
    Bone withLabel(String l) {
        return new Bone(id, l, color, mask, anchor, description, hidden, implant, parent, notes);
    }

    /** This bone retinted, other fields unchanged. */
    Bone withColor(Color c) {
        return new Bone(id, label, c, mask, anchor, description, hidden, implant, parent, notes);
    }

    /** This bone with the given visibility, other fields unchanged; itself when
     * the flag already matches. */
    Bone withHidden(boolean h) {
        // Returning this when nothing changes keeps the instance identical, so identity checks
        // such as BoneColors.pick's looked-versus-now comparison see no change.
        return h == hidden ? this
                : new Bone(id, label, color, mask, anchor, description, h, implant, parent, notes);
    }

    /** This bone with its split-origin parent replaced, other fields unchanged;
     * itself when the parent already matches. */
    Bone withParent(int p) {
        // Same identity-preserving shortcut as withHidden.
        return p == parent ? this
                : new Bone(id, label, color, mask, anchor, description, hidden, implant, p, notes);
    }

    /** This bone with its free-text note replaced, other fields unchanged. */
    Bone withDescription(String d) {
        return new Bone(id, label, color, mask, anchor, d, hidden, implant, parent, notes);
    }

    /** This bone with its {@linkplain #notes() find notes} replaced, other fields
     * unchanged. */
    Bone withNotes(FindNotes n) {
        return new Bone(id, label, color, mask, anchor, description, hidden, implant, parent, n);
    }

    /** The topmost bone of this bone's split origin: this id for an unsplit bone,
     * the parent's for a fragment. */
    int root() {
        // Parent 0 means unsplit. Bone 7 with parent 3 has root 3, and bone 7 with parent 0 has
        // root 7.
        return parent != 0 ? parent : id;
    }

    /** True when {@code o} names this same segment: same id, mask (by identity),
     * label, colour, implant and hidden flags, parent and description. Anchor
     * and notes are not compared. */
    boolean sameSegment(Bone o) {
        // Because the mask is compared by reference, withMask with an equal but different mask
        // counts as a new segment. Label and colour must be non-null here, while description may
        // be null.
        return id == o.id && mask == o.mask && label.equals(o.label)
                && color.equals(o.color) && implant == o.implant && hidden == o.hidden
                && parent == o.parent
                && Objects.equals(description, o.description);
    }

    /** This bone as a numbered segment, with {@code parent} as its parent number. */
    SegmentationBuilder.Segment segment(int number, int parent) {
        // The parent argument is what the segment gets; this record's own parent field is not
        // passed.
        return new SegmentationBuilder.Segment(number, label, color, mask, description,
                implant, hidden, parent);
    }

    double volumeCm3(double voxelVolumeMm3) {
        // Millimetres cubed to centimetres cubed: 2000 voxels at 0.5 mm³ each is 1000 mm³, which
        // is 1.0 cm³.
        return mask.count() * voxelVolumeMm3 / 1000.0;
    }
}
