package com.telrovik.viewer.bones;

import com.telrovik.viewer.bones.grow.BoxMask;
import com.telrovik.viewer.bones.grow.GrowOptions;
import com.telrovik.viewer.bones.grow.GrowProgress;
import com.telrovik.viewer.bones.grow.HuSource;
import com.telrovik.viewer.bones.grow.RegionGrow;
import com.telrovik.viewer.bones.grow.VoxelBox;
import com.telrovik.viewer.bones.seg.CtGrid;

import java.awt.Color;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.SwingWorker;

/**
 * Grows one bone from the CT volume by region growing from a seed voxel.
 *
 * <p>
 * Progress and the current stage are reported like {@link BoneExportWorker} does.
 */
final class BoneGrowWorker extends SwingWorker<RegionGrow.Result, Void> {

    /** What the worker is asked to grow. */
    record Request(int[] seed, VoxelBox crop, GrowOptions options) {
    }

    static final String STAGE = "stage";

    private final CtSource ct;
    private final Request request;
    /** Masks whose voxels the flood may not enter. */
    private final List<BoxMask> walls;
    /** The other grown bones, whose colours the new one must avoid. */
    private final List<Bone> others;

    private final AtomicReference<String> stage = new AtomicReference<>();
    private final AtomicInteger percent = new AtomicInteger();

    /** The colours already taken when the flood finished. */
    private volatile List<Color> takenColours;

    BoneGrowWorker(CtSource ct, Request request, List<BoxMask> walls, List<Bone> others) {
        this.ct = ct;
        this.request = request;
        // The copies keep the running flood independent of later changes to the caller's lists.
        this.walls = List.copyOf(walls);
        this.others = List.copyOf(others);
    }

    /** @return the grown bones a new colour must avoid */
    List<Bone> others() {
        return others;
    }

    /** @return the colours already taken, fixed when the flood finished */
    List<Color> takenColours() {
        return takenColours;
    }

    /** @return the CT source the worker grows from */
    CtSource ct() {
        return ct;
    }

    Request request() {
        return request;
    }

    @Override
    protected RegionGrow.Result doInBackground() throws BoneExportWorker.Problem {
        CtGrid grid = ct.grid();
        GrowOptions options = request.options();
        int[] seed = request.seed();
        // Voxels inside a wall read as NaN, so the flood never enters them.
        HuSource hu = ct.huSource();
        // The wrapper is added only when there are walls; any wall containing the voxel makes it
        // NaN, before the CT is read.
        if (!walls.isEmpty()) {
            HuSource base = hu;
            hu = (x, y, z) -> {
                for (BoxMask wall : walls) {
                    if (wall.contains(x, y, z)) {
                        return Double.NaN;
                    }
                }
                return base.huAt(x, y, z);
            };
        }
        try {
            RegionGrow.Result result =
                RegionGrow.grow(grid.columns(), grid.rows(), grid.sliceCount(), hu,
                    seed[0], seed[1], seed[2], request.crop(), options, this::stageProgress);
            // Colours are fixed here, in the background, once the flood succeeds; volatile makes
            // them visible on the event thread, and they stay null when the seed is rejected.
            takenColours = BoneColors.taken(BoxMask.of(result), others);
            advance(100);
            return result;
        } catch (RegionGrow.SeedException e) {
            // Both seed failures become user-facing problems; the range message shows the limits
            // and the HU found at the seed.
            String message = switch (e.reason()) {
                case OUTSIDE_BOX -> Messages.getString("BoneGrowTool.seedOutsideBox");
                case OUT_OF_RANGE -> String.format(Messages.getString("BoneGrowTool.seedOutOfRange"),
                    options.lowerHu(), options.upperHu(), e.hu());
            };
            throw new BoneExportWorker.Problem(message);
        }
    }

    /** One locale-invariant line describing how the bone was grown. */
    static String description(GrowOptions o, RegionGrow.Result result) {
        // Locale.ROOT keeps the numbers in the same form for every user; "(skipped)" appears only
        // when separation was asked for but not done.
        return String.format(Locale.ROOT, "Region grow %.0f to %.0f HU, closing %d, separation %d%s, "
            + "holes %s, seed voxel %d %d %d (%.0f HU); not reviewed",
            o.lowerHu(), o.upperHu(), o.closingRadius(), o.separationVoxels(),
            o.separationVoxels() > 0 && !result.separated() ? " (skipped)" : "",
            o.fillHoles() ? "filled" : "kept",
            result.seed()[0], result.seed()[1], result.seed()[2], result.seedHu());
    }

    /** Maps the steps of the flood onto the overall progress, like the export does. */
    private void stageProgress(GrowProgress.Stage step, double fraction) {
        int[] bounds = switch (step) {
            // The grow owns the whole bar, from 0 to 100, unlike the export, which starts at 10.
            case GROWING -> new int[] { 0, 65 };
            case SEPARATING -> new int[] { 65, 80 };
            case CLOSING -> new int[] { 80, 90 };
            case FILLING -> new int[] { 90, 96 };
            case PIECES -> new int[] { 96, 100 };
        };
        // The fraction is capped at 1 so a step never reaches into the next step's range; CLOSING
        // at 0.5 gives 80 + round(0.5 * 10) = 85.
        advance(bounds[0] + (int) Math.round(Math.min(1, fraction) * (bounds[1] - bounds[0])));
        showStage(Messages.getString("BoneGrowTool.stage." + step.name()));
    }

    private void advance(int value) {
        // Keeping the maximum stops the bar from going backwards.
        setProgress(percent.accumulateAndGet(value, Math::max));
    }

    private void showStage(String text) {
        String old = stage.getAndSet(text);
        if (!text.equals(old)) {
            firePropertyChange(STAGE, old, text);
        }
    }
}
