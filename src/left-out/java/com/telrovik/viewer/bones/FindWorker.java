package com.telrovik.viewer.bones;

import com.telrovik.viewer.bones.grow.AutoSplit;
import com.telrovik.viewer.bones.grow.BoxMask;
import com.telrovik.viewer.bones.grow.FalseSplits;
import com.telrovik.viewer.bones.grow.Implants;
import com.telrovik.viewer.bones.grow.JointShells;
import com.telrovik.viewer.bones.grow.VoxelBox;
import com.telrovik.viewer.bones.grow.WeakBone;

import java.awt.Color;
import java.util.List;
import java.util.Locale;

import javax.swing.SwingWorker;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Find pipeline as one unit - split, joint shells, border refinement, false-split
 * joining, weak-bone growth, implant separation, then piece colouring.
 */
final class FindWorker extends SwingWorker<AutoSplit.Result, Void> {
    /**
     * Results are written on the worker thread and read afterwards from other threads, which is
     * why the fields below are volatile.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(FindWorker.class);

    private final CtSource ct;
    private final VoxelBox box;
    private final AutoSplit.Shown shown;

    private volatile List<Color> colours;
    private volatile List<BoxMask> implants = List.of();
    private volatile boolean[] joinedBones = new boolean[0];
    private volatile int joins;

    /** Description of a bone created by Find's joining. */
    static final String JOINED_DESCRIPTION =
            "Found automatically; joined across a border through solid bone; not reviewed";
    /** The phrase matched in descriptions, without the trailing review-status clause. */
    static final String JOINED_PHRASE = "joined across a border through solid bone";

    /** True when a bone came (whole or in part) from a bone Find's joining. */
    static boolean joined(Bone bone) {
        // The phrase is matched rather than the whole description, so text extended by
        // pieceDescription or handJoined still counts. A null description counts as not joined.
        return bone.description() != null && bone.description().contains(JOINED_PHRASE);
    }

    /**
     * A piece's description: when its source is a bone Find joined, the text notes that
     * provenance.
     */
    static String pieceDescription(Bone source, String text) {
        return joined(source) ? text + "; taken from a bone Find " + JOINED_PHRASE : text;
    }

    /**
     * The merged bone, with a note added when the user joined it with a bone Find had
     * joined.
     */
    static Bone handJoined(Bone joined, List<Bone> selected) {
        // The merged bone is returned unchanged if it already carries the phrase, which avoids a
        // repeated note, or if no selected bone was joined by Find.
        if (joined(joined) || selected.stream().noneMatch(FindWorker::joined)) {
            return joined;
        }
        String before = joined.description() == null ? "" : joined.description() + "; ";
        return joined.withDescription(before
                + "joined by the user with a bone Find " + JOINED_PHRASE);
    }

    FindWorker(CtSource ct, VoxelBox box, AutoSplit.Shown shown) {
        this.ct = ct;
        this.box = box;
        this.shown = shown;
    }

    CtSource ct() { return ct; }
    List<Color> colours() { return colours; }

    @Override
    protected AutoSplit.Result doInBackground() {
        AutoSplit.Options options = AutoSplit.Options.of(ct.grid().columnSpacing(),
                ct.grid().rowSpacing(), ct.grid().sliceSpacing());
        // Each step takes the previous result, so the order is significant. ct::huSource is passed
        // as a supplier, so a step can take a fresh lookup, each with its own reused vector.
        AutoSplit.Result r = AutoSplit.split(box, ct::huSource, shown, options);
        r = JointShells.split(r, ct::huSource, options);
        r = AutoSplit.refineBorders(r, ct::huSource, options);
        // Rejoin bones that a split halved through a solid connection.
        FalseSplits.Joined joined = FalseSplits.join(r, ct::huSource, options);
        joined.joins().forEach(j ->
                LOGGER.info("False split joined: joint share {}, face {}",
                        fmt(j.jointShare()), fmt(j.face())));
        r = joined.result();
        r = WeakBone.grow(r, box, ct::huSource, shown, options);
        Implants.Found found = Implants.separate(r, box, ct::huSource, shown, options);
        implants = found.implants();
        r = found.bones();
        // This is computed after implants are separated, so the flag indices match the final
        // pieces.
        joinedBones = joinedPieces(r.pieces(), joined.joins());
        joins = joined.joins().size();
        colours = BoneColors.assign(r.pieces().stream().map(AutoSplit.Piece::mask).toList());

        LOGGER.info("Bones found: {} bones, {} implants, {} fragments joined, {} specks dropped, grid factor {}, {} ms",
                r.pieces().size(), implants.size(), r.fragments(), r.specks(), r.factor(), r.millis());
        return r;
    }

    /** The pieces that contain either anchor of a false-split join. */
    static boolean[] joinedPieces(List<AutoSplit.Piece> pieces, List<FalseSplits.Join> joins) {
        // A piece is flagged when it holds either anchor. Every join is checked against every
        // piece.
        boolean[] out = new boolean[pieces.size()];
        for (FalseSplits.Join j : joins) {
            for (int i = 0; i < pieces.size(); i++) {
                BoxMask m = pieces.get(i).mask();
                int[] a = j.keptAnchor();
                int[] b = j.joinedAnchor();
                if (m.contains(a[0], a[1], a[2]) || m.contains(b[0], b[1], b[2])) {
                    out[i] = true;
                }
            }
        }
        return out;
    }

    boolean joined(int index) {
        boolean[] j = joinedBones;
        // Indices past the array give false, including before doInBackground has filled it.
        return index < j.length && j[index];
    }
    int joins() { return joins; }
    List<BoxMask> implants() { return implants; }

    private static String fmt(double v) {
        // Locale.ROOT keeps '.' as the decimal separator in logs.
        return String.format(Locale.ROOT, "%.2f", v);
    }
}
