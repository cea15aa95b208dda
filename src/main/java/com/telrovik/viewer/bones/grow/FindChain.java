/*
 * Runs the Find stages in a fixed order, each taking the previous stage's result: the split with
 * its joint cut and the border refinement, then, in after, the false-split join, the weak-bone
 * growth, the channel opening, the implant separation and, only with propose, the proposal
 * division. After every stage the Steps callback receives the stage and its result, so a trace
 * sees each intermediate state. The Found record gathers the final bones with the side results
 * (joined, opened, apart) that later stages or callers still read. No state is shared between
 * calls; everything flows through the returned values.
 */
package com.telrovik.viewer.bones.grow;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

/**
 * The Find chain, from {@link AutoSplit#split} through the split implants
 * and, when asked for, on to the divided proposals.
 */
public final class FindChain {

    /** The chain's stages, as read for the trace. */
    public enum Step {
        /** The seed and the growth. */
        SPLIT,
        /** The joints cut off the found bones again. */
        JOINTS,
        /** The borders corrected against the bone-to-air border. */
        REFINED,
        /** The false splits tamed. */
        JOINED,
        /** The weak bone grown to the border. */
        GROWN,
        /** The tunnels opened. */
        OPENED,
        /** The implants split off. */
        IMPLANTS,
        /** The proposals divided. */
        PROPOSED
    }

    /** What the trace reads between the steps. */
    @FunctionalInterface
    public interface Steps {
        /** Reads nothing. */
        Steps NONE = (step, result) -> { };

        /** After a step's result. */
        void after(Step step, AutoSplit.Result result);
    }

    /** What the chain leaves; the proposals only when they were asked for. */
    public record Found(
            AutoSplit.Result bones,
            List<BoxMask> implants,
            FalseSplits.Joined joined,
            JoinProposals.Apart apart,
            List<AutoSplit.Attached> pieces,
            OpenChannels.Cleared opened,
            long divideMillis) { }

    /** The memory limits for opening the channels and dividing the proposals. */
    public record Limits(long channelBytes, long divideBytes) {
        /** The limits used when a run is given none. */
        public static final Limits DEFAULT = new Limits(OpenChannels.MAX_BYTES, JoinProposals.MAX_DIVIDE_BYTES);
    }

    /**
     * Holds only static entry points, so it is never instantiated.
     */
    private FindChain() { }

    /** The chain with the default limits. */
    public static Found run(VoxelBox grid, VoxelBox box,
            Supplier<HuSource> hu,
            AutoSplit.Shown shown, AutoSplit.Options o, boolean propose,
            Steps steps) {
        return run(grid, box, hu, shown, o, propose, Limits.DEFAULT, steps);
    }

    /**
     * The chain, from the seed to the split implants; with {@code propose} it
     * goes on to divide the proposals.
     */
    public static Found run(VoxelBox grid, VoxelBox box,
            Supplier<HuSource> hu,
            AutoSplit.Shown shown, AutoSplit.Options o, boolean propose,
            Limits limits, Steps steps) {
        // The list is created only when proposals are wanted. It goes into AutoSplit.split and
        // comes back in Found.pieces; without propose it stays null the whole way.
        var pieces = propose ? new ArrayList<AutoSplit.Attached>() : null;
        var split = AutoSplit.split(box, hu, shown, o, pieces);
        steps.after(Step.SPLIT, split);
        // Each step replaces split with the next stage's result, so the order of these calls is
        // the order in which the stages apply.
        split = JointShells.split(split, hu, o);
        steps.after(Step.JOINTS, split);
        split = AutoSplit.refineBorders(split, hu, o);
        steps.after(Step.REFINED, split);
        return after(split, pieces, grid, box, hu, shown, o, propose, limits, steps);
    }

    /**
     * Everything after the refinement. Without the proposals the chain ends
     * at the split implants, leaving no division.
     */
    static Found after(AutoSplit.Result split, List<AutoSplit.Attached> pieces,
            VoxelBox grid, VoxelBox box,
            Supplier<HuSource> hu,
            AutoSplit.Shown shown, AutoSplit.Options o, boolean propose,
            Limits limits, Steps steps) {
        var joined = FalseSplits.join(split, hu, o);
        // The trace gets only the joined result, while joined itself is kept whole because Found
        // and JoinProposals.apart still need it.
        steps.after(Step.JOINED, joined.result());
        var grown = WeakBone.grow(joined.result(), box, hu, shown, o);
        steps.after(Step.GROWN, grown);
        var opened = OpenChannels.clear(
                grown, grid, hu, o, limits.channelBytes());
        steps.after(Step.OPENED, opened.result());
        var found = Implants.separate(opened.result(), box, hu, shown, o);
        steps.after(Step.IMPLANTS, found.bones());
        // Without proposals the division is skipped, which leaves apart and pieces null and
        // divideMillis 0.
        if (!propose) {
            return new Found(found.bones(), found.implants(), joined, null,
                    null, opened, 0);
        }
        var start = System.nanoTime();
        var apart = JoinProposals.apart(found.bones(), joined, o,
                limits.divideBytes());
        // Only the division is timed, and the integer division truncates, so 2_500_000 ns gives 2
        // ms.
        long divideMillis = (System.nanoTime() - start) / 1_000_000;
        steps.after(Step.PROPOSED, apart.result());
        return new Found(apart.result(), found.implants(), joined, apart,
                pieces, opened, divideMillis);
    }
}
